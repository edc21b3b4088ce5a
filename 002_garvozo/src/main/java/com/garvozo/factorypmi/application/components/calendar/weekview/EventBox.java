package com.garvozo.factorypmi.application.components.calendar.weekview;

import com.google.common.primitives.Ints;
import com.garvozo.factorypmi.application.components.PMIWeekView;
import com.garvozo.factorypmi.application.components.calendar.common.ColorUtils;
import com.garvozo.factorypmi.application.components.calendar.common.HSL;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * EventBoxes are JLabels that represent the event's time and description.
 */
public class EventBox extends JLabel {
    private static final Font REG_FONT = new Font("Dialog", Font.PLAIN, 10);

    private PMIWeekView view;
    private Date startDate;
    private Date realStartDate;  // Start date without truncations
    private Date endDate;
    private Date realEndDate;
    private int id;
    private Color background;
    Rectangle rect;
    private boolean selected = false;
    private boolean showingTime = true;
    private String description;  // The (HTML) description that goes in the tooltip and the box
    private String time;         // (HTML) The time part of the description

    private int unselectedOpacity = 150;
    private Color unselectedFontColor = null;
    
    /**
     * Creates a label that represents an occurring event.
     *
     * @param view PMIWeekView that holds the event.
     * @param id The event's id.
     * @param startDate The event's starting date.
     * @param endDate The event's ending date.
     * @param realStartDate The event's start date without truncations.
     * @param realEndDate The event's end date without truncations.
     * @param display The event's description that goes in the the tooltip and
     *                overall display.
     * @param background The event's background color.
     */
    public EventBox(PMIWeekView view, int id, Date startDate, Date endDate,
                    Date realStartDate, Date realEndDate, String display, 
                    Color background){
        this.view = view;
        this.id = id;
        this.startDate = startDate;
        this.endDate = endDate;
        this.realStartDate = realStartDate;
        this.realEndDate = realEndDate;
        this.background = background;
        description = display;

        // Format the times and set them into a tooltip
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        // The end date is pushed forward one second before formatting, so an end stored as one
        // second before a boundary prints as the boundary, e.g. 9:59:59 shows as 10:00.
        Date endDatePlus = new Date(endDate.getTime() + 1000); // 1 sec later
        time = String.format("%s - %s<br>", timeFormat.format(startDate),
                timeFormat.format(endDatePlus));

        DateFormat dayFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        setToolTipText(String.format("<html>%s - %s<br><br>%s",
                dayFormat.format(startDate), dayFormat.format(endDatePlus), display));


        // Set style properties
        setHorizontalAlignment(SwingConstants.LEFT);
        setVerticalAlignment(SwingConstants.TOP);
        setFont(REG_FONT);
        setBackground(this.background);
        setBorder(null);
        setOpaque(false);

        // Set to the current selected component if the id is the same.
        EventBox tmp = view.getCurrentEvent();
        // Boxes are rebuilt with fresh instances, so the view's current event is handed to the new
        // box with the same id; selection follows the id, not the object.
        if (tmp != null && id == tmp.getID()) {
            view.setCurrentEvent(this);
        }

        // Add this component as a listener to the view.
        addMouseListener(view);
        addMouseMotionListener(view);
    }

