// Stand-in for the host platform: told when the client's current locale changes.
package com.garvozo.ignition.client.model;

import java.util.Locale;

public interface LocaleListener {
    void localeChanged(Locale newLocale);
}
