/*
 * A Swing spinner that works in integer, double or date mode, keeping bounds, step size and format
 * patterns in its own fields so it can rebuild its model whenever the mode or a format changes.
 * setSpinnerMode builds a fresh model from the last value remembered for the chosen mode, swaps it
 * in, moves the spinner's own change listener onto it, and lets createEditor pick a formatted
 * editor from the stored patterns. stateChanged turns each model change into a property change for
 * the active mode and records the value in lastInt, lastDouble or lastDate; outside their mode the
 * int and double getters fall back to those fields. Colors and fonts are copied to the editor's
 * text field, and a touchscreen mouse listener follows that field across editor swaps. Dynamic
 * properties and the quality overlay are handled by helper utilities, and a locale change
 * re-applies the active format.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.StyleListener;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.application.components.border.TranslatableTitledBorder;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.vision.api.client.binding.MutableDynamicPropertyProvider;
import com.garvozo.vision.api.client.binding.StyleProvider;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;
import com.garvozo.vision.api.client.components.model.VisionComponent;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.garvozo.vision.api.client.components.touchscreen.TouchscreenMouseListener;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/*
 * Represents a spinner that can display numerical or date values.  The spinner has two
 * buttons associated with it around the output for incrementing or decrementing the current value;
 * the amount of this step size is defined by the user.  You can also view this spinner as a
 * editable label in which to enter data.
 */
