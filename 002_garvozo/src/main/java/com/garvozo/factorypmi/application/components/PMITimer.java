package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.vision.api.client.components.model.ComponentLifecycle;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * This Java bean is a javax.swing.Timer wrapper that adds simple max and step values
 * with a fired event "hook".
 */

public class PMITimer extends JComponent implements ActionListener, ComponentLifecycle {
    /**
     * The delay in ms between successive action events that are fired when the timer
     * is running.
     */
    int delay = 1000;

    /**
     * Image drawn for the timer at design time.
     */
    private static Image BACKGROUND;

    static {
        try {
            // The image is loaded relative to PMISoundComponent's package. On failure BACKGROUND
            // stays null and paintComponent fills red instead.
            BACKGROUND = ImageIO.read(PMISoundComponent.class.getResourceAsStream("images/stopwatch.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The initial delay in ms between when the timer is started and when
     * the first action event gets generated.  Defaults to the same as
     * "delay" above.
     */
    int initialDelay = 1000;


    /**
     * Determines the preferred size for this component.
     */
    private Dimension size = new Dimension(32, 32);

    /**
     * The timer which generates the events.
     */
    private Timer timer;

    /**
     * The current {@link #value} of the timer
     */
    int value = 0;

    /**
     * The amount the timer increments (or decrements) the {@link #value} by for every firing.
     */
    int step = 1;

    /**
     * The maximum value of the timer, i.e. the value at which
     * the count wraps back around.
     */
    int max = 10;

    /**
     * Whether the timer should be running.
     */
    boolean running = false;

    /**
     * Whether threading is enabled or not
     * (e.g. the component is connected
     * via {@code startupComponent} to a context)
     */
    boolean threadingEnabled = false;


    /**
     * Creates a timer with an initial delay and delay (between timer
     * action events) of one second.
     *
     */
    public PMITimer() {

        // Disable font scaling for this component
        this.putClientProperty("FPMILayout.disableFontScale", true);

        // This component is the timer's only listener; each tick reaches fireActionEvent through
        // actionPerformed.
        timer = new Timer(delay, this);
    }

    /**
     * Start or Stop the timer based off of the parameter
     *
     * @param en the desired 'enabled state' of the timer (true = may run)
     */
    private void setThreadedProcessEnabled(boolean en) {
        // The flag is stored before setRunning reads it, so enabling starts the timer only when
        // the running property is already true.
        threadingEnabled = en;
        if (!en) {
            timer.stop();
        } else {
            // Re-applying the stored running state fires a "running" property change even when the
            // value is unchanged, though PropertyChangeSupport drops events whose old and new
            // values are equal.
            setRunning(running);
        }
    }


    /**
     * The associated context with this component
     */
    private VisionClientContext context;

    @Override
    public void startupComponent(VisionClientContext context) {
        this.context = context;
        // The timer never fires until a context starts the component, so setting running in the
        // designer only records the wish.
        setThreadedProcessEnabled(true);
        firePropertyChange("componentRunning", false, true);

    }

    @Override
    public void shutdownComponent() {
        // Stopping leaves the running property as it was, so a later startup resumes firing.
        setThreadedProcessEnabled(false);
        firePropertyChange("componentRunning", true, false);
        context = null;
    }

    @Override
    public VisionClientContext getAppContext() {
        return context;
    }

    /**
     * Adds an <code>ActionListener</code> to the timer.
     *
     * @param l the <code>ActionListener</code> to be added
     */
    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    /**
     * Removes an <code>ActionListener</code> from the timer.
     *
     * @param l the listener to be removed
     */
    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    /**
     * Returns an array of all the <code>ActionListener</code>s added
     * to this timer with addActionListener().
     *
     * @return all of the <code>ActionListener</code>s added or an empty
     * array if no listeners have been added
     */
    public ActionListener[] getActionListeners() {
        return listenerList.getListeners(ActionListener.class);
    }

    /**
     * Advances the value by the step and notifies all listeners that have
     * registered interest for notification on this event type.  The event
     * instance is lazily created.
     *
     */
    protected void fireActionEvent() {
        // The modulo keeps the value in the range -(max-1) to max-1, and its sign follows the
        // dividend, so with a negative step the value goes negative rather than wrapping to max-1:
        // value 0, step -1, max 10 gives -1, then -2. With max 10 and step 3 the sequence from 0
        // runs 3, 6, 9, 2. A max of 0 throws ArithmeticException on the timer thread at each tick.
        // The new value is set and its "value" change fired before any action listener runs, so
        // listeners see the advanced count.
        setValue((this.value + this.step)%this.max);

        Object[] listeners = listenerList.getListenerList();
        ActionEvent e = null;
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                // One event object is built on first use and shared by every listener in this
                // pass, so no event is created when nobody listens.
                if (e == null) {
                    e = new ActionEvent(this,
                            ActionEvent.ACTION_PERFORMED,
                            "timer");
                }
                ((ActionListener) listeners[i + 1]).actionPerformed(e);
            }
        }
    }

    /**
     * Relay a timer event.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        fireActionEvent();
    }

    /**
     * Returns the delay setting for this <code>Timer</code>.
     *
     * @return the number of ms between successive action events
     */
    public int getDelay() {
        return delay;
    }

    /**
     * Sets the delay setting for this <code>Timer</code>.
     * The delay parameter is an integer
     * specifying the number of milliseconds between action events.
     * Fires the <code>PropertyChange</code> &quot;delay&quot;.
     *
     * @param newDelay the number of ms between successive action events
     */
    public void setDelay(int newDelay) {
        int old = getDelay();
        this.delay = newDelay;
        // The field and the timer are kept in step; the getter reads the field, not the timer.
        timer.setDelay(newDelay);
        firePropertyChange("delay", old, newDelay);
    }

    /**
     * This is the preferred size for the component.
     */
    @Override
    public Dimension getPreferredSize() {
        return this.size;
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    /**
     * Sets the visibility and fires a "visible" property change.
     */
    @Override
    public void setVisible(boolean visible) {
        boolean oldValue = isVisible();
        super.setVisible(visible);
        this.firePropertyChange("visible", oldValue, visible);
    }

    /**
     * Get the running state of the Timer
     *
     * @return true if the timer is current running
     */
    public boolean isRunning() {
        return this.running;
    }

    /**
     * Set the event loop running state for this Timer (only considered if threading is enabled)
     *
     * @param run true = firing events, false = not
     */
    public void setRunning(boolean run) {
        boolean old = isRunning();
        this.running = run;
        // Running alone is not enough to start: threading must also be enabled. Checking the
        // timer's own state avoids restarting it, which would reset the initial delay.
        if (run && threadingEnabled && !timer.isRunning()) {
            timer.start();
        } else if ((!run || !threadingEnabled) && timer.isRunning()) {
            timer.stop();
        }
        firePropertyChange("running", old, run);
    }


    /**
     * Get the max value at which the Timer's value wraps around
     *
     * @return the max
     */
    public int getMax() {
        return max;
    }

    /**
     * The amount to increment (or decrement) the value per event firing
     *
     * @return int (default 1)
     */
    public int getStep() {
        return this.step;
    }

    /**
     * Get the current value of the Timer
     *
     * @return int
     */
    public int getValue() {
        return value;
    }

    /**
     * Set the maximum value
     *
     * @param newMax the max value to set
     */
    public void setMax(int newMax) {
        // Max and step fire no property change and do not touch the current value; a value already
        // at or above a new max is only reduced on the next tick.
        this.max = newMax;
    }

    /**
     * Set the step amount of value change per event firing
     *
     * @param newStep the integer rate of change to apply. Negative values can be used for decrementing
     */
    public void setStep(int newStep) {
        this.step = newStep;
    }

    /**
     * Set the current value count of the timer
     *
     * @param newValue the value to set
     */
    public void setValue(int newValue) {
        int oldValue = this.value;
        this.value = newValue;
        firePropertyChange("value", oldValue, value);
    }


    /**
     * Redraw the component to match the latest state.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        // Handle design-time processing
        if (Beans.isDesignTime()) {
            // The component paints only at design time, so at runtime it is invisible.
            if (BACKGROUND != null) g.drawImage(BACKGROUND, 0, 0, null);
            else {
                g.setColor(Color.RED);

                g.fillRect(0, 0, getWidth(), getHeight());
            }
        }
    }

    /**
     * Returns the initial delay value of the timer.
     *
     * @return the initial delay value in milliseconds
     * @see #setInitialDelay
     */
    public int getInitialDelay() {
        // The initial delay lives only in the timer; the initialDelay field is never read or
        // written here.
        return timer.getInitialDelay();
    }

    /**
     * Sets the timer's initial delay, the number of milliseconds to
     * wait after the timer is started
     * before
     * firing the first <code>ActionEvent</code>.
     * Following events are not affected by this property
     * (they're still determined by the <code>delay</code> property).
     * Fires the <code>PropertyChange</code> "initialDelay".
     *
     * @param newInitialDelay the new initial delay time in milliseconds
     * @see #getInitialDelay
     */
    public void setInitialDelay(int newInitialDelay) {
        int old = getInitialDelay();
        timer.setInitialDelay(newInitialDelay);
        firePropertyChange("initialDelay", old, newInitialDelay);
    }

    /**
     * Override the change of the name so that it does not cause duplicates.  We get passed this
     * from sub classes that do their own name change, and then should not relay the change
     * if there would be duplication.
     *
     * @param newName The new name of the component.
     */
    @Override
    public void setName(String newName) {
        // Store the old name
        String oldName = getName();

        // If we are in a container, let that container verify that the name is unique, and veto if necessary.
        if (this.getParent() != null && (this.getParent() instanceof VisionContainer)) {
            VisionContainer parent = (VisionContainer) this.getParent();

            // This will throw an exception and stop if there's duplication
            try {
                // The container signals a duplicate name by throwing PropertyVetoException; the
                // name then stays unchanged without any error reaching the caller.
                parent.vetoableChange(new PropertyChangeEvent(this, "name", oldName, newName));

                // If we got here without an exception, then go ahead and invoke super
                super.setName(newName);
            } catch (PropertyVetoException vetoed) {
                // Don't change the name, cause it's duplicate, just break out
                return;
            }
        } else {
            super.setName(newName);
        }
    }

}
