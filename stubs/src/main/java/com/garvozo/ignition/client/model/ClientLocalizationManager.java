// Stand-in for the host platform: the client's translations and current locale; one shared
// instance (set by the client at startup). Bound properties: "translations", "availableLocales".
package com.garvozo.ignition.client.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.Locale;

public abstract class ClientLocalizationManager {
    private static volatile ClientLocalizationManager shared;

    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

    public static ClientLocalizationManager get() {
        return shared;
    }

    public static void set(ClientLocalizationManager manager) {
        shared = manager;
    }

    public abstract boolean isTranslationEnabled();

    public abstract Collection<Locale> getAvailableLocales();

    public abstract Locale getCurrentLocale();

    public abstract void setCurrentLocale(Locale locale);

    /** The locale the designer previews in; the current locale in a client. */
    public abstract Locale getPreviewLocale();

    public abstract void resetLocale();

    /** The translation of the term in the current locale, or the term itself. */
    public abstract String getString(String key);

    public abstract String get(Locale locale, String key);

    /** The translation of the term in the current locale, or null when there is none. */
    public abstract String getStrict(String key);

    public abstract String getStrict(Locale locale, String key);

    public abstract Collection<String> getAvailableKeys();

    public abstract void addLocaleListener(LocaleListener listener);

    public abstract void removeLocaleListener(LocaleListener listener);

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        changes.addPropertyChangeListener(property, listener);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        changes.removePropertyChangeListener(property, listener);
    }

    /** Tells the listeners of the property that it changed. */
    protected void fireProperty(String property) {
        changes.firePropertyChange(property, null, property);
    }
}
