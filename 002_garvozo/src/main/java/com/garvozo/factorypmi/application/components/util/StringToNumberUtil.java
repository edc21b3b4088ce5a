package com.garvozo.factorypmi.application.components.util;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;

import java.text.DecimalFormatSymbols;
import java.text.ParseException;

import org.apache.commons.lang.NumberUtils;

public class StringToNumberUtil {

	public static final int MODE_INT = 0;
	public static final int MODE_LONG = 1;
	public static final int MODE_FLOAT = 2;
	public static final int MODE_DOUBLE = 3;
	private StringToNumberUtil() { }

	// Load the localized symbols
	private final static DecimalFormatSymbols symbols = new DecimalFormatSymbols();
	
	public static Object stringToNumber(String string, int mode) throws ParseException {
			
		// Separator, minus and percent come from the default locale captured once at class load.
		char decimalSeparator = symbols.getDecimalSeparator();
		char minusSign = symbols.getMinusSign();
		char percent = symbols.getPercent();
		
		// Iterate through string constructing a string that should be in plain 1234.56 format
		StringBuilder sb = new StringBuilder(string.length());
		boolean pct = false;
		// Every character that is not a digit, exponent, separator, minus or percent is dropped,
		// so "1,234" in a comma-grouping locale becomes "1234".
		for (int pos = 0; pos < string.length(); pos++) {
			char c = string.charAt(pos);
			if (Character.isDigit(c)) {
				sb.append(c);
			} else if (c=='e' || c=='E') {
				sb.append('E');
			} else if (c == percent) {
				pct = true;
			} else if (c == decimalSeparator) {
				sb.append('.');
			} else if (c == minusSign) {
				sb.append('-');
			}
		}
		
		String strippedString;
		try {
			// strip any leading 0's so that octal interpretation isn't used in conversion
			// Match 0 at start of string and preceded by optional - but not if zero is alone
			strippedString = sb.toString().replaceAll("^(-)?0+(?!$)", "$1");
			Number num = NumberUtils.createNumber(strippedString);
			if (num != null && mode == MODE_DOUBLE) num = Double.valueOf(strippedString);
			// An empty input parses to null and silently yields zero; only non-empty unparseable
			// text reports an error.
			if(num == null){
				num = 0;
				if (!"".equals(string)) {
					// Use ErrorUtil.showError to get the error on screen
					ErrorUtil.showError(BundleUtil.i18n("fpmi.Components.NumericTextField.BadInputFormat", 
							string, BundleUtil.i18n("fpmi.Components.NumericTextField.String")));
					throw new ParseException("Value must be numeric",0);
				}
			}
			
			// A percent sign anywhere divides by 100, which also turns an integer into a Double,
			// e.g. "50%" gives 0.5.
			if (pct) num = num.doubleValue() / 100.0;
	
			switch (mode) {
	
			case MODE_INT:
				return getIntValue(num);
			case MODE_LONG:
				return getLongValue(num);
			case MODE_FLOAT:
				return getFloatValue(num);
			case MODE_DOUBLE:
				return Double.valueOf(num.doubleValue());
			}
		} catch (NumberFormatException nfe) {
			throw new ParseException(nfe.getMessage(),0);
		}

		// Reached only for an unknown mode
		throw new ParseException("Bad Mode",0);

	}

	private static Object getFloatValue(Number num) throws ParseException{
		double doubleVal = num.doubleValue();
		if (Math.abs(doubleVal) > Float.MAX_VALUE) {
			// Use ErrorUtil.showError to get the error on screen
			ErrorUtil.showError(BundleUtil.i18n("fpmi.Components.NumericTextField.OverflowMessage",
					num, BundleUtil.i18n("fpmi.Components.NumericTextField.Float")));
			throw new ParseException("Value out of range for mode Float",0);
		}
		return Float.valueOf(num.floatValue());
	}

	private static long getLongValue(Number num) throws ParseException {
		double doubleVal = num.doubleValue();
		// Compares against -Long.MAX_VALUE, so Long.MIN_VALUE itself is rejected when arriving as
		// a double.
		if (doubleVal > Long.MAX_VALUE || doubleVal < -Long.MAX_VALUE) {
			// Use ErrorUtil.showError to get the error on screen
			ErrorUtil.showError(BundleUtil.i18n("fpmi.Components.NumericTextField.OverflowMessage",
					num, BundleUtil.i18n("fpmi.Components.NumericTextField.Long")));
			throw new ParseException("Value out of range for mode Long",0);
		}
		// Long inputs keep exact value; anything else is rounded, so 2.5 gives 3.
		return num instanceof Long ? num.longValue() : Math.round(doubleVal);
	}

	private static int getIntValue(Number num) throws ParseException {
		// Truncates toward zero first, so 2.9 becomes 2 rather than rounding like the long path.
		long longValue = num.longValue();
		if (longValue > Integer.MAX_VALUE || longValue < Integer.MIN_VALUE){
			// Use ErrorUtil.showError to get the error on screen
			ErrorUtil.showError(BundleUtil.i18n("fpmi.Components.NumericTextField.OverflowMessage",
					Long.valueOf(longValue), BundleUtil.i18n("fpmi.Components.NumericTextField.Integer")));
			throw new ParseException("Value out of range for mode Int",0);
		}
		return (int) longValue;
	}
}
