/*
 * Draws one day-view event as a Swing label whose HTML text shows the short start and end times
 * above the description, inside a rounded box built from the event color. The constructor fixes
 * the text, tooltip and font. paintComponent computes the box from the inner area and fills it
 * with a translucent color, or, when selected, with a dark tab over a horizontal gradient. It then
 * outlines the box in a darker shade and lets JLabel paint the text. Identity for equals and
 * hashCode is the event id alone.
 */
package com.garvozo.factorypmi.application.components.calendar.dayview;

import com.google.common.primitives.Ints;
import com.garvozo.factorypmi.application.components.PMIDayView;
import com.garvozo.factorypmi.application.components.calendar.common.ColorUtils;
import com.garvozo.factorypmi.application.components.calendar.common.HSL;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A label that shows one event of the day view: its time range and description in a rounded box of
 * the event's color. Mouse events reach the view through the dispatchers the view installs.
 */
public class EventBox extends JLabel {
    /**
     * Height in pixels of the dark strip left visible above the gradient body of a selected box.
     */
    private static final int SELECTED_TAB_HEIGHT = 12;

    private final PMIDayView view;
    private int id;
    private final Date startDate;
    private final Date endDate;
    private final Color background;
    private final String description;
    private final String time;
    private boolean selected = false;
    /**
     * Inner-area rectangle reused on each paint so no new one is allocated.
     */
    Rectangle rect;

    /**
     * @param view       the day view that holds the event
     * @param id         the event's id (its row in the view's events dataset)
     * @param startDate  the event's start
     * @param endDate    the event's end
     * @param display    the event's description
     * @param background the event's color
     * @param font       the font of the box text
     */
    public EventBox(PMIDayView view, int id, Date startDate, Date endDate, String display, Color background, Font font) {
        this.view = view;
        this.id = id;
        this.startDate = startDate;
        this.endDate = endDate;
        // A null color falls back to gray, so the HSL derivations in paintComponent always have a
        // color to work from.
        this.background = background == null ? Color.GRAY : background;
        this.description = display;

        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, view.getLocale());
        time = String.format("%s - %s<br>", timeFormat.format(startDate), timeFormat.format(endDate));
        DateFormat dayFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, view.getLocale());
        setToolTipText(String.format("<html>%s - %s<br><br>%s", dayFormat.format(startDate), dayFormat.format(endDate), display));

        setHorizontalAlignment(SwingConstants.LEFT);
        setVerticalAlignment(SwingConstants.TOP);
        setFont(font);
        setBackground(this.background);
        setBorder(null);
        // Not opaque, so the label does not fill its rectangular bounds and the rounded corners
        // stay see-through.
        setOpaque(false);
        setText("<html>" + time + description);
    }

    @Override
    protected void paintComponent(Graphics g) {
        rect = SwingUtilities.calculateInnerArea(this, rect);
        Graphics2D g2 = (Graphics2D) g;
        int h = rect.height, w = rect.width, x = rect.x, y = rect.y;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // The half-pixel offset and one-pixel-smaller size keep the 1-pixel outline inside the
        // inner area.
        RoundRectangle2D.Float box = new RoundRectangle2D.Float(x + 0.5f, y + 0.5f, w - 1, h - 1, 8f, 8f);

        HSL hsl = ColorUtils.rgbToHsl(background);
        // Lightness is clamped at 0 on conversion, so a color at lightness 20 gets a black
        // outline.
        hsl.setLightness(hsl.getLightness() - 25);
        Color darkOutline = ColorUtils.hslToRgb(hsl);

        if (!selected) {
            g2.setPaint(new Color(background.getRed(), background.getGreen(), background.getBlue(), 150));
            g2.fill(box);
        } else {
            // A dark tab on top, then a gradient of the event color below it
            g2.setPaint(darkOutline);
            g2.fill(box);
            // The HSL is rebuilt because the outline step lowered its lightness.
            hsl = ColorUtils.rgbToHsl(background);
            hsl.setLightness(hsl.getLightness() - 20);
            // For pure red (0, 100, 50), gr2 is (0, 100, 30) and gr1 is (0, 50, 70), so the
            // gradient runs from darker on the left to paler on the right.
            Color gr2 = ColorUtils.hslToRgb(hsl);
            hsl.setSaturation(hsl.getSaturation() - 50);
            hsl.setLightness(hsl.getLightness() + 40);
            Color gr1 = ColorUtils.hslToRgb(hsl);
            g2.setPaint(new GradientPaint(x, y, gr2, x + w, y, gr1, false));
            RoundRectangle2D.Float body = new RoundRectangle2D.Float(box.x, box.y + SELECTED_TAB_HEIGHT, box.width,
                    box.height - SELECTED_TAB_HEIGHT, 8f, 8f);
            g2.fill(body);
            // Squares off the body's rounded top corners so it meets the tab with a straight edge.
            g2.fillRect((int) body.x, (int) body.y, (int) body.width, 4);
        }

        g2.setColor(darkOutline);
        g2.setStroke(new BasicStroke(1f));
        g2.draw(box);

        setForeground(selected ? Color.WHITE : darkOutline);
        // Shifts the text 3 pixels right of the outline; the reverse translate afterwards restores
        // the shared Graphics for later painting.
        g2.translate(3, 0);
        super.paintComponent(g);
        g2.translate(-3, 0);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        repaint();
    }

    public int getID() {
        return id;
    }

    /**
     * hashCode and equals read the id, so changing it while the box sits in a hash-based
     * collection leaves the box filed under its old hash.
     */
    public void setID(int id) {
        this.id = id;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public PMIDayView getView() {
        return view;
    }

    @Override
    public String toString() {
        return id + " - " + getToolTipText();
    }

    @Override
    public int hashCode() {
        return getID();
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && (obj == this
                || (obj instanceof EventBox && Ints.compare(getID(), ((EventBox) obj).getID()) == 0));
    }
}
