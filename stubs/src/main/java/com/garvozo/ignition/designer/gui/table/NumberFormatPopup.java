// Stand-in for the host platform: the example number formats offered by a number format editor.
package com.garvozo.ignition.designer.gui.table;

import java.text.DecimalFormat;

import javax.swing.AbstractButton;

public class NumberFormatPopup extends AbstractFormatPopup {
    static final String[] PATTERNS = {"#,##0.##", "#,##0", "0.00", "0.0000", "#,##0.00", "0.00%", "0.###E0", "$#,##0.00"};

    public NumberFormatPopup(FormatSetter setter, AbstractButton button) {
        super(setter, button, PATTERNS);
    }

    @Override
    protected String describe(String pattern) {
        return pattern + "   (" + new DecimalFormat(pattern).format(12345.6789) + ")";
    }
}
