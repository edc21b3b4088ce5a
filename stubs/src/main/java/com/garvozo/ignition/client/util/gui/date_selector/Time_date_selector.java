// Stand-in for the host platform: wraps a date selector and adds a row with a time spinner. The
// time style decides the time of the chosen date: 0 the time in the spinner, 1 the start of the
// day, 2 the end of the day.
package com.garvozo.ignition.client.util.gui.date_selector;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

public class Time_date_selector extends JPanel implements Date_selector {
    public static final int TIME_USER_SELECTABLE = 0;
    public static final int TIME_START_OF_DAY = 1;
    public static final int TIME_END_OF_DAY = 2;

    private final Date_selector wrapped;
    private final JSpinner dateSpinner = new JSpinner(new SpinnerDateModel());
    private ActionListener listeners;
    private int timeStyle = TIME_USER_SELECTABLE;
    private boolean adjusting;

    public Time_date_selector(Date_selector wrapped) {
        super(new BorderLayout(0, 2));
        this.wrapped = wrapped;
        setTimeFormat("hh:mm:ss aa");
        Date d = wrapped.get_selected_date();
        if (d != null) {
            dateSpinner.setValue(d);
        }
        add(wrapped.getComponent(), BorderLayout.CENTER);
        add(dateSpinner, BorderLayout.SOUTH);
        wrapped.addActionListener(e -> fire(e.getID(), e.getActionCommand()));
        dateSpinner.addChangeListener(e -> {
            if (!adjusting && wrapped.get_selected_date() != null) {
                fire(SELECT_ACTION, "SELECT");
            }
        });
    }

    private void fire(int id, String command) {
        if (listeners != null) {
            listeners.actionPerformed(new ActionEvent(this, id, command));
        }
    }

    public JSpinner getDateSpinner() {
        return dateSpinner;
    }

    /** Sets the pattern (SimpleDateFormat) the spinner shows the time in. */
    public void setTimeFormat(String pattern) {
        dateSpinner.setEditor(new JSpinner.DateEditor(dateSpinner, pattern));
        if (getFont() != null) {
            ((JSpinner.DefaultEditor) dateSpinner.getEditor()).getTextField().setFont(getFont());
        }
    }

    public int getTimeStyle() {
        return timeStyle;
    }

    public void setTimeStyle(int timeStyle) {
        this.timeStyle = timeStyle;
        dateSpinner.setEnabled(isEnabled() && timeStyle == TIME_USER_SELECTABLE);
    }

    public boolean isShowTime() {
        return dateSpinner.isVisible();
    }

    public void setShowTime(boolean showTime) {
        dateSpinner.setVisible(showTime);
        revalidate();
    }

    /** Adds a mouse listener to the time field (for the touchscreen keyboard). */
    public void addTouchscreenListener(MouseListener l) {
        ((JSpinner.DefaultEditor) dateSpinner.getEditor()).getTextField().addMouseListener(l);
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        if (dateSpinner != null) {
            dateSpinner.setFont(font);
            ((JSpinner.DefaultEditor) dateSpinner.getEditor()).getTextField().setFont(font);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (dateSpinner != null) {
            dateSpinner.setEnabled(enabled && timeStyle == TIME_USER_SELECTABLE);
        }
    }

    public void addActionListener(ActionListener l) {
        listeners = AWTEventMulticaster.add(listeners, l);
    }

    public void removeActionListener(ActionListener l) {
        listeners = AWTEventMulticaster.remove(listeners, l);
    }

    /** The day chosen below, at the time the time style gives. */
    public Date get_selected_date() {
        Date day = wrapped.get_selected_date();
        if (day == null) {
            return null;
        }
        Calendar c = Calendar.getInstance(wrapped.get_locale());
        c.setTime(day);
        if (timeStyle == TIME_START_OF_DAY) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        } else if (timeStyle == TIME_END_OF_DAY) {
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
            c.set(Calendar.MILLISECOND, 999);
        } else {
            Calendar t = Calendar.getInstance(wrapped.get_locale());
            t.setTime((Date) dateSpinner.getValue());
            for (int f : new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND}) {
                c.set(f, t.get(f));
            }
            c.set(Calendar.MILLISECOND, 0);
        }
        return c.getTime();
    }

    public void set_selected_date(Date date) {
        adjusting = true;
        try {
            wrapped.set_selected_date(date);
            if (date != null) {
                dateSpinner.setValue(date);
            }
        } finally {
            adjusting = false;
        }
    }

    public Date get_current_date() {
        return wrapped.get_current_date();
    }

    public void roll(int field, boolean up) {
        wrapped.roll(field, up);
    }

    public Locale get_locale() {
        return wrapped.get_locale();
    }

    public JComponent getComponent() {
        return this;
    }
}
