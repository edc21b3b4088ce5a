package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.util.StringToNumberUtil;
import com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.BaseFormattedTextField;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatter;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

/**
 * Highly configurable TextField that manages and formats numeric data. This
 * component works with Java's Number object. Can cast the value to double,
 * float, int, or long.
 */
@PropertyAmendments(
    removals = {@PropRemoved("opaque"), @PropRemoved("antialias")},
    renames = {@PropRenamed(oldName = "Mode", newName = "mode"),
        @PropRenamed(oldName = "enabled", newName = "componentEnabled")})
public class PMINumericTextField extends BaseFormattedTextField {

    public static final int MODE_INT = 0;
    public static final int MODE_LONG = 1;
    public static final int MODE_FLOAT = 2;
    public static final int MODE_DOUBLE = 3;
    private int mode = MODE_INT;
    private double maximum = 100;
    private double minimum = 0;
    private boolean useBounds = false;
    private boolean errorOnOutOfBounds = false;
    private boolean deferUpdates = true;
    private String outOfBoundsMessage = BundleUtil.i18n("fpmi.Components.NumericTextField.OutOfBoundsMessage");
    private String decimalFormat = "#,##0.##";
    private String suffix = "";

    // These are created transiently to not be persisted as part of the config object
    private transient PropChangeHolder<Integer> intValueHolder = new PropChangeHolder<>(this, "intValue", 0);
    private transient PropChangeHolder<Long> longValueHolder = new PropChangeHolder<>(this, "longValue", 0L);
    private transient PropChangeHolder<Float> floatValueHolder = new PropChangeHolder<>(this, "floatValue", 0F);
    private transient PropChangeHolder<Double> doubleValueHolder = new PropChangeHolder<>(this, "doubleValue", 0D);

    private static final LoggerEx log = LogUtil.getLogger("Vision.NumericTextField");

    /**
     * If set to true, display an error message if the entered value is beyond the bounds of allowed values.
     */
    public boolean isErrorOnOutOfBounds() {
        return errorOnOutOfBounds;
    }

    public void setErrorOnOutOfBounds(boolean errorOnOutOfBounds) {
        this.errorOnOutOfBounds = errorOnOutOfBounds;
    }

    /**
     * The message to show if out-of-bounds error handling is enabled and the user tries to enter an invalid value.
     */
    public String getOutOfBoundsMessage() {
        return outOfBoundsMessage;
    }

    /**
     * If set, the value is only committed when the user presses Enter. Otherwise the value is updated as the user types.
     */
    public boolean isDeferUpdates() {
        return deferUpdates;
    }

    public void setDeferUpdates(boolean deferUpdates) {
        this.deferUpdates = deferUpdates;
    }

    public void setOutOfBoundsMessage(String outOfBoundsMessage) {
        this.outOfBoundsMessage = outOfBoundsMessage;
    }

