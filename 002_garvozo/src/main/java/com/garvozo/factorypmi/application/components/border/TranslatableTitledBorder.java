/*
 * Titled border that keeps the untranslated title as a key and shows its translation from
 * TranslationUtils.translateSimple. On a locale change it translates the key again. Changing the
 * title replaces the key, and wrapping another TitledBorder adopts that border's title as the key.
 */
package com.garvozo.factorypmi.application.components.border;

import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.model.LocaleListener;

import java.awt.Color;
import java.awt.Font;
import java.util.Locale;

import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class TranslatableTitledBorder extends TitledBorder implements LocaleListener {
    /**
     * Translation key; the displayed title in TitledBorder holds the translated text.
     */
    private String untranslatedTitleText;

    public TranslatableTitledBorder() {
        // The key stays null here until the first updateTitle fills it from the current title.
        super("Title");
    }

    public TranslatableTitledBorder(String title) {
        super(title);
        untranslatedTitleText = title;
    }

    public TranslatableTitledBorder(Border border) {
        super(border);
        if (border instanceof TitledBorder) {
            TitledBorder titledBorder = (TitledBorder) border;
            // Copies a TitledBorder's settings one by one; setTitle then sets the key to that
            // border's title.
            setBorder(titledBorder.getBorder());
            setTitle(titledBorder.getTitle());
            setTitleFont(titledBorder.getTitleFont());
            setTitleColor(titledBorder.getTitleColor());
            setTitlePosition(titledBorder.getTitlePosition());
            setTitleJustification(titledBorder.getTitleJustification());
        }
        // For a border that is not a TitledBorder, the key falls back to whatever title is set at
        // this point.
        if (untranslatedTitleText == null) {
            untranslatedTitleText = getTitle();
        }
    }

    public TranslatableTitledBorder(Border border, String title) {
        super(border, title);
        untranslatedTitleText = title;
    }

    public TranslatableTitledBorder(Border border, String title, int titleJustification, int titlePosition) {
        super(border, title, titleJustification, titlePosition);
        untranslatedTitleText = title;
    }

    public TranslatableTitledBorder(Border border, String title, int titleJustification, int titlePosition,
            Font titleFont) {
        super(border, title, titleJustification, titlePosition, titleFont);
        untranslatedTitleText = title;
    }

    public TranslatableTitledBorder(Border border, String title, int titleJustification, int titlePosition,
            Font titleFont, Color titleColor) {
        super(border, title, titleJustification, titlePosition, titleFont,
                titleColor);
        untranslatedTitleText = title;
    }

    protected boolean isTitledBorder(Border border) {
        return border != null && border instanceof TitledBorder;
    }

    protected String getBorderText(Border border) {
        String borderText = null;
        if (isTitledBorder(border)) {
            TitledBorder titledBorder = (TitledBorder) border;
            borderText = titledBorder.getTitle();
        }
        return borderText;
    }

    public void setBorder(Border border) {
        // Adopts the wrapped border's title as the key when it is a TitledBorder; any other border
        // keeps the current key.
        if (isTitledBorder(border)) {
            untranslatedTitleText = getBorderText(border);
        }
        super.setBorder(border);
        updateTitle();
    }

    protected void updateTitle() {
        // A null key is filled from the displayed title, so the first translation runs on whatever
        // text is already shown.
        if (untranslatedTitleText == null) {
            untranslatedTitleText = getTitle();
        }
        super.setTitle(TranslationUtils.translateSimple(untranslatedTitleText));
    }

    public void setTitle(String title) {
        // The key is stored before updateTitle runs, and the displayed text is then replaced with
        // its translation.
        super.setTitle(title);
        untranslatedTitleText = title;
        updateTitle();
    }

    public void localeChanged(Locale newLocale) {
        updateTitle();
    }
}
