/*
 * Pairs a word-wrapped text area with a two-column table of that text's translations, each in its
 * own tab of one tabbed pane. The table model is not fed by the text area as it changes; it is
 * refilled from ClientLocalizationManager, with the current text as the term, each time the
 * translations tab is selected. setText always switches back to the text tab, so the table is
 * reloaded on the next visit. setTranlationEnabled adds or removes the same scroll pane, so the
 * table and its model are built once and reused.
 */
package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.ignition.client.model.ClientLocalizationManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.table.AbstractTableModel;

/**
 * The popup editor of string properties: a text area for the whole string and, for strings that
 * may be translated, a tab listing the translations the project has for that text in each locale.
 */
public class TranslateableStringEditor extends JPanel {

    /**
     * The text tab is added first and is never removed, so its index stays 0 while the
     * translations tab comes and goes.
     */
    private static final int TEXT_TAB = 0;

    private final StringPropertyEditor.QuickTabbedPane tabs;
    private final JTextArea textArea;
    private final TranslationsModel translationsModel;
    private final JScrollPane translationsPane;
    /**
     * Starts true because the constructor already adds the translations tab; the setter compares
     * against it before adding or removing that tab.
     */
    private boolean translationEnabled = true;

    public TranslateableStringEditor() {
        super(new BorderLayout());

        textArea = new JTextArea();
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        translationsModel = new TranslationsModel();
        JTable translationsTable = new JTable(translationsModel);
        translationsTable.setFillsViewportHeight(true);
        translationsPane = new JScrollPane(translationsTable);

        tabs = new StringPropertyEditor.QuickTabbedPane();
        tabs.addTab("Text", new JScrollPane(textArea));
        tabs.addTab("Translations", translationsPane);
        // The list is read again whenever its tab is shown, so it follows the text typed above.
        tabs.addChangeListener((ChangeEvent e) -> {
            // Compared by identity with the pane rather than by tab index, so the check still
            // holds after the tab has been removed and added again.
            if (tabs.getSelectedComponent() == translationsPane) {
                // Empty text gives a table with no rows, since load skips the lookup for an empty
                // term.
                translationsModel.load(textArea.getText());
            }
        });

        add(tabs, BorderLayout.CENTER);
        setPreferredSize(new Dimension(350, 200));
    }

    public void setText(String text) {
        // A null string is shown as empty, so getText then returns "" rather than null.
        textArea.setText(text == null ? "" : text);
        // Puts the caret at the start, so a long string is shown from its beginning.
        textArea.setCaretPosition(0);
        tabs.setSelectedIndex(TEXT_TAB);
    }

    public String getText() {
        return textArea.getText();
    }

    /**
     * Shows or hides the translations tab; properties marked not-translatable have none.
     */
    public void setTranlationEnabled(boolean enabled) {
        if (enabled == translationEnabled) {
            return;
        }
        translationEnabled = enabled;
        if (enabled) {
            // The re-added tab goes after the text tab, which keeps TEXT_TAB valid.
            tabs.addTab("Translations", translationsPane);
        } else {
            tabs.remove(translationsPane);
        }
    }

    public boolean isTranslationEnabled() {
        return translationEnabled;
    }

    @Override
    public void setName(String name) {
        super.setName(name);
        // For example, the name "title" gives the text area "title-textarea"; a null name clears
        // the area's name instead of producing "null-textarea".
        textArea.setName(name == null ? null : name + "-textarea");
    }

    /**
     * Locale and translation of one term, one row per locale the localization manager knows.
     */
    static class TranslationsModel extends AbstractTableModel {
        private final List<Locale> locales = new ArrayList<>();
        /**
         * Parallel to locales: the same index is the same row. An entry may be null, which
         * getValueAt shows as "<not translated>".
         */
        private final List<String> translations = new ArrayList<>();

        void load(String term) {
            locales.clear();
            translations.clear();
            ClientLocalizationManager lm = ClientLocalizationManager.get();
            // With no manager, a null or empty term, or no available locales, both lists stay
            // cleared and the table has zero rows.
            if (lm != null && term != null && !term.isEmpty()) {
                Collection<Locale> available = lm.getAvailableLocales();
                if (available != null) {
                    for (Locale locale : available) {
                        locales.add(locale);
                        translations.add(lm.getStrict(locale, term));
                    }
                }
            }
            // Fired in every case, including the empty one, so the table drops rows left over from
            // an earlier term.
            fireTableDataChanged();
        }

        @Override
        public int getRowCount() {
            return locales.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "Locale" : "Translation";
        }

        @Override
        public Object getValueAt(int row, int column) {
            if (column == 0) {
                // getDisplayName() names the locale in the JVM's default display locale.
                return locales.get(row).getDisplayName();
            }
            String t = translations.get(row);
            return t == null ? "<not translated>" : t;
        }
    }
}
