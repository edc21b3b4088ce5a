/*
 * One day cell of the month view: a day-number label above a panel of events, inside a TableLayout
 * with 5-pixel margins. Event rows come from a Dataset whose columns are read as id, start date,
 * end date, color and text. All date math uses the view's single shared Calendar, and every
 * getDay, getMonth and getYear call resets it to this box's date, so anything read from that
 * Calendar must be captured before the next such call. The background comes from the hover,
 * selection, today and display-mode flags in a fixed priority. When the view is rebuilt, a box for
 * the view's current day takes that role over.
 */
package com.garvozo.factorypmi.application.components.calendar.monthview;

import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.components.PMIMonthView;
import com.garvozo.factorypmi.application.components.calendar.layouts.VerticalGridLayout;
import com.garvozo.factorypmi.application.components.util.EventDelegateDispatcher;
import com.garvozo.ignition.client.util.gui.tablelayout.TableLayout;
import com.garvozo.ignition.common.Dataset;

import java.awt.Color;
import java.awt.Font;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class DayBox extends JPanel {

    PMIMonthView view;
    private Date date;
    private Dataset events;
    
    private boolean hovered = false;
    private boolean selected = false;
    private boolean today = false;
    
    private int row;
    private int col;
    
    // components
    private PMILabel lbl;
    private JPanel boxPnl;

    public DayBox(PMIMonthView view, Date date, int row, int col, Dataset events) {
        // Three columns and five rows; "1,1" (day label) and "1,3" (event panel) are the content
        // cells; the outer ones are 5-pixel margins and row 2 has size 0.
        super(new TableLayout(new double[][]{
            {5, -1, 5},
            {5, -2, 0, -1, 5}}));

        this.view = view;
        this.date = date;
        this.events = events;
        this.row = row;
        this.col = col;

        addMouseListener(view);
        EventDelegateDispatcher.initializeDispatchers(this, view, 2);

        initUI();
    }

    private void initUI() {
        updateBorder();
        
        // month, day and year must be read now, before the shared Calendar is moved to today's
        // date for the comparison below.
        view.getCal().setTime(date);
        
        int month = view.getCal().get(Calendar.MONTH);
        int day = view.getCal().get(Calendar.DAY_OF_MONTH);
        int year = view.getCal().get(Calendar.YEAR);

        lbl = new PMILabel();
        lbl.setText(Integer.toString(day));
        updateLabel();
        
        // if isSelected
        DayBox tmp = view.getCurrentDay();
        boolean found = false;
        if (tmp != null) {
        // Days are compared as year-month-day text, so two Date objects with different times on
        // the same day still match.
        String tmpStr = tmp.getYear() + "-" + (tmp.getMonth() + 1) + "-" + tmp.getDay();
        String tmpStr2 = getYear() + "-" + (getMonth() + 1) + "-" + getDay();
            if (tmpStr.equals(tmpStr2)) {
                view.setCurrentDay(this);
                found = true;
            }
        }
        // Not the current day: this only recomputes the background with selected off.
        if (!found)
            setSelected(false);
        
        // if isToday
        view.getCal().setTime(view.getTodayDate());
        
        // Today only when month, day and year all match today's date, which the Calendar holds at
        // this point.
        if (month == view.getCal().get(Calendar.MONTH) && day == view.getCal().get(Calendar.DAY_OF_MONTH) && year == view.getCal().get(Calendar.YEAR)) {
            setToday(true);
        } else {
            setToday(false);
        }

        // setColors & Font
        if (isToday()) {
            lbl.setFont(new Font(view.getDayFont().getFontName(), Font.BOLD, view.getDayFont().getSize()));
        } else {
            lbl.setFont(view.getDayFont());
        }
        lbl.setHorizontalAlignment(SwingConstants.RIGHT);
        lbl.setVerticalAlignment(SwingConstants.CENTER);

        boxPnl = new JPanel(new VerticalGridLayout(8, 0));
        boxPnl.setOpaque(false);
        
        // month display mode lists the individual events
        if (view.getDisplayMode() == 1) {
            for(int i = 0; i < events.getRowCount(); i++) {
                BoxEvent event;
                Integer id = (Integer) events.getValueAt(i, 0);
                
                // Columns 0 to 3 are cast to Integer, Date, Date and Color, so a Dataset with
                // other types there throws ClassCastException.
                event = new BoxEvent(id, (Date)(events.getValueAt(i, 1)), (Date) events.getValueAt(i, 2), (Color) events.getValueAt(i, 3), events.getValueAt(i, 4).toString(), this);
                if (id == view.getSelectedEvent())
                    event.setSelected(true);
                boxPnl.add(event);
            }
        }

        add(lbl, "1,1");
        add(boxPnl, "1,3");
    }
    
    
    /**
     * Reapplies border, background and label styling without rebuilding children; the event labels
     * are repainted so their selection state shows.
     */
    public void refreshUI() {

        updateBorder();

        setBoxBackground();
        updateLabel();

        
        for(int i = 0; i < boxPnl.getComponentCount(); i++) {
            boxPnl.getComponent(i).repaint();
        }

    }
    
    private void updateBorder() {
        // Top line only on row 1 and left line only on column 1, with bottom and right always
        // drawn, so neighboring boxes share single lines: box (1,1) gets four sides, box (2,3)
        // only bottom and right.
        setBorder(BorderFactory.createMatteBorder((row == 1) ? 1 : 0, (col == 1) ? 1 : 0, 1, 1, view.getBoxOutline()));
    }
    
    private void updateLabel() {
        if (isToday()) {
            lbl.setFont(new Font(view.getDayFont().getFontName(), Font.BOLD, view.getDayFont().getSize()));
        } else {
            lbl.setFont(view.getDayFont());
        }
        // Calendar.MONTH counts from 0, so a view month of 3 matches dates with MONTH 2; days from
        // the neighboring months get the other foreground.
        if (getMonth() == view.getMonth() - 1) {
            lbl.setForeground(view.getDayOfMonthForeground());
        } else {
            lbl.setForeground(view.getDayOfMonthOtherForeground());
        }
    }

    /**
     * Each getter moves the view's shared Calendar to this box's date as a side effect.
     */
    public int getDay() {
        view.getCal().setTime(date);
        return view.getCal().get(Calendar.DAY_OF_MONTH);
    }
    
    public int getMonth() {
        view.getCal().setTime(date);
        return view.getCal().get(Calendar.MONTH);
    }
    
    public int getYear() {
        view.getCal().setTime(date);
        return view.getCal().get(Calendar.YEAR);
    }

    private void setBoxBackground() {
        // Priority runs hover, then mode-2 days with events, then selected, then today, then the
        // default; a selected box for today shows the selected color.
        if (hovered) {
            setBackground(view.getHoverBackground());
        } else if (view.getDisplayMode() == 2 && events.getRowCount() > 0) {
            setBackground(view.getHighlightBackground());
        } else if (selected) {
            setBackground(view.getSelectedBackground());
        } else if (today) {
            setBackground(view.getTodayBackground());
        } else {
            setBackground(view.getCalendarBackground());
        }
    }
    

    public boolean isSelected() {
        return selected;
    }

    /**
     * Each flag setter recomputes the background at once, so the box's color follows its current
     * state.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        setBoxBackground();
    }

    public boolean isToday() {
        return today;
    }

    public void setToday(boolean today) {
        this.today = today;
        setBoxBackground();
    }
    
    public boolean isHovered() {
        return hovered;
    }

    public void setHovered(boolean hovered) {
        this.hovered = hovered;
        setBoxBackground();
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public JPanel getBoxPnl() {
        return boxPnl;
    }

    public Font getEventFont() {
        return view.getEventFont();
    }


}
