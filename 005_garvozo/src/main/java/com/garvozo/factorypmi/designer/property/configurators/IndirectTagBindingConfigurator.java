/*
 * Edits an indirect tag binding in the designer: a tag path template whose {n} placeholders are
 * filled at runtime from numbered window property references. Each edit to the path field
 * re-parses it, and the reference table gains or drops rows to match the placeholders present.
 * init loads an existing indirect adapter into the field and table. tryCommit collects the field,
 * table, color and option values into a config for the static bind. bind validates that config and
 * resolves each reference to a listener descriptor. It then builds a UDT or plain indirect
 * adapter, chosen by the target property's type, and installs it on the interaction controller in
 * place of the old one.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.application.binding.AbstractPropertyAdapter;
import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.IndirectTagBindingAdapter;
import com.garvozo.factorypmi.application.binding.IndirectUDTTagAdapter;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.PropertyListenerDescriptor;
import com.garvozo.factorypmi.application.binding.UDTProperty;
import com.garvozo.factorypmi.application.binding.interchange.IndirectTagBindingConfig;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.application.components.util.ColorStateTable;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.util.gui.BalloonTipLabel;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.client.util.gui.tablelayout.TableLayout;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceAction;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.jidesoft.swing.JideSplitPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.beans.FeatureDescriptor;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.BadLocationException;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>This configurator provides a way of binding to tags dynamically. You can provide a tag path "template",
 * referencing "windows properties", with parts of the path stored on the properties.
 */
public class IndirectTagBindingConfigurator extends AbstractConfigurator implements BindingNamspaceKeys {
    JTextField pathField;
    RefTable refTable;
    ColorStateConfig colorConfig;
    JPanel colorPanel;
    SimpleBoundTagConfigurator.TagBindingOptionsPanel optionsPanel;
    private InsertPropertyAction insertPropAction;
    /**
     * True when init found no indirect adapter to load; only then does displayed pre-fill the path
     * from a tag selected elsewhere.
     */
    boolean startupEmpty;

