// Stand-in for the host platform: a form laid out with MigLayout: each appended row is a label
// and its field.
package com.garvozo.ignition.client.util.gui;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MigFormPanel extends JPanel {
    public MigFormPanel() {
        super(new MigLayout("", "[right][grow,fill]"));
    }

    public void append(String label, JComponent field) {
        append(label, field, "");
    }

    /** Appends a row; the constraints apply to the field. */
    public void append(String label, JComponent field, String constraints) {
        add(new JLabel(label));
        add(field, constraints == null || constraints.isEmpty() ? "wrap" : constraints + ", wrap");
    }
}
