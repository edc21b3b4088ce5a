package com.garvozo.factorypmi.application.i18n;

import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.common.i18n.translation.BasicTranslationPackage;
import com.garvozo.ignition.common.i18n.translation.MutableTranslationPackage;
import com.garvozo.ignition.common.i18n.translation.TranslationPackage;
import com.garvozo.vision.api.client.components.model.TopLevelContainer;

import java.awt.Component;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

public class TranslationUtils {

	protected static boolean isClientTranslationEnabled() {
		// In design mode every translate call returns the input term unchanged.
		return FPMISystem.getMode() != FPMISystem.Mode.DESIGN;
	}

	public static MutableTranslationPackage getComponentTranslations(JComponent comp, boolean createIfNecessary) {
		// Per-component overrides live under the client property "v.trn". With createIfNecessary
		// false this returns null when the component has none.
		MutableTranslationPackage override = (MutableTranslationPackage)comp.getClientProperty("v.trn");
		if(override == null && createIfNecessary) {
			override = new BasicTranslationPackage();
			comp.putClientProperty("v.trn", override);
		}

		return override;
	}

	/**
	 * A static shortcut for
	 * {@link com.garvozo.factorypmi.application.i18n.TranslationUtils#translate(javax.swing.JComponent, String)}.
	 */
	public static String t(JComponent component, String term) {
		return translate(component, term);
	}

	/**
	 * A static shortcut for
	 * {@link com.garvozo.factorypmi.application.i18n.TranslationUtils#translate(javax.swing.JComponent, String)},
	 * but without a context component.
	 */
	public static String t(String term) {
		return translate(null, term);
	}

	/**
	 * Use a component to overide translations, if the component provided has overrides in place.
	 * Otherwise, fall through to the client localization manager to perform the translation.
	 */
	public static String translate(JComponent component, String term) {
		return translate(component, term, false);
	}

	/**
	 * Use a component to overide translations, if the component provided has overrides in place.
	 * Otherwise, fall through to the client localization manager to perform the translation.
	 *
	 * @param strict If true, retrieve strict translations, otherwise replacing and possibly machine translated ones.
	 */
	public static String translate(JComponent component, String term, boolean strict) {
		ClientLocalizationManager lm = ClientLocalizationManagerImpl.get();
		if(!isClientTranslationEnabled() || !lm.isTranslationEnabled()) {
			return term;
		}

		String ret = null;
		// Walks up the parent chain until the top-level container, so the nearest ancestor with an
		// override wins. The container's own overrides are never consulted.
		for(Component c = component; c != null && !(c instanceof TopLevelContainer) && ret == null; c = c.getParent()) {
			if(c instanceof JComponent) {
				TranslationPackage overrides = getComponentTranslations((JComponent)c, false);
				if (overrides != null) {
					// Overrides are always read strictly, so a term missing from an override falls
					// through to the next ancestor.
					ret = overrides.getStrict(lm.getCurrentLocale(), term);
				}
			}

		}

		if(ret == null) {
			// The strict lookup can return null; getString returns the key or a fallback.
			ret = strict ? lm.getStrict(term) : lm.getString(term);
		}

		return ret;
	}

	public static String translateSimple(String term) {
		ClientLocalizationManager lm = ClientLocalizationManagerImpl.get();
		// Skips the design-mode check and component overrides.
		return lm.getString(term);
	}

	/** Shorthand for i18n */
	public static String _t(JComponent component, String bundleKey, Object... args) {
		return translateBundleString(component, bundleKey, args);
	}

	/** Shorthand for i18n */
	public static String _t(String bundleKey, Object... args) {
		return translateBundleString(null, bundleKey, args);
	}

