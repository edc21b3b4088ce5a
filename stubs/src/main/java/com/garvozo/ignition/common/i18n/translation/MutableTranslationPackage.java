// Stand-in for the host platform: mutable translation package (common.i18n.translation).
package com.garvozo.ignition.common.i18n.translation;

import java.util.Locale;

public interface MutableTranslationPackage extends TranslationPackage {

    /** Defines the term without translations (a defined term keeps its translations). */
    void addTerm(String key);

    /** Sets the translation of the term in the locale; a null or empty one removes it. */
    void setTranslation(String key, Locale locale, String translation);
}
