/*
 * Edits a template path property through a TemplatePathComboBox, which is initialised with the
 * designer context and kept in step with the value.
 */
package com.garvozo.factorypmi.designer.property.editors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.FeatureDescriptor;

public class TemplatePathEditor extends ConfiguratorEditorSupport {
	
	private TemplatePathComboBox chooser;

	@Override
	protected void initComponents() {
		chooser = new TemplatePathComboBox();
		chooser.setBorder(null);
		panel.add(chooser);

		chooser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String selected = chooser.getSelectedPath();
				if (selected != null) {
					// Calls the inherited setValue directly, so a user's pick updates the value
					// without the override below re-selecting the same item; a null path is
					// ignored.
					TemplatePathEditor.super.setValue(selected);
				}
			}
		});
	}

	@Override
	public void setValue(Object value) {
		super.setValue(value);
		chooser.setSelectedItem(value);
	}

	@Override
	protected void init(FeatureDescriptor descriptor) {
		super.init(descriptor);
		chooser.init(fpmi.getDesignerContext());
	}
	
	@Override
	public void applyAutomationName(String prop) {
		super.applyAutomationName(prop);
		chooser.setName(prop + "-combobox");
	}
}
