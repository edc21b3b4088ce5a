// Stand-in for the host platform: edits the list of tag paths a tag change script watches, one path
// per line.
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class PathEditor extends JPanel {
    private final JTextArea paths = new JTextArea(4, 40);

    /**
     * @param clientScope whether the paths are read in clients (where client tags can be watched)
     */
    public PathEditor(DesignerContext context, boolean clientScope) {
        super(new BorderLayout());
        add(new JLabel("Tag Paths"), BorderLayout.NORTH);
        add(new JScrollPane(paths), BorderLayout.CENTER);
    }

    /** The paths, one per line. */
    public String getPaths() {
        return paths.getText();
    }

    public void setPaths(String text) {
        paths.setText(text == null ? "" : text);
    }
}
