// Stand-in for the host platform: the designer's translation manager (the gateway's translations,
// loaded at start); can be switched off while windows are saved. It keeps the changes made since
// start or the last save, which the designer's save sends to the gateway.
package com.garvozo.ignition.designer.i18n;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.SerializationUtils;

import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.common.i18n.translation.BasicTranslationPackage;
import com.garvozo.ignition.common.i18n.translation.KeyHashRule;
import com.garvozo.ignition.common.i18n.translation.MutableTranslationPackage;
import com.garvozo.ignition.common.i18n.translation.TranslationPackageDiff;

public class DesignerLocalizationManager extends ClientLocalizationManager implements MutableTranslationPackage {

    private static final DesignerLocalizationManager INSTANCE = new DesignerLocalizationManager();

    private volatile BasicTranslationPackage translations = new BasicTranslationPackage();
    private volatile TranslationPackageDiff changes = new TranslationPackageDiff();
    private final List<LocaleListener> localeListeners = new CopyOnWriteArrayList<>();
    private volatile boolean enabled = true;
    private Locale currentLocale;
    private Locale previewLocale;

    /** The designer's one manager. */
    public static DesignerLocalizationManager get() {
        return INSTANCE;
    }

    /** Takes the gateway's translations from the file a launcher downloaded (a serialized package). */
    public void loadTranslationDatabase(File location) throws IOException {
        try (InputStream in = Files.newInputStream(location.toPath())) {
            translations = SerializationUtils.deserialize(in);
        }
        changes = new TranslationPackageDiff();
        fireProperty("availableLocales");
        fireProperty("translations");
    }

    /** The terms added and translations set since start or the last {@link #clearChanges}. */
    public TranslationPackageDiff getChanges() {
        return changes;
    }

    /** Begins the changes anew, once they were sent. */
    public void clearChanges() {
        changes = new TranslationPackageDiff();
    }

    /** Switched off while windows are saved, so that they store untranslated terms. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isTranslationEnabled() {
        return enabled;
    }

    public Locale getBaseLocale() {
        return translations.getBaseLocale();
    }

    public KeyHashRule getKeyHashRule() {
        return translations.getKeyHashRule();
    }

    /** Adds the locale to the project's languages; "availableLocales" fires when it is new. */
    public void ensureLocaleExists(Locale locale) {
        if (locale != null && !translations.getAvailableLocales().contains(locale)) {
            translations.addLocale(locale);
            fireProperty("availableLocales");
        }
    }

    @Override
    public Set<Locale> getAvailableLocales() {
        return translations.getAvailableLocales();
    }

    @Override
    public Set<String> getAvailableKeys() {
        return translations.getAvailableKeys();
    }

    @Override
    public boolean isDefined(String key) {
        return translations.isDefined(key);
    }

    @Override
    public boolean isDefined(String key, Locale locale) {
        return translations.isDefined(key, locale);
    }

    @Override
    public void addTerm(String key) {
        if (!translations.isDefined(key)) {
            translations.addTerm(key);
            changes.addTerm(key);
            fireProperty("translations");
        }
    }

    @Override
    public void setTranslation(String key, Locale locale, String translation) {
        boolean newLocale = locale != null && !translations.getAvailableLocales().contains(locale);
        translations.setTranslation(key, locale, translation);
        changes.addTranslation(key, locale, translation);
        fireProperty("translations");
        if (newLocale && translations.getAvailableLocales().contains(locale)) {
            fireProperty("availableLocales");
        }
    }

    @Override
    public Locale getCurrentLocale() {
        return currentLocale == null ? getBaseLocale() : currentLocale;
    }

    @Override
    public void setCurrentLocale(Locale locale) {
        this.currentLocale = locale;
        for (LocaleListener l : localeListeners) {
            l.localeChanged(getCurrentLocale());
        }
    }

    @Override
    public Locale getPreviewLocale() {
        return previewLocale == null ? getBaseLocale() : previewLocale;
    }

    /** The locale (as written by Locale.toString, e.g. "de" or "en_US") the designer previews in. */
    public void setPreviewLocale(String locale) {
        this.previewLocale = locale == null || locale.isEmpty() ? null : LocaleUtils.toLocale(locale);
        fireProperty("previewLocale");
    }

    @Override
    public void resetLocale() {
        setCurrentLocale(getBaseLocale());
    }

    @Override
    public String getString(String key) {
        return get(getCurrentLocale(), key);
    }

    @Override
    public String get(Locale locale, String key) {
        String s = enabled ? translations.getStrict(locale, key) : null;
        return s == null ? key : s;
    }

    @Override
    public String getStrict(String key) {
        return getStrict(getCurrentLocale(), key);
    }

    @Override
    public String getStrict(Locale locale, String key) {
        return translations.getStrict(locale, key);
    }

    @Override
    public void addLocaleListener(LocaleListener listener) {
        localeListeners.add(listener);
    }

    @Override
    public void removeLocaleListener(LocaleListener listener) {
        localeListeners.remove(listener);
    }
}
