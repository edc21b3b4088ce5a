// Stand-in for the host platform: a text field for the path of an image of the project, with a
// button that lets the user pick one; the path is the bound property "path".
package com.garvozo.ignition.designer.propertyeditor.frameworkprops;

import com.garvozo.ignition.designer.gui.tools.ImageChooser;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ImageChooserField extends JPanel {
    private final JTextField field = new JTextField(20);
    private String path = "";

    public ImageChooserField() {
        super(new BorderLayout());
        JButton browse = new JButton("...");
        add(field, BorderLayout.CENTER);
        add(browse, BorderLayout.EAST);
        field.addActionListener(e -> setPath(field.getText()));
        field.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent e) {
                setPath(field.getText());
            }
        });
        browse.addActionListener(e -> {
            ImageChooser chooser = new ImageChooser((Frame) SwingUtilities.getAncestorOfClass(Frame.class, this));
            String chosen = chooser.choosePath(path);
            if (chosen != null) {
                setPath(chosen);
            }
        });
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        String old = this.path;
        this.path = path == null ? "" : path;
        if (!field.getText().equals(this.path)) {
            field.setText(this.path);
        }
        firePropertyChange("path", old, this.path);
    }
}
