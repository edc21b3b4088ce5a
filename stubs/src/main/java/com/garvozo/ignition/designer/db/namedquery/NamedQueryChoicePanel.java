// Stand-in for the host platform: picks a named query by path and gives its parameters' values,
// one table row per parameter (name, value): a path naming a query of the project shows that
// query's parameters, keeping the values already given to them.
package com.garvozo.ignition.designer.db.namedquery;

import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NamedQueryChoicePanel extends JPanel {
    private static final Logger log = LoggerFactory.getLogger(NamedQueryChoicePanel.class);
    private static final int VALUE_COLUMN = 1;

    private final DesignerContext context;
    private final boolean update;
    private final JTextField pathField = new JTextField();
    private final ParamsModel params = new ParamsModel();
    private final JTable table = new JTable(params);
    private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));

    /**
     * @param update whether the panel chooses an update query (else a select query)
     */
    public NamedQueryChoicePanel(DesignerContext context, boolean update) {
        super(new BorderLayout(0, 4));
        this.context = context;
        this.update = update;
        JPanel top = new JPanel(new BorderLayout(4, 0));
        top.add(new JLabel(update ? "Update Query" : "Query"), BorderLayout.WEST);
        top.add(pathField, BorderLayout.CENTER);
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        pathField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                showQueryParams();
            }

            public void removeUpdate(DocumentEvent e) {
                showQueryParams();
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    /** When the path names a named query of the project: a row for each of its parameters. */
    private void showQueryParams() {
        NamedQuery query = findQuery(getPath());
        if (query != null) {
            Map<String, Object> given = params.get();
            Map<String, Object> rows = new LinkedHashMap<>();
            for (NamedQuery.Parameter p : query.getParameters()) {
                rows.put(p.getIdentifier(), given.get(p.getIdentifier()));
            }
            params.set(rows);
        }
    }

    private NamedQuery findQuery(String path) {
        if (context == null || path.isBlank()) {
            return null;
        }
        Optional<ProjectResource> r = context.getProject().getResource(new ResourcePath(NamedQuery.RESOURCE_TYPE, path.trim()));
        if (r.isEmpty() || r.get().getData() == null) {
            return null;
        }
        try {
            Object o = XMLDeserializer.deserialize(context.createDeserializer(), r.get().getData(), log);
            return o instanceof NamedQuery q ? q : null;
        } catch (Exception e) {
            log.warn("Unable to read named query " + path, e);
            return null;
        }
    }

    public boolean isUpdate() {
        return update;
    }

    public DesignerContext getContext() {
        return context;
    }

    /** Shows a query path and its parameter values. */
    public void setConfig(String path, Map<String, Object> arguments) {
        params.set(arguments);
        pathField.setText(path == null ? "" : path);
    }

    public String getPath() {
        return pathField.getText();
    }

    /** The parameter values, by name. */
    public Map<String, Object> getParams() {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        return params.get();
    }

    public JTable getTable() {
        return table;
    }

    /** The table column holding the parameter values. */
    public int getTableValueColumn() {
        return VALUE_COLUMN;
    }

    /** Buttons shown under the parameter table. */
    public void setButtons(JButton[] buttons) {
        buttonPanel.removeAll();
        for (JButton b : buttons) {
            buttonPanel.add(b);
        }
        buttonPanel.revalidate();
    }

    public void setComponentsEnabled(boolean enabled) {
        setEnabledDeep(this, enabled);
    }

    private static void setEnabledDeep(Component c, boolean enabled) {
        c.setEnabled(enabled);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                setEnabledDeep(child, enabled);
            }
        }
    }

    static class ParamsModel extends AbstractTableModel {
        private final List<String> names = new ArrayList<>();
        private final List<Object> values = new ArrayList<>();

        void set(Map<String, Object> arguments) {
            names.clear();
            values.clear();
            if (arguments != null) {
                for (Map.Entry<String, Object> e : arguments.entrySet()) {
                    names.add(e.getKey());
                    values.add(e.getValue());
                }
            }
            fireTableDataChanged();
        }

        Map<String, Object> get() {
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < names.size(); i++) {
                map.put(names.get(i), values.get(i));
            }
            return map;
        }

        @Override
        public int getRowCount() {
            return names.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "Name" : "Value";
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == VALUE_COLUMN;
        }

        @Override
        public Object getValueAt(int row, int column) {
            return column == 0 ? names.get(row) : values.get(row);
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            if (column == VALUE_COLUMN) {
                values.set(row, value);
                fireTableCellUpdated(row, column);
            }
        }
    }
}
