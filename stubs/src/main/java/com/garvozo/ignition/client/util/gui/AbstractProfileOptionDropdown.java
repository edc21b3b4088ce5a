// Stand-in for the host platform: a drop-down of options loaded from somewhere
// (getOptions), with a button that reloads them; "none" can be offered as the first choice.
package com.garvozo.ignition.client.util.gui;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public abstract class AbstractProfileOptionDropdown extends JPanel {
    private final JComboBox<Object> dropdown = new JComboBox<>();
    private final JButton reload = new JButton("\u21BB");
    private boolean allowNone;
    private boolean loadInBackground;
    private Object wanted;
    private boolean loading;

    public AbstractProfileOptionDropdown(boolean allowNone) {
        super(new BorderLayout());
        this.allowNone = allowNone;
        add(dropdown, BorderLayout.CENTER);
        add(reload, BorderLayout.EAST);
        reload.addActionListener(e -> refresh());
    }

    /** The options to offer. */
    protected abstract List<String> getOptions() throws Exception;

    public JComboBox<Object> getDropdown() {
        return dropdown;
    }

    public void setAllowNone(boolean allowNone) {
        this.allowNone = allowNone;
    }

    public void setLoadInBackground(boolean loadInBackground) {
        this.loadInBackground = loadInBackground;
    }

    public void setReloadToolTipText(String text) {
        reload.setToolTipText(text);
    }

    public void refresh() {
        refresh(loadInBackground);
    }

    /** Loads the options again, keeping the selection where it is still offered. */
    public void refresh(boolean background) {
        if (background) {
            new SwingWorker<List<String>, Object>() {
                @Override
                protected List<String> doInBackground() throws Exception {
                    return getOptions();
                }

                @Override
                protected void done() {
                    try {
                        setOptions(get());
                    } catch (Exception e) {
                        setOptions(null);
                    }
                }
            }.execute();
        } else {
            try {
                setOptions(getOptions());
            } catch (Exception e) {
                setOptions(null);
            }
        }
    }

    private void setOptions(List<String> options) {
        Object keep = wanted != null ? wanted : dropdown.getSelectedItem();
        loading = true;
        try {
            dropdown.removeAllItems();
            if (allowNone) {
                dropdown.addItem("");
            }
            if (options != null) {
                for (String o : options) {
                    dropdown.addItem(o);
                }
            }
            dropdown.setSelectedItem(null);
        } finally {
            loading = false;
        }
        setSelectedItem(keep);
    }

    /** Whether the options are being replaced (the drop-down's events then are not the user's choice). */
    public boolean isLoading() {
        return loading;
    }

    public Object getSelectedItem() {
        return dropdown.getSelectedItem();
    }

    /** Selects the item; an item not (yet) offered is selected once the options hold it. */
    public void setSelectedItem(Object item) {
        wanted = item;
        for (int i = 0; i < dropdown.getItemCount(); i++) {
            if (Objects.equals(dropdown.getItemAt(i), item)) {
                dropdown.setSelectedIndex(i);
                wanted = null;
                return;
            }
        }
    }
}
