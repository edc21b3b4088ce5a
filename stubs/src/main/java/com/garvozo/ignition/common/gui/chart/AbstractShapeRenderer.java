// Stand-in for the host platform: a list cell renderer that draws a java.awt.Shape item, in the color the subclass gives.
package com.garvozo.ignition.common.gui.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public abstract class AbstractShapeRenderer extends JComponent implements ListCellRenderer {
    private Shape shape;
    private boolean selected;
    private Color selectionBackground;

    public AbstractShapeRenderer() {
        setPreferredSize(new Dimension(20, 16));
    }

    /** The color the shapes are drawn in. */
    protected abstract Color getShapeColor();

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
        shape = value instanceof Shape ? (Shape) value : null;
        selected = isSelected;
        selectionBackground = list == null ? null : list.getSelectionBackground();
        return this;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        if (selected && selectionBackground != null) {
            g2.setColor(selectionBackground);
            g2.fillRect(0, 0, getWidth(), getHeight());
        }
        if (shape != null) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Rectangle2D b = shape.getBounds2D();
            g2.translate(getWidth() / 2.0 - b.getCenterX(), getHeight() / 2.0 - b.getCenterY());
            g2.setColor(getShapeColor());
            g2.fill(shape);
        }
        g2.dispose();
    }
}