    /**
     * Default constructor Sets default size, alignment, mode, and default
     * value.
     */
    public PMINumericTextField() {
        // Set default size and alignment
        setPreferredSize(new Dimension(64, 22));
        setHorizontalAlignment(TRAILING);

        // Create and set the custom instance of formatter, set
        // the default mode to int, and default value to 0.
        setFormatterFactory(new FormatterFactory(this));

        // The value is set before the mode so that setMode's coercion has a Number to convert; the
        // initial 0 becomes an Integer under MODE_INT.
        setValue(0);
        setMode(MODE_INT);

        // Every change to "value" refreshes all four typed holders, so bindings on intValue,
        // longValue, floatValue and doubleValue stay in step whichever mode is active.
        addPropertyChangeListener("value", event -> {
            intValueHolder.valueChanged(getIntValue());
            longValueHolder.valueChanged(getLongValue());
            floatValueHolder.valueChanged(getFloatValue());
            doubleValueHolder.valueChanged(getDoubleValue());
        });

        addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent keyEvent) {
            }

            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // With deferred updates the edit is only committed here; a parse failure or
                    // rejected out-of-bounds value leaves the old value in place.
                    if (deferUpdates) {
                        try {
                            commitEdit();
                        } catch (ParseException e1) {
                            // Do nothing
                        }
                    }
                    // Runs even when the commit failed, so the text is reformatted from the
                    // current value and the rejected input is discarded.
                    updateText();
                }
            }

            public void keyReleased(KeyEvent keyEvent) {}
        });
    }

    @Override
    protected AbstractFormatterFactory newFormatterFactory() {
        return new FormatterFactory(this);
    }

    public String toString() {
        return "PMINumericTextField[" + getName() + "]";
    }

    /**
     * Associate the given mode with a Java type. This is used
     * in {@link TypeUtilities#coerce(Object, Class)} to determine
     * the output type for new Number objects.
     */
    public Class getModeType() {
        // Any mode outside the four constants falls through to Double.
        switch (mode) {
            case MODE_INT:
                return Integer.class;

            case MODE_LONG:
                return Long.class;

            case MODE_FLOAT:
                return Float.class;

            default:
                return Double.class;
        }
    }

    @Override
    public String getTouchscreenPropertyName() {
        return "touchscreenValue";
    }

    @Override
    public TouchscreenMouseListener.KeyboardStyle getTouchscreenStyle() {
        return TouchscreenMouseListener.KeyboardStyle.Keypad;
    }

    public double getTouchscreenValue() {
        return getDoubleValue();
    }

    /**
     * Sets the field value to the passed in double parameter
     */
    public void setTouchscreenValue(double value) {
        // Out-of-bounds keypad values are never clamped here, unlike commitEdit; they are dropped,
        // with a warning only if errorOnOutOfBounds is set.
        if (useBounds) {
            if (value > maximum || value < minimum) {
                if (errorOnOutOfBounds) {
                    ErrorUtil.showWarning(outOfBoundsMessage);
                }
                return;
            }
        }

        setValueDirect(value);
    }

    /**
     * Gets the field's mode
     *
     * @return int representing mode. Mode can be MODE_INT, MODE_LONG, MODE_FLOAT, or MODE_DOUBLE.
     */
    public int getMode() {
        return mode;
    }

    /**
     * Sets the field's mode
     *
     * @param mode mode to set. Valid values are: MODE_INT, MODE_LONG, MODE_FLOAT, or MODE_DOUBLE.
     */
    public void setMode(final int mode) {
        this.mode = mode;
        updateFormatter();
    }

    // Rejects or clamps out-of-bounds values before committing the edit
    public void commitEdit() throws ParseException {
        // The formatter and the value are Swing state, so this must run on the event dispatch
        // thread.
        if (!EventQueue.isDispatchThread()) {
            throw new IllegalStateException("Cannot call commitEdit() outside the Event Dispatch thread because it is not thread safe.");
        }

        boolean valueAdjustedInBounds = false;

        Object obj;

        obj = getFormatter().stringToValue(getText());
        // Bounds are compared as doubles whatever the mode, so a long above 2^53 may compare
        // against a rounded value.
        Double d = (Double) TypeUtilities.coerce(obj, Double.class);

        if (useBounds) {
            // Reject mode takes priority over clamping: the exception stops super.commitEdit from
            // running at all.
            if (errorOnOutOfBounds && (d > maximum || d < minimum)) {
                ErrorUtil.showWarning(outOfBoundsMessage);
                throw new ParseException(outOfBoundsMessage, 0);
            }

            if (d > maximum) {
                valueAdjustedInBounds = true;
                d = maximum;
            } else if (d < minimum) {
                valueAdjustedInBounds = true;
                d = minimum;
            }

            // The clamped value is written in the mode's own type; for example, with maximum 100
            // and MODE_INT, typing 150.7 stores Integer 100, and a maximum of 9.6 stores 10
            // because Math.round is used.
            if (valueAdjustedInBounds) {
                switch (mode) {
                    case MODE_INT:
                        super.setValueDirect((int) Math.round(d));
                        break;

                    case MODE_LONG:
                        super.setValueDirect(Math.round(d));
                        break;

                    case MODE_FLOAT:
                        super.setValueDirect(new Float(d));
                        break;

                    case MODE_DOUBLE:
                        super.setValueDirect(d);
                        break;
                    default:
                        throw new ParseException("Bad Mode", 0);
                }
            }
        }

        // Skipped after clamping, so the clamped value set above is kept as it is.
        if (!valueAdjustedInBounds) {
            super.commitEdit();
        }
    }

    /**
     * Method that updates the field's formatter to display the number in
     * required format
     */
    private void updateFormatter() {
        // Reapplying the current value coerces it to the new mode's type, e.g. Integer 5 becomes
        // Double 5.0 on switching to MODE_DOUBLE.
        setValue(TypeUtilities.coerce(getValue(), getModeType()));
    }


    // One formatter instance is shared for every state the text field asks about (display, edit,
    // null).
    private static class FormatterFactory extends JFormattedTextField.AbstractFormatterFactory {
        DecimalNumberFormatter formatter;

        public FormatterFactory(PMINumericTextField instance) {
            formatter = instance.new DecimalNumberFormatter();
        }

        @Override
        public AbstractFormatter getFormatter(JFormattedTextField tf) {
            return formatter;
        }
    }

    /**
     * Formatter for displaying a number as a String using the field's decimal
     * format, and parsing text according to the field's mode.
     */
    private class DecimalNumberFormatter extends DefaultFormatter {

        private final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        /**
         * The pattern is read once when the formatter is built, so a later decimalFormat change
         * only shows after a new factory is created.
         */
        private final DecimalFormat decFormatActual = new DecimalFormat(decimalFormat);

        @Override
        public boolean getCommitsOnValidEdit() {
            // When updates are not deferred, each valid keystroke commits the value immediately.
            return !isDeferUpdates();
        }

        @Override
        public boolean getOverwriteMode() {
            return false;
        }

        @Override
        public Object stringToValue(String text) throws ParseException {
            // The suffix is matched case-insensitively, so "5 KG" parses with suffix " kg"; text
            // without the suffix is parsed as-is.
            if (StringUtils.isNotEmpty(suffix) && text.toLowerCase().endsWith(suffix.toLowerCase())) {
                text = text.substring(0, text.length() - suffix.length());
            }

            return StringToNumberUtil.stringToNumber(text, mode);
        }

        @Override
        public String valueToString(Object value) throws ParseException {
            // null is not a number

            if (value == null) {
                // Throwing makes the text field keep its current text instead of showing an empty
                // or bogus number.
                throw new ParseException("Cannot format null as a number.", 0);
            }

            return decFormatActual.format(value) + suffix;
        }
    }

    public double getMaximum() {
        return maximum;
    }

    public void setMaximum(double maximum) {
        // Only a real change fires "maximum"; setting the same value is silent.
        if (maximum != this.maximum) {
            double oldValue = this.maximum;
            this.maximum = maximum;
            firePropertyChange("maximum", oldValue, maximum);
        }
    }

    public double getMinimum() {
        return minimum;
    }

    public void setMinimum(double minimum) {
        if (minimum != this.minimum) {
            double oldValue = this.minimum;
            this.minimum = minimum;
            firePropertyChange("minimum", oldValue, minimum);
        }
    }

    /**
     * Attention: this property is a bit non-standard in that it is not a true bean property. When true, the values of min and max will be used
     * to install a bounds on the allowed range of the textfield entry.
     */
    public boolean isUseBounds() {
        return useBounds;
    }

    public void setUseBounds(boolean useBounds) {
        // No property change is fired, which is why the getter is noted as not a true bean
        // property.
        if (useBounds != this.useBounds) {
            this.useBounds = useBounds;
        }
    }

    private void updateText() {
        try {
            // Formatting failures, such as a null value, leave the text unchanged.
            setText(getFormatter().valueToString(getValue()));
        } catch (ParseException e) {
        }
    }

    public double getDoubleValue() {
        double returnValue;
        try {
            returnValue = TypeUtilities.toDouble(getValue());
        } catch (ClassCastException e) {
            LogUtil.logOncePerMinute(log, Level.WARN,
                    String.format("Mode is double, but can not cast %s to double", getValue()));
            // A value that cannot be converted is reported as 0 rather than throwing.
            returnValue = 0;
        }
        return returnValue;
    }

    public void setDoubleValue(double doubleValue) {
        setValue(TypeUtilities.coerce(doubleValue, getModeType()));
    }

    public float getFloatValue() {
        float returnValue = 0;
        double doubleValue = getDoubleValue();
        // Outside the float range a non-float mode returns 0 instead of an infinite or truncated
        // value.
        boolean inRange = Math.abs(doubleValue) <= Float.MAX_VALUE;
        try {
            if (getModeType() == Float.class || inRange) {
                returnValue = TypeUtilities.toFloat(getValue());
            }
        } catch (ClassCastException e) {
            LogUtil.logOncePerMinute(log, Level.WARN,
                    String.format("Mode is float, but can not cast %s to float", getValue()));
            returnValue = 0;
        }
        return returnValue;
    }

    public void setFloatValue(float floatValue) {
        setValue(TypeUtilities.coerce(floatValue, getModeType()));
    }

    public int getIntValue() {
        int returnValue = 0;
        long longValue = getLongValue();
        // Outside int range the result is 0 unless the mode is int itself.
        boolean inRange = Integer.MIN_VALUE <= longValue && longValue <= Integer.MAX_VALUE;
        try {
            if (getModeType() == Integer.class || inRange) {
                returnValue = TypeUtilities.toInteger(longValue);
            }
        } catch (ClassCastException e) {
            LogUtil.logOncePerMinute(log, Level.WARN,
                    String.format("Mode is int, but can not cast %s to int", getValue()));
        }
        return returnValue;
    }

    public void setIntValue(int intValue) {
        setValue(TypeUtilities.coerce(intValue, getModeType()));
    }

    public long getLongValue() {
        long returnValue = 0;
        double doubleValue = getDoubleValue();
        // The double comparison admits values that round to Long.MAX_VALUE; outside that range the
        // result is 0 unless the mode is long.
        boolean inRange = Long.MIN_VALUE <= doubleValue && doubleValue <= Long.MAX_VALUE;
        try {
            if (getModeType() == Long.class || inRange) {
                returnValue = TypeUtilities.toLong(getValue());
            }
        } catch (ClassCastException e) {
            LogUtil.logOncePerMinute(log, Level.WARN,
                    String.format("Mode is long, but can not cast %s to long", getValue()));
        }
        return returnValue;
    }

    public void setLongValue(long longValue) {
        setValue(TypeUtilities.coerce(longValue, getModeType()));
    }

    @Override
    public void setValue(Object obj) {

        // Section to catch if a linking or propertytranslation has pushed data
        // to a value that is valid on another class of data type, but does not
        // meet the qualifications for our bracket variable mode.
        if (obj instanceof Number) {
            // Any Number is coerced to the mode's type, so a Double pushed into an int-mode field
            // is stored as an Integer; non-numbers, including null, pass through untouched.
            super.setValue(TypeUtilities.coerce(obj, getModeType()));
        } else {
            super.setValue(obj);
        }
    }

    public String getDecimalFormat() {
        return decimalFormat;
    }

    public void setDecimalFormat(String decimalFormat) {
        // A null pattern is treated as an empty pattern.
        if (decimalFormat == null) {
            decimalFormat = "";
        }

        if (!decimalFormat.equals(this.decimalFormat)) {
            try {
                // The pattern is only checked here; an invalid one shows an error and the previous
                // format is kept.
                new DecimalFormat(decimalFormat);
            } catch (IllegalArgumentException ex) {
                ErrorUtil.showError(BundleUtil.i18n("fpmi.Components.NumericTextField.BadFormatString") + " " + ex.getMessage());
                return;
            }

            this.decimalFormat = decimalFormat;
            // Called so the field refreshes its formatting after the pattern changes.
            localeChanged(null);
        }
    }

    @Override
    protected void onStartup() {
        localeChanged(null);
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;

        // Refresh the displayed text so it shows the new suffix.
        EventQueue.invokeLater(this::updateText);
    }
}
