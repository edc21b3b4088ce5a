// Stand-in for the host platform: a modal dialog that edits the cell values of a dataset and adds
// rows and columns (a name and a type asked for) to it.
package com.garvozo.ignition.designer.gui.tools;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

public class DataSetEditorDialog extends JDialog {
    private static final Class<?>[] COLUMN_TYPES = {String.class, Integer.class, Double.class, Boolean.class, Date.class};

    private BasicDataset editing;
    private boolean accepted;

    public DataSetEditorDialog() {
        setModal(true);
        setTitle("Dataset Editor");
    }

    /**
     * Shows the dataset's values for editing; returns the edited copy, or null when cancelled.
     * The given dataset is left as it is.
     */
    public Dataset editDataSet(Dataset dataset) {
        editing = new BasicDataset(dataset);
        accepted = false;

        JTable table = new JTable(new DatasetModel());
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            if (table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
            accepted = true;
            setVisible(false);
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> setVisible(false));
        JButton addRow = new JButton("Add Row");
        addRow.addActionListener(e -> {
            if (table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
            int rows = editing.getRowCount();
            Object[][] data = new Object[editing.getColumnCount()][];
            for (int c = 0; c < data.length; c++) {
                data[c] = java.util.Arrays.copyOf(editing.getData()[c], rows + 1);
            }
            editing.setDataDirectly(data);
            ((AbstractTableModel) table.getModel()).fireTableRowsInserted(rows, rows);
        });

        JButton addColumn = new JButton("Add Column");
        addColumn.addActionListener(e -> {
            if (table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
            JTextField name = new JTextField(12);
            JComboBox<String> type = new JComboBox<>(Arrays.stream(COLUMN_TYPES).map(Class::getSimpleName).toArray(String[]::new));
            JPanel ask = new JPanel(new GridLayout(0, 2, 4, 4));
            ask.add(new JLabel("Name"));
            ask.add(name);
            ask.add(new JLabel("Type"));
            ask.add(type);
            if (JOptionPane.showConfirmDialog(this, ask, "Add Column", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION || name.getText().isBlank()) {
                return;
            }
            List<String> names = new ArrayList<>(editing.getColumnNames());
            names.add(name.getText().trim());
            List<Class<?>> types = new ArrayList<>(editing.getColumnTypes());
            types.add(COLUMN_TYPES[type.getSelectedIndex()]);
            Object[][] data = Arrays.copyOf(editing.getData(), names.size());
            data[names.size() - 1] = new Object[editing.getRowCount()];
            editing.setAllDirectly(names, types, data);
            ((AbstractTableModel) table.getModel()).fireTableStructureChanged();
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(addColumn);
        buttons.add(addRow);
        buttons.add(ok);
        buttons.add(cancel);

        getContentPane().removeAll();
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);

        return accepted ? editing : null;
    }

    private class DatasetModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return editing.getRowCount();
        }

        @Override
        public int getColumnCount() {
            return editing.getColumnCount();
        }

        @Override
        public String getColumnName(int column) {
            return editing.getColumnName(column);
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return editing.getColumnType(column);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return true;
        }

        @Override
        public Object getValueAt(int row, int column) {
            return editing.getValueAt(row, column);
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            editing.setValueAt(row, column, value);
        }
    }
}
