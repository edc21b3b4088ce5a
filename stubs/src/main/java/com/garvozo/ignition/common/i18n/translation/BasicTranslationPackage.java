// Stand-in for the host platform: basic translation package (common.i18n.translation). Its terms
// and translations are also a bean property (termTranslations), in which a component's
// translations are saved with its window.
package com.garvozo.ignition.common.i18n.translation;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class BasicTranslationPackage implements MutableTranslationPackage, Serializable {

    private static final long serialVersionUID = 1L;

    private Locale baseLocale = Locale.ENGLISH;
    private KeyHashRule keyHashRule = KeyHashRule.CaseSensitive;
    /** Hashed key -> the term as first written. */
    private final Map<String, String> terms = new LinkedHashMap<>();
    /** Hashed key -> locale -> translation. */
    private final Map<String, Map<Locale, String>> translations = new HashMap<>();
    private final Set<Locale> locales = new LinkedHashSet<>();

    public Locale getBaseLocale() {
        return baseLocale;
    }

    public void setBaseLocale(Locale baseLocale) {
        this.baseLocale = baseLocale;
    }

    public KeyHashRule getKeyHashRule() {
        return keyHashRule;
    }

    public void setKeyHashRule(KeyHashRule keyHashRule) {
        this.keyHashRule = keyHashRule == null ? KeyHashRule.CaseSensitive : keyHashRule;
    }

    /** Makes the locale available even when it has no translations yet. */
    public void addLocale(Locale locale) {
        if (locale != null) {
            locales.add(locale);
        }
    }

    public void removeLocale(Locale locale) {
        locales.remove(locale);
        for (Map<Locale, String> m : translations.values()) {
            m.remove(locale);
        }
    }

    @Override
    public Set<Locale> getAvailableLocales() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(locales));
    }

    @Override
    public Set<String> getAvailableKeys() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(terms.values()));
    }

    @Override
    public boolean isDefined(String key) {
        return key != null && terms.containsKey(keyHashRule.getKey(key));
    }

    @Override
    public boolean isDefined(String key, Locale locale) {
        return getStrict(locale, key) != null;
    }

    @Override
    public String getStrict(Locale locale, String key) {
        if (key == null) {
            return null;
        }
        Map<Locale, String> m = translations.get(keyHashRule.getKey(key));
        return m == null ? null : m.get(locale);
    }

    @Override
    public void addTerm(String key) {
        if (key != null) {
            terms.putIfAbsent(keyHashRule.getKey(key), key);
        }
    }

    @Override
    public void setTranslation(String key, Locale locale, String translation) {
        if (key == null || locale == null) {
            return;
        }
        String hashed = keyHashRule.getKey(key);
        if (translation == null || translation.isEmpty()) {
            Map<Locale, String> m = translations.get(hashed);
            if (m != null) {
                m.remove(locale);
            }
            return;
        }
        terms.putIfAbsent(hashed, key);
        locales.add(locale);
        translations.computeIfAbsent(hashed, k -> new HashMap<>()).put(locale, translation);
    }

    /** Every term (as first written) with its translations by locale tag. */
    public Map<String, Map<String, String>> getTermTranslations() {
        Map<String, Map<String, String>> all = new LinkedHashMap<>();
        for (Map.Entry<String, String> term : terms.entrySet()) {
            Map<String, String> byLocale = new TreeMap<>();
            translations.getOrDefault(term.getKey(), Collections.emptyMap()).forEach((l, t) -> byLocale.put(l.toLanguageTag(), t));
            all.put(term.getValue(), byLocale);
        }
        return all;
    }

    /** Replaces the terms and translations with these (term -> locale tag -> translation). */
    public void setTermTranslations(Map<String, Map<String, String>> all) {
        terms.clear();
        translations.clear();
        if (all != null) {
            all.forEach((term, byLocale) -> {
                addTerm(term);
                byLocale.forEach((tag, t) -> setTranslation(term, Locale.forLanguageTag(tag), t));
            });
        }
    }

    /** The term's translations by locale, or null when the term is not defined. */
    public TranslationMap getTranslationsFor(String key) {
        if (!isDefined(key)) {
            return null;
        }
        String hashed = keyHashRule.getKey(key);
        Map<Locale, String> m = translations.get(hashed);
        return new TranslationMap(terms.get(hashed), m == null ? Collections.emptyMap() : m);
    }

    /** Every translation of every term. */
    public java.util.Iterator<Translation> getAllTranslations() {
        java.util.List<Translation> all = new java.util.ArrayList<>();
        for (Map.Entry<String, String> term : terms.entrySet()) {
            Map<Locale, String> m = translations.get(term.getKey());
            if (m != null) {
                for (Map.Entry<Locale, String> e : m.entrySet()) {
                    all.add(new Translation(term.getValue(), e.getKey(), e.getValue()));
                }
            }
        }
        return all.iterator();
    }

    /** An empty diff, to record changes to send for this package. */
    public TranslationPackageDiff createDiff() {
        return new TranslationPackageDiff();
    }

    /** Removes the term and its translations. */
    public void removeTerm(String key) {
        if (key != null) {
            String hashed = keyHashRule.getKey(key);
            terms.remove(hashed);
            translations.remove(hashed);
        }
    }

    /** Applies the changes of the diff: terms added, translations set or removed, then terms and locales removed. */
    public void applyPackage(TranslationPackageDiff diff) {
        for (String term : diff.getAddedTerms()) {
            addTerm(term);
        }
        for (Translation t : diff.getTranslations()) {
            addTerm(t.getKey());
            setTranslation(t.getKey(), t.getLocale(), t.getTranslation());
        }
        for (String term : diff.getRemovedTerms()) {
            removeTerm(term);
        }
        for (Locale l : diff.getRemovedLocales()) {
            removeLocale(l);
        }
    }
}
