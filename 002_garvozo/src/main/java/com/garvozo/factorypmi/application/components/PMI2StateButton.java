/*
 * A two-state toggle button. A click writes either state2Value or state1Value into controlValue,
 * and it can require a confirmation dialog first. The displayed state (0 or 1) comes only from
 * indicatorValue: it is 0 when indicatorValue equals state1Value and 1 otherwise. evaluateState
 * recomputes it after every change to controlValue, indicatorValue or either state value.
 * initialize installs a styles dataset keyed on that state, with an OFF row and an ON row.
 * setBackground and setBorderPainted re-run the look-and-feel alpha adjustment after the
 * superclass change.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.vision.api.client.components.model.AbstractVisionButton;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Maps the old property name enabled to componentEnabled and drops background3D.
 */
@PropertyAmendments(
        renames = {
                @PropRenamed(oldName="enabled", newName="componentEnabled")
        },
        removals = {
                @PropRemoved("background3D")
        }
)
public class PMI2StateButton extends AbstractVisionButton implements DesignerInitializable, ActionListener {

	public static final String defaultConfirmTitle = "Confirm";

	int controlValue;
	int indicatorValue;

	int state1Value;
	int state2Value;
	// Normally 0 or 1, as evaluateState derives it, but setState is public and stores whatever int
	// it is given.
	int state;

	boolean confirm;
	String confirmText;
	
	public PMI2StateButton(){
		super("");
		controlValue = 0;
		indicatorValue = 0;
		state1Value = 0;
		// With these defaults, indicatorValue 0 gives state 0 and any other indicator value gives
		// state 1.
		state2Value = 1;
		state = 0;
		confirm = false;
		confirmText = "Are you sure?";
		
        setFont(new Font(Font.DIALOG, Font.BOLD, 12));
        setPreferredSize(new Dimension(110, 27));
        addActionListener(this);
	}
	
    @Override
    public void initialize() {
        // This designer size is wider than the 110 set in the constructor.
        setPreferredSize(new Dimension(142, 27));
        // One style row per state value: state 0 shows OFF on the negative icon color, and state 1
        // shows ON on the positive one.
        setStyles(
                DatasetBuilder.newBuilder()
                        .colNames("state", "animationIndex", "animationDuration", "text","buttonBG","foreground")
                        .colTypes(Integer.class, Integer.class, Integer.class, String.class, Color.class, Color.class)
                        .addRow(0, 0, 50, "OFF", IgnitionLookAndFeel.Colors.IconNegative, IgnitionLookAndFeel.Colors.Base100)
                        .addRow(1, 0, 50, "ON", IgnitionLookAndFeel.Colors.IconPositive, IgnitionLookAndFeel.Colors.Base900)
                        .build());
    }

    public void actionPerformed(ActionEvent e){
   	
		// The check short-circuits, so the dialog is only shown when confirm is true, and then the
		// click proceeds only if the user confirms.
		if(!confirm || this.context.getGuiUtil().confirm(getConfirmText() , TranslationUtils.t(this, defaultConfirmTitle))){
	    	// Example with the defaults: in state 0 a click writes state2Value 1 to controlValue.
	    	// In any other state it writes state1Value 0.
	    	if(state == 0){
	    		setControlValue(state2Value);
	    	}
	    	else{
	    		setControlValue(state1Value);
	    	}
		}
    }
    
    public int getControlValue() {
        return controlValue;
    }

    public void setControlValue(int controlValue) {
        this.controlValue = controlValue;
        // Passing null as the old value means the change event is sent even when the value is
        // unchanged.
        firePropertyChange("controlValue", null, controlValue);
        // evaluateState reads only indicatorValue, so a click changes the state only once
        // indicatorValue itself changes.
        evaluateState();
    }
    
    public int getIndicatorValue() {
        return indicatorValue;
    }

    public void setIndicatorValue(int indicatorValue) {
    	int old = this.indicatorValue;
        this.indicatorValue = indicatorValue;
        firePropertyChange("indicatorValue", old, indicatorValue);
        evaluateState();
    }

    public int getState1Value() {
        return state1Value;
    }
    
    public void setState1Value(int state1Value) {
    	int old = this.state1Value;
        this.state1Value = state1Value;
        firePropertyChange("state1Value", old, state1Value);
        evaluateState();
    }
    
    public int getState2Value() {
        return state2Value;
    }
    
    public void setState2Value(int state2Value) {
    	int old = this.state2Value;
        this.state2Value = state2Value;
        firePropertyChange("state2Value", old, state2Value);
        evaluateState();
    }
    
    // Example: indicatorValue 5 with state1Value 0 gives state 1, and indicatorValue 0 gives state
    // 0.
    private void evaluateState(){
    	int old = state;
    	
    	int newState;
    	
    	if(indicatorValue == state1Value){
    		newState = 0;
    	}
    	else{
    		newState = 1;
    	}
    	
    	// setState is only called on a real change, so no redundant state event is fired.
    	if(old != newState){
    		setState(newState);
    	}
    }
    
    public int getState() {
        return state;
    }
    
    public void setState(int state) {
    	int old = this.state;
        this.state = state;
        firePropertyChange("state", old, state);
    }
        
    public boolean isConfirm() {
        return confirm;
    }

    public void setConfirm(boolean confirm) {
        this.confirm = confirm;
    }
    
    public String getConfirmText() {
        // The stored text is passed through translation each time it is read; the setter stores it
        // untranslated.
        return TranslationUtils.t(this, confirmText);
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

	@Override
	public void setBackground(Color backgroundColor) {
		super.setBackground(backgroundColor);
		// Re-applies the alpha adjustment for the new background color.
		IgnitionLookAndFeel.setAdjustedAlpha(this);
	}

	@Override
	public void setBorderPainted(boolean borderPainted) {
		super.setBorderPainted(borderPainted);
		IgnitionLookAndFeel.setAdjustedAlpha(this);
	}
	
	
}
