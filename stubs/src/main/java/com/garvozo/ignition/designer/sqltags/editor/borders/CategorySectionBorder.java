// Stand-in for the host platform: the border of an editor section: its title (a bundle key or
// plain text) over a line.
package com.garvozo.ignition.designer.sqltags.editor.borders;

import com.garvozo.ignition.common.BundleUtil;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

public class CategorySectionBorder extends AbstractBorder {
    private final String title;

    public CategorySectionBorder(String titleKey) {
        this.title = BundleUtil.get().getStringLenient(titleKey);
    }

    public String getTitle() {
        return title;
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        FontMetrics fm = c.getFontMetrics(EditorBorder.FIELD_BORDER_FONT);
        insets.set(fm.getHeight() + 6, 2, 2, 2);
        return insets;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        g.setFont(EditorBorder.FIELD_BORDER_FONT);
        g.setColor(EditorBorder.FIELD_BORDER_FONT_COLOR);
        FontMetrics fm = g.getFontMetrics();
        g.drawString(title, x + 2, y + fm.getAscent() + 1);
        g.drawLine(x, y + fm.getHeight() + 3, x + width - 1, y + fm.getHeight() + 3);
    }
}
