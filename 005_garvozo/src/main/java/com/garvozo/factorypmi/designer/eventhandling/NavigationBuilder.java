/*
 * Edits a method node's navigation handler as a form and keeps the node's info map and script in
 * step with it. updateDisplay detaches the listeners, fills the radios, window combo, parameter
 * table and qualifier panel from the node's info, then attaches them again. After that, each edit
 * from a radio, the combo or its typed text, the table or the qualifier panel calls
 * generateScript. generateScript rebuilds the info map from the form and stores it on the node
 * with the builder mode and the script from generateScriptFromInfo. generateScriptFromInfo is
 * static, so a script can be built from an info map, a bean and a binding root without the form.
 */
package com.garvozo.factorypmi.designer.eventhandling;

import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.util.PropertyNode;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.ComponentBorderedPanel;
import com.garvozo.ignition.designer.gui.EnablerItemListener;
import com.jidesoft.swing.JideButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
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
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

/**
 * Builder panel for window navigation: open a window, with parameters, or close the window that
 * holds the component. Builder mode 2 marks a method node as built here. Its settings go in the
 * info map under "nav.mode" ("open" or "close"), "nav.window", and the parallel lists
 * "nav.param.names" and "nav.param.values"; required roles and the confirm message go under the
 * "nav" prefix of the qualifier panel.
 * <p>
 * Nodes in the older "swap" mode are shown by the script editor builder; this builder still
 * regenerates their script, because a find/replace in their info map rebuilds it from here.
 */
public class NavigationBuilder extends JythonBuilder implements ItemListener, TableModelListener, PropertyChangeListener {
    /**
     * The values stored under "nav.mode". This form writes only open or close; swap is only read,
     * from older nodes.
     */
    public static final String MODE_OPEN = "open";
    public static final String MODE_CLOSE = "close";
    public static final String MODE_SWAP = "swap";

    /**
     * Key prefix passed to the qualifier panel's load and save and to the script head and tail, so
     * its keys sit beside the "nav.*" keys in the same map.
     */
    private static final String PREFIX = "nav";

    /**
     * The button group keeps exactly one of these selected, and that radio decides which mode
     * generateScript writes.
     */
    JRadioButton offRadio;
    JRadioButton openRadio;
    JRadioButton closeRadio;

    /**
     * Editable, so a window name that is not in the list can be typed; generateScript reads the
     * editor text before the selected item.
     */
    JComboBox<String> windowCombo;
    JTable paramTable;
    /**
     * Two columns, name then value; row i becomes index i of both "nav.param.names" and
     * "nav.param.values".
     */
    DefaultTableModel paramModel;
    JButton addParamBtn;
    JButton removeParamBtn;
    JButton valueBtn;

    ActionQualPanel qualPanel;

    public NavigationBuilder(ComponentScriptEditor parent) {
        super(new BorderLayout(), parent);
        setName("EventHandler-Navigation-Panel");
        initComponents();
    }

