/*
 * Holds the current date and time, polled every 1000 ms, and carries a FormatString attribute
 * taken from the default locale's date-time pattern.
 */
package com.garvozo.factorypmi.application.sqltags.system.client;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A system tag that holds the current time in local calendar.
 */
public class ClientTimeTag extends PollingClientSystemTag {
	public ClientTimeTag() {
		super("CurrentDateTime", DataType.DateTime, new Date(), 1000);
		
		DateFormat format = DateFormat.getDateTimeInstance();
		// A pattern can only be read from a SimpleDateFormat, so any other formatter falls back to
		// the fixed pattern below.
		String formatString;
		if( format instanceof SimpleDateFormat )
			formatString = ((SimpleDateFormat)format).toPattern();
		else
			formatString = "MMM d, yyyy h:mm:ss a";
		
		_setAttribute(TagProp.FormatString, new BasicQualifiedValue(formatString));
	}
	
	@Override
	protected Object updateValue(Object oldValue) {
		return new Date();
	}
	
}
