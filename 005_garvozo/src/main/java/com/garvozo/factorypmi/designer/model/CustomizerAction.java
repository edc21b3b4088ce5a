/*
 * Wraps one CustomizerDescriptor as a Swing action: the descriptor supplies the menu text,
 * tooltip, mnemonic and key binding, and firing the action hands the descriptor's value name to
 * the PropertyTablePanel.
 */
package com.garvozo.factorypmi.designer.model;

import com.garvozo.factorypmi.designer.property.propertytable.PropertyTablePanel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public class CustomizerAction extends AbstractAction {
    public CustomizerDescriptor valueDescriptor;
    PropertyTablePanel propertyTablePanel;


    public CustomizerAction(CustomizerDescriptor valueDescriptor, PropertyTablePanel propertyTablePanel) {
        // The value name serves both as the action's display text and, in actionPerformed, as the
        // argument passed to the panel.
        super(valueDescriptor.getValueName(), VectorIcons.get("customizer"));
        this.valueDescriptor = valueDescriptor;
        this.propertyTablePanel = propertyTablePanel;

        putValue(ACTION_COMMAND_KEY, this.valueDescriptor.getValueCommand());
        putValue(SHORT_DESCRIPTION, this.valueDescriptor.getValueShortDescription());
        putValue(LONG_DESCRIPTION, this.valueDescriptor.getValueShortDescription());
        putValue(MNEMONIC_KEY, this.valueDescriptor.getValueMnemonic());
        // KeyStroke.getKeyStroke returns null for a string it cannot parse, which leaves no
        // accelerator; CustomizerMenu replaces this value after construction in any case.
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(this.valueDescriptor.getValueAccelKeystroke()));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        propertyTablePanel.handleCustomizerAction(valueDescriptor.getValueName());
    }
}
