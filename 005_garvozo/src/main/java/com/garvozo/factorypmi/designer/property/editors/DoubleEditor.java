/*
 * Number editor that formats and parses through ScientificNumberFormat and converts each parsed
 * Number to a Double.
 */
package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.ignition.common.util.ScientificNumberFormat;

import java.text.NumberFormat;

public class DoubleEditor extends AbstractNumberEditor {

    protected NumberFormat newNumberFormat() {
        return new ScientificNumberFormat();
    }

    protected Object extractSubtype(Number number) {
        return number.doubleValue();
    }
}
