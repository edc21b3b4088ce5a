/*
 * A combo box that lists the client's available locales by their own-language names and switches
 * the client's current locale when the user picks one. refresh rebuilds the list from
 * ClientLocalizationManager: it adds the current locale and English when they are absent, sorts
 * the list and builds a string model whose indexes match availableLocales, which actionListener
 * relies on to map a pick back to a Locale. refresh runs once after construction, on each
 * availableLocales change in the manager and on each localeChanged call. startupComponent and
 * shutdownComponent manage the manager listener and fire componentRunning, and setQuality fires
 * dataQuality changes.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.components.border.TranslatableTitledBorder;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;
import com.garvozo.vision.api.client.components.model.VisionComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.apache.commons.lang3.StringUtils;

/**
 * A simple combo box component that displays the languages held in the
 * Locale Manager.  Displays the localized language name (and country) for all Locales found.
 * */
@PropertyAmendments(
        removals = {
                @PropRemoved("antialias")
        },
        renames = {}
)
public class LanguageSelector extends JComboBox implements LocaleListener, VisionComponent {

    // Kept in the same order as the combo's string model, so an index into one addresses the
    // other.
    List<Locale> availableLocales;
    ClientLocalizationManager localizationManager;
    // Held in a field so the very same listener object can be removed again in startupComponent
    // and shutdownComponent.
    private final PropertyChangeListener availableLocalesListener = evt -> refresh();
    // Background for the selected row in the dropdown renderer; it starts from the look-and-feel
    // combo selection colour.
    protected Color selectionBackground;

    protected String selectedLocaleName;

    protected boolean antialias = false;

    public boolean isAntialias() {
        return true;
    }

    public void setAntialias(boolean antialias) {
    }

    public LanguageSelector() {
        super(new DefaultComboBoxModel());
        selectionBackground = UIManager.getColor("ComboBox.selectionBackground");

        // Building a new Color from getRGB gives a plain, fully opaque Color instead of the
        // UIManager object itself.
        setBackground(new Color(UIManager.getColor("Panel.background").getRGB()));

        setRenderer(new LanguageListCellRenderer());
        setPreferredSize(new Dimension(120, 24));
        // actionListener is declared below, but instance field initializers run before this
        // constructor body, so it is already set here.
        addActionListener(actionListener);

        localizationManager = ClientLocalizationManager.get();

        // Registered here as well as in startupComponent, which removes it first so it is not held
        // twice.
        localizationManager.addPropertyChangeListener("availableLocales", availableLocalesListener);

        // The first fill is queued on the event thread instead of being run inside the
        // constructor.
        EventQueue.invokeLater(this::refresh);
    }

    private final ActionListener actionListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The selected index maps straight into availableLocales because refresh builds the
            // model strings in that list's order.
            int index = getSelectedIndex();
            Locale newLocale = availableLocales.get(index);

