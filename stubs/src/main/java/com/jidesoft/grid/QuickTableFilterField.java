// Stand-in for JIDE Grids: a search field over a table model; its display model shows the rows
// with a cell containing the typed text (ignoring case).
package com.jidesoft.grid;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableModel;

public class QuickTableFilterField extends JPanel {
    private final JTextField textField = new JTextField(12);
    private final FilterableTableModel displayModel;
    private JTable table;

    public QuickTableFilterField(TableModel model) {
        super(new BorderLayout());
        add(textField, BorderLayout.CENTER);
        displayModel = new FilterableTableModel(model) {
            @Override
            protected java.util.List<Integer> computeIndexes() {
                java.util.List<Integer> rows = new java.util.ArrayList<>();
                String text = textField.getText().toLowerCase();
                for (int r = 0; r < getActualModel().getRowCount(); r++) {
                    if (text.isEmpty() || rowContains(r, text)) {
                        rows.add(r);
                    }
                }
                return rows;
            }

            private boolean rowContains(int row, String text) {
                for (int c = 0; c < getActualModel().getColumnCount(); c++) {
                    Object v = getActualModel().getValueAt(row, c);
                    if (v != null && v.toString().toLowerCase().contains(text)) {
                        return true;
                    }
                }
                return false;
            }
        };
        textField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                displayModel.refresh();
            }

            public void removeUpdate(DocumentEvent e) {
                displayModel.refresh();
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    public TableModel getDisplayTableModel() {
        return displayModel;
    }

    public void setTable(JTable table) {
        this.table = table;
    }

    public JTable getTable() {
        return table;
    }

    public JTextField getTextField() {
        return textField;
    }
}