    protected void initComponents() {
        Box main = Box.createVerticalBox();

        offRadio = new JRadioButton(BundleUtil.get().getStringLenient("Actions.NoAction"), true);
        openRadio = new JRadioButton(BundleUtil.get().getStringLenient("fpmi.NavigationBuilder.Fields.OpenWindow"));
        closeRadio = new JRadioButton(BundleUtil.get().getStringLenient("fpmi.NavigationBuilder.Fields.CloseWindow"));

        ButtonGroup bg = new ButtonGroup();
        bg.add(offRadio);
        bg.add(openRadio);
        bg.add(closeRadio);

        JPanel offRadioPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        offRadioPanel.add(offRadio);

        JPanel closeRadioPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        closeRadioPanel.add(closeRadio);

        windowCombo = new JComboBox<>();
        windowCombo.setEditable(true);

        paramModel = new DefaultTableModel(new Object[]{
            BundleUtil.get().getStringLenient("fpmi.NavigationBuilder.Fields.ParamName"),
            BundleUtil.get().getStringLenient("fpmi.NavigationBuilder.Fields.ParamValue")}, 0);
        paramTable = new JTable(paramModel);
        paramTable.setFillsViewportHeight(true);

        // New rows start with an empty name and value; generateScriptFromInfo skips any row whose
        // name is blank, so an added row changes the script only once it is named.
        addParamBtn = new JideButton(new AbstractAction("", VectorIcons.get("add")) {
            public void actionPerformed(ActionEvent e) {
                paramModel.addRow(new Object[]{"", ""});
            }
        });
        removeParamBtn = new JideButton(new AbstractAction("", VectorIcons.get("delete")) {
            public void actionPerformed(ActionEvent e) {
                int row = paramTable.getSelectedRow();
                if (row >= 0) {
                    // The open cell editor is cancelled rather than committed, so its text is not
                    // written into a row that moves under it when the row is removed.
                    if (paramTable.isEditing()) {
                        paramTable.getCellEditor().cancelCellEditing();
                    }
                    paramModel.removeRow(row);
                }
            }
        });
        // Puts a property path in the value cell of the selected parameter.
        valueBtn = new JideButton(new AbstractAction("", VectorIcons.get("property")) {
            public void actionPerformed(ActionEvent e) {
                int row = paramTable.getSelectedRow();
                if (row >= 0) {
                    // The cell's current value seeds the property dialog; the last argument is
                    // false only when the bean is an FPMIWindow.
                    String current = String.valueOf(paramModel.getValueAt(row, 1));
                    String path = propertyDialog().getPropertyPath(getBean(), current,
                        !(getBean() instanceof FPMIWindow));
                    if (path != null) {
                        paramModel.setValueAt(path, row, 1);
                    }
                }
            }
        });
        for (JButton b : new JButton[]{addParamBtn, removeParamBtn, valueBtn}) {
            b.setMargin(new Insets(2, 2, 2, 2));
        }
        valueBtn.setToolTipText(BundleUtil.get().getStringLenient("fpmi.PropertySetBuilder.Actions.BrowseForSetToProperty.Tooltip"));

        qualPanel = new ActionQualPanel(fpmi);

        JPanel p = new JPanel(new MigLayout("fill"));
        p.add(new JLabel(BundleUtil.get().getStringLenient("fpmi.NavigationBuilder.Fields.Window")));
        p.add(windowCombo, "pushx, growx, spanx 2, wrap");
        p.add(new JLabel(BundleUtil.get().getStringLenient("fpmi.NavigationBuilder.Fields.Parameters")), "top");
        p.add(new JScrollPane(paramTable), "push, grow, hmin 80");
        JPanel buttons = new JPanel(new MigLayout("ins 0, flowy"));
        buttons.add(addParamBtn);
        buttons.add(removeParamBtn);
        buttons.add(valueBtn);
        p.add(buttons, "top, wrap");

        ComponentBorderedPanel openPanel = new ComponentBorderedPanel(openRadio, new BorderLayout());
        openPanel.add(p, BorderLayout.CENTER);

        main.add(offRadioPanel);
        main.add(openPanel);
        main.add(closeRadioPanel);
        main.add(qualPanel);

        add(main, BorderLayout.CENTER);

        // The open-only controls start disabled; the EnablerItemListener on the open radio enables
        // and disables them as its selection changes.
        JComponent[] openControls = {windowCombo, paramTable, addParamBtn, removeParamBtn, valueBtn};
        for (JComponent c : openControls) {
            c.setEnabled(false);
        }
        // Disabled at start because "no action" is the selected radio.
        qualPanel.setEnabled(false);

        openRadio.addItemListener(new EnablerItemListener(openControls, false));
        // the qualifiers apply to both actions, so they follow "no action" inversely
        offRadio.addItemListener(e -> qualPanel.setEnabled(!offRadio.isSelected()));

        // The combo, table and qualifier panel are not listened to here; they are attached only by
        // addListeners, so they regenerate the script only after the first updateDisplay.
        offRadio.addItemListener(this);
        openRadio.addItemListener(this);
        closeRadio.addItemListener(this);
    }

