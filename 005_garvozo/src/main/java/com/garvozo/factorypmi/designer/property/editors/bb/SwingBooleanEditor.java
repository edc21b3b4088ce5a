package com.garvozo.factorypmi.designer.property.editors.bb;

import com.garvozo.factorypmi.designer.property.editors.ConfiguratorEditorSupport;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

public class SwingBooleanEditor extends ConfiguratorEditorSupport {

    private JCheckBox checkbox;


	/**
	 * Programatically sets the value of the field. Values that are not Booleans
	 * are reported and otherwise ignored; null clears the checkbox.
	 * @param value
	 */

    @Override
	public void setValue(Object value) {
		super.setValue(value);

		if(value != null) {
			try {

				// The label shows the value's text, so a checked box reads "true" and an unchecked
				// one "false".
				checkbox.setText(value.toString());
				// Setting the selection only when it differs keeps the item listener from firing
				// again and re-entering setValue with the same value.
				if(checkbox.isSelected() != ((Boolean)value).booleanValue()) {
					checkbox.setSelected(((Boolean)value).booleanValue());
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		else {
			// Null unchecks the box but keeps the previous label text.
			checkbox.setSelected(false);
		}
	}

	/**
	 * Return the objet value that this editor corresponds to.
	 * @return the object value of this editor.
	 */

    @Override
	public Object getValue() {
		// Never returns null: a cleared box reads as Boolean.FALSE.
		return Boolean.valueOf(checkbox.isSelected());
	}

	/**
	 *    Builds the checkbox that will be displayed on the screen.
	 */

    @Override
	protected void initComponents() {
		checkbox = new JCheckBox();
        checkbox.setOpaque(false);
		// Every user toggle is pushed back through setValue, which also refreshes the label.
		checkbox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				if (evt.getStateChange() == ItemEvent.SELECTED) {
					setValue(Boolean.TRUE);
				} else {
					setValue(Boolean.FALSE);
				}
			}
		});
		checkbox.setMargin(new Insets(1, 1, 1, 1));
        checkbox.setMinimumSize(TINY_DIMENSION);
		panel.add(checkbox);
	}

    @Override
    public void applyAutomationName(String prop) {
        super.applyAutomationName(prop);
        checkbox.setName(prop + "-checkbox");
    }

}