    /**
     * Builds the UI; init calls it only while optionsPanel is still null, so the same components
     * are reused and cleared on later inits.
     */
    protected void initComponents() {
        this.pathField = new JTextField(30);
        this.pathField.setFont(new Font("Monospaced", Font.PLAIN, 12));
        TagReferenceAction browseTagAction = new TagReferenceAction(TextlikeComponent.of(pathField), null,
            () -> TagSelectionTreePanel.fullBrowseTree(context));
        // Overrides setText so a chosen property is not typed into the path: a placeholder "{n}"
        // with the next free reference number goes in at the caret, and the property path is
        // stored under that number. For example, with refs 1 and 3 in the table, "{4}" is inserted
        // and the path is stored for 4.
        this.insertPropAction = new InsertPropertyAction(getVisionContext(), TextlikeComponent.of(pathField)) {
            protected void setText(String s) {
                int nextIdx = refTable.getNextIndex();
                int caret = pathField.getCaretPosition();
                try {
                    // The insert must come first: its document event adds a blank row for nextIdx,
                    // and setPathForIdx ignores indexes not already in the table.
                    pathField.getDocument().insertString(caret, "{" + nextIdx + "}", null);
                    // Note: no need to update ref table here; it will be updated when doc event fires
                    refTable.setPathForIdx(nextIdx, s);
                }
                catch (BadLocationException e) {
                    // shouldn't happen...
                    e.printStackTrace();
                }
            }
        };
        // Empty delimiters make the action pass the bare property path to setText, which supplies
        // its own braces around the index instead.
        this.insertPropAction.setOpenDelim("");
        this.insertPropAction.setCloseDelim("");
        // The path field spans the fill column and the first preferred column; the two buttons sit
        // in columns 3 and 5 with 5-pixel gaps between.
        JPanel pathPanel = new JPanel(new TableLayout(new double[][]{
            {TableLayout.FILL, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED},
            {TableLayout.PREFERRED},
        }));
        pathPanel.add(this.pathField, "0,0,1,0");
        pathPanel.add(new IconButton(browseTagAction), "3,0");
        pathPanel.add(new IconButton(insertPropAction), "5,0");
        pathPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 8, 8));

        this.refTable = new RefTable(getVisionContext());
        this.refTable.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));

        JPanel main = new JPanel(new MigLayout("ins 8 8 0 8, wrap 1", "[grow,fill]"));

        BalloonTipLabel tip = new BalloonTipLabel("" +
            "<html>An <i>Indirect Tag Binding</i> lets you bind to a tag dynamically, where parts " +
            "of the tag's path are defined by properties on your window. For instance, you could " +
            "bind to <code>[source]tanks/tank<b>{1}</b>_SP</code>, and then define that <b>{1}</b> " +
            "refers to <code>{Root Container.TankNumber}</code></p>",
            3
        );
        main.add(tip, "width 100%,gapbottom 10px,hidemode 3");

        main.add(HeaderLabel.forKey(
            "fpmi.Configurators.IndirectTagBindingConfigurator.TagPath.Header"));
        main.add(pathPanel);
        main.add(HeaderLabel.forKey(
            "fpmi.Configurators.IndirectTagBindingConfigurator.References.Header"));
        main.add(this.refTable);

        this.optionsPanel = new SimpleBoundTagConfigurator.TagBindingOptionsPanel();
        this.colorConfig = new ColorStateConfig(true, true, getVisionContext().getCurrentPrefs());
        // Starts from a new ColorStateTable built from the default mapping in preferences rather
        // than the preference object itself.
        colorConfig.setColorStateTable(new ColorStateTable((ColorStateTable) getVisionContext().getCurrentPrefs()
            .getObject("color.mapping.default")));
        this.colorPanel = CommonUI.wrapInTitledPanel(this.colorConfig, "fpmi.ColorStateConfig.Header");

        JideSplitPane splitPane = new JideSplitPane(0);
        splitPane.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        splitPane.add(main);
        splitPane.add(this.colorPanel);
        splitPane.add(this.optionsPanel);

        setLayout(new BorderLayout());
        add(splitPane, BorderLayout.CENTER);

        // Keeps the reference table in step with every edit of the path text, whether typed,
        // inserted by the property action or set by init and displayed.
        this.pathField.getDocument().addDocumentListener(new DocumentListener() {
            private void upd() {
                // Ends any open cell edit before the rebuild, so a typed value reaches the map and
                // is not applied to a row the update has shifted or removed.
                refTable.stopTableEditing();
                refTable.update(pathField.getText());
            }

            public void changedUpdate(DocumentEvent e) {
                upd();
            }

            public void insertUpdate(DocumentEvent e) {
                upd();
            }

            public void removeUpdate(DocumentEvent e) {
                upd();
            }
        });
    }

    /**
     * Loads the configurator for one bound property. It clears the state left by a previous use,
     * then fills the field and table when the current adapter is one of the two indirect kinds.
     */
    public void init(VisionDesignerImpl context, Component bean, String propName, PropertyAdapter adapter,
                     InteractionController controller) {

        super.init(context, bean, propName, adapter, controller);
        if (this.optionsPanel == null) {
            initComponents();
        }
        Class targetType = BindUtilities.getPropertyType(getDestPD());
        this.pathField.setText("");
        this.refTable.reset();
        // Re-roots the property tree at the currently selected container and points its output
        // back at the path field.
        this.insertPropAction.reset(TextlikeComponent.of(pathField));

        if (adapter instanceof IndirectTagBindingAdapter) {
            this.startupEmpty = false;
            IndirectTagBindingAdapter itba = (IndirectTagBindingAdapter) adapter;
            // Setting the text fires the listener first, which fills the empty table with blank
            // rows. init then replaces the map with the saved paths, and update adds blanks for
            // unsaved placeholders and drops saved refs the path no longer uses.
            this.pathField.setText(IndirectTagBindingAdapter.pathToString(itba.getPathParts()));
            this.refTable.init(itba.getReferences());
            this.refTable.update(this.pathField.getText());

            // Only paint targets carry a color mapping; a saved table is used when present,
            // otherwise a new one from the default preference.
            if (SimpleBoundTagConfigurator.isPaint(targetType)) {
                ColorStateTable cst = itba.getColorMappingTable();
                if (cst != null) {
                    this.colorConfig.setColorStateTable(new ColorStateTable(cst));
                }
                else {
                    this.colorConfig.setColorStateTable(
                        new ColorStateTable((ColorStateTable) getVisionContext().getCurrentPrefs().getObject("color.mapping.default")));
                }
            }
        } else if (adapter instanceof IndirectUDTTagAdapter) {
            this.startupEmpty = false;
            IndirectUDTTagAdapter itba = (IndirectUDTTagAdapter) adapter;
            this.pathField.setText(IndirectTagBindingAdapter.pathToString(itba.getPathParts()));
            this.refTable.init(itba.getReferences());
            this.refTable.update(this.pathField.getText());
        }
        else {
            this.startupEmpty = true;
        }

        // This visibility also decides in tryCommit whether a color table is committed at all.
        colorPanel.setVisible(SimpleBoundTagConfigurator.isPaint(targetType));
        optionsPanel.init(getDestPD(), adapter);
    }

    /**
     * Pre-fills a new binding with the tag path from the shared namespace's "selectedTag"; meta
     * nodes are skipped. Setting the text also rebuilds the reference table through the document
     * listener.
     */
    public void displayed() {
        if (this.startupEmpty && getSharedNamespace().containsKey("selectedTag")) {
            BrowseTreeNode node = (BrowseTreeNode) getSharedNamespace().get("selectedTag");
            if (node != null && !node.isMetaNode()) {
                this.pathField.setText(node.getTagPath().toStringFull());
            }
        }
    }

    /**
     * Stops any cell edit so in-cell text is counted, then passes the table's own map, not a copy,
     * into the config.
     */
    public boolean tryCommit() {
        refTable.stopTableEditing();
        String path = pathField.getText();
        Map<Integer, String> references = refTable.getReferencePaths();
        // A hidden color panel commits a null color table.
        ColorStateTable colorStateTable = colorPanel.isVisible() ? colorConfig.getColorStateTable() : null;
        IndirectTagBindingConfig config = new IndirectTagBindingConfig(
            path,
            references,
            optionsPanel.isBidirectional(),
            optionsPanel.getFallbackDelay(),
            optionsPanel.isOverlayOptOut(),
            colorStateTable
            );

        return bind(getBindContext(), config);
    }

    /**
     * Validates the config in three steps: parse the path, resolve every reference, then check
     * each placeholder has a reference. On any failure it shows an error and returns false. All of
     * this runs before removePropertyAdapter, so a failed bind leaves the existing binding in
     * place.
     */
    public static boolean bind(BindingContext context, IndirectTagBindingConfig config) {
        BindingRoot bindingRoot = context.getBindingRoot();
        InteractionController controller = bindingRoot.getInteractionController();
        IndirectTagBindingAdapter.IndirectTagPathNode[] nodes;

        try {
            nodes = IndirectTagBindingAdapter.parseIndirect(config.path);
        }
        catch (ParseException pe) {
            ErrorUtil.showError("The indirect path is invalid. Found problem: '" +
                pe.getMessage() + "' at location: " + pe.getErrorOffset());
            return false;
        }

        // The first blank or unresolvable reference stops the loop; a blank reference 2 shows
        // "Please provide a property path for reference #2".
        Map<Integer, PropertyListenerDescriptor> plds = new HashMap<>(config.references.size());

        try {
            for (Map.Entry<Integer, String> entry : config.references.entrySet()) {
                String propPath = entry.getValue();

                if (StringUtils.isBlank(propPath)) {
                    throw new IllegalArgumentException(
                        String.format("Please provide a property path for reference #%s", entry.getKey()));
                }

                PropertyListenerDescriptor pld = BindUtilities.getPLDForPath(bindingRoot, propPath);
                plds.put(entry.getKey(), pld);
            }
        }
        catch (Exception ex) {
            ErrorUtil.showError(ex.getMessage());
            return false;
        }

        // Now, make sure that we have all the property references that are needed to fulfill this config.
        for (IndirectTagBindingAdapter.IndirectTagPathNode node : nodes) {
            // A node with a null string is a placeholder. References the path never uses pass this
            // check; only missing ones fail.
            if (node.getString() == null && !plds.containsKey(node.getRefIdx())) {
                ErrorUtil.showError("Property reference for index " + node.getRefIdx() + " not defined.");
                return false;
            }
        }

        // At this point we can reasonably assume that the configuration has been validated thoroughly
        // and we're good to bind!
        FeatureDescriptor property = context.getProperty();
        Component component = context.getComponent();
        Class propertyType = BindUtilities.getPropertyType(property);
        controller.removePropertyAdapter(component, property.getName());
        AbstractPropertyAdapter propertyAdapter;

        // UDT properties get IndirectUDTTagAdapter with no color mapping. Every other type gets
        // IndirectTagBindingAdapter with the config's color table, which is null when the color
        // panel was hidden.
        if (propertyType == UDTProperty.class) {
            IndirectUDTTagAdapter adapter = new IndirectUDTTagAdapter();
            adapter.setBidirectional(config.bidirectional);
            adapter.setFallbackDelay(config.fallbackDelay);
            adapter.setOverlayOptOut(config.overlayOptOut);

            // Each resolved descriptor is attached to the new adapter, both as its adapter and as
            // its interaction listener.
            for (PropertyListenerDescriptor pld : plds.values()) {
                pld.setAdapter(adapter);
                pld.setInteractionListener(adapter);
            }
            adapter.setPathParts(nodes);
            adapter.setReferences(plds);
            propertyAdapter = adapter;
        }
        else {
            IndirectTagBindingAdapter adapter = new IndirectTagBindingAdapter();
            adapter.setBidirectional(config.bidirectional);
            adapter.setFallbackDelay(config.fallbackDelay);
            adapter.setOverlayOptOut(config.overlayOptOut);
            adapter.setColorMappingTable(config.colorStateTable);

            for (PropertyListenerDescriptor pld : plds.values()) {
                pld.setAdapter(adapter);
                pld.setInteractionListener(adapter);
            }
            adapter.setPathParts(nodes);
            adapter.setReferences(plds);
            propertyAdapter = adapter;
        }

        // The adapter is initialised for the property and component before the controller installs
        // it under the property's name.
        initializeNewPropertyAdapter(propertyAdapter, property, component);
        controller.setPropertyAdapter(component, property.getName(), propertyAdapter);
        return true;
    }

    /**
     * Claims both indirect adapter kinds, matching the two loading branches in init.
     */
    public boolean handlesType(PropertyAdapter adapter) {
        return (adapter instanceof IndirectTagBindingAdapter) || (adapter instanceof IndirectUDTTagAdapter);
    }

    public DynamicDataConfigurator.BindingCategory getBindingCategory() {
        return DynamicDataConfigurator.BindingCategory.Tag;
    }

    /////////////////////////////////
    // -- inner class RefTable -- //
    /////////////////////////////////
    static class RefTable extends JPanel {
        VisionDesignerImpl fpmi;
        JTable table;
        RefTableModel tableModel;
        private InsertPropertyAction choosePropAction;
        private TextlikeComponent choosePropCallback;

        RefTable(VisionDesignerImpl fpmi) {
            super(new BorderLayout());
            this.fpmi = fpmi;
            initComponents();
        }

        void initComponents() {
            this.tableModel = new RefTableModel();
            this.table = new JTable(this.tableModel);
            this.table.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
            this.table.getColumnModel().getColumn(0).setPreferredWidth(10);
            this.table.getColumnModel().getColumn(1).setPreferredWidth(150);
            this.table.setFont(new Font("Monospaced", Font.PLAIN, 12));

            // Lets InsertPropertyAction write into the selected row instead of a text component;
            // the action shown calls only setText and requestFocus, never getText.
            this.choosePropCallback = new TextlikeComponent() {
                public Component getInternalComponent() {
                    return table;
                }

                public void setText(String s) {
                    // An open editor would otherwise write its own value over the chosen path when
                    // it stops later.
                    stopTableEditing();
                    int selRow = table.getSelectedRow();
                    if (selRow != -1) {
                        // The row's index is read from column 0; with no selection nothing
                        // changes.
                        int idx = (Integer) tableModel.getValueAt(selRow, 0);
                        tableModel.setPathForIdx(idx, s);
                    }
                }

                public String getText() { throw new UnsupportedOperationException(); }
                public void requestFocus() {}
            };
            this.choosePropAction = new InsertPropertyAction(fpmi, choosePropCallback);
            this.choosePropAction.putValue(Action.NAME, "Choose Property");
            this.choosePropAction.setOpenDelim("");
            this.choosePropAction.setCloseDelim("");
            // Stays disabled until a row is selected; the selection listener below toggles it.
            this.choosePropAction.setEnabled(false);

            add(new JScrollPane(this.table), BorderLayout.CENTER);

            JToolBar tbar = new JToolBar(SwingConstants.VERTICAL);
            tbar.setFloatable(false);
            tbar.setRollover(true);
            tbar.add(CommonUI.createAccessoryButton(this.choosePropAction));

            add(tbar, BorderLayout.EAST);
            table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    choosePropAction.setEnabled(table.getSelectedRow() != -1);
                }
            });
        }

        /**
         * Commits the editor's value through setValueAt; if the editor refuses, the edit is
         * cancelled and discarded, so the table is never left editing when the model is rebuilt.
         */
        public void stopTableEditing() {
            if (table.isEditing()) {
                if (!table.getCellEditor().stopCellEditing()) {
                    table.getCellEditor().cancelCellEditing();
                }
            }
        }

        public void init(Map<Integer, PropertyListenerDescriptor> plds) {
            tableModel.init(plds);
        }

        public void reset() {
            tableModel.reset();
            this.choosePropAction.reset(this.choosePropCallback);
        }

        public Map<Integer, String> getReferences() {
            Map<Integer, String> paths = tableModel.refMap;
            return paths;
        }

        /**
         * Returns the live map, not a copy; changes by callers show in the table.
         */
        public Map<Integer, String> getReferencePaths() {
            return tableModel.refMap;
        }

        /**
         * Gaps are never reused: the next index is one past the largest present.
         */
        public int getNextIndex() {
            return tableModel.getNextIndex();
        }

        public void setPathForIdx(int idx, String path) {
            tableModel.setPathForIdx(idx, path);
        }

        public void update(String pathText) {
            tableModel.update(pathText);
        }

        public void update(List<IndirectTagBindingAdapter.IndirectTagPathNode[]> nodeList) {
            tableModel.update(nodeList);
        }

        private class RefTableModel extends AbstractTableModel {
            /**
             * Maps reference index to property path, with "" for placeholders not yet assigned.
             * sortedKeys holds the same keys in ascending order and gives the row order, so it is
             * rebuilt whenever the keys change.
             */
            Map<Integer, String> refMap;
            List<Integer> sortedKeys;

            /**
             * The immutable empty list is safe here because sortedKeys is only ever replaced,
             * never added to.
             */
            public void reset() {
                refMap = new HashMap<>();
                sortedKeys = Collections.emptyList();
                this.fireTableDataChanged();
            }

            public void init(Map<Integer, PropertyListenerDescriptor> plds) {
                refMap = new HashMap<>(plds.size());
                for (Map.Entry<Integer, PropertyListenerDescriptor> entry : plds.entrySet()) {
                    String path = entry.getValue().getPath();
                    refMap.put(entry.getKey(), path);
                }
                sortedKeys = new ArrayList<>(refMap.keySet());
                Collections.sort(sortedKeys);
                this.fireTableDataChanged();
            }

            // takes the raw tag path string, parses it and delegates to other update method
            public void update(String pathText) {
                // if the path is invalid it could have intermediate states since the user may be in mid-edit..
                // we get an exception in that case, which we'll just ignore until it parses and we get our
                // ref. information. What we do NOT want is to clear the information in this table
                try {
                    // Text that fails to parse leaves the table as it was.
                    IndirectTagBindingAdapter.IndirectTagPathNode[] nodes = IndirectTagBindingAdapter.parseIndirect(pathText);
                    update(nodes);
                }
                catch (ParseException pe) { /* ignore */}
            }

            /**
             * New placeholders get blank paths, indexes still present keep theirs, and all others
             * are removed. For example, {1:"A",2:"B"} with path "x{2}y{5}" becomes {2:"B",5:""}.
             * Literal nodes, with a non-null string, are ignored.
             */
            public void update(IndirectTagBindingAdapter.IndirectTagPathNode[] nodes) {
                Set<Integer> presentIndexes = new HashSet<>();
                for (IndirectTagBindingAdapter.IndirectTagPathNode node : nodes) {
                    if (node.getString() == null) {
                        int idx = node.getRefIdx();
                        presentIndexes.add(idx);
                        if (!refMap.containsKey(idx)) {
                            refMap.put(idx, "");
                        }
                    }
                }
                // retainAll on the key set removes the dropped entries from the map itself.
                refMap.keySet().retainAll(presentIndexes);
                sortedKeys = new ArrayList<>(refMap.keySet());
                Collections.sort(sortedKeys);
                this.fireTableDataChanged();
            }

            /**
             * Same as the single-path update, but across several paths; an index stays if any of
             * them uses it.
             */
            public void update(List<IndirectTagBindingAdapter.IndirectTagPathNode[]> nodeList) {
                Set<Integer> presentIndexes = new HashSet<>();
                for (IndirectTagBindingAdapter.IndirectTagPathNode[] nodes : nodeList) {
                    for (IndirectTagBindingAdapter.IndirectTagPathNode node : nodes) {
                        if (node.getString() == null) {
                            int idx = node.getRefIdx();
                            presentIndexes.add(idx);
                            if (!refMap.containsKey(idx)) {
                                refMap.put(idx, "");
                            }
                        }
                    }
                }
                refMap.keySet().retainAll(presentIndexes);
                sortedKeys = new ArrayList<>(refMap.keySet());
                Collections.sort(sortedKeys);
                this.fireTableDataChanged();
            }

            /**
             * Keys [1,2,7] give 8; an empty table gives 1.
             */
            public int getNextIndex() {
                if (sortedKeys.size() == 0) {
                    return 1;
                } else {
                    return sortedKeys.get(sortedKeys.size() - 1) + 1;
                }
            }

            public int getColumnCount() { return 2; }

            /**
             * refMap is null until reset or init runs, so the table shows no rows before then.
             */
            public int getRowCount() { return (refMap == null) ? 0 : refMap.size(); }

            public Object getValueAt(int row, int col) {
                if (col == 0) {    return sortedKeys.get(row);}
                if (col == 1) {return refMap.get(sortedKeys.get(row)); }
                return null;
            }

            public Class<?> getColumnClass(int col) {
                return (col == 0) ? Integer.class : String.class;
            }

            public String getColumnName(int col) {
                return (col == 0) ?  "Ref. #" : "Property Path";
            }

            /**
             * Only the path column is editable; the index column is derived from the path text.
             */
            public boolean isCellEditable(int row, int col) { return col == 1; }

            /**
             * Indexes not already in the map are ignored, so a path can only be set for
             * placeholders already in the text.
             */
            public void setPathForIdx(int idx, String path) {
                if (refMap.containsKey(idx)) {
                    refMap.put(idx, path);
                    fireTableDataChanged();
                }
            }

            /**
             * The row is mapped to its index through sortedKeys, which matches the displayed
             * order.
             */
            public void setValueAt(Object value, int row, int col) {
                if (col == 1) {
                    refMap.put(sortedKeys.get(row), (String) value);
                }
            }
        }
    }
}
