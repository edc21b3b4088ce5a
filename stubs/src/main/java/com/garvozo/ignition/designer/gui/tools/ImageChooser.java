// Stand-in for the host platform: a modal dialog that picks the path of an image.
package com.garvozo.ignition.designer.gui.tools;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ImageChooser extends JDialog {

    private final JTextField pathField = new JTextField(30);
    private final ImageBrowser imageBrowser = new ImageBrowser();
    private boolean accepted;

    public ImageChooser(Frame owner) {
        super(owner, "Image Browser", true);
        init();
    }

    public ImageChooser(Dialog owner) {
        super(owner, "Image Browser", true);
        init();
    }

    private void init() {
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            accepted = true;
            setVisible(false);
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> setVisible(false));

        JPanel fields = new JPanel(new FlowLayout(FlowLayout.LEFT));
        fields.add(new JLabel("Image Path"));
        fields.add(pathField);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(imageBrowser, BorderLayout.NORTH);
        pathField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent e) { imageBrowser.setPath(pathField.getText()); }
            public void removeUpdate(javax.swing.event.DocumentEvent e) { imageBrowser.setPath(pathField.getText()); }
            public void changedUpdate(javax.swing.event.DocumentEvent e) { }
        });
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    /**
     * Shows the chooser starting at the given path; returns the chosen path, or null when
     * cancelled.
     */
    public String choosePath(String initialPath) {
        pathField.setText(initialPath == null ? "" : initialPath);
        accepted = false;
        setLocationRelativeTo(getOwner());
        setVisible(true);
        return accepted ? pathField.getText() : null;
    }

    /** The browsing part of the chooser. */
    public ImageBrowser getImageBrowser() {
        return imageBrowser;
    }
}
