// Stand-in for the host platform: a table model whose rows can be copied to and pasted from the
// clipboard, as tab-separated text with a header line.
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.table.AbstractTableModel;

public abstract class AbstractCopyPasteableTableModel extends AbstractTableModel {

    private final Action copyAction = new AbstractAction("Copy", IconUtil.getIcon("copy")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            copyToClipboard();
        }
    };

    private final Action pasteAction = new AbstractAction("Paste", IconUtil.getIcon("paste")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            pasteFromClipboard();
        }
    };

    /** The rows to copy. */
    public abstract Dataset doCopy();

    /** Replaces the rows with pasted ones (all values are strings). */
    public abstract void doPaste(Dataset ds) throws Exception;

    public Action getCopyAction() {
        return copyAction;
    }

    public Action getPasteAction() {
        return pasteAction;
    }

    /** A menu with the copy and paste actions, for the table showing this model. */
    public JPopupMenu getPopupMenu() {
        JPopupMenu menu = new JPopupMenu();
        menu.add(copyAction);
        menu.add(pasteAction);
        return menu;
    }

    /** Binds the table's copy and paste keys to this model's actions. */
    public void updateActionMap(JTable table) {
        table.getActionMap().put(TransferHandler.getCopyAction().getValue(Action.NAME), copyAction);
        table.getActionMap().put(TransferHandler.getPasteAction().getValue(Action.NAME), pasteAction);
    }

    /** The dataset as tab-separated lines, the column names first. */
    public static String toText(Dataset ds) {
        StringBuilder sb = new StringBuilder(String.join("\t", ds.getColumnNames()));
        for (int r = 0; r < ds.getRowCount(); r++) {
            sb.append('\n');
            for (int c = 0; c < ds.getColumnCount(); c++) {
                if (c > 0) {
                    sb.append('\t');
                }
                Object v = ds.getValueAt(r, c);
                sb.append(v == null ? "" : v.toString());
            }
        }
        return sb.toString();
    }

    /** Reads tab-separated lines, the first being the column names, as a dataset of strings. */
    public static Dataset fromText(String text) {
        String[] lines = text.split("\r?\n");
        List<String> names = Arrays.asList(lines[0].split("\t", -1));
        List<Class<?>> types = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            types.add(String.class);
        }
        Object[][] data = new Object[names.size()][lines.length - 1];
        for (int r = 1; r < lines.length; r++) {
            String[] cells = lines[r].split("\t", -1);
            for (int c = 0; c < names.size(); c++) {
                data[c][r - 1] = c < cells.length ? cells[c] : "";
            }
        }
        return new BasicDataset(names, types, data);
    }

    public void copyToClipboard() {
        String text = toText(doCopy());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
    }

    public void pasteFromClipboard() {
        try {
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            String text = (String) cb.getData(DataFlavor.stringFlavor);
            doPaste(fromText(text));
        } catch (Exception ex) {
            ErrorUtil.showError("Unable to paste.", ex);
        }
    }
}
