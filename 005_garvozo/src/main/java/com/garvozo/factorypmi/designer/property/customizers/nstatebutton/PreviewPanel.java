/*
 * Shows the cloned button live inside a titled Preview border and keeps its indicator in step with
 * its control value, so the preview displays whichever state the control value selects.
 */
package com.garvozo.factorypmi.designer.property.customizers.nstatebutton;

import com.garvozo.factorypmi.application.components.PMINStateButton;

import java.awt.FlowLayout;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class PreviewPanel extends JPanel implements PropertyChangeListener {

	private PMINStateButton fauxButton;

	public PreviewPanel(PMINStateButton fauxButton) {
		TitledBorder b = BorderFactory.createTitledBorder("Preview");
		b.setTitleFont(new Font("Dialog", Font.BOLD, 11));

		setBorder(b);
		this.fauxButton = fauxButton;
		this.fauxButton.addPropertyChangeListener(this);
		
		setLayout(new FlowLayout());
		add(fauxButton);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only controlValue changes are handled; the indicator is set to the new control value.
		if("controlValue".equals(evt.getPropertyName())) {
			fauxButton.setIndicatorValue(fauxButton.getControlValue());
		}
	}
}
