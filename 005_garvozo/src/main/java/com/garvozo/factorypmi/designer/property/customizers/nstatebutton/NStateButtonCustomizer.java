/*
 * Edits a copy of the first selected multi-state button and copies its states back on commit.
 * setObjects clones that button, builds an edit panel and a preview around the clone, and lays
 * them out. tryCommit finishes any open edit and then writes the clone's states onto every
 * multi-state button in the bean list, so cancel has nothing to undo.
 */
package com.garvozo.factorypmi.designer.property.customizers.nstatebutton;

import com.garvozo.factorypmi.application.components.PMINStateButton;
import com.garvozo.vision.api.designer.beans.AbstractPanelCustomizer;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;
import com.garvozo.vision.api.designer.beans.VisionCustomizer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;

import javax.swing.JScrollPane;

public class NStateButtonCustomizer extends AbstractPanelCustomizer implements
		VisionCustomizer {

	// For VisionCustomizer interface
	public static final CustomizerDescriptor VALUE_DESCRIPTOR = new CustomizerDescriptor(
			NStateButtonCustomizer.class,
			"Multi-State Button Customizer",
			"mstate-btn-cust-cmd",
			null,
			"Opens the customizer for the selected multi-state button.",
			null);

	private List<Object> beanList;

	private EditPanel editPanel;
	private PreviewPanel previewPanel;

	/**
	 * Clone that both panels edit; the real beans stay untouched until tryCommit.
	 */
	private PMINStateButton fauxButton;

	@Override
	public void setObjects(List beans) {
		beanList = beans;
		// initData must run first because both panels are built around the clone it sets, and the
		// list must contain at least one PMINStateButton for the clone to exist.
		initData();
		initComponents();
		addComponents();
		// Preferred size is 500 by 390 pixels.
		setPreferredSize(new Dimension(500, 390));
	}

	private void initData() {
		if(beanList != null) {
			for(Object bean : beanList) {
				if(bean instanceof PMINStateButton) {
					fauxButton = (PMINStateButton)getVisionModule().cloneComponent((PMINStateButton)bean);
					return;
				}
			}
		}
	}

	private void initComponents() {
		editPanel = new EditPanel(fauxButton);
		previewPanel = new PreviewPanel(fauxButton);
	}

	private void addComponents() {
		setLayout(new BorderLayout());
		
		add(new JScrollPane(previewPanel), BorderLayout.NORTH);
		add(editPanel, BorderLayout.CENTER);
	}

	@Override
	public boolean tryCommit() {
		// Ends the edit in progress so its value reaches the clone before the states are copied.
		editPanel.finishEditing();
		
		for(Object o : beanList) {
			if(o instanceof PMINStateButton) {
				((PMINStateButton)o).setStates(fauxButton.getStates());
			}
		}
		
		return true;
	}

	@Override
	public void cancel() {
	}

	@Override
	protected String getTitleKey() {
		return "fpmi.Customizers.NStateButton.Title";
	}
}
