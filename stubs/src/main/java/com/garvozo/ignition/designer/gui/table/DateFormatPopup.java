// Stand-in for the host platform: the example date formats offered by a date format editor.
package com.garvozo.ignition.designer.gui.table;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractButton;

public class DateFormatPopup extends AbstractFormatPopup {
    static final String[] PATTERNS = {"MMM d, yyyy h:mm a", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "MM/dd/yyyy",
            "h:mm:ss a", "HH:mm", "EEE, MMM d, yyyy"};

    public DateFormatPopup(FormatSetter setter, AbstractButton button) {
        super(setter, button, PATTERNS);
    }

    @Override
    protected String describe(String pattern) {
        return pattern + "   (" + new SimpleDateFormat(pattern).format(new Date()) + ")";
    }
}
