/*
 * Supplies locale-aware date and time pattern strings and localized calendar names for the
 * calendar components. A static table holds four patterns per locale: weekday-month-day,
 * month-day, month with two-digit year and month with four-digit year. Rows are keyed by
 * country_language, or by _language as a fallback. getFormatsForLocale resolves a Locale to one
 * row, falling back to DEFAULT_FORMAT, and four public getters each pick one index and can shorten
 * the MMMM and EEEE fields to three letters. Other patterns are derived from the JDK's MEDIUM
 * DateFormat, and the name lists come from DateFormatSymbols, trimmed to drop Calendar's unused
 * slots.
 */
package com.garvozo.factorypmi.application.components.calendar.common;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static-only helper with no instance state; the format table, filled once in the static
 * initializer, is the only shared data.
 */
public class PMICalendarUtils {
	/**
	 * Maps "COUNTRY_language" or "_language" keys to four-element pattern arrays indexed by the
	 * *_FORMAT constants. Capacity 225 with load factor 0.9 gives a resize threshold of 202, above
	 * the 190 puts in the static block, so the table is never rehashed while it is filled.
	 */
	private static Map<String, String[]> formats = new HashMap<String, String[]>(225, 0.9f);
	/**
	 * Array positions inside each formats value; every row in the table and DEFAULT_FORMAT keeps
	 * this order of four patterns.
	 */
	private static final int WMD_FORMAT = 0;
	private static final int MD_FORMAT = 1;
	private static final int MYY_FORMAT = 2;
	private static final int MYYYY_FORMAT = 3;
	/**
	 * Used when the locale is null or neither key form is found; its four patterns equal the US_en
	 * and _en rows.
	 */
	private static final String[] DEFAULT_FORMAT = { "EEEE, MMMM d", "MMMM d", "MMMM ''yy", "MMMM yyyy" };
	/**
	 * Regex character class matching one space, slash, dot or hyphen; inside the brackets the
	 * escaped dot is literal, so these four are the only separators around a year that
	 * getMMDDFormat removes.
	 */
	private static final String SHORT_DATE_DELIM = "[ /\\.-]";
	/**
	 * Passed to replaceAll as a regular expression, so its dot matches any single character after
	 * the letters Gy.
	 */
	private static final String JP_YEAR_DELIM = "Gy.";
	private static final String HK_YEAR_DELIM = "'\u5e74'";
	private static final String HK_MONTH_DELIM = "'\u6708'";
	private static final String HK_DAY_DELIM = "'\u65e5'";