    /**
     * Mirrors addListeners member by member, so updateDisplay can select radios, add items and
     * rows without each change calling generateScript.
     */
    private void removeListeners() {
        offRadio.removeItemListener(this);
        openRadio.removeItemListener(this);
        closeRadio.removeItemListener(this);
        windowCombo.removeItemListener(this);
        // The document listener exists only when the combo editor is a text component; the same
        // test guards both adding and removing, so they stay paired.
        if (windowCombo.getEditor().getEditorComponent() instanceof JTextComponent) {
            ((JTextComponent) windowCombo.getEditor().getEditorComponent()).getDocument().removeDocumentListener(editorListener);
        }
        paramModel.removeTableModelListener(this);
        qualPanel.removePropertyChangeListener(ActionQualPanel.CHANGE_PROP, this);
    }

    private void addListeners() {
        offRadio.addItemListener(this);
        openRadio.addItemListener(this);
        closeRadio.addItemListener(this);
        windowCombo.addItemListener(this);
        if (windowCombo.getEditor().getEditorComponent() instanceof JTextComponent) {
            ((JTextComponent) windowCombo.getEditor().getEditorComponent()).getDocument().addDocumentListener(editorListener);
        }
        paramModel.addTableModelListener(this);
        qualPanel.addPropertyChangeListener(ActionQualPanel.CHANGE_PROP, this);
    }

    /**
     * Typing in the combo editor changes its document, not the selected item, so each insert or
     * removal regenerates; attribute-only changes are ignored.
     */
    private final javax.swing.event.DocumentListener editorListener = new javax.swing.event.DocumentListener() {
        public void insertUpdate(javax.swing.event.DocumentEvent e) {
            generateScript();
        }

        public void removeUpdate(javax.swing.event.DocumentEvent e) {
            generateScript();
        }

        public void changedUpdate(javax.swing.event.DocumentEvent e) {
        }
    };

    /**
     * Loads the method node into the form. As in the other builders, the listeners are detached
     * while the form is reset and filled, so loading does not regenerate the script.
     */
    public void updateDisplay() {
        removeListeners();

        // Without a method node the radios are disabled and the form stays at "no action".
        boolean enabled = getMethodNode() != null;
        offRadio.setSelected(true);
        offRadio.setEnabled(enabled);
        qualPanel.setEnabled(false);
        openRadio.setEnabled(enabled);
        closeRadio.setEnabled(enabled);
        qualPanel.setConfirm(null);
        qualPanel.setRoles(null);
        qualPanel.reload();

        // The window list is rebuilt on each load, in alphabetical order; with no app or no window
        // cache it stays empty, but a name can still be typed.
        windowCombo.removeAllItems();
        FPMIApp app = fpmi == null ? null : fpmi.getRoot();
        if (app != null && app.getWindowCache() != null) {
            for (String name : app.getWindowCache().getWindowNamesAlphabetical()) {
                windowCombo.addItem(name);
            }
        }
        windowCombo.setSelectedItem("");
        paramModel.setRowCount(0);

        // Only nodes this builder handles fill the form; any other node leaves it reset to "no
        // action".
        if (getMethodNode() != null && handles(getMethodNode())) {
            Map<String, Object> info = getMethodNode().getBuilderInfo();
            String mode = (String) info.get("nav.mode");
            // Any mode other than close, including a missing key or "open", is loaded as open.
            if (MODE_CLOSE.equals(mode)) {
                closeRadio.setSelected(true);
            } else {
                openRadio.setSelected(true);
                String window = (String) info.get("nav.window");
                windowCombo.setSelectedItem(window == null ? "" : window);

                List<String> names = getList(info, "nav.param.names");
                List<String> values = getList(info, "nav.param.values");
                for (int i = 0; i < names.size(); i++) {
                    // Extra names get an empty value and extra values are dropped. Example: names
                    // [a, b] with values [x] give rows (a, x) and (b, "").
                    paramModel.addRow(new Object[]{names.get(i), i < values.size() ? values.get(i) : ""});
                }
            }
            qualPanel.load(info, PREFIX);
        }

        // Reattached last, so only the user's edits from here on regenerate the script.
        addListeners();
    }

