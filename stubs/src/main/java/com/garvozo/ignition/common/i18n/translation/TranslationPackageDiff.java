// Stand-in for the host platform: changes to a translation package, sent between gateway and
// clients: translations set (or removed, with a null text), terms added or removed, locales
// removed. A package applies a diff in the order the changes were made.
package com.garvozo.ignition.common.i18n.translation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TranslationPackageDiff implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<Translation> translations = new ArrayList<>();
    private final Set<String> addedTerms = new LinkedHashSet<>();
    private final Set<String> removedTerms = new LinkedHashSet<>();
    private final Set<Locale> removedLocales = new LinkedHashSet<>();

    /** Sets the term's translation in the locale (null or empty removes it). */
    public void addTranslation(String term, Locale locale, String translation) {
        translations.add(new Translation(term, locale, translation == null || translation.isEmpty() ? null : translation));
    }

    public void addTerm(String term) {
        removedTerms.remove(term);
        addedTerms.add(term);
    }

    /** Removes the term and all its translations. */
    public void removeTerm(String term) {
        addedTerms.remove(term);
        removedTerms.add(term);
    }

    /** Removes the locale and every translation in it. */
    public void removeLocale(Locale locale) {
        removedLocales.add(locale);
    }

    public List<Translation> getTranslations() {
        return Collections.unmodifiableList(translations);
    }

    public Set<String> getAddedTerms() {
        return Collections.unmodifiableSet(addedTerms);
    }

    public Set<String> getRemovedTerms() {
        return Collections.unmodifiableSet(removedTerms);
    }

    /** The locales the diff sets translations in. */
    public Set<Locale> getAvailableLocales() {
        Set<Locale> s = new LinkedHashSet<>();
        for (Translation t : translations) {
            if (t.getTranslation() != null) {
                s.add(t.getLocale());
            }
        }
        return s;
    }

    public Set<Locale> getRemovedLocales() {
        return Collections.unmodifiableSet(removedLocales);
    }

    public boolean isEmpty() {
        return translations.isEmpty() && addedTerms.isEmpty() && removedTerms.isEmpty() && removedLocales.isEmpty();
    }

    @Override
    public String toString() {
        return "TranslationPackageDiff[" + translations.size() + " translations, +" + addedTerms.size() + " -"
            + removedTerms.size() + " terms, -" + removedLocales.size() + " locales]";
    }
}
