package com.garvozo.factorypmi.application.components.util;

import com.garvozo.ignition.client.model.LocaleListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Locale sensitive mutable date format.
 *
 */
public class MutableDateFormat implements LocaleListener {

	String formatText;
	SimpleDateFormat dateFormat;
	/**
	 * Captured once at construction; only localeChanged updates it.
	 */
	Locale locale = Locale.getDefault();

	public MutableDateFormat() {
		this("M/d/yy h:mm a");
	}

	public MutableDateFormat(String formatText) {
		setFormatText(formatText);
	}

	/**
	 * Returns the format that this date formatter is using.
	 * 
	 * @return the format that this date formatter is using.
	 */
	public String getFormatText() {
		return formatText;
	}

	/**
	 * Sets specifications of the format to be used in representing dates.
	 * 
	 * @param formatText the format to use.
	 * @throws IllegalArgumentException if <code>formatText</code> is null.
	 * 
	 * @see java.text.SimpleDateFormat
	 */
	public void setFormatText(String formatText) throws IllegalArgumentException {
		// Checked before anything is assigned, so a rejected pattern leaves the previous format
		// intact.
		if(formatText == null) {
			throw new IllegalArgumentException("null");
		}
			
		// An invalid pattern makes SimpleDateFormat throw here, before formatText is updated.
		dateFormat = new SimpleDateFormat(formatText, locale);
		this.formatText = formatText;
	}
	
	public SimpleDateFormat get_format() {
		return dateFormat;
	}
	
	public final String format(Date date) {
		return dateFormat.format(date);
	}
	
	/**
	 * Parses text from the beginning of the given string to produce a date.  
	 * <p>
	 * The method may not use the entire text of the given string.
	 * @param source A <code>String</code> whose beginning should be parsed.
	 * @return A <code>Date</code> parsed from the string.
	 * @throws ParseException if the beginning of the specified string
	 *            cannot be parsed.
	 */
	public Date parse(String source) throws ParseException {
		return dateFormat.parse(source);
	}

	public void localeChanged(Locale newLocale) {
		locale = newLocale;
		// Rebuilds the format with the current pattern so output follows the new locale.
		dateFormat = new SimpleDateFormat(formatText, this.locale);
	}
}