    @SuppressWarnings("unchecked")
    private static List<String> getList(Map<String, Object> info, String key) {
        Object o = info.get(key);
        return o instanceof List ? (List<String>) o : new ArrayList<>();
    }

    /**
     * Builds the Jython for the "nav.*" keys; a null map yields an empty script, and an open or
     * swap without a window yields only an error comment line. Parameter values that are property
     * paths are read from their component; numbers are written as numbers and anything else as a
     * string.
     */
    public static String generateScriptFromInfo(Map<String, Object> info, JComponent bean, BindingRoot root) {
        if (info == null) {
            return "";
        }

        StringBuilder script = new StringBuilder();
        String mode = (String) info.get("nav.mode");
        String window = (String) info.get("nav.window");

        appendWarning(script, "navigation");

        // Close uses neither the window nor the parameters, and the script has no window call to
        // guard.
        if (MODE_CLOSE.equals(mode)) {
            String tab = ActionQualPanel.genScriptHead(script, info, PREFIX);
            script.append(tab).append("system.nav.closeParentWindow(event)\n");
            ActionQualPanel.genScriptTail(script, info, PREFIX);
        } else if (window != null && !window.trim().isEmpty()) {
            String tab = ActionQualPanel.genScriptHead(script, info, PREFIX);

            List<String> names = getList(info, "nav.param.names");
            List<String> values = getList(info, "nav.param.values");
            StringBuilder params = new StringBuilder();
            int count = 0;
            // Only rows with a non-blank name get a variable, and count grows only for those, so
            // the numbers stay consecutive. Example: names [a, "", b] with values [1, x, hello]
            // give param1 = 1 and param2 = u'hello', and the dictionary {'a' : param1, 'b' :
            // param2}.
            for (int i = 0; i < names.size(); i++) {
                String name = names.get(i);
                if (name == null || name.trim().isEmpty()) {
                    continue;
                }
                String value = i < values.size() ? values.get(i) : null;
                String var = "param" + (++count);

                PropertyNode valueNode = null;
                // Only values that isPath accepts are tried as property paths; when resolution
                // throws, valueNode stays null and the value falls to the number or text case.
                if (value != null && isPath(value)) {
                    try {
                        valueNode = getPropertyNode(bean, root, value);
                    } catch (RuntimeException ex) {
                        // a path that can't be resolved is written as text below
                    }
                }
                if (valueNode != null) {
                    buildPropertyReference(script, value, valueNode, null, var, null, tab);
                } else if (value != null && isStringNumber(value)) {
                    script.append(tab).append(var).append(" = ").append(value.trim()).append("\n");
                } else {
                    // Other values, and a missing one as an empty string, pass through quote and
                    // become a unicode string literal.
                    script.append(tab).append(var).append(" = u'").append(quote(value == null ? "" : value)).append("'\n");
                }

                if (params.length() > 0) {
                    params.append(", ");
                }
                params.append("'").append(quote(name.trim())).append("' : ").append(var);
            }

            // The window name is trimmed before quoting, so surrounding spaces typed in the combo
            // do not reach the call.
            String path = quote(window.trim());
            if (MODE_SWAP.equals(mode)) {
                script.append(tab).append("system.nav.swapWindow(event, '").append(path).append("'");
            } else {
                script.append(tab).append("system.nav.openWindow('").append(path).append("'");
            }
            // The dictionary is appended only when at least one parameter was kept, so rows that
            // all have blank names give a call with the window alone.
            if (count > 0) {
                script.append(", {").append(params).append("}");
            }
            script.append(")\n");

            ActionQualPanel.genScriptTail(script, info, PREFIX);
        } else {
            // With no window there is no qualifier head or tail and no call; the script is the
            // warning and this error comment only.
            script.append("# -- ").append(BundleUtil.get().getStringLenient("words.error")).append(" -- ")
                .append(BundleUtil.get().getStringLenient("fpmi.NavigationBuilder.Errors.NoWindow")).append("\n");
        }

        return script.toString();
    }

