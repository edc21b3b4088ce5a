/*
 * Draws one calendar event as a label inside a DayBox: the event text in the event color, a small
 * filled dot at its left edge, and a highlight fill when selected. The tooltip shows the start and
 * end dates and the text, and localeChanged rebuilds it in the new locale. Mouse events go to the
 * owning month view, both through the mouse listener and through the event dispatcher. Because
 * DayBoxes rebuild their events, the constructor hands the view's current-event slot to the new
 * object when the ids match.
 */
package com.garvozo.factorypmi.application.components.calendar.monthview;

import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.components.util.EventDelegateDispatcher;
import com.garvozo.ignition.client.model.LocaleListener;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class BoxEvent extends PMILabel implements LocaleListener {

    DayBox box;
    private int id;
    
    private boolean selected = false;
    private Date startDate;
    private Date endDate;
    private String text;
    
    Rectangle rect;

    /**
     * box must be non-null, since its view is read here for listeners, fonts and the current
     * event.
     */
    public BoxEvent(int id, Date startDate, Date endDate, Color color, String text, DayBox box) {
        super();
        this.id = id;
        this.box = box;
        this.startDate = startDate;
        this.endDate = endDate;
        this.text = text;
        
        addMouseListener(box.view);
        EventDelegateDispatcher.initializeDispatchers(this, box.view, 2);
        
        setText(text);
        // Uses the default locale at construction; localeChanged redoes this with the new locale.
        SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        
        // The "<html>" prefix makes Swing render the tooltip as HTML, so each <br> starts a new
        // line.
        setToolTipText("<html>" + format.format(this.startDate) + " - " + format.format(this.endDate) + "<br><br>" + this.text);
        setForeground(color);        
        setOpaque(false);
        setFont(box.getEventFont());
        setHorizontalAlignment(SwingConstants.LEFT);
        setVerticalAlignment(SwingConstants.CENTER);
        
        // if we were previously the current event (day view button refresh)
        BoxEvent tmp = box.view.getCurrentEvent();
        if (tmp != null) {
            if (tmp.getID() == getID()) {
                box.view.setCurrentEvent(this);
            }
        }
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

    public void setID(int id) {
        this.id = id;
    }

    public DayBox getParentBox() {
        return box;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // The result is the area inside the border and insets; the rect field is passed in so it
        // can be reused between paints.
        rect = SwingUtilities.calculateInnerArea(this, rect);

        if (isSelected()) {
            g2.setColor(box.view.getItemSelBackground());
            g2.fillRect(rect.x, rect.y, rect.width, rect.height);
        }
        
        // The label text is painted shifted 8 pixels right to leave room for the dot, then the
        // transform is restored so the dot is drawn in unshifted coordinates.
        AffineTransform old = g2.getTransform();
        g2.translate(8,0);
        super.paintComponent(g);
        g2.setTransform(old);
        g2.setColor(getForeground());
        int h = rect.height;
        int x = rect.x;
        // The dot is 5 pixels wide; for a height of 20, center is 8, so it covers y 8 to 13 at x +
        // 1.
        int center = (h/2) - 2;
        Shape shape = new Ellipse2D.Float(x + 1, center, 5f, 5f);
        g2.fill(shape);
    }

    @Override
    public void localeChanged(Locale newLocale) {
        SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, newLocale);
        setToolTipText("<html>" + format.format(startDate) + " - " + format.format(endDate) + "<br><br>" + text);
    }
    
}
