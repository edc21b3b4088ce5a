/*
 * Builder panel that sets up a component event to run a database update. A radio pair chooses
 * between no action and an update query. A DBBrowserPanel picks the table, columns and key values,
 * a text field gives the update value, and an ActionQualPanel adds qualifiers. Any widget change
 * calls generateScript, which stores the settings as "db."-prefixed builder info with mode 1 on
 * the current method node and rebuilds its Jython code through the static generateScriptFromInfo.
 * updateDisplay runs the other way, loading a node's saved info back into the widgets with the
 * listeners detached.
 */
package com.garvozo.factorypmi.designer.eventhandling;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.util.PropertyNode;
import com.garvozo.factorypmi.designer.property.configurators.DBBrowserPanel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;

import com.garvozo.ignition.designer.gui.ComponentBorderedPanel;
import com.garvozo.ignition.designer.gui.EnablerItemListener;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.jidesoft.swing.JideButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang3.StringUtils;

public class DBBrowserBuilder extends JythonBuilder implements PropertyChangeListener, ItemListener, DocumentListener {

    /**
     * Property name the browser panel fires when its generated query changes; propertyChange
     * refreshes the preview only for this name.
     */
    public static final String QUERY_CHANGE_PROP = "queries";

    JRadioButton offRadio;
    JRadioButton onRadio;
    JTextField valueField;
    JTextArea preview;
    JButton beanBtn;
    ActionQualPanel qualPanel;

    private DBBrowserPanel browserPanel;

    /**
     * Text the preview shows when the browser has no update query; generateScriptFromInfo treats
     * it the same as an empty query.
     */
    private static final String NONE_TEXT = "None";

    /**
     * @param parent
     *            The script editor that owns this builder panel.
     */
    public DBBrowserBuilder(ComponentScriptEditor parent) {
        super(new BorderLayout(), parent);
        setName("EventHandler-SQLUpdate-Panel");
        initComponents();
    }

    protected void initComponents() {

        Box main = Box.createVerticalBox();

        onRadio = new JRadioButton(BundleUtil.get().getStringLenient("fpmi.DBBrowserBuilder.Fields.UpdateQuery"));
        offRadio = new JRadioButton(BundleUtil.get().getStringLenient("Actions.NoAction"), true);
        JPanel offRadioPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        offRadioPanel.add(offRadio);
        ButtonGroup bg = new ButtonGroup();
        bg.add(onRadio);
        bg.add(offRadio);
        ComponentBorderedPanel browserOptionPanel = new ComponentBorderedPanel(onRadio, new BorderLayout());

        browserPanel = new DBBrowserPanel(fpmi, "?", false, true);
        // Registered here so the builder reacts before the first updateDisplay; after that,
        // removeListeners and addListeners detach and reattach it as a pair.
        browserPanel.addPropertyChangeListener(QUERY_CHANGE_PROP, this);

        Box updateQueryBox = Box.createVerticalBox();

        preview = new JTextArea(2, 20);
        preview.setEditable(false);
        preview.setWrapStyleWord(true);
        preview.setLineWrap(true);
        preview.setFont(new Font("Monospaced", Font.PLAIN, 12));

        JScrollPane previewPane = new JScrollPane(preview);

        Box valueBox = Box.createHorizontalBox();

        valueField = new JTextField();
        // Every insert or removal in the value text regenerates the script through insertUpdate
        // and removeUpdate.
        valueField.getDocument().addDocumentListener(this);
        valueField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
        beanBtn = new JideButton(new AbstractAction("", VectorIcons.get("property")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens a property picker seeded with the current field text; the third argument
                // is false only when the bean is an FPMIWindow.
                String path = propertyDialog().getPropertyPath(getBean(), valueField.getText(),
                        !(getBean() instanceof FPMIWindow));
                // A null result leaves the field unchanged.
                if (path != null) {
                    valueField.setText(path);
                }
            }
        });
        beanBtn.setToolTipText(BundleUtil.i18n("fpmi.DBBrowserBuilder.Action.BrowseProperty.Tooltip"));
        beanBtn.setMargin(new Insets(2, 2, 2, 2));

