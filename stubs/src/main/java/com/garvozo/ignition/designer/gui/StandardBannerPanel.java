// Stand-in for the host platform: the title banner at the top of a designer dialog page: a bold
// title with a line of description under it.
package com.garvozo.ignition.designer.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StandardBannerPanel extends JPanel {
    private final JLabel title;
    private final JLabel description;

    public StandardBannerPanel(String title, String description) {
        super(new BorderLayout(0, 2));
        this.title = new JLabel(title);
        this.title.setFont(this.title.getFont().deriveFont(Font.BOLD, 14f));
        this.description = new JLabel(description == null ? "" : "<html>" + description);
        add(this.title, BorderLayout.NORTH);
        add(this.description, BorderLayout.CENTER);
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(8, 8, 8, 8)));
    }

    public String getTitle() {
        return title.getText();
    }
}
