// Stand-in for the host platform: the browsing part of the image chooser; it shows the image path
// being chosen.
package com.garvozo.ignition.designer.gui.tools;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ImageBrowser extends JPanel {
    private final JLabel pathLabel = new JLabel(" ");
    private String path;

    public ImageBrowser() {
        super(new BorderLayout());
        add(pathLabel, BorderLayout.CENTER);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        // an empty path keeps the label one line high, so the chooser packed around it keeps its size
        pathLabel.setText(path == null || path.isEmpty() ? " " : path);
    }
}
