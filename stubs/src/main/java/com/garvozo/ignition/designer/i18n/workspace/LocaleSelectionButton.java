// Stand-in for the host platform: a button that picks one of the project's locales.
package com.garvozo.ignition.designer.i18n.workspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import org.apache.commons.lang3.LocaleUtils;

public class LocaleSelectionButton extends JButton {

    private final List<Locale> available = new ArrayList<>();
    private List<Locale> selected = new ArrayList<>();
    private Locale baseLocale;
    private boolean allowMultiSelect = true;
    private boolean allowNewLanguage;
    private boolean allowRemoveLanguage;

    public LocaleSelectionButton() {
        addActionListener(e -> showMenu());
        updateText();
    }

    /** Called when the user adds a language from the button's menu. */
    protected void onLocaleAdded(Locale value) {
    }

    /** Called when the user removes a language from the button's menu. */
    protected void onLocaleRemoved(Locale value) {
    }

    public void setAllowMultiSelect(boolean allowMultiSelect) {
        this.allowMultiSelect = allowMultiSelect;
        if (!allowMultiSelect && selected.size() > 1) {
            setSelectedLocales(Collections.singletonList(selected.get(0)));
        }
    }

    public void setAllowNewLanguage(boolean allowNewLanguage) {
        this.allowNewLanguage = allowNewLanguage;
    }

    public void setAllowRemoveLanguage(boolean allowRemoveLanguage) {
        this.allowRemoveLanguage = allowRemoveLanguage;
    }

    public Locale getBaseLocale() {
        return baseLocale;
    }

    /** The project's base locale; it is selected when nothing is. */
    public void setBaseLocale(Locale baseLocale) {
        this.baseLocale = baseLocale;
        if (baseLocale != null && !available.contains(baseLocale)) {
            available.add(baseLocale);
        }
        if (selected.isEmpty() && baseLocale != null) {
            setSelectedLocales(Collections.singletonList(baseLocale));
        }
    }

    /** The locales to choose from; selected ones that are no longer offered are deselected. */
    public void setAvailableLocales(Collection<Locale> locales) {
        available.clear();
        if (locales != null) {
            available.addAll(locales);
        }
        if (baseLocale != null && !available.contains(baseLocale)) {
            available.add(baseLocale);
        }
        available.sort(Comparator.comparing(Locale::toString));
        List<Locale> still = new ArrayList<>(selected);
        still.retainAll(available);
        if (!still.equals(selected)) {
            setSelectedLocales(still);
        }
    }

    public List<Locale> getAvailableLocales() {
        return Collections.unmodifiableList(available);
    }

    public List<Locale> getSelectedLocales() {
        return Collections.unmodifiableList(selected);
    }

    /** The first selected locale, or null. */
    public Locale getSelectedLocale() {
        return selected.isEmpty() ? null : selected.get(0);
    }

    /** Selects the locales; "selectedLocales" fires when the selection changes. */
    public void setSelectedLocales(List<Locale> locales) {
        List<Locale> old = selected;
        List<Locale> next = new ArrayList<>();
        if (locales != null) {
            for (Locale l : locales) {
                if (l != null && !next.contains(l) && (allowMultiSelect || next.isEmpty())) {
                    next.add(l);
                }
            }
        }
        selected = next;
        updateText();
        firePropertyChange("selectedLocales", old, Collections.unmodifiableList(next));
    }

    private void updateText() {
        StringBuilder sb = new StringBuilder();
        for (Locale l : selected) {
            sb.append(sb.length() == 0 ? "" : ", ").append(l.getDisplayName());
        }
        setText(sb.length() == 0 ? "-" : sb.toString());
    }

    private void showMenu() {
        JPopupMenu menu = new JPopupMenu();
        ButtonGroup group = allowMultiSelect ? null : new ButtonGroup();
        for (Locale l : available) {
            JMenuItem item = allowMultiSelect ? new JCheckBoxMenuItem(l.getDisplayName())
                    : new JRadioButtonMenuItem(l.getDisplayName());
            item.setSelected(selected.contains(l));
            if (group != null) {
                group.add(item);
            }
            item.addActionListener(e -> {
                List<Locale> next = new ArrayList<>(allowMultiSelect ? selected : Collections.emptyList());
                if (allowMultiSelect && selected.contains(l)) {
                    next.remove(l);
                } else {
                    next.add(l);
                }
                setSelectedLocales(next);
            });
            menu.add(item);
        }
        if (allowNewLanguage || allowRemoveLanguage) {
            menu.addSeparator();
        }
        if (allowNewLanguage) {
            JMenuItem add = new JMenuItem("Add Language...");
            add.addActionListener(e -> {
                String tag = JOptionPane.showInputDialog(this, "Locale (e.g. de or en_US)");
                if (tag != null && !tag.isBlank()) {
                    try {
                        addLocale(LocaleUtils.toLocale(tag.trim()));
                    } catch (IllegalArgumentException ex) {   // a text that is no locale
                        JOptionPane.showMessageDialog(this, ex.getMessage(), "Add Language", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
            menu.add(add);
        }
        if (allowRemoveLanguage) {
            for (Locale l : new ArrayList<>(selected)) {
                if (!l.equals(baseLocale)) {
                    JMenuItem rem = new JMenuItem("Remove " + l.getDisplayName());
                    rem.addActionListener(e -> removeLocale(l));
                    menu.add(rem);
                }
            }
        }
        menu.show(this, 0, getHeight());
    }

    /** Adds the locale to the offered ones, selects it and tells onLocaleAdded. */
    public void addLocale(Locale locale) {
        if (locale == null) {
            return;
        }
        if (!available.contains(locale)) {
            available.add(locale);
            available.sort(Comparator.comparing(Locale::toString));
        }
        onLocaleAdded(locale);
        List<Locale> next = new ArrayList<>(allowMultiSelect ? selected : Collections.emptyList());
        next.add(locale);
        setSelectedLocales(next);
    }

    public void removeLocale(Locale locale) {
        if (available.remove(locale)) {
            onLocaleRemoved(locale);
            List<Locale> next = new ArrayList<>(selected);
            next.remove(locale);
            setSelectedLocales(next);
        }
    }
}
