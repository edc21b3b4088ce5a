/*
 * Swing panel that embeds a calendar-and-time picker and exposes its selection as bean properties.
 * The constructor nests the picker widgets and listens to the outermost one. Its action events
 * feed setDate or setLatchedDate, which store the value, fire property changes and push it back
 * into the picker under a guard flag. A shared SimpleDateFormat, set through setFormat, renders
 * the formatted properties and parses touchscreen input. Appearance setters forward to the nested
 * widgets.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.date_selector.Date_selector;
import com.garvozo.ignition.client.util.gui.date_selector.Date_selector_panel;
import com.garvozo.ignition.client.util.gui.date_selector.Navigable_date_selector;
import com.garvozo.ignition.client.util.gui.date_selector.Time_date_selector;
import com.garvozo.ignition.client.util.gui.date_selector.Titled_date_selector;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;
import com.garvozo.vision.api.client.components.touchscreen.TouchscreenMouseListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.border.Border;

import org.apache.commons.lang3.StringUtils;

/**
 * The amendments drop an antialias property and rename the old enabled property to
 * componentEnabled, which feeds evaluateEnabled rather than Swing's enabled flag directly.
 */
@PropertyAmendments(removals = {@PropRemoved("antialias")},
                    renames = {@PropRenamed(oldName = "enabled", newName = "componentEnabled")})
