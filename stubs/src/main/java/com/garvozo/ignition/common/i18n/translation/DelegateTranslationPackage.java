// Stand-in for the host platform: delegate translation package (common.i18n.translation).
package com.garvozo.ignition.common.i18n.translation;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

public class DelegateTranslationPackage implements MutableTranslationPackage {

    private MutableTranslationPackage delegate;

    public MutableTranslationPackage getDelegatePackage() {
        return delegate;
    }

    /** The package reads and writes go to from now on (null: none, reads find nothing). */
    public void setDelegatePackage(MutableTranslationPackage delegate) {
        this.delegate = delegate;
    }

    @Override
    public Set<Locale> getAvailableLocales() {
        return delegate == null ? Collections.emptySet() : delegate.getAvailableLocales();
    }

    @Override
    public Set<String> getAvailableKeys() {
        return delegate == null ? Collections.emptySet() : delegate.getAvailableKeys();
    }

    @Override
    public boolean isDefined(String key) {
        return delegate != null && delegate.isDefined(key);
    }

    @Override
    public boolean isDefined(String key, Locale locale) {
        return delegate != null && delegate.isDefined(key, locale);
    }

    @Override
    public String getStrict(Locale locale, String key) {
        return delegate == null ? null : delegate.getStrict(locale, key);
    }

    @Override
    public void addTerm(String key) {
        if (delegate != null) {
            delegate.addTerm(key);
        }
    }

    @Override
    public void setTranslation(String key, Locale locale, String translation) {
        if (delegate != null) {
            delegate.setTranslation(key, locale, translation);
        }
    }
}
