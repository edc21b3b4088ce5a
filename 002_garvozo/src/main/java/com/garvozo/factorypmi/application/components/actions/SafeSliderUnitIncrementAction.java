/*
 * Steps the JSlider that fired the action by one unit, or by its tick spacing when snap-to-ticks
 * is on, in the direction fixed at construction; a step that would leave the slider's range is
 * dropped rather than clamped.
 */
package com.garvozo.factorypmi.application.components.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JSlider;

public class SafeSliderUnitIncrementAction extends AbstractAction {

	private static final long serialVersionUID = -1713107857920416409L;

	private boolean isPositive;

	public SafeSliderUnitIncrementAction(boolean isPositive) {
		this.isPositive = isPositive;
	}

	public boolean isPositive() {
		return isPositive;
	}

	private int getTickSpacing(JSlider slider) {
		int minor = slider.getMinorTickSpacing();
		// Minor spacing wins when set; otherwise the major spacing is used, so with both at 0 the
		// step is 0 and the value does not change.
		return minor > 0 ? minor : slider.getMajorTickSpacing();
	}

	public void actionPerformed(ActionEvent e) {
		JSlider slider = e.getSource() instanceof JSlider ? (JSlider) e
				.getSource() : null;
		if (slider != null) {

			int min = slider.getMinimum();
			int max = slider.getMaximum();
			int val = slider.getValue();
			int delta = slider.getSnapToTicks() ? getTickSpacing(slider) : 1;

			delta = isPositive ? delta : -1 * delta;
			// Example: min 0, max 100, value 98, step +5 gives 103, which is past max, so nothing
			// happens and the slider stays at 98.
			if (val + delta >= min && val + delta <= max) {
				slider.setValue(val + delta);
			}
		}
	}
}
