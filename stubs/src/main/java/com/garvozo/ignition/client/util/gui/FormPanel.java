// Stand-in for the host platform: a form of labelled fields: pairs are added, then createForm
// lays them out, labels in the left column and fields in the right.
package com.garvozo.ignition.client.util.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FormPanel extends JPanel {
    private final List<String> labels = new ArrayList<>();
    private final List<JComponent> fields = new ArrayList<>();

    public FormPanel() {
        super(new GridBagLayout());
    }

    public void addPair(String label, JComponent field) {
        labels.add(label);
        fields.add(field);
    }

    /** Lays out the pairs added so far. */
    public void createForm() {
        removeAll();
        for (int i = 0; i < labels.size(); i++) {
            GridBagConstraints c = new GridBagConstraints();
            c.gridy = i;
            c.insets = new Insets(2, 4, 2, 4);
            c.anchor = GridBagConstraints.EAST;
            add(new JLabel(labels.get(i)), c);
            c.gridx = 1;
            c.weightx = 1;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(fields.get(i), c);
        }
        revalidate();
    }
}