    /**
     * Paints a rounded box, styled differently when selected.
     *
     * @param g Graphics auto-passed in.
     */
    @Override
    protected void paintComponent(Graphics g) {
    	// The inner area is recomputed on each paint and reuses the previous Rectangle, so the
    	// drawn box follows any change in size or border.
    	this.rect = SwingUtilities.calculateInnerArea(this, this.rect);
        Graphics2D g2 = (Graphics2D)g;
        int h = rect.height, w = rect.width,
                x = rect.x, y = rect.y;
        int selectedTabHeight = 12; // Pixels
        int pixHeight = 4;          // Pixels

        // Turn on anti-aliasing
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        float lineWidthOffset = 0.5f;
        boolean evenWidth = false;

        // The half-pixel offset puts the one-pixel outline on pixel centres under anti-aliasing,
        // and the width and height shrink by one so the stroke stays inside the label.
        float rX = (float)x + lineWidthOffset;
        float rY = (float)y + lineWidthOffset;
        float rW = (float)w - 1 - (evenWidth ? 1 : 0);
        float rH = (float)h - 1 - (evenWidth ? 1 : 0);

        // Create a new rectangle to draw.
        RoundRectangle2D.Float rect = new RoundRectangle2D.Float(rX, rY, rW, rH, 8f, 8f);

        // Find the darkest shade (used for selected and border)
        Color color = background;
        HSL hsl = ColorUtils.rgbToHsl(color);
        // Lightness drops by 25 to make the outline and selected fill darker than the event color.
        hsl.setLightness(hsl.getLightness() - 25);
        Color darkOutline = ColorUtils.hslToRgb(hsl);

        // Look if it is selected to decide which color to use
        if (!selected) {
        	// Unselected boxes use the event color with alpha unselectedOpacity, 150 of 255 by
        	// default, so the grid shows through.
        	g2.setPaint(new Color(color.getRed(), color.getGreen(), color.getBlue(), unselectedOpacity));
        } else {
            g2.setPaint(darkOutline);
        }

        // Fill the object
        g2.fill(rect);

        // If it is selected, draw it another style
        if (selected) {
            // Draw the filled rectangle
            Paint fillPaint = null;
            int y1 = y, y2 = y, x1 = x, x2 = x + w;

            // The gradient runs left to right: 20 darker at the left edge, then 50 less saturated
            // and 40 lighter, net 20 lighter than the base, at the right.
            hsl = ColorUtils.rgbToHsl(color);
            hsl.setLightness(hsl.getLightness() - 20);
            Color gr2 = ColorUtils.hslToRgb(hsl);
            hsl.setSaturation(hsl.getSaturation() - 50);
            hsl.setLightness(hsl.getLightness() + 40);
            Color gr1 = ColorUtils.hslToRgb(hsl);
            fillPaint = new GradientPaint(x1, y1, gr2, x2, y2, gr1, false);

            g2.setPaint(fillPaint);
            // The gradient fills only the area below the 12 pixel tab, so the dark fill painted
            // above stays visible as the selected header.
            rect.y += selectedTabHeight;
            rect.height -= selectedTabHeight;
            g2.fill(rect);

            // Fill a rectangle at the tab bottom to get rid of the rounded corners
            g2.fillRect((int)rect.x, (int)rect.y, (int)rect.width, pixHeight);
        }

        // Draw the rectangle line
        g2.setColor(darkOutline);
        g2.setStroke(new BasicStroke(1f));

        if (selected) {
            // The tab offset is undone so the outline encloses the full box, tab included.
            rect.y -= selectedTabHeight;
            rect.height += selectedTabHeight;
        }
        g2.draw(rect);

        // Translate for the text
        g2.translate(3, 0);
        // Text and foreground are set during paint so they pick up the current selection and time
        // display state.
        setText(getBoxText());
        if (!selected) {
        	// A null unselectedFontColor means the text uses the dark outline shade.
        	setForeground(unselectedFontColor == null ? darkOutline : unselectedFontColor);
        } else {
            setForeground(Color.WHITE);
        }
        
        // Now paint this JLabel
        super.paintComponent(g);
    }

    /**
     * Returns the formatted version of the description
     * that goes in the event's box.
     *
     * @return The description of the event's text.
     */
    private String getBoxText() {
        StringBuilder display = new StringBuilder("<html>");
        // The time fragment ends in a line break, so with time shown the description starts on a
        // second line.
        if (showingTime) {
            display.append(time);
        }

        display.append(description);
        return display.toString();
    }

    public void setDisplayTime(boolean display) {
        showingTime = display;
    }

    public int getUnselectedOpacity() {
		return unselectedOpacity;
	}

	public void setUnselectedOpacity(int unselectedOpacity) {
		this.unselectedOpacity = unselectedOpacity;
	}

	public Color getUnselectedFontColor() {
		return unselectedFontColor;
	}

	public void setUnselectedFontColor(Color unselectedFontColor) {
		this.unselectedFontColor = unselectedFontColor;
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

    public int getStartMonth() {
        Calendar cal = view.getCal();
        // The view's shared Calendar is reset to startDate before each read, so the result does
        // not depend on earlier use of it.
        cal.setTime(startDate);
        // Calendar months count from 0, so one is added to give 1 to 12.
        return cal.get(Calendar.MONTH) + 1;
    }

    public int getStartDay() {
        Calendar cal = view.getCal();
        cal.setTime(startDate);
        return cal.get(Calendar.DATE);
    }

    public int getStartYear() {
        Calendar cal = view.getCal();
        cal.setTime(startDate);
        return cal.get(Calendar.YEAR);
    }

    @Override
    public String toString(){
    	return id + " - " + this.getToolTipText();
    }

	@Override
	public int hashCode() {
    	// Equality and hashing use only the id, so two boxes for the same event are equal even if
    	// their dates or colors differ.
    	return getID();
    }
    
    @Override
    public boolean equals(Object obj) {
    	return obj != null && (obj == this || 
    		(obj instanceof EventBox && Ints.compare(getID(), ((EventBox)obj).getID()) == 0));
    }
}