public class PMIDateTimeSelector extends AbstractVisionPanel
        implements ActionListener, LocaleListener, EnabledEx, TouchscreenMouseListener.TouchscreenEnabledComponent {

    // Values accepted by setTimeDisplayFormat; any other value is ignored there.
    public static final int MODE_12HOUR = 0;
    public static final int MODE_24HOUR = 1;

    // Outermost widget, the same object as titled; it is the one listened to and placed in the
    // panel, so selection reads and writes go through it.
    Date_selector selector;
    Date_selector_panel base;
    Titled_date_selector titled;
    Time_date_selector time;
    Navigable_date_selector navigator;

    int timeDisplayFormat;
    // date follows every selection, while latchedDate changes only on a confirm event or
    // setLatchedDate, and is only reported while the OK button is shown.
    Date date;
    Date latchedDate;
    String format = "yyyy-MM-dd HH:mm:ss";
    // Shared by all formatted getters and by touchscreen parsing; setFormat changes its pattern in
    // place, so formatted strings always use the current format.
    SimpleDateFormat dateFormatter = new SimpleDateFormat(format);
    Color weekendBackground;
    Color todayBackground;
    Color todayForeground;
    Color weekendForeground;

    public PMIDateTimeSelector() {
        super(new BorderLayout());

        // Each widget wraps the one before it, so the order is fixed: time needs base, navigator
        // needs time, titled needs navigator.
        base = new Date_selector_panel();
        time = new Time_date_selector(base);
        time.addTouchscreenListener(new TouchscreenMouseListener(this));
        String okayText = TranslationUtils._t(this, "words.ok");
        navigator = new Navigable_date_selector(time, okayText);

        titled = new Titled_date_selector(navigator);
        selector = titled;
        selector.addActionListener(this);
        add((Container) selector, BorderLayout.CENTER);

        // Both start from the picker's initial selection, so they agree until the first
        // confirmation.
        date = selector.get_selected_date();
        latchedDate = selector.get_selected_date();
        setOpaque(false);
    }

    Navigable_date_selector getNavigatorPanel() {
        return navigator;
    }

    public void setFont(Font font) {
        super.setFont(font);

        // Null checks matter because the Swing superclass constructor may call these overrides
        // before the fields are assigned.
        if (selector != null) {
            selector.getComponent().setFont(font);
        }

        if (time != null) {
            time.setFont(font);
        }
    }

    public void setForeground(Color fg) {
        super.setForeground(fg);

        if (selector != null) {
            selector.getComponent().setForeground(fg);
        }
    }

    public void setBackground(Color bg) {
        super.setBackground(bg);

        // The panel background goes into style slot 0 of the calendar panel; the today and weekend
        // properties below use slots 1 and 2.
        if (base != null) {
            base.setStyleBackground(0, bg);
        }
    }

    public void setEnabled(boolean b) {
        super.setEnabled(b);
        if (selector != null) {
            selector.getComponent().setEnabled(b);
        }
    }

    private boolean componentEnabled = true;

    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        evaluateEnabled();
    }

    public void evaluateEnabled() {
        // Enabled only when componentEnabled is true and the client property is not Boolean.TRUE;
        // a missing property counts as permitted.
        this.setEnabled(isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions")));
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String formatString) {
        try {
            // An empty or null pattern falls back to the default pattern of a SimpleDateFormat for
            // the default locale.
            if (StringUtils.isEmpty(formatString))
                formatString = (new SimpleDateFormat()).toPattern();

            // applyPattern throws on a malformed pattern before format is assigned, so a bad
            // string leaves both the formatter and format unchanged and only shows an error.
            dateFormatter.applyPattern(formatString);
            this.format = formatString;
            // A null old value makes these events fire even when the formatted text is unchanged.
            firePropertyChange("formattedDate", null, getFormattedDate());
            firePropertyChange("formattedLatchedDate", null, getFormattedLatchedDate());
        }
        catch (Exception ex) {
            ErrorUtil.showError("Invalid date format string.", ex);
        }
    }

    public String getFormattedDate() {
        Date d = getDate();
        // A null date renders as an empty string rather than reaching format.
        return d == null ? "" : dateFormatter.format(d);
    }

    public void setFormattedDate(String formattedDate) {
    }

    public String getFormattedLatchedDate() {
        Date d = getLatchedDate();
        return d == null ? "" : dateFormatter.format(d);
    }

    public void setFormattedLatchedDate(String formattedLatchedDate) {
    }

    public Date getDate() {
        return date;
    }

    public Date getLatchedDate() {
        // Without the OK button there is no confirm step, so the latched value is simply the live
        // date.
        if (isShowOkButton())
            return latchedDate;
        else
            return getDate();
    }

    public void setDate(Date date) {
        this.date = date;
        firePropertyChange("date", null, date);
        firePropertyChange("formattedDate", null, date == null?"":dateFormatter.format(date));
        // The flag makes actionPerformed ignore any event the picker raises while being updated
        // programmatically, so the value doesn't loop back into setDate; finally clears it even if
        // the update throws.
        stopListener = true;
        try{
            selector.set_selected_date(date);
        }finally{
            stopListener = false;
        }
    }

    public void setLatchedDate(Date date) {
        // The live date is set first so the picker and date match the latched value; the latched
        // events carry the real old value, so latching a date equal to the previous one fires
        // nothing.
        setDate(date);
        Date old = latchedDate;
        this.latchedDate = date;
        firePropertyChange("latchedDate", old, date);
        firePropertyChange("formattedLatchedDate", old == null?"":dateFormatter.format(old), date == null?"":dateFormatter.format(date));
    }

    boolean stopListener =false;
    public void actionPerformed(ActionEvent e) {
        if (stopListener)
            return;
        // An event with ID 1 updates only the live date, ID 2 also latches it, and any other ID is
        // ignored.
        if (e.getID() == 1){
            setDate(selector.get_selected_date());
        }else
            if (e.getID() == 2){
                setLatchedDate(selector.get_selected_date());
            }
    }

    public Color getTodayBackground() {
        // Today colours live in style slot 1 of the calendar panel.
        return base.getStyleBackground(1);
    }

    public void setTodayBackground(Color c) {
        base.setStyleBackground(1, c);
    }

    public Color getTodayForeground() {
        return base.getStyleForeground(1);
    }

    public void setTodayForeground(Color c) {
        base.setStyleForeground(1, c);
    }

    public Color getWeekendBackground() {
        // Weekend colours live in style slot 2.
        return base.getStyleBackground(2);
    }

    public void setWeekendBackground(Color c) {
        base.setStyleBackground(2, c);
    }

    public Color getWeekendForeground() {
        return base.getStyleForeground(2);
    }

    public void setWeekendForeground(Color c) {
        base.setStyleForeground(2, c);
    }

    public void setSelectedBorder(Border b) {
        base.setSelectedBorder(b);
    }

    public Border getSelectedBorder() {
        return base.getSelectedBorder();
    }

    public Color getTitleBackground() {
        return titled.getTitleBackground();
    }

    public void setTitleBackground(Color titleBackground) {
        titled.setTitleBackground(titleBackground);
    }

    public boolean isShowOkButton() {
        return navigator.isShowOkButton();
    }

    public void setShowOkButton(boolean showOkButton) {
        navigator.setShowOkButton(showOkButton);
    }

    public boolean isShowNavigation() {
        return navigator.isShowNavigationButtons();
    }

    public void setShowNavigation(boolean showButtons) {
        navigator.setShowNavigationButtons(showButtons);
    }

    public int getTimeStyle() {
        return time.getTimeStyle();
    }

    public void setTimeStyle(int s) {
        time.setTimeStyle(s);
    }

    public boolean isShowTime() {
        return time.isShowTime();
    }

    public void setShowTime(boolean showTime) {
        time.setShowTime(showTime);
    }


    public int getTimeDisplayFormat() {
        return timeDisplayFormat;

    }

    public void setTimeDisplayFormat(int timeDisplayFormat) {
        // Only the two mode constants are stored; any other value leaves both the field and the
        // picker's time format unchanged. The 12-hour pattern shows e.g. 02:30:00 PM, the 24-hour
        // one 14:30:00.
        switch (timeDisplayFormat) {
            case MODE_12HOUR:
                this.timeDisplayFormat = timeDisplayFormat;
                time.setTimeFormat("hh:mm:ss aa");
                break;
            case MODE_24HOUR:
                this.timeDisplayFormat = timeDisplayFormat;
                time.setTimeFormat("HH:mm:ss");
                break;
        }
    }

    public void localeChanged(Locale newLocale) {
        super.localeChanged(newLocale);
        // The calendar is re-localised and the OK label re-translated, since both were fixed at
        // construction.
        base.localeChanged(newLocale);

        String okayText = TranslationUtils._t(this, "words.ok");
        navigator.setOKText(okayText);
    }

    public int getTouchscreenMode() {
        return 1;
    }

    public String getTouchscreenPropertyName() {
        return "touchscreenValue";
    }

    public boolean isTouchscreenEditAllowed() {
        // Touchscreen editing is offered only while the time editor is both enabled and visible.
        return time.isEnabled() && time.isVisible();
    }

    public com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle getTouchscreenStyle() {
        return com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle.Alphanumeric;
    }

    public void setTouchscreenValue(String date) {
        try {
            // Input is parsed with the current format; text that doesn't parse leaves the date
            // unchanged and raises no error.
            this.setDate(dateFormatter.parse(date));
        } catch (ParseException e) {
            // ignore
        }
    }

    public String getTouchscreenValue() {
        // Round-trips with setTouchscreenValue because both use the same formatter.
        return getFormattedDate();
    }

    public Time_date_selector getTimeSelector(){
        return time;
    }

}
