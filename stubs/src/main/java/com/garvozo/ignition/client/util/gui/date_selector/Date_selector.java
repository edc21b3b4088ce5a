// Stand-in for the host platform: a date selector (a month calendar and the wrappers that add a
// time row, navigation and an OK button, and a title). It tells its action listeners of changes:
// CHANGE_ACTION when the month shown changes, SELECT_ACTION when a date is chosen, COMMIT_ACTION
// (command "COMMIT") when the choice is confirmed.
package com.garvozo.ignition.client.util.gui.date_selector;

import java.awt.event.ActionListener;
import java.util.Date;
import java.util.Locale;

import javax.swing.JComponent;

public interface Date_selector {
    int CHANGE_ACTION = 0;
    int SELECT_ACTION = 1;
    int COMMIT_ACTION = 2;

    void addActionListener(ActionListener l);

    void removeActionListener(ActionListener l);

    /** The chosen date, or null when none is chosen. */
    Date get_selected_date();

    /** Chooses the date (null for none) and shows its month. */
    void set_selected_date(Date date);

    /** The first day of the month shown. */
    Date get_current_date();

    /** Shows the month (Calendar.MONTH) or year (Calendar.YEAR) after (up) or before the one shown. */
    void roll(int field, boolean up);

    /** The locale of the month and day names. */
    Locale get_locale();

    /** The component showing the selector. */
    JComponent getComponent();
}
