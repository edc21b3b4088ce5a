/*
 * Edits a keyboard-layout property with an editable combo box that lists a null entry followed by
 * the name of every layout from KeyboardLayoutManager. initComponents builds the box and its
 * renderer, and init fills the model. setValue and the action listener keep the box selection and
 * the stored property value in step.
 */
package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.ignition.common.i18n.keyboard.KeyboardLayout;
import com.garvozo.plaf.ComboListCellRenderer;
import com.garvozo.vision.client.touchscreen.KeyboardLayoutManager;

import java.awt.Component;
import java.beans.FeatureDescriptor;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;

import net.miginfocom.swing.MigLayout;

public class KeyboardNameEditor extends ConfiguratorEditorSupport {

    private JComboBox<String> chooser;

    @Override
    protected void initComponents() {
        addGlue = false;

        panel.setLayout(new MigLayout("ins 0, fill"));

        chooser = new JComboBox<>();
        chooser.setBorder(null);
        chooser.setEditable(true);
        // Items stay plain layout names, and the renderer changes only the shown text. A name that
        // resolves to a layout shows as "title (name)", while typed or unknown names show as they
        // are.
        chooser.setRenderer(new ComboListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                if (value instanceof String s) {
                    KeyboardLayout layout = KeyboardLayoutManager.get(s);
                    if (layout != null) {
                        setText(layout.title() + " (" + layout.name() + ")");
                    }
                }

                return this;
            }
        });
        panel.add(chooser, "push, grow");
        // This calls the superclass setValue rather than this class's override, because the
        // override sets the selected item, which can fire this listener again.
        chooser.addActionListener(e -> super.setValue(chooser.getSelectedItem()));
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value);
        chooser.setSelectedItem(value);
    }

    @Override
    protected void init(FeatureDescriptor descriptor) {
        super.init(descriptor);

        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        // The leading null entry lets the property be cleared so that no layout is chosen.
        model.addElement(null);

        for (KeyboardLayout keyboardLayout : KeyboardLayoutManager.getAllLayouts()) {
            model.addElement(keyboardLayout.name());
        }
        chooser.setModel(model);
    }

    @Override
    public void applyAutomationName(String prop) {
        super.applyAutomationName(prop);
        chooser.setName(prop + "-combobox");
    }
}