	static {
		// In SimpleDateFormat, text in single quotes is literal and two quotes in a row print one
		// apostrophe, so "MMMM ''yy" renders the full month name, a space, an apostrophe and the
		// two-digit year.
		formats.put("AE_ar", new String[] { "EEEE, dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("AL_sq", new String[] { "EEEE MM-dd", "MM-dd", "yy-MM", "yyyy-MM" });
		// "MMMM' de ' ''yy" prints the month, the literal " de ", a space, an apostrophe and the
		// year; the quoted literal keeps its own spaces.
		formats.put("AR_es", new String[] { "EEEE d 'de' MMMM", "d 'de' MMMM", "MMMM' de ' ''yy", "MMMM' de 'yyyy" });
		formats.put("AT_de", new String[] { "EEEE, d. MMMM", "d. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("AU_en", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("BA_sr", new String[] { "EEEE, dd. MMMM", "dd. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("BE_de", new String[] { "EEEE, d. MMMM", "d. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("BE_en", new String[] { "EEEE d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("BE_fr", new String[] { "EEEE d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("BE_nl", new String[] { "EEEE d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("BG_bg", new String[] { "dd MMMM, EEEE", "dd MMMM", "''yy MMMM", "yyyy MMMM" });
		formats.put("BH_ar", new String[] { "EEEE, dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("BO_es", new String[] { "EEEE d 'de' MMMM", "d 'de' MMMM", "MMMM' de ' ''yy", "MMMM' de 'yyyy" });
		formats.put("BR_pt", new String[] { "EEEE, d 'de' MMMM", "d 'de' MMMM", "MMMM' de ' ''yy", "MMMM' de 'yyyy" });
		formats.put("BW_en", new String[] { "EEEE dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("BY_be", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("BZ_en", new String[] { "EEEE, MMMM d", "MMMM d", "MMMM ''yy", "MMMM yyyy" });
		formats.put("CA_en", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("CA_fr", new String[] { "EEEE d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("CH_de", new String[] { "EEEE, d. MMMM", "d. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("CH_fr", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("CH_it", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("CL_es", new String[] { "EEEE d 'de' MMMM", "d 'de' MMMM", "MMMM' de ' ''yy", "MMMM' de 'yyyy" });
		// These rows use the numeric month field M rather than MMMM, so the short-month option in
		// the getters leaves them unchanged.
		formats.put("CN_zh", new String[] { "M\u6708d\u65e5EEEE", "M\u6708d", "''yy'\u5e74'M'\u6708'", "yyyy'\u5e74'M'\u6708'" });
		formats.put("CO_es", new String[] { "EEEE d 'de' MMMM", "d 'de' MMMM", "MMMM' de ' ''yy", "MMMM' de 'yyyy" });
		formats.put("CR_es", new String[] { "EEEE d 'de' MMMM", "d 'de' MMMM", "MMMM' de ' ''yy", "MMMM' de 'yyyy" });
		formats.put("CS_sr", new String[] { "EEEE, dd. MMMM", "dd. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("CYRL_sr", new String[] { "EEEE, dd. MMMM", "dd. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("CY_el", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("CZ_cs", new String[] { "EEEE, d. MMMM", "d. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("DE_de", new String[] { "EEEE, d. MMMM", "d. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("DK_da", new String[] { "EEEE 'den' d. MMMM", "d. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("DO_es", new String[] { "EEEE d 'de' MMMM", "d 'de' MMMM", "MMMM' de ' ''yy", "MMMM' de 'yyyy" });
		formats.put("DZ_ar", new String[] { "EEEE, dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("EC_es", new String[] { "EEEE d 'de' MMMM", "d 'de' MMMM", "MMMM' de ' ''yy", "MMMM' de 'yyyy" });
		formats.put("EE_et", new String[] { "EEEE, d. MMMM", "d. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("EG_ar", new String[] { "EEEE, dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("ES_ca", new String[] { "EEEE d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("ES_es", new String[] { "EEEE d 'de' MMMM", "d 'de' MMMM", "MMMM' de ' ''yy", "MMMM' de 'yyyy" });
		formats.put("FI_fi", new String[] { "EEEE, d. MMMM", "d. MMMM", "MMMM'ta ' ''yy", "MMMM'ta 'yyyy" });
		formats.put("FI_sv", new String[] { "EEEE'en' 'den' d:'e' MMMM", "d:'e' MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("FR_fr", new String[] { "EEEE d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("GB_en", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("GR_el", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("GT_es", new String[] { "EEEE d 'de' MMMM", "d 'de' MMMM", "MMMM' de ' ''yy", "MMMM' de 'yyyy" });
		formats.put("HANS_zh", new String[] { "M\u6708d\u65e5EEEE", "M\u6708d", "''yy'\u5e74'M'\u6708'", "yyyy'\u5e74'M'\u6708'" });
		formats.put("HANT_zh", new String[] { "M\u6708d\u65e5EEEE", "M\u6708d", "''yy'\u5e74'M'\u6708'", "yyyy'\u5e74'M'\u6708'" });
		formats.put("HK_en", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("HK_zh", new String[] { "M\u6708d\u65e5EEEE", "M\u6708d", "''yy'\u5e74'M'\u6708'", "yyyy'\u5e74'M'\u6708'" });
		formats.put("HN_es", new String[] { "EEEE d 'de' MMMM", "d 'de' MMMM", "MMMM' de ' ''yy", "MMMM' de 'yyyy" });
		formats.put("HR_hr", new String[] { "EEEE, d. MMMM", "d. MMMM", "''yy. MMMM", "yyyy. MMMM" });
		formats.put("HU_hu", new String[] { "MMMM d., EEEE", "MMMM d.", "''yy. MMMM", "yyyy. MMMM" });
		formats.put("ID_in", new String[] { "EEEE, dd MMMM", "dd MMMM", "''yy. MMMM", "yyyy. MMMM" });
		formats.put("IE_en", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("IE_ga", new String[] { "EEEE d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("IL_iw", new String[] { "EEEE, d \u05d1MMMM", "d \u05d1MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("IN_en", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("IN_hi", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("IQ_ar", new String[] { "EEEE, dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("IS_is", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("IT_it", new String[] { "EEEE d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("JM_en", new String[] { "EEEE, MMMM d", "MMMM d", "MMMM ''yy", "MMMM yyyy" });
		formats.put("JO_ar", new String[] { "EEEE, dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("JP_ja", new String[] { "M\u6708d\u65e5EEEE", "M\u6708d", "''yy'\u5e74'M'\u6708'", "yyyy'\u5e74'M'\u6708'" });
		formats.put("KR_ko", new String[] { "M\uc6d4 d\uc77c EEEE", "M\uc6d4 d", "''yy'\ub144' M'\uc6d4'", "yyyy'\ub144' M'\uc6d4'" });
		formats.put("KW_ar", new String[] { "EEEE, dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("LATN_sr", new String[] { "EEEE, dd. MMMM", "dd. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("LB_ar", new String[] { "EEEE, dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("LI_de", new String[] { "EEEE, d. MMMM", "d. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("LT_lt", new String[] { "'m'. MMMM d 'd'., EEEE", "'m'. MMMM d 'd'.", "''yy. MMMM", "yyyy. MMMM" });
		formats.put("LU_de", new String[] { "EEEE, d. MMMM", "d. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("LU_fr", new String[] { "EEEE d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("LV_lv", new String[] { "EEEE, d. MMMM", "d. MMMM", "''yy. MMMM", "yyyy. MMMM" });
		formats.put("LY_ar", new String[] { "EEEE, dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("MA_ar", new String[] { "EEEE, dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("MC_fr", new String[] { "EEEE d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("ME_sr", new String[] { "EEEE, dd. MMMM", "dd. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("MH_en", new String[] { "EEEE, MMMM d", "MMMM d", "MMMM ''yy", "MMMM yyyy" });
		formats.put("MK_mk", new String[] { "EEEE, dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		// Unlike the other Chinese rows this one uses MMMM and dd, so the short-month option does
		// change it.
		formats.put("MO_zh", new String[] { "MMMM\u6708dd\u65e5EEEE", "MMMM\u6708dd", "''yy'\u5e74'M'\u6708'", "yyyy'\u5e74'M'\u6708'" });
		formats.put("MT_en", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("MT_mt", new String[] { "EEEE, d 'ta\u2019' MMMM", "d 'ta\u2019' MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("MX_es", new String[] { "EEEE d 'de' MMMM", "d 'de' MMMM", "MMMM' de ' ''yy", "MMMM' de 'yyyy" });
		formats.put("MY_ms", new String[] { "EEEE, d MMMM", "d MMMM", "''yy. MMMM", "yyyy. MMMM" });
		formats.put("NA_en", new String[] { "EEEE, MMMM d", "MMMM d", "MMMM ''yy", "MMMM yyyy" });
		formats.put("NI_es", new String[] { "EEEE d 'de' MMMM", "d 'de' MMMM", "MMMM' de ' ''yy", "MMMM' de 'yyyy" });
		formats.put("NL_nl", new String[] { "EEEE d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("NO_nb", new String[] { "EEEE d. MMMM", "d. MMMM", "''yy. MMMM", "yyyy. MMMM" });
		formats.put("NO_no", new String[] { "EEEE d. MMMM", "d. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("NZ_en", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("OM_ar", new String[] { "EEEE, dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("PA_es", new String[] { "EEEE d 'de' MMMM", "d 'de' MMMM", "MMMM' de ' ''yy", "MMMM' de 'yyyy" });
		formats.put("PE_es", new String[] { "EEEE d 'de' MMMM", "d 'de' MMMM", "MMMM' de ' ''yy", "MMMM' de 'yyyy" });
		formats.put("PH_en", new String[] { "EEEE, MMMM d", "MMMM d", "MMMM ''yy", "MMMM yyyy" });
		formats.put("PH_fil", new String[] { "EEEE, MMMM dd", "MMMM dd", "MMMM ''yy", "MMMM yyyy" });
		formats.put("PK_en", new String[] { "EEEE, MMMM d", "MMMM d", "MMMM ''yy", "MMMM yyyy" });
		formats.put("PL_pl", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("PR_es", new String[] { "EEEE d 'de' MMMM", "d 'de' MMMM", "MMMM' de ' ''yy", "MMMM' de 'yyyy" });
		formats.put("PT_pt", new String[] { "EEEE, d 'de' MMMM", "d 'de' MMMM", "MMMM' de ' ''yy", "MMMM' de 'yyyy" });
		formats.put("PY_es", new String[] { "EEEE d 'de' MMMM", "d 'de' MMMM", "MMMM' de ' ''yy", "MMMM' de 'yyyy" });
		formats.put("QA_ar", new String[] { "EEEE, dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("RH_en", new String[] { "EEEE dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("RO_ro", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("RS_sr", new String[] { "EEEE, dd. MMMM", "dd. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("RU_ru", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy '\u0433.'", "MMMM yyyy '\u0433.'" });
		formats.put("SA_ar", new String[] { "EEEE, dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("SD_ar", new String[] { "EEEE, dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("SE_sv", new String[] { "EEEE'en' 'den' d:'e' MMMM", "d:'e' MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("SG_en", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("SG_zh", new String[] { "M\u6708d\u65e5EEEE", "M\u6708d", "''yy'\u5e74'M'\u6708'", "yyyy'\u5e74'M'\u6708'" });
		formats.put("SI_sl", new String[] { "EEEE, dd. MMMM", "dd. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("SK_sk", new String[] { "EEEE, d. MMMM", "d. MMMM", "''yy, MMMM", "yyyy, MMMM" });
		formats.put("SV_es", new String[] { "EEEE d 'de' MMMM", "d 'de' MMMM", "MMMM' de ' ''yy", "MMMM' de 'yyyy" });
		formats.put("SY_ar", new String[] { "EEEE, dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		// G is the era designator, printed between the month name and the year in both month-year
		// patterns.
		formats.put("TH_th", new String[] { "EEEE\u0e17\u0e35\u0e48 d MMMM", "d MMMM", "MMMM G ''yy", "MMMM G yyyy" });
		formats.put("TN_ar", new String[] { "EEEE, dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("TR_tr", new String[] { "d MMMM EEEE", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("TT_en", new String[] { "EEEE, MMMM d", "MMMM d", "MMMM ''yy", "MMMM yyyy" });
		formats.put("TW_zh", new String[] { "M\u6708d\u65e5EEEE", "M\u6708d", "''yy'\u5e74'M'\u6708'", "yyyy'\u5e74'M'\u6708'" });
		formats.put("UA_ru", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy '\u0433.'", "MMMM yyyy '\u0433.'" });
		formats.put("UA_uk", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy \u0440.", "MMMM yyyy \u0440." });
		formats.put("US_en", new String[] { "EEEE, MMMM d", "MMMM d", "MMMM ''yy", "MMMM yyyy" });
		formats.put("US_es", new String[] { "EEEE d 'de' MMMM", "d 'de' MMMM", "MMMM' de ' ''yy", "MMMM' de 'yyyy" });
		formats.put("UY_es", new String[] { "EEEE d 'de' MMMM", "d 'de' MMMM", "MMMM' de ' ''yy", "MMMM' de 'yyyy" });
		formats.put("VE_es", new String[] { "EEEE d 'de' MMMM", "d 'de' MMMM", "MMMM' de ' ''yy", "MMMM' de 'yyyy" });
		formats.put("VI_en", new String[] { "EEEE, MMMM d", "MMMM d", "MMMM ''yy", "MMMM yyyy" });
		formats.put("VN_vi", new String[] { "EEEE, 'ng\u00e0y' dd MMMM", "dd MMMM", "MMMM 'n\u0103m' ''yy", "MMMM 'n\u0103m' yyyy" });
		formats.put("YE_ar", new String[] { "EEEE, dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("YU_sr", new String[] { "EEEE, dd. MMMM", "dd. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("ZA_en", new String[] { "EEEE dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("ZW_en", new String[] { "EEEE dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		// Language-only rows from here on are reached when no country_language key matches, for
		// example a country not listed for that language.
		formats.put("_af", new String[] { "EEEE dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_am", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_ar", new String[] { "EEEE, dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_az", new String[] { "EEEE, d, MMMM", "d, MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_be", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_bg", new String[] { "dd MMMM, EEEE", "dd MMMM", "''yy MMMM", "yyyy MMMM" });
		formats.put("_ca", new String[] { "EEEE d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_cs", new String[] { "EEEE, d. MMMM", "d. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_da", new String[] { "EEEE 'den' d. MMMM", "d. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_de", new String[] { "EEEE, d. MMMM", "d. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_el", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_en", new String[] { "EEEE, MMMM d", "MMMM d", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_es", new String[] { "EEEE d 'de' MMMM", "d 'de' MMMM", "MMMM' de ' ''yy", "MMMM' de 'yyyy" });
		formats.put("_et", new String[] { "EEEE, d. MMMM", "d. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_eu", new String[] { "EEEE, MMMM'ren' dd'a'", "MMMM'ren' dd'a'", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_fi", new String[] { "EEEE, d. MMMM", "d. MMMM", "MMMM'ta ' ''yy", "MMMM'ta 'yyyy" });
		formats.put("_fil", new String[] { "EEEE, MMMM dd", "MMMM dd", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_fr", new String[] { "EEEE d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_ga", new String[] { "EEEE d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_gl", new String[] { "EEEE dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_hi", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_hr", new String[] { "EEEE, d. MMMM", "d. MMMM", "''yy. MMMM", "yyyy. MMMM" });
		formats.put("_hu", new String[] { "MMMM d., EEEE", "MMMM d.", "''yy. MMMM", "yyyy. MMMM" });
		formats.put("_hy", new String[] { "EEEE, MMMM d", "MMMM d", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_in", new String[] { "EEEE, dd MMMM", "dd MMMM", "''yy. MMMM", "yyyy. MMMM" });
		formats.put("_is", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_it", new String[] { "EEEE d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_iw", new String[] { "EEEE, d \u05d1MMMM", "d \u05d1MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_ja", new String[] { "M\u6708d\u65e5EEEE", "M\u6708d", "''yy'\u5e74'M'\u6708'", "yyyy'\u5e74'M'\u6708'" });
		formats.put("_ka", new String[] { "EEEE, MMMM dd", "MMMM dd", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_kk", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_ko", new String[] { "M\uc6d4 d\uc77c EEEE", "M\uc6d4 d", "''yy'\ub144' M'\uc6d4'", "yyyy'\ub144' M'\uc6d4'" });
		formats.put("_lt", new String[] { "'m'. MMMM d 'd'., EEEE", "'m'. MMMM d 'd'.", "''yy. MMMM", "yyyy. MMMM" });
		formats.put("_lv", new String[] { "EEEE, d. MMMM", "d. MMMM", "''yy. MMMM", "yyyy. MMMM" });
		formats.put("_mk", new String[] { "EEEE, dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_ms", new String[] { "EEEE, d MMMM", "d MMMM", "''yy. MMMM", "yyyy. MMMM" });
		formats.put("_mt", new String[] { "EEEE, d 'ta\u2019' MMMM", "d 'ta\u2019' MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_nb", new String[] { "EEEE d. MMMM", "d. MMMM", "''yy. MMMM", "yyyy. MMMM" });
		formats.put("_nl", new String[] { "EEEE d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_no", new String[] { "EEEE d. MMMM", "d. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_pl", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_ps", new String[] { "EEEE \u062f MMMM d", "MMMM d", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_pt", new String[] { "EEEE, d 'de' MMMM", "d 'de' MMMM", "MMMM' de ' ''yy", "MMMM' de 'yyyy" });
		formats.put("_rm", new String[] { "EEEE, d. MMMM", "d. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_ro", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_ru", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy '\u0433.'", "MMMM yyyy '\u0433.'" });
		formats.put("_sk", new String[] { "EEEE, d. MMMM", "d. MMMM", "''yy, MMMM", "yyyy, MMMM" });
		formats.put("_sl", new String[] { "EEEE, dd. MMMM", "dd. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_sq", new String[] { "EEEE MM-dd", "MM-dd", "yy-MM", "yyyy-MM" });
		formats.put("_sr", new String[] { "EEEE, dd. MMMM", "dd. MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_sv", new String[] { "EEEE'en' 'den' d':e' MMMM", "d':e' MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_sw", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_th", new String[] { "EEEE\u0e17\u0e35\u0e48 d MMMM", "d MMMM", "MMMM G ''yy", "MMMM G yyyy" });
		formats.put("_tr", new String[] { "d MMMM EEEE", "d MMMM", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_uk", new String[] { "EEEE, d MMMM", "d MMMM", "MMMM ''yy \u0440.", "MMMM yyyy \u0440." });
		formats.put("_uz", new String[] { "EEEE, MMMM dd", "MMMM dd", "MMMM ''yy", "MMMM yyyy" });
		formats.put("_vi", new String[] { "EEEE, 'ng\u00e0y' dd MMMM", "dd MMMM", "MMMM 'n\u0103m' ''yy", "MMMM 'n\u0103m' yyyy" });
		formats.put("_zh", new String[] { "M\u6708d\u65e5EEEE", "M\u6708d", "''yy'\u5e74'M'\u6708'", "yyyy'\u5e74'M'\u6708'" });
		formats.put("_zu", new String[] { "EEEE dd MMMM", "dd MMMM", "MMMM ''yy", "MMMM yyyy" });
	}

	/**
	 * Returns the weekday-month-day pattern for the locale. With both flags on, the US_en row
	 * "EEEE, MMMM d" becomes "EEE, MMM d"; three letters select the abbreviated month and weekday
	 * names in SimpleDateFormat.
	 */
	public static String getWeekMonthDayFormat(Locale locale, boolean useShortMonthFormat, boolean useShortWeekdayFormat) {
		String[] localeFormats = getFormatsForLocale(locale);
		String format = localeFormats[WMD_FORMAT];
		if (useShortMonthFormat) {
			// String.replace swaps every occurrence, and MMM is not found again inside the result,
			// so repeated calls on the stored pattern give the same output.
			format = format.replace("MMMM", "MMM");
		}
		if (useShortWeekdayFormat) {
			format = format.replace("EEEE", "EEE");
		}
		return format;
	}

	/**
	 * Month-day pattern (index MD_FORMAT); a short month changes "d MMMM" to "d MMM" and leaves
	 * rows without MMMM as they are.
	 */
	public static String getMonthDayFormat(Locale locale, boolean useShortMonthFormat) {
		String[] localeFormats = getFormatsForLocale(locale);
		String format = localeFormats[MD_FORMAT];
		if (useShortMonthFormat) {
			format = format.replace("MMMM", "MMM");
		}
		return format;
	}

	/**
	 * Month with two-digit year (index MYY_FORMAT); the shortening only touches MMMM, so literal
	 * text and the yy field stay intact.
	 */
	public static String getMonthYYFormat(Locale locale, boolean useShortMonthFormat) {
		String[] localeFormats = getFormatsForLocale(locale);
		String format = localeFormats[MYY_FORMAT];
		if (useShortMonthFormat) {
			format = format.replace("MMMM", "MMM");
		}
		return format;
	}

	/**
	 * Month with four-digit year (index MYYYY_FORMAT), shortened the same way as the other
	 * getters.
	 */
	public static String getMonthYYYYFormat(Locale locale, boolean useShortMonthFormat) {
		String[] localeFormats = getFormatsForLocale(locale);
		String format = localeFormats[MYYYY_FORMAT];
		if (useShortMonthFormat) {
			format = format.replace("MMMM", "MMM");
		}
		return format;
	}

	/**
	 * Builds a day-and-month pattern by removing the year from the locale's MEDIUM date pattern. A
	 * null locale uses the JVM default locale. The cast throws ClassCastException if the JDK
	 * returns a DateFormat that is not a SimpleDateFormat.
	 */
	public static String getMMDDFormat(Locale locale) {
		SimpleDateFormat dateFormat;
		if (locale != null) {
			dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		} else {
			dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM);
		}
		String datePattern = dateFormat.toPattern();
		// strip the year together with its delimiter from the pattern
		datePattern = datePattern.replace("yyyy", "yy");
		// Removes a separator placed before the year: "dd.MM.yy" becomes "dd.MM".
		datePattern = datePattern.replaceAll(SHORT_DATE_DELIM + "yy", "");
		// Removes a year that leads with a separator after it: "yy-MM-dd" becomes "MM-dd"; for
		// such a pattern the previous line found no separator before yy.
		datePattern = datePattern.replaceAll("yy" + SHORT_DATE_DELIM, "");
		// Removes yy followed by a quoted one-character literal, a year written with a suffix
		// rather than a separator.
		datePattern = datePattern.replaceAll("yy'年'", "");
		// Last step, so the era-and-year form is removed after the simpler separator forms.
		datePattern = datePattern.replaceAll(JP_YEAR_DELIM, "");
		return datePattern;
	}

	/**
	 * Returns the locale's MEDIUM date pattern with a four-digit year; a null locale uses the JVM
	 * default.
	 */
	public static String getMMDDYYYYFormat(Locale locale) {
		SimpleDateFormat dateFormat;
		if (locale != null) {
			dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		} else {
			dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM);
		}
		String datePattern = dateFormat.toPattern();
		// Widening only when yyyy is absent keeps a pattern that already has four y's from
		// becoming eight; for example "M/d/yy" becomes "M/d/yyyy".
		if (datePattern.indexOf("yyyy") < 0){
			datePattern = datePattern.replace("yy", "yyyy");
		}
		return datePattern;
	}

	/**
	 * Resolves a locale to its pattern row, trying "COUNTRY_language" first and then "_language".
	 * Locale("en", "GB") finds "GB_en"; a country with no row of its own for that language falls
	 * through to the language row, and a language with no row at all gets DEFAULT_FORMAT. The
	 * array returned is the one stored in the table, so writing into it would change the result of
	 * every later call for that key.
	 */
	protected static String[] getFormatsForLocale(Locale locale) {
		String[] localeFormats;
		if (locale != null) {
			String key = locale.getCountry() + "_" + locale.getLanguage();
			localeFormats = formats.get(key);
			if (localeFormats == null) {
				key = "_" + locale.getLanguage();
				localeFormats = formats.get(key);
				if (localeFormats == null) {
					localeFormats = DEFAULT_FORMAT;
				}
			}
		} else {
			localeFormats = DEFAULT_FORMAT;
		}
		return localeFormats;
	}

	/**
	 * Null means the JVM default locale; the no-arg constructor and getInstance both give symbols
	 * whose arrays follow Calendar's index layout.
	 */
	protected static DateFormatSymbols getDateSymbols(Locale locale) {
		DateFormatSymbols symbols;
		if (locale == null) {
			symbols = new DateFormatSymbols();
		} else {
			symbols = DateFormatSymbols.getInstance(locale);
		}
		return symbols;
	}

	/**
	 * getWeekdays is indexed by Calendar.SUNDAY (1) through Calendar.SATURDAY (7), and slot 0 has
	 * no day. Dropping slot 0 leaves seven names starting with Sunday, so result index i holds
	 * Calendar day i + 1.
	 */
	public static String[] getWeekdayNames(Locale locale) {
		List<String> weekdays = new ArrayList<String>(Arrays.asList(getDateSymbols(locale).getWeekdays()));
		weekdays.remove(0);
		return weekdays.toArray(new String[weekdays.size()]);
	}

	/**
	 * Same as getWeekdayNames, but with abbreviated names from getShortWeekdays and the same index
	 * shift.
	 */
	public static String[] getShortWeekdayNames(Locale locale) {
		List<String> weekdays = new ArrayList<String>(Arrays.asList(getDateSymbols(locale).getShortWeekdays()));
		weekdays.remove(0);
		return weekdays.toArray(new String[weekdays.size()]);
	}

	/**
	 * Returns the five names Monday to Friday. List.remove(int) removes by position, and the order
	 * matters. Starting from [slot0, Sun, Mon, Tue, Wed, Thu, Fri, Sat], removing index 7 drops
	 * Saturday, then index 1 drops Sunday, then index 0 drops the unused slot. Removing slot 0
	 * first would shift Saturday to index 6, and remove(7) would then throw
	 * IndexOutOfBoundsException.
	 */
	public static String[] getWorkweekDayNames(Locale locale) {
		List<String> workweek = new ArrayList<String>(Arrays.asList(getDateSymbols(locale).getWeekdays()));
		workweek.remove(Calendar.SATURDAY);
		workweek.remove(Calendar.SUNDAY);
		workweek.remove(0);
		return workweek.toArray(new String[workweek.size()]);
	}

	/**
	 * Abbreviated counterpart of getWorkweekDayNames; it relies on the same removal order of
	 * Saturday, then Sunday, then slot 0.
	 */
	public static String[] getShortWorkweekDayNames(Locale locale) {
		List<String> workweek = new ArrayList<String>(Arrays.asList(getDateSymbols(locale).getShortWeekdays()));
		workweek.remove(Calendar.SATURDAY);
		workweek.remove(Calendar.SUNDAY);
		workweek.remove(0);
		return workweek.toArray(new String[workweek.size()]);
	}

	/**
	 * Expects a Calendar day constant (1 to 7), where Saturday is 7 and Sunday is 1; any other
	 * value returns false.
	 */
	public static boolean isWeekend(int day) {
		return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
	}

	/**
	 * The array is not trimmed: getMonths returns 13 entries indexed by Calendar.JANUARY (0)
	 * through Calendar.UNDECIMBER (12).
	 */
	public static String[] getMonthNames(Locale locale) {
		return getDateSymbols(locale).getMonths();
	}

	/**
	 * Abbreviated month names, with the same 13-entry layout as getMonthNames.
	 */
	public static String[] getShortMonthNames(Locale locale) {
		return getDateSymbols(locale).getShortMonths();
	}

	/**
	 * Indexed by Calendar.AM (0) and Calendar.PM (1).
	 */
	public static String[] getAmPmNames(Locale locale) {
		return getDateSymbols(locale).getAmPmStrings();
	}

	/**
	 * Takes the locale's MEDIUM time pattern and adds milliseconds after the seconds, so "h:mm:ss
	 * a" becomes "h:mm:ss.SSS a". A pattern without ss is returned unchanged.
	 */
	public static String getMillisFormat(Locale locale) {
		SimpleDateFormat timeFormat;
		if (locale != null) {
			timeFormat = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
		} else {
			timeFormat = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.MEDIUM);
		}
		return timeFormat.toPattern().replace("ss", "ss.SSS");
	}

    /**
     * Reduces the MEDIUM time pattern to its hour field plus the AM/PM marker, keeping the order
     * they have in the locale. The hour letters are searched in the order HH, H, hh, h. For
     * example, "h:mm:ss a" finds h at 0 and a at 8, giving "ha".
     */
    public static String getHoursFormat(Locale locale) {
		SimpleDateFormat timeFormat;
		if (locale != null) {
			timeFormat = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
		} else {
			timeFormat = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.MEDIUM);
		}
		String timePattern = timeFormat.toPattern();
        // indexOf finds the first letter a anywhere in the pattern; -1 means the locale shows no
        // marker, as in "HH:mm:ss", which yields just "HH".
        int indexA = timePattern.indexOf("a");
        String hoursFormat;
        int indexH = timePattern.indexOf("HH");
        if (indexH >= 0) {
            hoursFormat = "HH";
        } else {
            indexH = timePattern.indexOf("H");
            if (indexH >= 0) {
                hoursFormat = "H";
            } else {
                indexH = timePattern.indexOf("hh");
                if (indexH >= 0) {
                    hoursFormat = "hh";
                } else {
                    // Reached when none of the other hour forms occur. If there is no h either,
                    // indexH stays -1 and hoursFormat is still "h".
                    indexH = timePattern.indexOf("h");
                    hoursFormat = "h";
                }
            }
        }
        // The marker goes on the same side of the hour that it has in the locale pattern: "a h:mm"
        // gives "ah". With indexH at -1, any marker index is greater, so the result is "ha".
        if (indexA >= 0) {
            if (indexA > indexH) {
                hoursFormat += "a";
            } else {
                hoursFormat = "a" + hoursFormat;
            }
        }
        return hoursFormat;
    }

}