	/**
	 * Similar to the other {@link #translate(javax.swing.JComponent, String)} API, but performs an additional step.
	 *
	 * This api looks up the English string for the bundle key in {@link BundleUtil}; if one is defined,
	 * we try and find a client translation for it.
	 *
	 * If no localized entry is found, it falls back to the bundle string.
	 *
	 * If this client has not been configured for translation, we just fall through to
	 * the bundle utils code.
	 */
	public static String translateBundleString(JComponent component, String bundleKey, Object... args) {
		ClientLocalizationManager lm = ClientLocalizationManagerImpl.get();
		if(!isClientTranslationEnabled() || !lm.isTranslationEnabled()) {
			return BundleUtil.i18n(bundleKey, args);
		}

		// The English bundle text is the term key, so client translations are keyed by English
		// wording.
		String eng = BundleUtil.get().getDefinedString(Locale.ENGLISH, bundleKey);
		if(eng == null) {
			// an unmapped key. It's neither a bundle key nor a term we can translate
			return bundleKey;
		}

		// Get the strict translation of the English value
		String ret = translate(component, eng, true);

		// if no strict translation exists and the current locale isn't English,
		// go with a quick lookup in the bundles instead
		if(ret == null && !Locale.ENGLISH.equals(lm.getCurrentLocale())) {
			// Skipped for English, because the English bundle text is already in eng.
			ret = BundleUtil.get().getString(lm.getCurrentLocale(), bundleKey);
		}

		// if we still have no translation for our bundle key, default back to English
		if(ret == null) {
			ret = eng;
		}

		// Arguments are applied last, so translated text keeps its format placeholders.
		return FormatUtil.formatSafe(ret, args);
	}

	public static boolean isTranslatable(JComponent source) {
		PropertyDescriptor pd = source == null ? null : BeanInfoFactory.getPropertyDescriptor(source.getClass(), "translatable");
		Method m = pd == null ? null : pd.getReadMethod();
		try {
			// Components without a translatable property count as translatable. A failing getter
			// counts as not translatable.
			return m == null ? true : (Boolean)m.invoke(source);
		} catch (Exception e) {
			LogManager.getLogger(TranslationUtils.class).error("Error retrieving translatable property state", e);
			return false;
		}
	}

	public static Dataset getTranslatedDataset(Dataset ds, int labelColumnIndex, JComponent component) {
		return getTranslatedDataset(ds, labelColumnIndex, component, false);
	}

	public static Dataset getTranslatedDataset(Dataset ds, int labelColumnIndex, JComponent component, boolean translateColumnNames) {
		if (ds == null) {
			return null;
		}

		// The array is column-major, [column][row], to suit the BasicDataset constructor used
		// below.
		Object[][] translatedDataset = new Object[ds.getColumnCount()][ds.getRowCount()];
		List<String> translatedColumns = new ArrayList<String>(ds.getColumnCount());

		if (translateColumnNames) {
			for (int c = 0; c < ds.getColumnCount(); c++) {
				translatedColumns.add(c, translate(component, ds.getColumnName(c)));
			}
		} else {
			// Column names are reused as they are, not copied.
			translatedColumns = ds.getColumnNames();
		}

		for (int c = 0; c < ds.getColumnCount(); c++) {
			for (int r = 0; r < ds.getRowCount(); r++) {
				Object thisCell = ds.getValueAt(r, c);

				// Only String cells in the label column are translated; other values pass through
				// untouched.
				if (c == labelColumnIndex && thisCell instanceof String) {
					thisCell = translate(component, thisCell.toString());
				}

				translatedDataset[c][r] = thisCell;
			}
		}

		return new BasicDataset(translatedColumns, ds.getColumnTypes(), translatedDataset);
	}

	public static String translateTimeString(JComponent component, String time, String dayKey, String hourKey, String minKey, String secKey) {
		ClientLocalizationManager lm = ClientLocalizationManagerImpl.get();
		if(!isClientTranslationEnabled() || !lm.isTranslationEnabled()) {
			return time;
		}

		// Plain substring replacement, e.g. "2 days 3 hours" becomes "2 " + the translated day
		// word + " 3 " + the translated hour word. A time without these English words is returned
		// unchanged. A null time throws NullPointerException once translation is enabled.
		if (time.contains("days") && StringUtils.isNotBlank(dayKey)) {
			time = time.replace("days", t(component, BundleUtil.i18n(dayKey)));
		}

		if (time.contains("hours") &&  StringUtils.isNotBlank(hourKey)) {
			time = time.replace("hours", t(component, BundleUtil.i18n(hourKey)));
		}

		if (time.contains("minutes") &&  StringUtils.isNotBlank(minKey)) {
			time = time.replace("minutes", t(component, BundleUtil.i18n(minKey)));
		}

		if (time.contains("seconds") &&  StringUtils.isNotBlank(secKey)) {
			time = time.replace("seconds", t(component, BundleUtil.i18n(secKey)));
		}

		return time;
	}

}
