// Stand-in for the host platform: a section with a title bar that shows or hides its content
// when clicked; it starts collapsed.
package com.garvozo.ignition.client.util.gui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ExpandCollapsePanel extends JPanel {
    private final JComponent content;
    private final JLabel header;
    private final String title;
    private boolean expanded;

    public ExpandCollapsePanel(JComponent content, String title) {
        super(new BorderLayout());
        this.content = content;
        this.title = title;
        header = new JLabel();
        header.setFont(header.getFont().deriveFont(Font.BOLD));
        header.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                setExpanded(!expanded);
            }
        });
        add(header, BorderLayout.NORTH);
        add(content, BorderLayout.CENTER);
        setExpanded(false);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        boolean old = this.expanded;
        this.expanded = expanded;
        content.setVisible(expanded);
        header.setText((expanded ? "\u25BE " : "\u25B8 ") + title);
        revalidate();
        firePropertyChange("expanded", old, expanded);
    }
}
