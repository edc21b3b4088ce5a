// Stand-in for the host platform: a combo box of the client's available locales; choosing one
// makes it the current locale, then calls onLocaleChanged.
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.model.ClientLocalizationManager;

import java.awt.Component;
import java.util.Collection;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

public class LocaleSelector extends JComboBox<Locale> {
    private final ClientLocalizationManager manager;
    private boolean updating;

    public LocaleSelector(ClientLocalizationManager manager) {
        this.manager = manager;
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                Object shown = value instanceof Locale l ? l.getDisplayName(l) : value;
                return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
            }
        });
        refresh();
        addActionListener(e -> {
            Locale l = (Locale) getSelectedItem();
            if (!updating && l != null && !l.equals(manager.getCurrentLocale())) {
                manager.setCurrentLocale(l);
                onLocaleChanged();
            }
        });
        manager.addPropertyChangeListener("availableLocales", evt -> refresh());
    }

    private void refresh() {
        updating = true;
        try {
            Collection<Locale> locales = manager.getAvailableLocales();
            DefaultComboBoxModel<Locale> model = new DefaultComboBoxModel<>();
            if (locales != null) {
                locales.forEach(model::addElement);
            }
            Locale current = manager.getCurrentLocale();
            if (current != null && model.getIndexOf(current) < 0) {
                model.addElement(current);
            }
            model.setSelectedItem(current);
            setModel(model);
        } finally {
            updating = false;
        }
    }

    /** Called after the user chose another locale. */
    protected void onLocaleChanged() {
    }
}
