/*
 * Number editor that formats and parses with the integer NumberFormat and stores parsed numbers as
 * Long.
 */
package com.garvozo.factorypmi.designer.property.editors;

import java.text.NumberFormat;

public class LongEditor extends AbstractNumberEditor
{

	protected NumberFormat newNumberFormat() {
		return NumberFormat.getIntegerInstance();
	}
	
    protected Object extractSubtype(Number number) {
        return number.longValue();
    }
}
