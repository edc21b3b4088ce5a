// Stand-in for the host platform: a script panel holding one script per key (keystroke, timer...):
// a list of the keys on the left and the selected key's script on the right, with actions to add,
// delete and rebind keys. Edits are kept per key until the panel saves them into the configuration.
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class AbstractMultiScriptEditor<K> extends GlobalScriptEditor.ScriptConfigPanel {
    protected final DesignerContext context;
    protected final Map<K, String> scripts = new LinkedHashMap<>();
    protected final DefaultListModel<K> keyModel = new DefaultListModel<>();
    protected final JList<K> keyList = new JList<>(keyModel);
    protected final JTextArea scriptArea = new JTextArea();
    protected final Action newAction;
    protected final Action deleteAction;
    protected final Action reconfigureAction;
    private boolean loading;

    protected AbstractMultiScriptEditor(DesignerContext context) {
        this.context = context;
        keyList.setName("keys");
        keyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        scriptArea.setName("script");
        scriptArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

        newAction = new AbstractAction(BundleUtil.i18n("words.new"), getNewIcon()) {
            public void actionPerformed(ActionEvent e) {
                addKey(chooseNewKey());
            }
        };
        deleteAction = new AbstractAction(BundleUtil.i18n("words.delete"), getDeleteIcon()) {
            public void actionPerformed(ActionEvent e) {
                K key = keyList.getSelectedValue();
                if (key != null) {
                    scripts.remove(key);
                    keyModel.removeElement(key);
                    showSelected();
                }
            }
        };
        reconfigureAction = new AbstractAction(BundleUtil.i18n("words.edit"), getReconfigureIcon()) {
            public void actionPerformed(ActionEvent e) {
                K key = keyList.getSelectedValue();
                if (key != null) {
                    rebind(key, reconfigureKey(key));
                }
            }
        };

        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        // the buttons show their names beside their icons (a tool bar's buttons hide them otherwise)
        bar.add(newAction).setHideActionText(false);
        bar.add(deleteAction).setHideActionText(false);
        if (isReconfigureActionPresent()) {
            bar.add(reconfigureAction).setHideActionText(false);
        }
        JPanel left = new JPanel(new BorderLayout());
        left.add(new JLabel(getListTitle()), BorderLayout.NORTH);
        left.add(new JScrollPane(keyList), BorderLayout.CENTER);
        left.add(bar, BorderLayout.SOUTH);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, new JScrollPane(scriptArea));
        split.setDividerLocation(220);
        add(split, BorderLayout.CENTER);

        keyList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                showSelected();
            }
        });
        scriptArea.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                store();
            }

            public void removeUpdate(DocumentEvent e) {
                store();
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
        showSelected();
    }

    /** Asks the user for a new key; null when cancelled. */
    protected abstract K chooseNewKey();

    /** Asks the user for a new binding of the key; null for no change. */
    protected abstract K reconfigureKey(K key);

    protected abstract String getListTitle();

    /** What a key is called in messages ("keystroke", "timer"...). */
    protected abstract String getNoun();

    protected abstract Map<K, String> getScripts(ScriptConfig config);

    protected abstract boolean isReconfigureActionPresent();

    protected abstract void storeScripts(ScriptConfig config, Map<K, String> scripts);

    protected abstract Icon getDeleteIcon();

    protected abstract Icon getNewIcon();

    protected abstract Icon getReconfigureIcon();

    /** Adds the key with an empty script and selects it; an existing key is only selected. */
    protected void addKey(K key) {
        if (key == null) {
            return;
        }
        if (!scripts.containsKey(key)) {
            scripts.put(key, "");
            keyModel.addElement(key);
        }
        keyList.setSelectedValue(key, true);
    }

    /** Moves the key's script to the new key. */
    protected void rebind(K oldKey, K newKey) {
        if (newKey == null || newKey.equals(oldKey) || scripts.containsKey(newKey)) {
            return;
        }
        String script = scripts.remove(oldKey);
        scripts.put(newKey, script);
        int index = keyModel.indexOf(oldKey);
        keyModel.set(index, newKey);
        keyList.setSelectedValue(newKey, true);
    }

    private void showSelected() {
        K key = keyList.getSelectedValue();
        loading = true;
        try {
            scriptArea.setText(key == null ? "" : scripts.getOrDefault(key, ""));
            scriptArea.setEnabled(key != null);
        } finally {
            loading = false;
        }
        deleteAction.setEnabled(key != null);
        reconfigureAction.setEnabled(key != null);
    }

    private void store() {
        K key = keyList.getSelectedValue();
        if (!loading && key != null) {
            scripts.put(key, scriptArea.getText());
        }
    }

    public boolean init(ScriptConfig config) {
        scripts.clear();
        keyModel.clear();
        Map<K, String> loaded = getScripts(config);
        if (loaded != null) {
            List<K> keys = new ArrayList<>(loaded.keySet());
            if (!keys.isEmpty() && keys.get(0) instanceof Comparable) {
                keys.sort(null);
            }
            for (K k : keys) {
                scripts.put(k, loaded.get(k));
                keyModel.addElement(k);
            }
        }
        if (!keyModel.isEmpty()) {
            keyList.setSelectedIndex(0);
        }
        showSelected();
        return true;
    }

    public void doSave(ScriptConfig config) throws PropertyVetoException {
        storeScripts(config, new LinkedHashMap<>(scripts));
    }

    public List<K> getKeys() {
        return new ArrayList<>(scripts.keySet());
    }
}