        valueBox.add(new JLabel("Update value:"));
        valueBox.add(Box.createHorizontalStrut(3));
        valueBox.add(valueField);
        valueBox.add(Box.createHorizontalStrut(3));
        valueBox.add(beanBtn);
        valueBox.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));

        updateQueryBox.add(previewPane);
        updateQueryBox.add(valueBox);
        updateQueryBox.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BundleUtil.i18n("fpmi.DBBrowserBuilder.UpdateQueryBox.Title")),
                BorderFactory.createEmptyBorder(0, 5, 0, 5)));

        qualPanel = new ActionQualPanel(fpmi);

        Box bottomBox = Box.createVerticalBox();
        bottomBox.add(updateQueryBox);
        bottomBox.add(qualPanel);

        browserOptionPanel.add(browserPanel, BorderLayout.CENTER);
        browserOptionPanel.add(bottomBox, BorderLayout.SOUTH);

        main.add(offRadioPanel);
        main.add(browserOptionPanel);

        add(main, BorderLayout.CENTER);

        // These start disabled to match offRadio, which starts selected; the EnablerItemListener
        // then toggles all four together with onRadio.
        browserPanel.setEnabled(false);
        valueField.setEnabled(false);
        beanBtn.setEnabled(false);
        qualPanel.setEnabled(false);
        onRadio.addItemListener(new EnablerItemListener(new JComponent[] { browserPanel, valueField, beanBtn,
                qualPanel }, false));
        onRadio.addItemListener(this);
    }

    private void removeListeners() {
        browserPanel.removePropertyChangeListener(QUERY_CHANGE_PROP, this);
        onRadio.removeItemListener(this);
        valueField.getDocument().removeDocumentListener(this);
        qualPanel.removePropertyChangeListener("change", this);
    }

    private void addListeners() {
        browserPanel.addPropertyChangeListener(QUERY_CHANGE_PROP, this);
        onRadio.addItemListener(this);
        valueField.getDocument().addDocumentListener(this);
        qualPanel.addPropertyChangeListener("change", this);
    }

    public void updateDisplay() {
        // Listeners come off first so the resets below, such as selecting offRadio or clearing
        // valueField, do not call generateScript and overwrite the node's stored info and code
        // with an empty setup.
        removeListeners();
        // With no method node, both radios are disabled, so nothing on the panel can be switched
        // on.
        boolean enabled = (getMethodNode() != null);
        offRadio.setSelected(true);
        onRadio.setEnabled(enabled);
        offRadio.setEnabled(enabled);
        browserPanel.setEnabled(false);
        valueField.setEnabled(false);
        beanBtn.setEnabled(false);
        qualPanel.setEnabled(false);
        qualPanel.setConfirm(null);
        qualPanel.setRoles(null);
        browserPanel.displayed(getBindingRoot(), getBean());
        browserPanel.clearSelection();
        preview.setText("");
        valueField.setText("");

        // builder mode 1 means this node was configured by the DB browser builder
        if ((getMethodNode() != null) && (getMethodNode().getBuilderMode() == 1)) {

            onRadio.setSelected(true);
            browserPanel.setEnabled(true);
            valueField.setEnabled(true);
            beanBtn.setEnabled(true);
            qualPanel.setEnabled(true);

            // These keys and types mirror what generateScript stores, so the String and String[]
            // casts rely on info having been written there.
            Map<String, Object> info = getMethodNode().getBuilderInfo();
            String query = (String) info.get("db.query");
            String value = (String) info.get("db.value");
            String dsn = (String) info.get("db.dsn");
            String table = (String) info.get("db.table");
            String[] selCols = (String[]) info.get("db.selectedCols");
            String[] keyCols = (String[]) info.get("db.keyCols");
            String[] keyVals = (String[]) info.get("db.keyVals");
            // The selection and preview come back only when a table was saved; a saved query with
            // no table leaves the preview blank.
            if (table != null) {
                browserPanel.setSelection(dsn, table, selCols, keyCols, keyVals, null);
                preview.setText(query);
            }
            if (value != null) {
                valueField.setText(value);
            }
            qualPanel.load(info, "db");
        }
        // Runs on both paths, so the qualifier panel refreshes even when the node has no DB
        // builder info.
        qualPanel.reload();
        addListeners();
    }

    /**
     * Static and widget-free, so code can be regenerated from saved info alone; bean and root are
     * needed only to resolve property paths. Null info gives an empty script. A missing query or
     * value gives a script holding just the warning and one ERROR comment line.
     */
    public static String generateScriptFromInfo(Map<String, Object> info, JComponent bean, BindingRoot root) {
        if (info == null) {
            return "";
        }
        StringBuilder script = new StringBuilder();
        String query = (String) info.get("db.query");
        String value = (String) info.get("db.value");
        String dsn = (String) info.get("db.dsn");
        String table = (String) info.get("db.table");
        String[] selectedCols = (String[]) info.get("db.selectedCols");
        String[] keyCols = (String[]) info.get("db.keyCols");
        String[] keyVals = (String[]) info.get("db.keyVals");

        boolean valid = true;
        appendWarning(script, "update query");
        if (StringUtils.isEmpty(query) || NONE_TEXT.equals(query)) {
            script.append("# -- ERROR -- Query parameters incomplete. Generate update query.\n");
            valid = false;
        }
        // Only null fails here, so an empty value passes and is later emitted as an empty unicode
        // string.
        if (valid && value == null) {
            script.append("# -- ERROR -- Query parameters incomplete. Enter an update value.\n");
            valid = false;
        }
        if (valid) {
            // The prefix returned here indents every generated line that follows, and
            // genScriptTail is later called with the same info and "db" prefix.
            String tab = ActionQualPanel.genScriptHead(script, info, "db");
            List<String> queryArgs = new ArrayList<>();
            // A numeric value is inlined instead of passed as an argument: the first literal " =
            // ?" in "SET c = ?" becomes " = 5" for value "5", and queryValue is left out of
            // queryArgs.
            if (isStringNumber(value)) {
                script.append(tab + "queryValue = '" + value + "'\n");
                query = query.replaceFirst("\\Q = ?\\E", " = " + value);
            } else if (isPath(value)) {
                try {
                    PropertyNode node = getPropertyNode(bean, root, value);
                    buildPropertyReference(script, value, node, null, "queryValue", null, tab);
                } catch (RuntimeException e) {
                    ErrorUtil.showError(BundleUtil.get().getStringLenient("errors.ErrorGeneratingScript"), e);
                    // On failure the error is shown and an empty script is returned, so no partial
                    // script is produced.
                    return "";
                }
                queryArgs.add("queryValue");
            } else {
                // Anything else is treated as literal text, quoted as a Python unicode string and
                // passed as an argument.
                script.append(tab + "queryValue = u'" + quote(value) + "'\n");
                queryArgs.add("queryValue");
            }
            // Counts only keys that are property paths, naming them keyValue1, keyValue2 and so
            // on; literal keys stay as text in the query.
            int pathsFound = 0;
            // Key substitution runs only when key columns and values are non-empty and paired one
            // to one.
            if (keyCols != null && keyVals != null && keyCols.length > 0 && keyVals.length == keyCols.length) {
                for (int i = 0; i < keyVals.length; i++) {
                    if (isPath(keyVals[i])) {
                        pathsFound++;
                        queryArgs.add("keyValue" + pathsFound);
                        try {
                            PropertyNode node = getPropertyNode(bean, root, keyVals[i]);
                            buildPropertyReference(script, keyVals[i], node, null, "keyValue" + pathsFound, null, tab);
                            // The quoted form is tried first so surrounding quotes are replaced
                            // along with the path. Arguments bind to ? marks by position, so the
                            // query's placeholders must appear in queryArgs order.
                            String quotedKey = "'" + keyVals[i] + "'";
                            if (query.contains(quotedKey)) {
                                query = query.replaceFirst("\\Q" + quotedKey + "\\E", "?");
                            } else {
                                query = query.replaceFirst("\\Q" + keyVals[i] + "\\E", "?");
                            }
                        } catch (RuntimeException e) {
                            ErrorUtil.showError(BundleUtil.get().getStringLenient("errors.ErrorGeneratingScript"), e);
                            return "";
                        }
                    }
                }
            }
            // For example, args queryValue and keyValue1 become "[queryValue, keyValue1]".
            String argList = "[" + StringUtils.join(queryArgs, ", ") + "]";
            script.append("\n");
            // Without a data source name, runPrepUpdate is called with only the query and argument
            // list.
            if (StringUtils.isEmpty(dsn)) {
                script.append(tab + "system.db.runPrepUpdate(\"" + query + "\", " + argList + ")\n");
            } else {
                script.append(tab + "system.db.runPrepUpdate(\"" + query + "\", " + argList + ", '" + dsn
                        + "')\n");
            }
            ActionQualPanel.genScriptTail(script, info, "db");
        }
        return script.toString();
    }

    /**
     * Mode 1 with filled info when the update query is chosen. Otherwise mode is -1 and info is
     * null, so generateScriptFromInfo returns "" and the node's code is cleared.
     */
    protected void generateScript() {
        if (getMethodNode() != null) {
            int mode = 1;
            HashMap<String, Object> info = new HashMap<>();
            StringBuilder script = new StringBuilder();
            if (onRadio.isSelected()) {
                info.put("db.query", preview.getText());
                info.put("db.value", this.valueField.getText());
                info.put("db.dsn", browserPanel.getDsn());
                info.put("db.table", browserPanel.getTableName());
                info.put("db.selectedCols", browserPanel.getSelectedColumns());
                info.put("db.keyCols", browserPanel.getKeyColumns());
                info.put("db.keyVals", browserPanel.getKeyValues());
                qualPanel.save(info, "db");
            } else {
                script.setLength(0);
                mode = -1;
                info = null;
            }

            getMethodNode().setBuilderInfo(info);
            getMethodNode().setBuilderMode(mode);
            getMethodNode().setJythonCode(generateScriptFromInfo(info, getBean(), getBindingRoot()));
            fireNodeUpdated();
        }
    }

    @Override
    public boolean handles(MethodDescriptorNode node) {
        // Claims nodes whose builder mode is 1, the mode generateScript writes when the update
        // query option is selected.
        return node.getBuilderMode() == 1;
    }

    @Override
    public String getDisplayName() {
        return BundleUtil.i18n("fpmi.DBBrowserBuilder.Title");
    }

    @Override
    public Icon getIcon() {
        return IconUtil.getIcon("data");
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // Other events, such as the qualifier panel's "change", skip the preview refresh but still
        // regenerate the script.
        if (evt.getPropertyName().equals(DBBrowserBuilder.QUERY_CHANGE_PROP)) {
            String updateQuery = browserPanel.getUpdateQuery();
            if (updateQuery != null) {
                preview.setText(updateQuery);
            } else {
                preview.setText(DBBrowserBuilder.NONE_TEXT);
            }
        }
        generateScript();
    }

    // ItemListener
    public void itemStateChanged(ItemEvent e) {
        // Fires on both selection and deselection of onRadio; generateScript reads isSelected, so
        // either event gives the right mode.
        generateScript();
    }

    // DocumentListener
    public void changedUpdate(DocumentEvent e) {
    }

    public void insertUpdate(DocumentEvent e) {
        generateScript();
    }

    public void removeUpdate(DocumentEvent e) {
        generateScript();
    }
}
