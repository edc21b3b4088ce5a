// Stand-in for the host platform: the designer's find/replace dialog. It runs the search providers
// the modules registered (registerSearchProvider) and the scripts' provider (ScriptSearchManager):
// each can be switched off, its categories chosen and, where it offers them, the objects it
// searches. Find lists the search objects whose text holds the text sought; Replace and Replace
// All put the replacement in the chosen or all hits' texts; a double-clicked hit is located (its
// window or script editor opened). Closing the dialog tells the providers the search is over.
package com.garvozo.ignition.designer.host;

import com.garvozo.ignition.common.gui.progress.DummyTaskProgressListener;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.findreplace.SearchProvider;
import com.garvozo.ignition.designer.model.DesignerContextImpl;
import com.garvozo.ignition.designer.scripteditor.ScriptSearchManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

public final class FindReplaceDialog extends JDialog {
    private final List<Source> sources = new ArrayList<>();
    private final JTextField findField = new JTextField(30);
    private final JTextField replaceField = new JTextField(30);
    private final JCheckBox matchCase = new JCheckBox("Match case");
    private final JLabel status = new JLabel(" ");
    private final List<SearchObject> hits = new ArrayList<>();
    private final Hits model = new Hits();
    private final JTable table = new JTable(model);

    /** One provider: whether it is searched, its categories switched on, and the objects chosen. */
    private static final class Source implements SearchProvider.SelectedObjectsHandler {
        final SearchProvider provider;
        final JCheckBox enabled;
        final Map<Object, JCheckBox> categories = new LinkedHashMap<>();
        final JButton objects = new JButton();
        List<Object> selection = new ArrayList<>();

        Source(SearchProvider provider) {
            this.provider = provider;
            enabled = new JCheckBox(provider.getName(), true);
            for (Object c : provider.getCategories()) {
                categories.put(c, new JCheckBox(String.valueOf(c), true));
            }
            objects.setText(provider.selectedObjectsToString(selection));
            objects.addActionListener(e -> provider.selectObjects(this));
        }

        public JComponent getSelectionComponent() {
            return objects;
        }

        public List<Object> getPreviousSelection() {
            return selection;
        }

        public void setSelectedObjects(List<Object> objects) {
            selection = new ArrayList<>(objects);
            this.objects.setText(provider.selectedObjectsToString(selection));
        }

        List<Object> chosenCategories() {
            List<Object> out = new ArrayList<>();
            categories.forEach((c, box) -> {
                if (box.isSelected()) {
                    out.add(c);
                }
            });
            return out;
        }
    }

    /** A dialog over the designer's frame with its search providers. */
    public FindReplaceDialog(DesignerContextImpl context) {
        super(context.getFrame(), "Find/Replace", ModalityType.MODELESS);
        List<SearchProvider> providers = new ArrayList<>(context.getSearchProviders());
        providers.add(ScriptSearchManager.getInstance());
        JPanel where = new JPanel(new GridLayout(0, 1));
        where.setBorder(BorderFactory.createTitledBorder("Search in"));
        for (SearchProvider p : providers) {
            Source s = new Source(p);
            sources.add(s);
            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            row.add(s.enabled);
            if (p.hasSelectableObjects()) {
                row.add(s.objects);
            }
            s.categories.values().forEach(row::add);
            where.add(row);
        }

        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
        fields.add(new JLabel("Find:"));
        fields.add(findField);
        fields.add(new JLabel("Replace with:"));
        fields.add(replaceField);
        fields.add(matchCase);
        findField.setName("find");
        replaceField.setName("replace");
        JPanel top = new JPanel(new BorderLayout());
        top.add(fields, BorderLayout.NORTH);
        top.add(where, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(status);
        buttons.add(button("Find", this::find));
        buttons.add(button("Replace", () -> replace(table.getSelectedRows())));
        buttons.add(button("Replace All", () -> replace(null)));
        buttons.add(button("Close", this::dispose));
        findField.addActionListener(e -> find());

        table.setName("hits");
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                if (e.getClickCount() == 2 && row >= 0) {
                    hits.get(table.convertRowIndexToModel(row)).locate();
                }
            }
        });
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                providers.forEach(SearchProvider::notifySearchClosed);
            }
        });
        setSize(1100, 600);
        setLocationRelativeTo(context.getFrame());
    }

    private static JButton button(String text, Runnable action) {
        JButton b = new JButton(text);
        b.addActionListener(e -> action.run());
        return b;
    }

    public JTextField getFindField() {
        return findField;
    }

    public JTextField getReplaceField() {
        return replaceField;
    }

    public List<SearchObject> getHits() {
        return hits;
    }

    private Pattern pattern() {
        return Pattern.compile(Pattern.quote(findField.getText()),
            matchCase.isSelected() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /** Lists the search objects of the switched-on providers and categories whose text holds the text sought. */
    public void find() {
        hits.clear();
        if (!findField.getText().isEmpty()) {
            Pattern p = pattern();
            for (Source s : sources) {
                List<Object> categories = s.chosenCategories();
                if (!s.enabled.isSelected() || categories.isEmpty()) {
                    continue;
                }
                Iterator<SearchObject> it = s.provider.retrieveSearchableObjects(categories, s.selection, new DummyTaskProgressListener());
                while (it.hasNext()) {
                    SearchObject o = it.next();
                    if (o.getText() != null && p.matcher(o.getText()).find()) {
                        hits.add(o);
                    }
                }
            }
        }
        model.fireTableDataChanged();
        status.setText(hits.size() + " found");
    }

    /** Puts the replacement in the texts of the hits at the rows (all hits when null). */
    public void replace(int[] rows) {
        List<Integer> which = new ArrayList<>();
        if (rows == null) {
            for (int i = 0; i < hits.size(); i++) {
                which.add(i);
            }
        } else {
            for (int r : rows) {
                which.add(table.convertRowIndexToModel(r));
            }
        }
        Pattern p = pattern();
        int replaced = 0;
        for (int i : which) {
            SearchObject o = hits.get(i);
            String text = o.getText();
            if (text == null) {
                continue;
            }
            Matcher m = p.matcher(text);
            if (m.find()) {
                try {
                    o.setText(m.replaceAll(Matcher.quoteReplacement(replaceField.getText())));
                    replaced++;
                } catch (IllegalArgumentException e) {
                    JOptionPane.showMessageDialog(this, o.getOwnerName() + " " + o.getName() + ": " + e.getMessage(),
                        "Replace", JOptionPane.WARNING_MESSAGE);
                }
            }
        }
        model.fireTableDataChanged();
        status.setText(replaced + " replaced");
    }

    /** The hits: where each is, what it is and its text. */
    private final class Hits extends AbstractTableModel {
        private final String[] columns = {"Found in", "Name", "Text"};

        public int getRowCount() {
            return hits.size();
        }

        public int getColumnCount() {
            return columns.length;
        }

        @Override
        public String getColumnName(int column) {
            return columns[column];
        }

        public Object getValueAt(int row, int column) {
            SearchObject o = hits.get(row);
            return switch (column) {
                case 0 -> o.getOwnerName();
                case 1 -> o.getName();
                default -> o.getText() == null ? "" : o.getText().replace('\n', ' ');
            };
        }
    }
}
