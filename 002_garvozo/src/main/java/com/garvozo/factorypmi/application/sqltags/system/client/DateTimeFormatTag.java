/*
 * Publishes the locale-specific pattern string for a date, a time or a date-time, in one
 * DateFormat style. The first pattern comes from the current locale at construction. While bound,
 * each locale change from the localization manager recomputes the pattern with the stored style
 * and type.
 */
package com.garvozo.factorypmi.application.sqltags.system.client;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateTimeFormatTag extends AbstractClientSystemTag implements LocaleListener {
	/**
	 * A java.text.DateFormat style constant, passed unchanged to the formatter factories.
	 */
	private final int format;
	private final DateTimeFormatType type;
	
	public DateTimeFormatTag(String tagName, int format, DateTimeFormatType type) {
		super(tagName, DataType.String, getLocalPattern(ClientLocalizationManager.get().getCurrentLocale(), format, type));
		this.format = format;
		this.type = type;
	}
	
	@Override
	public void startBinding(VisionClientContext appContext, TagPath pathContext, TagChangeListener rootListener) {
		super.startBinding(appContext, pathContext, rootListener);
		ClientLocalizationManager.get().addLocaleListener(this);
	}
	
	@Override
	public void stopBinding() {
		super.stopBinding();
		ClientLocalizationManager.get().removeLocaleListener(this);
	}
	
	public void localeChanged(Locale newLocale) {
		// A null locale leaves the current pattern in place.
		if( newLocale != null )
			_setValue(getLocalPattern(newLocale, format, type));
	}
	
	/**
	 * Static so the constructor can call it before the fields are set. For example, TimeType with
	 * DateFormat.SHORT returns the pattern of the locale's short time formatter. Any type other
	 * than DateType or TimeType takes the date-time case, with the same style for both parts.
	 */
	private static String getLocalPattern(Locale locale, int format, DateTimeFormatType type) {
		DateFormat formatter;
		switch( type ) {
		case DateType:
			formatter = DateFormat.getDateInstance(format, locale);
			break;
			
		case TimeType:
			formatter = DateFormat.getTimeInstance(format, locale);
			break;
			
		case DateTimeType:
		default:
			formatter = DateFormat.getDateTimeInstance(format, format, locale);
			break;
		}
		return ((SimpleDateFormat)formatter).toPattern();
	}
}
