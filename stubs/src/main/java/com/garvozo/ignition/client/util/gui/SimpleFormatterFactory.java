// Stand-in for the host platform: a formatter factory handing out one formatter for every state
// of the field.
package com.garvozo.ignition.client.util.gui;

import javax.swing.JFormattedTextField;

public class SimpleFormatterFactory extends JFormattedTextField.AbstractFormatterFactory {
    private final JFormattedTextField.AbstractFormatter formatter;

    public SimpleFormatterFactory(JFormattedTextField.AbstractFormatter formatter) {
        this.formatter = formatter;
    }

    @Override
    public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {
        return formatter;
    }
}
