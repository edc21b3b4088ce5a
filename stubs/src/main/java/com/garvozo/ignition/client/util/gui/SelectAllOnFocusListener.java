// Stand-in for the host platform: selects all of a text field's text when it gains the focus.
package com.garvozo.ignition.client.util.gui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class SelectAllOnFocusListener extends FocusAdapter {

    @Override
    public void focusGained(FocusEvent e) {
        if (e.getComponent() instanceof JTextComponent t) {
            SwingUtilities.invokeLater(t::selectAll);
        }
    }

    public static void install(JTextComponent field) {
        field.addFocusListener(new SelectAllOnFocusListener());
    }

    /** Installs it on the text field of the spinner's editor. */
    public static void install(JSpinner spinner) {
        if (spinner.getEditor() instanceof JSpinner.DefaultEditor ed) {
            install(ed.getTextField());
        }
    }
}