    /**
     * Regenerates from the form on every edit. "No action" clears the info and sets mode -1, so
     * this builder no longer claims the node.
     */
    protected void generateScript() {
        if (getMethodNode() != null) {
            // Starts at this builder's mode and is changed to -1 only when "no action" is
            // selected.
            int mode = 2;
            HashMap<String, Object> info = new HashMap<>();

            if (openRadio.isSelected()) {
                // The editor text is read first because typed text may not yet have been committed
                // as the selected item.
                Object window = windowCombo.isEditable() && windowCombo.getEditor().getItem() != null
                    ? windowCombo.getEditor().getItem() : windowCombo.getSelectedItem();
                List<String> names = new ArrayList<>();
                List<String> values = new ArrayList<>();
                // Every row is stored, blank names included, so row order survives a reload; blank
                // names are dropped only when the script is built.
                for (int row = 0; row < paramModel.getRowCount(); row++) {
                    Object name = paramModel.getValueAt(row, 0);
                    Object value = paramModel.getValueAt(row, 1);
                    names.add(name == null ? "" : name.toString());
                    values.add(value == null ? "" : value.toString());
                }
                info.put("nav.mode", MODE_OPEN);
                info.put("nav.window", window == null ? "" : window.toString());
                info.put("nav.param.names", names);
                info.put("nav.param.values", values);
                qualPanel.save(info, PREFIX);
            } else if (closeRadio.isSelected()) {
                info.put("nav.mode", MODE_CLOSE);
                qualPanel.save(info, PREFIX);
            } else {
                mode = -1;
                info = null;
            }

            // Each setter marks the node changed only when the value differs, and the maps are
            // compared by content, so an edit that recreates the same settings leaves the node
            // unchanged.
            getMethodNode().setBuilderInfo(info);
            getMethodNode().setBuilderMode(mode);
            // The script is built from the same info map just stored, so the node's script and
            // info always describe the same action.
            getMethodNode().setJythonCode(generateScriptFromInfo(info, getBean(), getBindingRoot()));
            fireNodeUpdated();
        }
    }

    /**
     * Navigation nodes other than the older swap mode, which the script editor builder shows.
     */
    public boolean handles(MethodDescriptorNode node) {
        // A node with mode 2 but no info map is not handled, and swap nodes are left to the script
        // editor builder.
        return node.getBuilderMode() == 2
            && node.getBuilderInfo() != null
            && !MODE_SWAP.equals(node.getBuilderInfo().get("nav.mode"));
    }

    public String getDisplayName() {
        return BundleUtil.i18n("fpmi.NavigationBuilder.Title");
    }

    public Icon getIcon() {
        return VectorIcons.get("window");
    }

    public void itemStateChanged(ItemEvent e) {
        // a radio fires twice when the selection moves; only the newly selected one regenerates
        if (e.getSource() instanceof JRadioButton && e.getStateChange() != ItemEvent.SELECTED) {
            return;
        }
        generateScript();
    }

    /**
     * Every row insert, removal or cell edit rebuilds the whole info map and script.
     */
    public void tableChanged(TableModelEvent e) {
        generateScript();
    }

    /**
     * Registered only for the qualifier panel's CHANGE_PROP, so the roles and confirm settings
     * reach the info map as they are edited.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        generateScript();
    }
}
