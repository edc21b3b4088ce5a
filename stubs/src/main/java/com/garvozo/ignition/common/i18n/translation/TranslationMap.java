// Stand-in for the host platform: the translations of one term, by locale.
package com.garvozo.ignition.common.i18n.translation;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TranslationMap implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;
    private final Map<Locale, String> translations;

    public TranslationMap(String key, Map<Locale, String> translations) {
        this.key = key;
        this.translations = new LinkedHashMap<>(translations);
    }

    public String getKey() {
        return key;
    }

    /** The translation in the locale, or null. */
    public String get(Locale locale) {
        return translations.get(locale);
    }

    public Set<Locale> getLocales() {
        return Collections.unmodifiableSet(translations.keySet());
    }

    public Map<Locale, String> asMap() {
        return Collections.unmodifiableMap(translations);
    }

    public boolean isEmpty() {
        return translations.isEmpty();
    }

    @Override
    public String toString() {
        return key + " " + translations;
    }
}
