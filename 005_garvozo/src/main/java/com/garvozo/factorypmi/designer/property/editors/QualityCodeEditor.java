package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.ignition.common.model.values.QualityCode;

import org.apache.commons.lang3.StringUtils;

/**
 * Wrapper that converts to/from strings from a String property editor to provide {@link QualityCode} string conversion
 */
@SuppressWarnings({"unused"})
public class QualityCodeEditor extends StringPropertyEditor {
    @Override
    public void setValue(Object value) {
        // QualityCode values are shown by their code name; any other value is passed to the string
        // editor as is.
        if (value instanceof QualityCode) value = QualityCode.getCodeName((QualityCode) value);
        super.setValue(value);
    }

    @Override
    public Object getValue() {
        String val = (String) super.getValue();
        // Blank or whitespace-only text means no quality code and gives null.
        return StringUtils.isBlank(val) ? null : QualityCode.getQualityFor(val);
    }
}
