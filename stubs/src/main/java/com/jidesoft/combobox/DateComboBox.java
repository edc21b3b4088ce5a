// Stand-in for JIDE Grids combo boxes: an editable combo box for a date; text is read and shown
// with its date format, and its popup is a date spinner with OK and None buttons. Text that is
// not a date is kept as typed only when invalid values are allowed.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

public class DateComboBox extends AbstractComboBox {
    private DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private boolean invalidValueAllowed;
    private boolean showNoneButton = true;

    public DateComboBox() {
        setEditable(true);
    }

    public DateFormat getFormat() {
        return format;
    }

    public void setFormat(DateFormat format) {
        this.format = format;
        resetPopupPanel();
        // shows the selected date in the new format
        getEditor().setItem(getSelectedItem());
    }

    public boolean isInvalidValueAllowed() {
        return invalidValueAllowed;
    }

    public void setInvalidValueAllowed(boolean invalidValueAllowed) {
        this.invalidValueAllowed = invalidValueAllowed;
    }

    public boolean isShowNoneButton() {
        return showNoneButton;
    }

    public void setShowNoneButton(boolean showNoneButton) {
        this.showNoneButton = showNoneButton;
        resetPopupPanel();
    }

    /** The selected date, or null when nothing (or text that is no date) is selected. */
    public Date getDate() {
        Object item = getSelectedItem();
        if (item instanceof Calendar c) {
            return c.getTime();
        }
        return item instanceof Date d ? d : null;
    }

    public void setDate(Date date) {
        setSelectedItem(date);
    }

    @Override
    protected String convertElementToString(Object item) {
        if (item instanceof Calendar c) {
            item = c.getTime();
        }
        return item instanceof Date d ? format.format(d) : super.convertElementToString(item);
    }

    @Override
    protected Object convertStringToElement(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            return invalidValueAllowed ? text : getSelectedItem();
        }
    }

    @Override
    public PopupPanel createPopupComponent() {
        // This stub's popup is a date spinner with OK and None buttons, whereas JIDE's
        // DateComboBox pops up a month calendar, a DateChooserPanel.
        PopupPanel panel = new PopupPanel(new BorderLayout(0, 4)) {
            private final JSpinner spinner = new JSpinner(new SpinnerDateModel());

            {
                if (format instanceof SimpleDateFormat sdf) {
                    spinner.setEditor(new JSpinner.DateEditor(spinner, sdf.toPattern()));
                }
                add(spinner, BorderLayout.CENTER);
                JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
                if (showNoneButton) {
                    JButton none = new JButton("None");
                    none.addActionListener(e -> setSelectedObject(null, true));
                    buttons.add(none);
                }
                JButton ok = new JButton("OK");
                ok.addActionListener(e -> setSelectedObject(spinner.getValue(), true));
                buttons.add(ok);
                add(buttons, BorderLayout.SOUTH);
            }

            @Override
            protected void selectedObjectChanged(Object selected) {
                if (selected instanceof Calendar c) {
                    selected = c.getTime();
                }
                spinner.setValue(selected instanceof Date ? selected : new Date());
            }
        };
        return panel;
    }
}