@PropertyAmendments(
    removals = {
        @PropRemoved(value = "opaque"),
        @PropRemoved(value = "antialias"),
        @PropRemoved(value = "dateStepSize")
    },
    renames = {
        @PropRenamed(oldName = "enabled", newName = "componentEnabled")
    }
)
public class PMISpinner extends JSpinner
    implements ChangeListener, MutableDynamicPropertyProvider, StyleProvider,
               VisionComponent, TouchscreenMouseListener.TouchscreenEnabledComponent, EnabledEx, LocaleListener  {

    /*
     * These constants can be used to set the SpinnerMode of the Spinner.
     * These determine if the Spinner is working with Integers, Doubles, or Dates.
     */
    public final static int INT_SPINNER = 0;
    public final static int DOUBLE_SPINNER = 1;
    public final static int DATE_SPINNER = 2;

    // These bound the values setSpinnerMode accepts, which relies on the three mode constants
    // being consecutive (0 to 2).
    private final static int MODE_MIN = INT_SPINNER;
    private final static int MODE_MAX = DATE_SPINNER;

    // The amount added or subtracted by each step.
    protected double stepSize = 1;

    // The minimum value desired.
    protected double minValue = 0;

    // The maximum value desired.
    protected double maxValue = 100;

    // Whether this spinner works with ints, doubles or dates.
    protected int spinnerMode = INT_SPINNER;

    // The background color of the editor.
    protected Color editorColor = Color.white;

    // The format of the number to be displayed.
    protected String numberFormat = "#,##0";

    // The format of the date to be displayed.
    protected String dateFormat = "M/d/yy h:mm a";

    // One remembered value per mode: stateChanged updates the active one, the setters update it
    // even while another mode is active, and setSpinnerMode seeds each new model from it, so
    // switching back restores the earlier value.
    private java.util.Date lastDate = new java.util.Date();
    private int lastInt = 0;
    private double lastDouble = 0;

    // Only stored here and returned by getTouchscreenMode; this class gives the number no meaning
    // of its own.
    protected int touchscreenMode = 1;

    // Fixed at construction, so getDateValue outside date mode always returns this same instance
    // and never null.
    private final Date noDate = new Date();

    // One listener instance, kept on whichever editor text field is current.
    private transient TouchscreenMouseListener touchscreenListener;

    // Starts in int mode with a model of 0..100 step 1, matching the defaults of spinnerMode,
    // minValue, maxValue and stepSize. JSpinner's constructor calls createEditor before this
    // class's field initializers run, so both format fields are still null there and the default
    // number editor is used.
    public PMISpinner() {
        super(new SpinnerNumberModel(0, 0, 100, 1));
        setLocale(getCurrentLocale());
        styleListener = new StyleListener(this);
        addPropertyChangeListener(styleListener);
        // The spinner listens to its own model; setSpinnerMode moves this listener to each
        // replacement model.
        getModel().addChangeListener(this);

        // These overrides also push the colors into the editor's text field.
        this.setBackground(Color.WHITE);
        this.setForeground(Color.BLACK);

        // The cast holds because the editor built for the initial number model is a DefaultEditor
        // subclass.
        touchscreenListener = new TouchscreenMouseListener(this);
        ((DefaultEditor) getEditor()).getTextField().addMouseListener(touchscreenListener);

        // When setModel installs a new editor, JSpinner fires an "editor" property change. The
        // touchscreen listener is moved from the old text field to the new one so touch input
        // keeps working after a mode or format change.
        addPropertyChangeListener("editor", evt -> {
            JComponent oldEditor = (JComponent) evt.getOldValue();
            JComponent newEditor = (JComponent) evt.getNewValue();

            ((DefaultEditor) oldEditor).getTextField().removeMouseListener(touchscreenListener);
            ((DefaultEditor) newEditor).getTextField().addMouseListener(touchscreenListener);
        });
    }

    protected Locale getCurrentLocale(){
        return ClientLocalizationManager.get().getCurrentLocale();
    }

    // this is needed for if the user has a designated custom editor for this component...
    // the editor should be notified (via PropertyChange) when this component's name changes
    // and should have a chance to veto the name change
    public void setName(String newName) {
        // Captured before any change so the vetoable event carries both the old and the new name.
        String oldName = this.getName();

        if (this.getParent() != null && this.getParent() instanceof VisionContainer) {
            VisionContainer parent = (VisionContainer)this.getParent();
            try {
                parent.vetoableChange(new PropertyChangeEvent(this, "name", oldName, newName));
            }
            catch (PropertyVetoException vetoed) {
                return;     // name change vetoed, return...
            }

            // no veto, so proceed with property change to let listeners know
            super.setName(newName);
        }
        else {
            // Without a VisionContainer parent there is no one to ask, so the name is applied
            // directly.
            super.setName(newName);
        }
    }

    @Override
    public String getToolTipText() {
        // The raw text is stored and translated on every read, so the tooltip follows the current
        // locale.
        return TranslationUtils.translate(this, super.getToolTipText());
    }

    @Override
    public void setToolTipText(String text) {
        // Null and empty text both clear the tooltip by storing null.
        if (TypeUtilities.isNullOrEmpty(text)) {
            super.setToolTipText(null);
        }
        else {
            super.setToolTipText(text);
        }
    }

    // Callers check spinnerMode first; the cast is valid only while a date model is installed.
    private SpinnerDateModel getDateModel() {
        return (SpinnerDateModel) getModel();
    }

    private SpinnerNumberModel getNumModel() {
        return (SpinnerNumberModel) getModel();
    }


    @Override
    public String getTouchscreenPropertyName() {
        // Only the numeric modes expose a touchscreen property, and it names the range-checked TS
        // accessors; date mode returns null.
        if (spinnerMode == INT_SPINNER)
            return "intValueTS";
        else if (spinnerMode == DOUBLE_SPINNER)
            return "doubleValueTS";
        return null;
    }

    @Override
    public boolean isTouchscreenEditAllowed() {
        // Touch editing follows isEnabled, which evaluateEnabled derives from componentEnabled and
        // permissions.
        return isEnabled();
    }

    @Override
    public com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle getTouchscreenStyle() {
        return com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle.Auto;
    }


    /**
     * Returns the integer representing the mode of the touchscreen.
     *
     * @return the integer representing the mode of the touchscreen
     */
    @Override
    public int getTouchscreenMode() {
        return touchscreenMode;
    }

    /**
     * Updates the touchscreen mode to the given integer.
     *
     * @param touchscreenMode the new touchscreen mode value
     */
    public void setTouchscreenMode(int touchscreenMode)
    {
        this.touchscreenMode = touchscreenMode;
    }


    private boolean componentEnabled = true;

    private TreeMap<String, DynamicPropertyDescriptor> dynamicProps;


    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        // Enabled state is recomputed rather than set directly, so a permissions block still wins.
        this.componentEnabled = componentEnabled;
        this.evaluateEnabled();
    }

    public void setVisible(boolean visible) {
        // Fires "visible" explicitly with the old value; firePropertyChange sends nothing when old
        // and new are equal.
        boolean oldValue = this.isVisible();
        super.setVisible(visible);
        firePropertyChange("visible", oldValue, visible);
    }

    @Override
    public void evaluateEnabled() {
        // Enabled only if componentEnabled is true and the client property is not Boolean.TRUE; a
        // missing property or any other value does not disable.
        this.setEnabled(isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions")));
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.JComponent#setForeground(java.awt.Color)
     */
    public void setForeground(Color fg) {
        super.setForeground(fg);
        // The text field keeps colors of its own, so the value is copied to it; an editor that is
        // not a DefaultEditor is left alone.
        JComponent editor = getEditor();
        if (editor instanceof DefaultEditor) {
            DefaultEditor defEditor = (DefaultEditor) editor;
            JFormattedTextField tf = defEditor.getTextField();
            if (tf != null)
                tf.setForeground(fg);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.JComponent#setBackground(java.awt.Color)
     */
    public void setBackground(Color bg) {
        super.setBackground(bg);
        // Same forwarding as setForeground, applied to the text field's background.
        JComponent editor = getEditor();
        if (editor instanceof DefaultEditor) {
            DefaultEditor defEditor = (DefaultEditor) editor;
            JFormattedTextField tf = defEditor.getTextField();
            if (tf != null)
                tf.setBackground(bg);
        }
    }

    /*
     * This sets the background color of the spinner's editor.
     */
    public void setEditorColor(Color c) {
        editorColor = c;
        // Going through setBackground makes the editor color and the component background the same
        // value; setSpinnerMode calls this after each model swap so the new editor gets the color.
        setBackground(c);
    }

    /*
     * This returns the background color of the spinner's editor.
     */
    public Color getEditorColor() {
        return editorColor;
    }

    private boolean isNumeric() {
        return spinnerMode == INT_SPINNER || spinnerMode == DOUBLE_SPINNER;
    }

    public int getIntValueTS() {
        return getIntValue();
    }

    /**
     * @return The current int value of this spinner. If this spinner isn't in a numeric mode, it will return the
     * last known int value.
     */
    public int getIntValue() {
        // In double mode the number model is read too, so 2.7 gives 2 through Number.intValue
        // truncation; in date mode lastInt is returned.
        if (isNumeric())
            return ((Number) getNumModel().getValue()).intValue();
        return lastInt;
    }

    public double getDoubleValueTS() {
        return getDoubleValue();
    }

    /**
     * @return The current double value of this spinner. If this spinner isn't in a numeric mode, it will return the
     * last known double value.
     */
    public double getDoubleValue() {
        // Outside the numeric modes this is the last double seen, not a value derived from the
        // date.
        if (isNumeric())
            return ((Number) getNumModel().getValue()).doubleValue();
        return lastDouble;
    }

    /**
     * @return The current date value of this spinner. If this spinner isn't in Date mode, it will return
     * the time at which this spinner was created. It will <b>never</b> return null.
     */
    public Date getDateValue() {
        // Outside date mode this returns the construction-time date, not lastDate.
        if (spinnerMode == DATE_SPINNER)
            return getDateModel().getDate();
        return noDate;
    }

    /**
     * This calls getDateValue().getTime(), to allow for simpler scripting.
     */
    public long getDateInMillis() {
        return getDateValue().getTime();
    }

    public void setDateValue(Date d) {
        // Null becomes the epoch. lastDate is updated even outside date mode, so a later switch to
        // date mode starts from this date.
        if (d == null)
            d = new Date(0L);
        if (spinnerMode == DATE_SPINNER)
            getDateModel().setValue(d);
        lastDate = d;
    }

    public void setDateInMillis(long date) {
        setDateValue(new Date(date));
    }

    // Applies only in int mode and only when min <= i <= max; i is boxed to Integer to match the
    // int model's bounds. With bounds 0..100, 150 fails the maximum check and is silently ignored,
    // whereas setIntValue hands any value to the model without this check.
    public void setIntValueTS(int i) {
        if (spinnerMode == INT_SPINNER &&
            ((Comparable) getNumModel().getMinimum()).compareTo(i) <= 0 &&
            ((Comparable) getNumModel().getMaximum()).compareTo(i) >= 0)
            setIntValue(i);
    }

    public void setIntValue(int i) {
        // In int mode the model change triggers stateChanged, which fires "intValue" and updates
        // lastInt before the assignment below repeats it.
        if (spinnerMode == INT_SPINNER)
            getNumModel().setValue(i);
        lastInt = i;
    }

    public void setDoubleValueTS(double d) {
        // Same range check as setIntValueTS; in double mode the bounds are Double, matching the
        // boxed d.
        if (spinnerMode == DOUBLE_SPINNER &&
            ((Comparable) getNumModel().getMinimum()).compareTo(d) <= 0 &&
            ((Comparable) getNumModel().getMaximum()).compareTo(d) >= 0)
            setDoubleValue(d);
    }

    public void setDoubleValue(double d) {
        // In double mode the model change triggers stateChanged, which fires "doubleValue" before
        // the assignment below.
        if (spinnerMode == DOUBLE_SPINNER)
            getNumModel().setValue(d);
        lastDouble = d;
    }

    public void setFont(Font f) {
        super.setFont(f);
        // The editor's text field gets the same font, since it does not take its font from the
        // spinner.
        JComponent editor = getEditor();
        if (editor instanceof DefaultEditor) {
            ((DefaultEditor) editor).getTextField().setFont(f);
        }
    }

    public double getMaxValue() {
        return maxValue;
    }

    public double getMinValue() {
        return minValue;
    }

    public int getSpinnerMode() {
        return spinnerMode;
    }

    public double getStepSize() {
        return stepSize;
    }

    // The bound is kept as a double; int mode truncates it (99.9 becomes 99), and in date mode it
    // is only stored until setSpinnerMode builds a number model from it.
    public void setMaxValue(double d) {
        double oldMax = maxValue;
        maxValue = d;
        if (spinnerMode == INT_SPINNER)
            getNumModel().setMaximum((int) d);
        else if (spinnerMode == DOUBLE_SPINNER)
            getNumModel().setMaximum(Double.valueOf(d));
        firePropertyChange("maxValue", oldMax, maxValue);
    }

    // Same rules as setMaxValue: truncated in int mode, only stored in date mode.
    public void setMinValue(double d) {
        double oldMin = minValue;
        minValue = d;
        if (spinnerMode == INT_SPINNER)
            getNumModel().setMinimum((int) d);
        else if (spinnerMode == DOUBLE_SPINNER)
            getNumModel().setMinimum(Double.valueOf(d));
        firePropertyChange("minValue", oldMin, minValue);
    }

    // Out-of-range modes are ignored. The new model is built before any state changes;
    // SpinnerNumberModel's constructor rejects a value outside min..max, so with bounds 0..100 and
    // lastInt 150 the mode stays as it was and quality becomes Bad_OutOfRange.
    public void setSpinnerMode(int i) {
        if (i < MODE_MIN || i > MODE_MAX) return;

        SpinnerModel newModel = null;
        try {
            switch (i) {
                case INT_SPINNER:
                    newModel = new SpinnerNumberModel(lastInt,
                        (int) minValue, (int) maxValue, (int) stepSize);
                    break;
                case DOUBLE_SPINNER:
                    newModel = new SpinnerNumberModel(lastDouble, minValue, maxValue, stepSize);
                    break;
                case DATE_SPINNER:
                    // The date model has no bounds, so minValue and maxValue do not constrain date
                    // mode.
                    newModel = new SpinnerDateModel(lastDate, null, null, 5);
                    break;
                default:
                    throw new IllegalArgumentException("Bad mode (" + i + ")");
            }
        }
        catch (IllegalArgumentException ex) {
            setQuality(QualityCode.Bad_OutOfRange);
            return;
        }
        catch (Exception e) {
            ErrorUtil.showError("<HTML>Error in spinner configuration.<BR>Please correct and try again.", e);
            return;
        }

        // Reached only after a model was built; quality is reset to Good, clearing an earlier
        // out-of-range state.
        spinnerMode = i;
        setQuality(QualityCode.Good);
        // Detaching before setModel and reattaching after keeps the spinner off the old model, and
        // the swap itself fires no value change event.
        getModel().removeChangeListener(this);
        setModel(newModel);
        getModel().addChangeListener(this);
        // setModel built a new editor through createEditor, so the editor color is applied again
        // to its text field.
        setEditorColor(editorColor);
    }

    // Accepts and ignores the value; "antialias" is among the removed properties.
    public void setAntialias(boolean ignored) {
    }

    // Builds the editor from the stored patterns; JSpinner calls this on each model change, so
    // changing a pattern only shows once the model is rebuilt.
    protected JComponent createEditor(SpinnerModel model) {
        if (dateFormat != null && numberFormat != null) {
            if (model instanceof SpinnerDateModel) {
                return new DateEditor(this, dateFormat);
            }
            else if (model instanceof SpinnerNumberModel) {
                return new NumberEditor(this, numberFormat);
            }
            else {
                return super.createEditor(model);
            }
        }
        else {
            return super.createEditor(model);
        }
    }

    // Applied in the same way as the bounds (truncated in int mode, stored only in date mode), but
    // no property change is fired.
    public void setStepSize(double d) {
        stepSize = d;
        if (spinnerMode == INT_SPINNER)
            getNumModel().setStepSize((int) d);
        else if (spinnerMode == DOUBLE_SPINNER)
            getNumModel().setStepSize(Double.valueOf(d));
    }

    @Deprecated
    public int getDateStepSize() {
        // Always reports 5, whatever was passed to setDateStepSize.
        return 5;
    }

    @Deprecated
    public void setDateStepSize(int i) {
        // The value goes to setCalendarField, which throws IllegalArgumentException for a field it
        // does not accept.
        if (spinnerMode == DATE_SPINNER)
            getDateModel().setCalendarField(i);
    }

    // Fires the change with the previous value and then records the new one; for example, int mode
    // going from 3 to 4 fires "intValue" 3→4 and sets lastInt to 4. Date mode fires two events,
    // one with Date objects and one with millisecond longs.
    public void stateChanged(ChangeEvent e) {
        switch (spinnerMode) {
            case INT_SPINNER:
                final int nextInt = getIntValue();
                firePropertyChange("intValue", lastInt, nextInt);
                lastInt = nextInt;
                break;

            case DOUBLE_SPINNER:
                final double nextDouble = getDoubleValue();
                firePropertyChange("doubleValue", lastDouble, nextDouble);
                lastDouble = nextDouble;
                break;

            case DATE_SPINNER:
                final Date nextDate = getDateValue();
                firePropertyChange("dateValue", lastDate, nextDate);
                firePropertyChange("dateInMillis", lastDate.getTime(), nextDate.getTime());
                lastDate = nextDate;
                break;

            default:
                throw new IllegalArgumentException("Invalid mode (" + spinnerMode + ")");
        }
    }

    public String getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(String numberFormat) {
        // Null is ignored. The pattern is checked with DecimalFormat before use, and an invalid
        // one shows an error and keeps the old format. A valid one rebuilds the model through
        // setSpinnerMode so createEditor applies it.
        if (numberFormat != null) {
            try {
                // validates the pattern before it is applied
                new DecimalFormat(numberFormat);
                this.numberFormat = numberFormat;
                setSpinnerMode(spinnerMode);
            }
            catch (IllegalArgumentException ex) {
                ErrorUtil.showError("Invalid number format string '" + numberFormat + "'", ex);
            }
        }
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        // Like setNumberFormat, but the pattern is checked against the current client locale, and
        // a valid one rebuilds the model so the date editor uses it.
        if (dateFormat != null) {
            try {
                // validates the pattern before it is applied
                new SimpleDateFormat(dateFormat, ClientLocalizationManager.get().getCurrentLocale());
                this.dateFormat = dateFormat;
                setSpinnerMode(spinnerMode);
            }
            catch (IllegalArgumentException ex) {
                ErrorUtil.showError("Invalid date format string '" + dateFormat + "'", ex);
            }
        }
    }

    @Override
    public TreeMap<String, DynamicPropertyDescriptor> getDynamicProps() {
        // The map is stored and returned by reference; the property methods below hand it or this
        // component to DynamicPropertyUtil.
        return dynamicProps;
    }

    @Override
    public void setDynamicProps(TreeMap<String, DynamicPropertyDescriptor> map) {
        dynamicProps = map;
    }

    @Override
    public void setPropertyValue(String name, Object value) throws ClassCastException {
        DynamicPropertyUtil.setPropertyValue(this, name, value);
    }

    @Override
    public Object getPropertyValue(String name) {
        return DynamicPropertyUtil.getPropertyValue(this, name);
    }

    @Override
    public DynamicPropertyDescriptor[] getProperties() {
        return DynamicPropertyUtil.getProperties(dynamicProps);
    }

    @Override
    public boolean isPropertyDefined(String name) {
        return DynamicPropertyUtil.isPropertyDefined(this, name);
    }

    // Null until setSpinnerMode or setQuality assigns a code.
    private QualityCode quality = null;

    @Override
    public QualityCode getQuality() {
        return quality;
    }

    public int getDataQuality() {
        // Converts the current QualityCode to its DataQuality integer.
        return DataQuality.getQualityFor(getQuality()).getIntValue();
    }

    // Accepts and ignores the value; quality is changed through setQuality.
    public void setDataQuality(int value) {
    }

    @Override
    public void setQuality(QualityCode value) {
        QualityCode oldQuality = this.quality;
        this.quality = value;
        // The event carries QualityCode objects, not the integer getDataQuality returns; the
        // repaint lets paintChildren redraw the overlay.
        firePropertyChange("dataQuality", oldQuality, value);
        repaint();
    }

    @Override
    public void updateQuality(String propName, QualityCode quality) {
        OverlayUtility.updateQuality(this, propName, quality);
    }

    @Override
    protected void paintChildren(Graphics g) {
        // The overlay is painted after the children so it sits on top of the editor and buttons.
        super.paintChildren(g);
        OverlayUtility.paintOverlay(this, g);
    }

    // Assigned in the constructor; field initializers run before the constructor body, so this
    // null does not overwrite it.
    private transient StyleListener styleListener = null;
    private Dataset styles = null;

    @Override
    public Dataset getStyles() {
        return styles;
    }

    @Override
    public void setStyles(Dataset styleDS) {
        Dataset oldDS = styles;
        styles = styleDS;
        // Listeners receive this change under the name "styleDataSet".
        firePropertyChange("styleDataSet", oldDS, styles);
    }

    protected transient VisionClientContext context;

    @Override
    public final void startupComponent(final VisionClientContext context) {
        // The context is stored before "componentRunning" turns true, and on shutdown it is
        // cleared only after the false event, so listeners always see a context while running.
        this.context = context;
        firePropertyChange("componentRunning", false, true);
    }

    @Override
    public final void shutdownComponent() {
        firePropertyChange("componentRunning", true, false);
        this.context = null;
    }

    public VisionClientContext getAppContext() {
        return context;
    }

    @Override
    public void localeChanged(Locale newLocale) {
        // The locale is set first because the number and date editors read the spinner's locale
        // when built; re-running the active format setter then validates the pattern and rebuilds
        // the model and editor.
        setLocale(newLocale);

        if (spinnerMode == DATE_SPINNER) {
            setDateFormat(dateFormat);
        }
        else {
            setNumberFormat(numberFormat);
        }

        Border border = getBorder();
        // A translatable titled border also receives the new locale so its title is translated
        // again.
        if (border instanceof TranslatableTitledBorder) {
            ((TranslatableTitledBorder)border).localeChanged(newLocale);
        }
    }
}
