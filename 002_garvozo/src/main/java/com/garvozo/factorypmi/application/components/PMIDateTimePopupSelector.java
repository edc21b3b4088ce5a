/*
 * A date-time field: a formatted text field shows the current date through the inner
 * DateTimeFormatter, and an arrow button opens a popup holding a PMIDateTimeSelector calendar.
 * Typed edits reach propertyChange, which calls setDateInternal. Picks made in the popup call
 * setDate, which writes the field's value and then calls setDateInternal. setDateInternal keeps
 * the date field and the cached oldText in step and fires "date", "text" and "formattedDate"
 * changes. The selector is built once, then resized and given the current date each time the popup
 * opens; many calendar appearance properties pass straight through to it.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.util.EventDelegateDispatcher;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.gui.popup.JPopupMenuHelper;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;
import com.garvozo.vision.api.client.components.touchscreen.TouchscreenMouseListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JFormattedTextField;
import javax.swing.JPopupMenu;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.text.DefaultFormatter;

import org.apache.commons.lang3.StringUtils;

/**
 * Maps the property name "enabled" to "componentEnabled", whose setter goes through
 * evaluateEnabled instead of straight to setEnabled.
 */
@PropertyAmendments(
    removals = {},
    renames = {
        @PropRenamed(oldName = "enabled", newName = "componentEnabled")
    }
)
public class PMIDateTimePopupSelector extends AbstractVisionPanel
        implements ActionListener, PropertyChangeListener, LocaleListener, EnabledEx,
                TouchscreenMouseListener.TouchscreenEnabledComponent, DesignerInitializable {

    // Current value, starting at the time of construction; it can become null when the text field
    // is cleared.
    Date date = new Date();
    JFormattedTextField display;
    BasicArrowButton popupButton;
    // One formatter instance is shared with the text field, so setFormat changes its pattern in
    // place rather than replacing it.
    private DateTimeFormatter format;
    private SpringLayout layout;
    // Shared default size used by initComponents; initialize replaces it with 190x27.
    private static final Dimension prefSize = new Dimension(150, 24);
    private PMIDateTimeSelector selector;
    private transient JPopupMenu popup;
    // Captured from the selector's natural preferred size on its first build and used to scale it
    // later. For example, a natural size of 200x160 gives minWidth 200 and wOverH 1.25.
    private int minWidth;
    private float wOverH;
    // True only while the mouse is held on a part of the time spinner, so a spinner click that
    // changes the date does not close the popup.
    private transient boolean spinnerPressed;

    // Last text sent in a "text" event, so each later event can report the previous text as its
    // old value.
    String oldText;

    // Order matters: the cast needs the SpringLayout passed to super, format must exist before
    // initComponents builds the field on it, initLayout needs both children, and oldText is read
    // only after the field holds a value.
    public PMIDateTimePopupSelector() {
        super(new SpringLayout());
        layout = (SpringLayout) getLayout();
        format = new DateTimeFormatter("MM/dd/yyyy hh:mm aa");
        // Typed characters are inserted rather than replacing the characters under the caret.
        format.setOverwriteMode(false);

        initComponents();
        initLayout();
        oldText = getText();
        EventDelegateDispatcher.initializeDispatchers(display, this);
        EventDelegateDispatcher.initializeDispatchers(popupButton, this);
    }

    @Override
    public void initialize() {
        // Larger starting size applied through the DesignerInitializable hook, replacing the
        // default set in initComponents.
        setPreferredSize(new Dimension(190, 27));
    }

    protected void initComponents() {
        // setBackground runs here before display exists, which is why the override checks display
        // for null.
        setPreferredSize(prefSize);
        setBackground(Color.white);
        setOpaque(true);
        setBorder(UIManager.getBorder("TextField.border"));
        display = new JFormattedTextField(format);
        display.setValue(date);
        display.setBorder(null);
        // Only "value" changes are listened to; the field updates its value when an edit is
        // committed, not on each keystroke.
        display.addPropertyChangeListener("value", this);
        display.addMouseListener(new com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener(this));
        display.setFont(UIManager.getFont("ComboBox.font"));
        display.setHorizontalAlignment(SwingConstants.LEFT);
        popupButton = new BasicArrowButton(SwingConstants.SOUTH);
        popup = new JPopupMenu();
        popup.setLayout(new BorderLayout());
        selector = initSelector();
        popup.add(selector, BorderLayout.CENTER);
        popup.setPreferredSize(selector.getPreferredSize());
        // The arrow points up while the popup holds focus and back down when it loses focus.
        popup.addFocusListener(
            new FocusListener() {
                @Override
                public void focusGained(FocusEvent e) {
                    popupButton.setDirection(SwingConstants.NORTH);
                }

                @Override
                public void focusLost(FocusEvent e) {
                    popupButton.setDirection(SwingConstants.SOUTH);
                }
            });

        JPopupMenuHelper helper = new JPopupMenuHelper(popupButton, popup) {
            public void doShowPopup(MouseEvent e) {
                // Nothing opens if the popup hid less than threshold milliseconds ago, as tracked
                // by the helper's lastHidden.
                if (System.currentTimeMillis() - lastHidden > threshold) {

                    // initSelector reuses the existing selector here, only resizing it to the
                    // current width and latching the current date.
                    selector = initSelector();
                    popup.setPreferredSize(selector.getPreferredSize());
                    // The anchor is the component's bottom-left corner, so the popup opens just
                    // below it. The point goes to screen coordinates to be clamped to the window
                    // and then to the screen, and back to parent coordinates for show.
                    Point pt = new Point(0, PMIDateTimePopupSelector.this.getHeight());
                    SwingUtilities.convertPointToScreen(pt, popupButton.getParent());
                    Point adjustedWindow = adjustPopupLocationToFitWindow(pt.x, pt.y);
                    Point adjustedScreen = adjustPopupLocationToFitScreen(adjustedWindow.x, adjustedWindow.y);
                    SwingUtilities.convertPointFromScreen(adjustedScreen, popupButton.getParent());
                    popup.show(popupButton.getParent(), adjustedScreen.x, adjustedScreen.y);

                    // Taking focus triggers the focus listener that flips the arrow upward.
                    popup.requestFocusInWindow();

                }
            }
        };

        helper.bind();
        add(display);
        add(popupButton);
        initSelector();
    }

    protected void initLayout() {
        // The text field fills the left side with a 1-pixel inset and ends 1 pixel left of the
        // button.
        layout.putConstraint("West", display, 1, "West", this);
        layout.putConstraint("South", display, -1, "South", this);
        layout.putConstraint("North", display, 1, "North", this);
        layout.putConstraint("East", display, -1, "West", popupButton);
        // A large maximum size lets the springs stretch the button to whatever the constraints
        // give.
        popupButton.setMaximumSize(new Dimension(32767, 32767));
        layout.putConstraint("East", popupButton, -1, "East", this);
        // The button's west edge is the panel's east edge minus the panel's height, keeping it
        // about square. At 150x24 it spans x 126 to 149 and y 1 to 23.
        layout.putConstraint("West", popupButton, Spring.minus(layout.getConstraint("South", this)), "East", this);
        layout.putConstraint("South", popupButton, -1, "South", this);
        layout.putConstraint("North", popupButton, 1, "North", this);
    }

    public Date getDate() {
        return date;
    }

    // The field's value is set first; the value listener then calls setDateInternal as well, and
    // the direct call after it fires the events even when the field's value does not change.
    public void setDate(Date date) {
        display.setValue(date);
        setDateInternal(date);
    }

    // Fires three events in order: the date, then the text read back from the field, then both
    // dates formatted with the current pattern; a null date formats as "".
    public void setDateInternal(Date newDate) {
        Date oldDate = date;
        date = newDate;
        String newText = getText();
        String oldText = this.oldText;
        this.oldText = newText;
        firePropertyChange("date", oldDate, newDate);
        firePropertyChange("text", oldText, newText);
        // The catch only meets the checked declaration; the shown valueToString does not throw
        // ParseException.
        try {
            String oldFormatted = format.valueToString(oldDate),
                newFormatted = format.valueToString(date);
            firePropertyChange("formattedDate", oldFormatted, newFormatted);
        } catch (ParseException e) {}
    }

    // Builds and wires the selector only on the first call. Each call resizes it to the
    // component's width and latches the current date so the popup opens on that date.
    private PMIDateTimeSelector initSelector() {
        if (selector == null) {
            selector = new PMIDateTimeSelector();
            selector.setBackground(UIManager.getColor("Panel.background"));
            selector.setOpaque(true);
            // A latched date, such as one confirmed with the OK button, is applied and always
            // closes the popup.
            selector.addPropertyChangeListener("latchedDate", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    setDate((Date) evt.getNewValue());
                    popup.setVisible(false);
                }
            });
            // Plain date changes apply right away only when the OK button is hidden; otherwise the
            // date waits for the latch.
            selector.addPropertyChangeListener("date", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (!(selector.isShowOkButton())) {
                        setDate((Date) evt.getNewValue());
                        if (!spinnerPressed)
                            popup.setVisible(false);
                    }
                }
            });
            selector.getNavigatorPanel().addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // A "COMMIT" action from the navigator closes the popup without setting a date
                    // here.
                    if ("COMMIT".equals(e.getActionCommand())) {
                        popup.setVisible(false);
                    }
                }
            });

            // Each child of the time spinner gets the listener, since presses land on the
            // spinner's parts rather than on the spinner itself.
            for (Component c : selector.getTimeSelector().getDateSpinner().getComponents()) {
                c.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent e) {
                        super.mousePressed(e);
                        spinnerPressed = true;
                    }

                    @Override
                    public void mouseReleased(MouseEvent e) {
                        super.mouseReleased(e);
                        spinnerPressed = false;
                    }
                });
            }

            minWidth = selector.getPreferredSize().width;
            wOverH = (float) selector.getPreferredSize().width / selector.getPreferredSize().height;
        }

        // With wOverH 1.25, a 250-wide component gives a 250x200 selector, while a 150-wide one
        // stays at the minimum 200x160.
        if (getWidth() >= minWidth) {
            selector.setPreferredSize(new Dimension(getWidth(), (int) (getWidth() / wOverH)));
        } else {
            selector.setPreferredSize(new Dimension(minWidth, (int) (minWidth / wOverH)));
        }

        selector.setLatchedDate(date);
        return selector;
    }

    /**
     * Invoked when an action occurs.
     */
    @Override
    public void actionPerformed(ActionEvent e) {}

    public String getFormat() {
        return format.getFormat();
    }

    // A null or empty pattern falls back to the default pattern of a fresh SimpleDateFormat.
    public void setFormat(String pattern) {
        if (StringUtils.isEmpty(pattern)) {
            pattern = new SimpleDateFormat().toPattern();
        }

        format.setFormat(pattern);
        // Setting the same date again reformats the text. The date does not change, so the "text"
        // event is fired here by hand.
        display.setValue(date);

        String oldText = this.oldText;
        String newText = getText();
        this.oldText = newText;
        firePropertyChange("text", oldText, newText);
    }

    // Returns "" when the date is null.
    public String getFormattedDate() {
        String date = "";
        try {
            Date d = getDate();
            if (d != null) {
                date = format.valueToString(d);
            }
        } catch (ParseException e) {
            //ignore
        }
        return date;
    }

    public void setFormattedDate(String formattedDate) {
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        // Guards calls made before initComponents has created the children.
        if ((display == null) || (popupButton == null)) {
            return;
        }

        display.setEnabled(b);
        popupButton.setEnabled(b);
    }

    private boolean componentEnabled = true;

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        evaluateEnabled();
    }

    @Override
    public void evaluateEnabled() {
        // Enabled only when componentEnabled is true and the client property is not Boolean.TRUE;
        // a missing or false property counts as allowed.
        setEnabled(isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions")));
    }

    @Override
    public void setForeground(Color c) {
        super.setForeground(c);
        // The selector must also exist, since the colour is passed on to it.
        if ((display == null) || (popupButton == null) || (selector == null)) {
            return;
        }

        display.setForeground(c);
        popupButton.setForeground(c);
        selector.setForeground(c);
    }

    @Override
    public void setBackground(Color c) {
        super.setBackground(c);
        if (display != null) {
            display.setBackground(c);
        }
    }

    @Override
    public void setFont(Font f) {
        super.setFont(f);
        if ((display == null) || (popupButton == null) || (selector == null)) {
            return;
        }

        display.setFont(f);
        popupButton.setFont(f);
        selector.setFont(f);
    }

    // Reads the field's current text, which can include edits not yet committed to the date.
    public String getText() {
        return display.getText();
    }

    public void setText(String text) {}

    public Border getSelectedBorder() {
        return selector.getSelectedBorder();
    }

    public int getTimeStyle() {
        return selector.getTimeStyle();
    }

    public Color getTitleBackground() {
        return selector.getTitleBackground();
    }

    public Color getTodayBackground() {
        return selector.getTodayBackground();
    }

    public Color getTodayForeground() {
        return selector.getTodayForeground();
    }

    public Color getWeekendBackground() {
        return selector.getWeekendBackground();
    }

    public Color getWeekendForeground() {
        return selector.getWeekendForeground();
    }

    public void setSelectedBorder(Border b) {
        selector.setSelectedBorder(b);
    }

    public void setTimeStyle(int s) {
        selector.setTimeStyle(s);
    }

    /**
     * @see #getTitleBackground()
     */
    public void setTitleBackground(Color titleBackground) {
        selector.setTitleBackground(titleBackground);
    }

    public void setTodayBackground(Color c) {
        selector.setTodayBackground(c);
    }

    public void setTodayForeground(Color c) {
        selector.setTodayForeground(c);
    }

    public void setWeekendBackground(Color c) {
        selector.setWeekendBackground(c);
    }

    public void setWeekendForeground(Color c) {
        selector.setWeekendForeground(c);
    }

    public Color getCalendarBackground() {
        return selector.getBackground();
    }

    public void setCalendarBackground(Color calendarBackground) {
        selector.setBackground(calendarBackground);
    }

    // Unlike the plain delegates above, this getter and setter tolerate a missing selector.
    public boolean isShowOkButton() {
        return (selector != null) && selector.isShowOkButton();
    }

    public void setShowOkButton(boolean showOkButton) {
        if (selector != null) {
            selector.setShowOkButton(showOkButton);
        }
    }

    public boolean isShowNavigation() {
        return selector.isShowNavigation();
    }

    public void setShowNavigation(boolean showButtons) {
        selector.setShowNavigation(showButtons);
    }

    /** Get whether the time picker is visible. */
    public boolean isShowTime() {
        return (selector != null) && selector.isShowTime();
    }

    /** Set whether the time picker is visible. */
    public void setShowTime(boolean showTime) {
        if (selector != null) {
            selector.setShowTime(showTime);
        }
    }

    public int getTimeDisplayFormat() {
        if (selector != null) {
            // Reads the selector's field directly and gives 0 when there is no selector.
            return selector.timeDisplayFormat;
        }
        return 0;
    }

    public void setTimeDisplayFormat(int timeDisplayFormat) {
        if (selector != null) {
            selector.setTimeDisplayFormat(timeDisplayFormat);
        }
    }

    /**
     * This method gets called when a bound property is changed.
     * <p>
     * @param evt A PropertyChangeEvent object describing the event source and
     *            the property that has changed.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The cast holds because the formatter only produces Date or null values.
        if (evt.getPropertyName().equals("value")) {
            Date d = (Date) evt.getNewValue();
            setDateInternal(d);
        }
    }

    /** See LocaleListener for method doc. */
    @Override
    public void localeChanged(Locale newLocale) {
        super.localeChanged(newLocale);

        // Re-setting the value reformats the text for the new locale; the selector is told
        // separately, and the text event is fired by hand because the date is unchanged.
        display.setValue(date);
        selector.localeChanged(newLocale);

        String oldText = this.oldText;
        String newText = getText();
        this.oldText = newText;
        firePropertyChange("text", oldText, newText);
    }

    // Parsing is strict. Text that fails to parse is ignored and leaves the date as it was, while
    // an empty string sets the date to null.
    public void setTouchscreenValue(String date) {
        try {
            setDate((Date) format.stringToValue(date));
        } catch (ParseException e) {
        }
    }

    public String getTouchscreenValue() {
        return getText();
    }

    @Override
    public int getTouchscreenMode() {
        return 1;
    }

    @Override
    public String getTouchscreenPropertyName() {
        return "touchscreenValue";
    }

    @Override
    public boolean isTouchscreenEditAllowed() {
        // Touchscreen editing is offered only while the component is both enabled and visible.
        return isEnabled() && isVisible();
    }

    @Override
    public com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle getTouchscreenStyle() {
        return com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle.Alphanumeric;
    }

    // Converts between text and Date using a pattern string. A new non-lenient SimpleDateFormat is
    // built on each call, so a pattern change takes effect at once, and out-of-range fields such
    // as month 13 are rejected instead of rolled over.
    public class DateTimeFormatter extends DefaultFormatter {
        /**
         * The date format pattern.
         */
        String format;

        /**
         * Creates a formatter using the given date format pattern.
         */
        public DateTimeFormatter(String format) {
            this.format = format;
        }

        /**
         * Parses text returning a Date, or null for null or empty text.
         * <p>
         * @throws ParseException if there is an error in the conversion
         * @param s String to convert
         * @return Object representation of text
         */
        @Override
        public Object stringToValue(String s) throws ParseException {
            Date date = null;
            // Null or empty text yields a null date, so clearing the field clears the date.
            if ((s != null) && (!s.equals(""))) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(format);
                dateFormat.setLenient(false);
                date = dateFormat.parse(s);
            }
            return date;
        }

        /**
         * Formats the object using the conversion specified by format returning
         * the result as a String.
         * <p>
         * @throws ParseException if there is an error in the conversion
         * @param o Value to convert
         * @return String representation of value
         */
        @Override
        public String valueToString(Object o) throws ParseException {
            String s = "";
            // A null value shows as empty text.
            if (o != null) {
                Date date = (Date) o;
                SimpleDateFormat dateFormat = new SimpleDateFormat(format);
                dateFormat.setLenient(false);
                s = dateFormat.format(date);
            }
            return s;
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }
    }
}
