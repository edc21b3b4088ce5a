// Stand-in for the host platform: a month calendar: a row of day names and six rows of day
// buttons. Pressing a day chooses it (keeping the time of day of the date chosen before). Days
// are drawn in three styles, each with a background and foreground: 0 plain days, 1 today, 2
// weekend days; the chosen day gets the selected border.
package com.garvozo.ignition.client.util.gui.date_selector;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class Date_selector_panel extends JPanel implements Date_selector {
    private final JLabel[] dayNames = new JLabel[7];
    private final JButton[] days = new JButton[42];
    private final Color[] styleBackgrounds = {Color.WHITE, new Color(0xCCE0FF), new Color(0xEEEEEE)};
    private final Color[] styleForegrounds = {Color.BLACK, Color.BLACK, Color.BLACK};
    private Border selectedBorder = BorderFactory.createLineBorder(Color.RED, 2);
    private Locale locale = Locale.getDefault();
    private Calendar shown;
    private Date selected;
    private ActionListener listeners;

    public Date_selector_panel() {
        super(new GridLayout(7, 7, 1, 1));
        shown = Calendar.getInstance(locale);
        selected = shown.getTime();
        for (int i = 0; i < 7; i++) {
            dayNames[i] = new JLabel("", SwingConstants.CENTER);
            add(dayNames[i]);
        }
        for (int i = 0; i < days.length; i++) {
            JButton b = new JButton();
            b.setMargin(new Insets(1, 1, 1, 1));
            b.setFocusable(false);
            b.addActionListener(e -> choose((Date) b.getClientProperty("date")));
            days[i] = b;
            add(b);
        }
        refresh();
    }

    private void choose(Date day) {
        Calendar c = Calendar.getInstance(locale);
        c.setTime(day);
        if (selected != null) {
            Calendar old = Calendar.getInstance(locale);
            old.setTime(selected);
            for (int f : new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}) {
                c.set(f, old.get(f));
            }
        }
        selected = c.getTime();
        refresh();
        fire(SELECT_ACTION, "SELECT");
    }

    private void fire(int id, String command) {
        if (listeners != null) {
            listeners.actionPerformed(new ActionEvent(this, id, command));
        }
    }

    /** Lays out the month shown: day names from the locale's first day of the week, then the days. */
    private void refresh() {
        Calendar c = Calendar.getInstance(locale);
        c.setTime(shown.getTime());
        c.set(Calendar.DAY_OF_MONTH, 1);
        int firstDay = c.getFirstDayOfWeek();
        String[] names = DateFormatSymbols.getInstance(locale).getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            dayNames[i].setText(names[(firstDay - 1 + i) % 7 + 1]);
        }
        int offset = (c.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
        c.add(Calendar.DAY_OF_MONTH, -offset);
        int month = shown.get(Calendar.MONTH);
        Calendar today = Calendar.getInstance(locale);
        Calendar sel = null;
        if (selected != null) {
            sel = Calendar.getInstance(locale);
            sel.setTime(selected);
        }
        for (JButton b : days) {
            boolean inMonth = c.get(Calendar.MONTH) == month;
            b.setText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
            b.putClientProperty("date", c.getTime());
            b.setVisible(inMonth);
            int dow = c.get(Calendar.DAY_OF_WEEK);
            int style = sameDay(c, today) ? 1 : (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY ? 2 : 0);
            b.setBackground(styleBackgrounds[style]);
            b.setForeground(styleForegrounds[style]);
            b.setBorder(sel != null && sameDay(c, sel) ? selectedBorder : BorderFactory.createEmptyBorder(2, 2, 2, 2));
            b.setEnabled(isEnabled());
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        revalidate();
        repaint();
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public Color getStyleBackground(int style) {
        return styleBackgrounds[style];
    }

    public void setStyleBackground(int style, Color c) {
        styleBackgrounds[style] = c;
        refresh();
    }

    public Color getStyleForeground(int style) {
        return styleForegrounds[style];
    }

    public void setStyleForeground(int style, Color c) {
        styleForegrounds[style] = c;
        refresh();
    }

    public Border getSelectedBorder() {
        return selectedBorder;
    }

    public void setSelectedBorder(Border b) {
        selectedBorder = b;
        refresh();
    }

    /** Shows day and month names (and the first day of the week) of the new locale. */
    public void localeChanged(Locale newLocale) {
        locale = newLocale == null ? Locale.getDefault() : newLocale;
        Calendar c = Calendar.getInstance(locale);
        c.setTime(shown.getTime());
        shown = c;
        refresh();
        fire(CHANGE_ACTION, "CHANGE");
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (JButton b : days) {
            if (b != null) {
                b.setEnabled(enabled);
            }
        }
    }

    public void addActionListener(ActionListener l) {
        listeners = AWTEventMulticaster.add(listeners, l);
    }

    public void removeActionListener(ActionListener l) {
        listeners = AWTEventMulticaster.remove(listeners, l);
    }

    public Date get_selected_date() {
        return selected;
    }

    public void set_selected_date(Date date) {
        selected = date;
        if (date != null) {
            shown.setTime(date);
        }
        refresh();
        fire(CHANGE_ACTION, "CHANGE");
    }

    public Date get_current_date() {
        Calendar c = (Calendar) shown.clone();
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public void roll(int field, boolean up) {
        shown.add(field, up ? 1 : -1);
        refresh();
        fire(CHANGE_ACTION, "CHANGE");
    }

    public Locale get_locale() {
        return locale;
    }

    public JComponent getComponent() {
        return this;
    }
}
