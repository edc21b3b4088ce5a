/*
 * Paints a JLabel as a header cell: a vertical gradient from white to light gray, bold black
 * centered text, and dark border lines only on the sides flagged in the constructor. It never
 * calls the superclass paint, so the label's icon, alignment, font and colors are not drawn.
 */
package com.garvozo.factorypmi.designer.util.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Point2D;

import javax.swing.JLabel;

public class TableHeaderLabel extends JLabel {

    private Color backgroundColor = new Color(226, 223, 219);
    private Color fontColor = Color.BLACK;
    private Color borderColor = new Color(98, 95, 89);
    private Color gradientColor = Color.WHITE;

    private boolean top;
    private boolean left;
    private boolean bottom;
    private boolean right;


    /**
     * Parameters run top, left, bottom, right, matching the painting order below.
     */
    public TableHeaderLabel(String text, boolean top, boolean left, boolean bottom, boolean right) {
        super(text);
        this.top = top;
        this.left = left;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;

        int x = 0;
        int y = 0;
        int width = getWidth();
        int height = getHeight();

        g.setFont(new Font("Default", Font.BOLD, 12));
        Point2D n = new Point2D.Float(x, y);
        Point2D s = new Point2D.Float(x, y + height);
        // White at the top edge blends to the background color at the bottom edge.
        Paint paint = new GradientPaint(n, gradientColor, s, backgroundColor);
        FontMetrics metrics = g.getFontMetrics();

        g.setPaint(paint);
        g.fillRect(x, y, width, height);

        g.setColor(borderColor);

        if( top ) {
            // Edges use width - 1 and height - 1 because those are the last visible pixel row and
            // column.
            g.drawLine(x, y, width - 1, y);
        }
        if( left ) {
            g.drawLine(x, y, x, height - 1);
        }
        if( bottom ) {
            g.drawLine(x, height - 1, width - 1, height - 1);
        }
        if( right ) {
            g.drawLine(width - 1, y, width - 1, height - 1);
        }

        g.setColor(fontColor);
        // Centers horizontally by half the measured text width; vertically, height 20 with ascent
        // 12 and descent 3 puts the baseline at 10 - 1 + 6 = 15.
        g.drawString(getText(), width / 2 - metrics.stringWidth(getText()) / 2, ((height) / 2) - metrics.getDescent()/2 + metrics.getAscent() / 2);
    }

}
