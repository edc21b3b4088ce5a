/*
 * Edits an integer property chosen from a fixed list, taken from the descriptor's
 * "enumerationValues" array and shown in a combo box with an optional dynamic-options button
 * beside it. init builds the widgets on first use and refills the items on later calls.
 * actionPerformed forwards the user's picks to setValue, and setValue moves the selection to match
 * values set from code. The flag read from the "not-bindable" attribute decides whether the button
 * and its spacer sit in the panel.
 */
package com.garvozo.factorypmi.designer.property.editors.bb;

import com.garvozo.factorypmi.designer.property.editors.BindablePropertyEditor;
import com.garvozo.factorypmi.designer.property.editors.components.EditorComboBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.FeatureDescriptor;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * An editor for enumerated integer values, shown as a combo box.
 */
public class SwingEnumEditor extends SwingEditorSupport implements ActionListener, BindablePropertyEditor {
    //~ Instance fields ----------------------------------------------------------------------------------------------

    public JComboBox combobox;
    private JButton dynamicOptions;
    /**
     * A 3-pixel spacer that is always added and removed together with the options button.
     */
    private Component dynamicStrut;
    private boolean bindableEnabled = true;

    //~ Methods ------------------------------------------------------------------------------------------------------

    @Override
    public void setValue(Object value) {
        super.setValue(value);

        // The list is searched only when the new value differs from the current selection; a value
        // not in the list leaves the selection unchanged.
        EnumeratedItem item = (EnumeratedItem)combobox.getSelectedItem();
        if (value != null && !value.equals(item.getValue())) {
            for (int i = 0; i < combobox.getItemCount(); i++) {
                item = (EnumeratedItem)combobox.getItemAt(i);
                if (item.getValue().equals(value)) {
                    // The listener is detached so that setSelectedItem does not call
                    // actionPerformed and re-enter setValue.
                    combobox.removeActionListener(this);
                    combobox.setSelectedItem(item);
                    combobox.addActionListener(this);
                    break;
                }
            }
        }
    }

    /*
        this is where we actually build the UI components, called by base class
     */
    @Override
    protected void init(FeatureDescriptor descriptor) {
        Object notBindable = descriptor.getValue("not-bindable");

        // A missing attribute, or any value other than Boolean.TRUE, leaves the editor bindable.
        setBindableEnabled(!Boolean.TRUE.equals(notBindable));

        // Read as a flat array in strides of three, with the display name at i and the Integer
        // value at i+1; the third slot is not read. The array length must be a multiple of three,
        // e.g. {"Off",0,x,"On",1,y} yields items Off→0 and On→1.
        Object[] enumValues = (Object[])descriptor.getValue("enumerationValues");

        // Without enumeration values nothing is built and combobox stays null.
        if (enumValues != null) {
            //Welp, it's enumerated! 
            if (dynamicOptions == null) {
                dynamicOptions = new DynamicOptionsButton(this);
            }

            if (combobox == null) {
                //create here
                combobox = new EditorComboBox();

                // Replaces the inherited panel field with the new row.
                panel = new JPanel();
                panel.setBackground(Color.WHITE);
                panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

                panel.add(combobox);
                combobox.setMinimumSize(new Dimension(0,0));

                dynamicStrut = Box.createHorizontalStrut(3);
                // bindableEnabled was already set above, so the first build respects the
                // descriptor.
                if(bindableEnabled) {
                    panel.add(dynamicStrut);
                    panel.add(dynamicOptions);
                }
            } else {
                //refresh the items
                combobox.removeActionListener(this);
                // The items are cleared with the listener detached, so the selection changes this
                // causes do not reach setValue.
                combobox.removeAllItems();
            }

            //iterate over our values
            for (int i = 0; i < enumValues.length; i += 3) {
                combobox.addItem(new EnumeratedItem((Integer)enumValues[i + 1], (String)enumValues[i]));
            }

            // Re-attached in both branches once the items are in place.
            combobox.addActionListener(this);
        }
    }

    public void actionPerformed(ActionEvent evt) {
        EnumeratedItem item = (EnumeratedItem)combobox.getSelectedItem();
        if (item != null) {
            // Equal values are skipped, so re-selecting the current item does not fire a redundant
            // setValue.
            if (!this.getValue().equals(item.getValue())) {
                setValue(item.getValue());
            }
        }
    }

    //~ Inner Classes ------------------------------------------------------------------------------------------------

    private class EnumeratedItem {
        //~ Instance fields ------------------------------------------------------------------------------------------

        private Integer value;
        private String name;

        //~ Constructors ---------------------------------------------------------------------------------------------

        public EnumeratedItem(Integer value, String name) {
            this.value = value;
            this.name = name;
        }

        //~ Methods --------------------------------------------------------------------------------------------------

        public Integer getValue() {
            return value;
        }

        public String toString() {
            return name;
        }
    }

    public boolean isBindableEnabled() {
        return bindableEnabled;
    }
    public void setBindableEnabled(boolean b) {
        bindableEnabled = b;
        
        if(dynamicOptions != null) {
            // The panel is changed only when its contents disagree with the flag, so repeated
            // calls never add the button twice.
            if(!b && dynamicOptions.getParent() == panel) {
                panel.remove(dynamicOptions);
                panel.remove(dynamicStrut);
            } else if(b && dynamicOptions.getParent() != panel) {
                panel.add(dynamicStrut);
                panel.add(dynamicOptions);
            }
        }
    }
}
