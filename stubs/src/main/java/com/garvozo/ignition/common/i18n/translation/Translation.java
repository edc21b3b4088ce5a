// Stand-in for the host platform: one translation: a term, a locale, and the text in that locale.
package com.garvozo.ignition.common.i18n.translation;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

public class Translation implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;
    private final Locale locale;
    private final String translation;

    public Translation(String key, Locale locale, String translation) {
        this.key = key;
        this.locale = locale;
        this.translation = translation;
    }

    public String getKey() {
        return key;
    }

    public Locale getLocale() {
        return locale;
    }

    /** The text in the locale; null marks the removal of the translation (in a diff). */
    public String getTranslation() {
        return translation;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Translation t && Objects.equals(key, t.key) && Objects.equals(locale, t.locale)
            && Objects.equals(translation, t.translation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, locale, translation);
    }

    @Override
    public String toString() {
        return key + " [" + locale + "] = " + translation;
    }
}
