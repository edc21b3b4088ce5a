// Stand-in for the host platform: edits the translations of one term, a field for each, one below
// another in a scroll pane within the space the panel is given.
package com.garvozo.ignition.designer.i18n.workspace;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import com.garvozo.ignition.common.i18n.translation.MutableTranslationPackage;

public class SideBySideTranslationPanel extends JPanel {

    private final List<Editor> editors = new ArrayList<>();
    private final JPanel rows = new JPanel(new GridLayout(0, 1, 0, 4));
    private String term;

    public SideBySideTranslationPanel() {
        super(new BorderLayout());
        JScrollPane scroll = new JScrollPane(rows);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        add(scroll, BorderLayout.CENTER);
    }

    /** Adds a row that edits the term's translation in the locale, stored in the package. */
    public void addTranslationPanel(MutableTranslationPackage pkg, Locale locale, String title) {
        Editor ed = new Editor(pkg, locale, title);
        editors.add(ed);
        rows.add(ed.panel);
        ed.load(term);
        revalidate();
        repaint();
    }

    public void removeAllTranslationPanels() {
        editors.clear();
        rows.removeAll();
        revalidate();
        repaint();
    }

    public String getTerm() {
        return term;
    }

    /** Shows the term's translations; edits not saved are dropped. */
    public void setTerm(String term) {
        this.term = term;
        for (Editor ed : editors) {
            ed.load(term);
        }
    }

    /** Writes the edited translations of the term into their packages. */
    public void save() {
        if (term == null) {
            return;
        }
        for (Editor ed : editors) {
            ed.save(term);
        }
    }

    private static final class Editor {
        final MutableTranslationPackage pkg;
        final Locale locale;
        final JPanel panel = new JPanel(new BorderLayout());
        final JTextArea text = new JTextArea(4, 20);
        String loaded;

        Editor(MutableTranslationPackage pkg, Locale locale, String title) {
            this.pkg = pkg;
            this.locale = locale;
            text.setLineWrap(true);
            text.setWrapStyleWord(true);
            panel.add(new JLabel(title), BorderLayout.NORTH);
            panel.add(new JScrollPane(text), BorderLayout.CENTER);
        }

        void load(String term) {
            loaded = term == null || pkg == null ? null : pkg.getStrict(locale, term);
            text.setText(loaded == null ? "" : loaded);
        }

        void save(String term) {
            if (pkg == null || locale == null) {
                return;
            }
            String now = text.getText();
            String before = loaded == null ? "" : loaded;
            if (!now.equals(before)) {
                pkg.setTranslation(term, locale, now);
                loaded = now.isEmpty() ? null : now;
            }
        }
    }
}
