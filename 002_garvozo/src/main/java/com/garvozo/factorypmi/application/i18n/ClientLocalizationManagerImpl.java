/*
 * Holds the client's translation package and current locale, and answers string lookups against
 * them. While no package is loaded, lookups fall back to the key itself, or to null for strict and
 * collection lookups. The package comes either from a serialized file through
 * loadTranslationDatabase or from gateway push notifications registered by
 * initNotificationListener. Those notifications replace the package whole or merge a diff under
 * editLock, then fire property changes. Setting the locale also sets the JVM default locale and
 * notifies the registered LocaleListeners, then the context event bus.
 */
package com.garvozo.factorypmi.application.i18n;

import com.garvozo.factorypmi.application.runtime.ClientContextImpl;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.PushNotificationListener;
import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.LocaleChangeEvent;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gateway.messages.PushNotification;
import com.garvozo.ignition.common.i18n.RegionalSettingsDiff;
import com.garvozo.ignition.common.i18n.translation.BasicTranslationPackage;
import com.garvozo.ignition.common.i18n.translation.KeyHashRule;
import com.garvozo.ignition.common.i18n.translation.Translation;
import com.garvozo.ignition.common.i18n.translation.TranslationMap;
import com.garvozo.ignition.common.i18n.translation.TranslationPackageDiff;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ClientLocalizationManagerImpl extends ClientLocalizationManager {
	private Logger log;
	private Locale currentLocale;
	private BasicTranslationPackage translations;
	ClientContextImpl context;
	/**
	 * The synchronized wrapper serializes add and remove from any thread; fireLocaleChanged also
	 * locks the list itself while iterating, which iteration over such a wrapper requires.
	 */
	private List<LocaleListener> listeners = Collections.synchronizedList(new ArrayList<LocaleListener>());
	/**
	 * Taken only around the writes to translations in the push listener.
	 */
	Object editLock = new Object();

	public ClientLocalizationManagerImpl(ClientContextImpl context) {
		currentLocale = Locale.getDefault();
		log = LogManager.getLogger("Localization.ClientLocalizationManager");
		this.context = context;
		// Registers this instance through the base class's static setter as soon as it is
		// constructed.
		ClientLocalizationManager.set(this);		
	}

	/**
	 * Partial updates assume translations is already loaded; a partial push arriving while it is
	 * still null throws NullPointerException on the first getAvailableLocales call.
	 */
	public void initNotificationListener() {
		GatewayConnectionManager.getInstance().addPushNotificationListener(new PushNotificationListener() {
			public void receiveNotification(PushNotification notification) {
				boolean fireTrans = false;
				Set<Locale> curLocales = null;
				Set<Locale> newLocales = null;
				if (notification.getMessageType().equals("_l10n_upd_")) {
					TranslationPackageDiff diff = (TranslationPackageDiff)notification.getMessage();
					// All old locales, plus new, minus removed
					curLocales = new HashSet<Locale>(translations.getAvailableLocales());
					newLocales = new HashSet<Locale>(translations.getAvailableLocales());
					newLocales.addAll(diff.getAvailableLocales());
					newLocales.removeAll(diff.getRemovedLocales());

					synchronized(editLock) {
						translations.applyPackage(diff);
					}
					log.debug("Received partial translation package update.");
					fireTrans = true;
				} else if (notification.getMessageType().equals("_l10n_full_")) {
					BasicTranslationPackage full = (BasicTranslationPackage)notification.getMessage();
					// A full package may be the first one received, so translations can still be
					// null here; in that case the old set starts empty.
					curLocales = translations == null ? new HashSet<Locale>()
						: new HashSet<Locale>(translations.getAvailableLocales());
					newLocales = new HashSet<Locale>(full.getAvailableLocales());

					synchronized(editLock) {
						translations = full;
					}
					log.debug("Received full translation package update.");
					fireTrans = true;
				} else if (notification.getMessageType().equals("_regional_upd_")) {
					// Regional settings updates are received but not applied here
					RegionalSettingsDiff message = (RegionalSettingsDiff)notification.getMessage();
				}

				if (fireTrans) {
					fireProperty("translations");
				}
				// Compares the locale set before the update with the one after it, so a full
				// package with the same locales fires only the translations property.
				if (!TypeUtilities.equals(curLocales, newLocales)) {
					fireProperty("availableLocales");
				}
			}
		});
	}

	/**
	 * A null or missing file only logs a warning, and a read or cast failure logs an error; in
	 * both cases translations keeps its previous value.
	 */
	public void loadTranslationDatabase(File location) {
		if (location != null && location.exists()) {
			try {
				InputStream in = new BufferedInputStream(new FileInputStream(location));
				Object result = SerializationUtils.deserialize(in);
				translations = (BasicTranslationPackage)result;
				log.info("Translation term database initialized successfully");
			} catch (Exception e) {
				log.error("Error loading translation term database. Translation will not be available.", e);
			}
		} else {
			log.warn("The translation term database does not exist.");
		}
	}

	@Override
	public boolean isTranslationEnabled() {
		return true;
	}

	public Locale getBaseLocale() {
		return translations == null ? Locale.ENGLISH : translations.getBaseLocale();
	}

	public KeyHashRule getKeyHashRule() {
		return translations == null ? null : translations.getKeyHashRule();
	}

	@Override
	public Collection<Locale> getAvailableLocales() {
		return translations == null ? null : translations.getAvailableLocales();
	}

	public boolean isDefined(String key) {
		return translations == null ? false : translations.isDefined(key);
	}

	public boolean isDefined(String key, Locale l) {
		return translations == null ? false : translations.isDefined(key, l);
	}

	@Override
	public Locale getCurrentLocale() {
		return currentLocale;
	}

	@Override
	public void setCurrentLocale(Locale locale) {
		log.info(String.format("Setting current locale to '%s'", locale));
		this.currentLocale = locale;
		// Changes the JVM-wide default too, so code that formats with Locale.getDefault() follows
		// the client's locale.
		Locale.setDefault(this.currentLocale);
		fireLocaleChanged();
	}

	@Override
	public Locale getPreviewLocale() {
		return getCurrentLocale();
	}

	@Override
	public void resetLocale() {
		// Returns to the package's base locale, or to English when nothing is loaded, and notifies
		// listeners like any other locale change.
		setCurrentLocale(translations == null ? Locale.ENGLISH : translations.getBaseLocale());
	}

	@Override
	public String getString(String key) {
		// With no package loaded, the key itself is shown as the text, while getStrict returns
		// null, so callers can tell a missing translation apart.
		return this.translations == null ? key : this.translations.get(this.currentLocale, key);
	}

	@Override
	public String get(Locale locale, String key) {
		return this.translations == null ? key : this.translations.get(locale, key);
	}

	@Override
	public String getStrict(String key) {
		return translations == null ? null : translations.getStrict(this.currentLocale, key);
	}

	@Override
	public String getStrict(Locale locale, String key) {
		return translations == null ? null : translations.getStrict(locale, key);
	}

	public String getStringForBundleKey(String bundlekey) {
		// Resolves the bundle key to its bundle string first, then translates that string in the
		// current locale.
		return getString(BundleUtil.i18n(bundlekey));
	}

	public TranslationMap getTranslationsFor(String key) {
		return translations == null ? null : translations.getTranslationsFor(key);
	}

	@Override
	public Collection<String> getAvailableKeys() {
		return translations == null ? null : translations.getAvailableKeys();
	}

	public TranslationPackageDiff createDiff() {
		// With nothing loaded, an empty diff is returned rather than null.
		return translations == null ? new TranslationPackageDiff() : translations.createDiff();
	}

	public Iterator<Translation> getAllTranslations() {
		return translations == null ? null : translations.getAllTranslations();
	}

	@Override
	public void addLocaleListener(LocaleListener listener) {
		listeners.add(listener);
		log.debug("Locale listener added.");
	}

	@Override
	public void removeLocaleListener(LocaleListener listener) {
		listeners.remove(listener);
		log.debug("Locale listener removed.");
	}

	protected void fireLocaleChanged() {
		synchronized(listeners) {
			for(LocaleListener l : listeners) {
				// Listeners run first, each while the list's lock is held; the event bus receives
				// the LocaleChangeEvent only after every listener has returned.
				l.localeChanged(currentLocale);
			}
		}
		context.getEventBus().post(new LocaleChangeEvent());
	}

}
