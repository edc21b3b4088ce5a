/*
 * Number editor that formats and parses through ScientificNumberFormat and narrows the parsed
 * Number to a Float, so a value may be rounded or become infinite.
 */
package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.ignition.common.util.ScientificNumberFormat;

import java.text.NumberFormat;

public class FloatEditor extends AbstractNumberEditor {

    protected NumberFormat newNumberFormat() {
        return new ScientificNumberFormat();
    }

    protected Object extractSubtype(Number number) {
        return Float.valueOf(number.floatValue());
    }
}