            localizationManager.setCurrentLocale(newLocale);
        }
    };

    protected VisionClientContext context;

    protected void refresh() {
        // A fresh copy, so the additions below leave the manager's own list untouched.
        availableLocales = new ArrayList<>(localizationManager.getAvailableLocales());

        Locale currentLocale = localizationManager.getCurrentLocale();

        // if the current Locale is not in the list, add it.
        if (!availableLocales.contains(currentLocale)) {

            // Example: available de and fr, current fr_CA. fr_CA is missing but its language-only
            // form fr is present, so the selection falls back to fr; if fr were missing too, fr_CA
            // itself would be added.
            Locale languageLocale = new Locale(currentLocale.getLanguage());

            // If we have a matching language but not the country/variants, just use language
            if (!availableLocales.contains(languageLocale)) {

                availableLocales.add(currentLocale);
            } else {
                currentLocale = languageLocale;
            }
        }

        // US is always needed, even if it's only the language, not the country/variant
        if (!hasLocaleLanguage(Locale.US)) {
            // Language-only English (en) is added only when no entry has the English language; an
            // entry such as en_GB already counts.
            availableLocales.add(new Locale(Locale.US.getLanguage()));
        }

        Comparator<Locale> comparator = Comparator.comparing(Locale::toString);
        // Sorted by Locale.toString, so de, en, en_US and fr_CA come out in that order; sorting
        // happens before the display names are built, which keeps both lists in step.
        availableLocales.sort(comparator);

        String[] localeArray = new String[availableLocales.size()];

        for (int i = 0; i < availableLocales.size(); i++) {
            localeArray[i] = getLocaleName(availableLocales.get(i));
        }

        try {
            // The action listener is detached while the model is replaced and the selection is
            // set, so the rebuild does not call setCurrentLocale; finally re-attaches it even if a
            // step throws.
            removeActionListener(actionListener);

            setModel(new DefaultComboBoxModel(localeArray));
            // By now currentLocale is in the list, having been present, added or replaced by its
            // language-only form, so indexOf does not return -1.
            setSelectedIndex(availableLocales.indexOf(currentLocale));
            // selectedLocale holds the display name in the default locale, which can differ from
            // the own-language text shown in the combo.
            setSelectedLocale(currentLocale.getDisplayName());

            revalidate();

        } finally {
            addActionListener(actionListener);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;


        // always antialias, or it looks bad...
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        super.paintComponent(g);

    }

    /**
     * Returns whether or not this list has an entry matching the Locale's language.
     */
    private boolean hasLocaleLanguage(Locale locale) {
        boolean hasLanguage = false;

        // Only the language part is compared, so country and variant are ignored.
        for (Locale l : availableLocales) {
            if (l.getLanguage().equals(locale.getLanguage())) {
                hasLanguage = true;
            }
        }

        return hasLanguage;
    }

    /**
     * Returns a properly formatted Locale language + (country) based on the specified Locale
     */
    private String getLocaleName(Locale locale) {
        // Names appear in the locale's own language, so Locale("de","DE") gives Deutsch
        // (Deutschland); a language-only locale has a blank country and gets no parentheses.
        StringBuilder language = new StringBuilder(locale.getDisplayLanguage(locale));
        String country = locale.getDisplayCountry(locale);

        if (StringUtils.isNotBlank(country)) {
            language.append(" (")
                    .append(country)
                    .append(")");
        }

        return language.toString();
    }

    /**
     * On change, refresh list and update title
     */
    @Override
    public void localeChanged(Locale newLocale) {
        // The list is rebuilt before the border is told, so the selection reflects the new locale;
        // a border of any other type is left alone.
        refresh();
        Border border = getBorder();

        if (border instanceof TranslatableTitledBorder) {
            ((TranslatableTitledBorder) border).localeChanged(newLocale);
        }
    }

    @Override
    public String getToolTipText() {
        // The stored tooltip is translated on every read, so it follows locale changes without
        // being set again.
        return TranslationUtils.translate(this, super.getToolTipText());
    }

    @Override
    public void setToolTipText(final String text) {
        // Null or empty text stores null, which turns the Swing tooltip off instead of showing an
        // empty one.
        if (TypeUtilities.isNullOrEmpty(text)) {
            super.setToolTipText(null);
        } else {
            super.setToolTipText(text);
        }
    }

    public Color getSelectionBackground() {
        return selectionBackground;
    }

    public void setSelectionBackground(Color selectionColor) {
        this.selectionBackground = selectionColor;
        repaint();
    }


    public String getSelectedLocale() {
        return selectedLocaleName;
    }

    public void setSelectedLocale(String localeName) {
        String oldSelectedLocaleName = this.selectedLocaleName;
        this.selectedLocaleName = localeName;
        // JComponent.firePropertyChange sends nothing when the old and new names are equal and
        // non-null.
        firePropertyChange("selectedLocale", oldSelectedLocaleName, this.selectedLocaleName);
    }


    @Override
    public final void startupComponent(VisionClientContext context) {
        this.context = context;
        // Removing before adding keeps a listener left from the constructor or an earlier startup
        // from being registered twice.
        localizationManager.removePropertyChangeListener("availableLocales",
                availableLocalesListener);
        localizationManager.addPropertyChangeListener("availableLocales", availableLocalesListener);
        firePropertyChange("componentRunning", false, true);
    }

    @Override
    public final void shutdownComponent() {
        firePropertyChange("componentRunning", true, false);
        // Once the listener is dropped, manager list changes no longer refresh this component
        // until the next startup.
        localizationManager.removePropertyChangeListener("availableLocales",
                availableLocalesListener);
        context = null;
    }

    @Override
    public VisionClientContext getAppContext() {
        return context;
    }


    private QualityCode quality = null;


    public QualityCode getQuality() {
        return quality;
    }


    // The stored QualityCode is mapped through DataQuality to its integer form.
    public int getDataQuality() {
        return DataQuality.getQualityFor(getQuality()).getIntValue();
    }


    public void setDataQuality(int dataQuality) {
        // no action
    }

    public void updateQuality(String propertyName, QualityCode qualityCode) {
        OverlayUtility.updateQuality(this, propertyName, qualityCode);
    }

    public void setQuality(QualityCode value) {
        QualityCode oldQuality = this.quality;
        this.quality = value;

        // The event carries QualityCode objects under the name dataQuality, not the integers that
        // getDataQuality returns.
        firePropertyChange("dataQuality", oldQuality, value);
        repaint();
    }


    public class LanguageListCellRenderer extends JLabel implements ListCellRenderer {
        public LanguageListCellRenderer() {
            // Opaque, so the background set for each row is actually painted.
            setOpaque(true);
        }

        /**
         * Return a component that has been configured to display the specified
         * value.
         *
         * @param jList        The JList we're painting.
         * @param value        The value returned by list.getModel().getElementAt(index).
         * @param index        The cells index.
         * @param isSelected   True if the specified cell was selected.
         * @param cellHasFocus True if the specified cell has the focus.
         * @return A component whose paint() method will render the specified value.
         * @see javax.swing.JList
         * @see javax.swing.ListSelectionModel
         * @see javax.swing.ListModel
         */
        @Override
        public Component getListCellRendererComponent(JList jList, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Selected rows use selectionBackground and other rows use the combo's background;
            // foreground and font always follow the combo.
            if (isSelected) {
                setBackground(LanguageSelector.this.getSelectionBackground());
            } else {
                setBackground(LanguageSelector.this.getBackground());
            }
            setForeground(LanguageSelector.this.getForeground());
            setFont(LanguageSelector.this.getFont());
            // Objects.toString renders a null item as the text "null".
            setText(Objects.toString(value));
            return this;
        }
    }
}
