// Stand-in for the host platform: a locale as shown in language choosers: its display name,
// sorted by it.
package com.garvozo.ignition.common.i18n;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

public class LocaleWrapper implements Comparable<LocaleWrapper>, Serializable {
    private static final long serialVersionUID = 1L;

    private final Locale locale;

    public LocaleWrapper(Locale locale) {
        this.locale = locale;
    }

    /** The locale of a language tag or code such as "en" or "de_CH". */
    public LocaleWrapper(String langCode) {
        this(Locale.forLanguageTag(langCode == null ? "" : langCode.replace('_', '-')));
    }

    public Locale getLocale() {
        return locale;
    }

    /** The code of the locale, as "en" or "de_CH". */
    public String getLangCode() {
        return locale.toString();
    }

    @Override
    public int compareTo(LocaleWrapper o) {
        return toString().compareToIgnoreCase(o.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleWrapper && Objects.equals(locale, ((LocaleWrapper) o).locale);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(locale);
    }

    @Override
    public String toString() {
        return locale.getDisplayName();
    }
}
