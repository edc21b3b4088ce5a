/*
 * Shows a double as text through a DecimalFormat, wrapped in a translated prefix, suffix and
 * units. Every setter stores its field and then calls setText(), and setText(String) ignores its
 * argument and rebuilds the text from getText. This way the label always reflects value, pattern,
 * prefix, suffix and units. A locale change rebuilds the formatter from the stored pattern.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.text.DecimalFormat;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;

@PropertyAmendments(
        removals = {},
        renames = {
                @PropRenamed(oldName = "enabled", newName = "componentEnabled"),
                @PropRenamed(oldName = "opaque", newName = "fillBackground")
        }
)
public class PMINumericLabel extends PMILabel implements DesignerInitializable {

    double value = 0.0;
    String pattern = "#,##0.##";
    // Swing renders label text beginning with <html> as HTML, so by default the number appears in
    // bold.
    String prefix = "<HTML><B>";
    String suffix = "</B>";
    String units = "";

    // This is null while the superclass constructor runs, which is why getText returns an empty
    // string until the formatter is built.
    DecimalFormat decimalFormat;

    static final Color BGColor = new Color(223, 222, 222);
    static final Color BorderColor = new Color(121, 121, 121);

    public PMINumericLabel(){
        super();
        setHorizontalAlignment(SwingConstants.TRAILING);
        setVerticalAlignment(SwingConstants.TOP);
        decimalFormat = new DecimalFormat(pattern);
        setFont(new Font("Monospaced", Font.PLAIN, 14));
        setFillBackground(true);
        setBackground(BGColor);
        setPreferredSize(new Dimension(60, 20));
        setText();
    }

    @Override
    public void initialize() {
        setBorder(BorderFactory.createLineBorder(BorderColor));
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {

        if (pattern != null) {
            try {
                // The pattern is applied before the field is stored, so an invalid pattern shows
                // an error and leaves the previous format and text in place.
                this.decimalFormat.applyPattern(pattern);
                this.pattern = pattern;
                setText();
            } catch (IllegalArgumentException e) {
                ErrorUtil.showError("Invalid Pattern: " + pattern);
            }
        }
    }

    public String getPrefix() {
        return TranslationUtils.t(this, prefix);
    }

    public void setPrefix(String prefix) {
        // A null value becomes an empty string so the built text never contains "null".
        if (prefix == null) {
            this.prefix = "";
        } else {
            this.prefix = prefix;
        }
        setText();
    }

    public String getSuffix() {
        return TranslationUtils.t(this, suffix);
    }

    public void setSuffix(String suffix) {
        if (suffix == null) {
            this.suffix = "";
        } else {
            this.suffix = suffix;
        }
        setText();
    }

    public String getUnits() {
        return TranslationUtils.t(this, units);
    }

    public void setUnits(String units) {
        if (units == null) {
            this.units = "";
        } else {
            this.units = units;
        }
        setText();
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        double old = this.value;
        this.value = value;
        setText();
        // The text is updated before the event, so listeners see the new display.
        firePropertyChange("value", old, value);
    }

    public String getText(){
        if (decimalFormat != null) {
            // For example, with the default pattern and 1234.567 in an English locale, the text is
            // "<HTML><B>1,234.57</B>" followed by the units.
            return getPrefix() + decimalFormat.format(value) + getSuffix() + getUnits();
        } else {
            return "";
        }
    }

    @Override
    public void setText(String text) { super.setText(getText()); }

    public void setText(){ setText(null);}

    @Override
    public void localeChanged(Locale newLocale) {
        super.localeChanged(newLocale);
        // A new DecimalFormat uses the JVM's default format locale, not newLocale.
        decimalFormat = new DecimalFormat(pattern);
        setText();
    }
}
