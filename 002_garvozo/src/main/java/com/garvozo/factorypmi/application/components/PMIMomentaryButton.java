/*
 * A click sets the button's value to onValue, and a one-shot Swing timer sets it back to offValue
 * after onTime milliseconds. Clicking again while the value is on restarts the timer, so the on
 * period is measured from the last click. With auto off, clicks leave the value alone and start
 * must be called directly. Each value change fires a "value" property change.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.vision.api.client.components.model.AbstractVisionButton;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

@PropertyAmendments(
        removals = @PropRemoved(
            value = "background3D"
        ),
        renames = {
            @PropRenamed(
                oldName = "enabled",
                newName = "componentEnabled"
            )
        }
)
public class PMIMomentaryButton extends AbstractVisionButton implements DesignerInitializable {
    private int value = 0;
    private int onValue = 1;
    private int offValue = 0;
    private int onTime = 2000;

    private boolean auto = true;

    Timer timer;
    ActionListener turnOffListener;

    public PMIMomentaryButton() {
        super("Momentary Button");

        setPreferredSize(new Dimension(116,27));

        turnOffListener = new ActionListener() {
            // Runs on the event dispatch thread when the timer fires, ending the on period.
            public void actionPerformed(ActionEvent e) {
                setValue(offValue);
                timer.stop();
            }
        };

        // start replaces this 2000 ms with onTime each time; repeats are off, so the timer fires
        // once per start.
        timer = new Timer(2000, turnOffListener);
        timer.setRepeats(false);
        addActionListener(e -> {
            if(auto) {
                start();
            }
        });
    }

    public void initialize() {
        // Replaces the constructor's label with Timer Button.
        setText("Timer Button");
    }


    // onTime is read here, so a change to it applies from the next start. For example, with onTime
    // 2000, clicks at 0 and 1500 ms keep the value on until 3500 ms.
    public void start() {
        setValue(onValue);
        timer.setInitialDelay(onTime);
        if(timer.isRunning()) {
            timer.restart();
        }
        else {
            timer.start();
        }
    }

    public String toString() {
        return "PMIMomentaryButton: " + getText();
    }


    public int getOffValue() {
        return offValue;
    }

    public void setOffValue(int offValue) {
        this.offValue = offValue;
    }

    public int getOnTime() {
        return onTime;
    }

    public void setOnTime(int onTime) {
        this.onTime = onTime;
    }

    public int getOnValue() {
        return onValue;
    }

    public void setOnValue(int onValue) {
        this.onValue = onValue;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        int oldValue = this.value;
        this.value = value;
        // An int property change with equal old and new values is not delivered, so setting the
        // same value again is silent.
        firePropertyChange("value", oldValue, value);
    }

    public boolean isAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }
}
