// Stand-in for the host platform: translation package (common.i18n.translation).
package com.garvozo.ignition.common.i18n.translation;

import java.util.Locale;
import java.util.Set;

public interface TranslationPackage {

    /** The locales that have translations. */
    Set<Locale> getAvailableLocales();

    /** The terms (as written, not hashed) the package defines. */
    Set<String> getAvailableKeys();

    /** Whether the term is defined at all. */
    boolean isDefined(String key);

    /** Whether the term has a translation in the locale. */
    boolean isDefined(String key, Locale locale);

    /** The translation of the term in the locale, or null when there is none. */
    String getStrict(Locale locale, String key);

    /** The translation of the term in the locale, or the term itself when there is none. */
    default String get(Locale locale, String key) {
        String s = getStrict(locale, key);
        return s == null ? key : s;
    }
}
