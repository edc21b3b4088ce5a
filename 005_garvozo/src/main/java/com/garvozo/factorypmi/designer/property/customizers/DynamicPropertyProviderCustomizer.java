/*
 * Swing customizer that edits the custom (dynamic) properties of a single
 * MutableDynamicPropertyProvider by hosting a CustomPropertyEditPanel. The no-argument tryCommit
 * stops cell editing, snapshots the edit into an undo action and commits it. The five-argument
 * tryCommit does the commit itself: it validates names, confirms removal of dependent bindings,
 * and takes adapters off. It then renames properties, replaces the provider's property map, fires
 * change events and reinstalls or restarts adapters. renameProperty moves a property's binding,
 * its interactions and its style column to a new name. main is a standalone demo of a tree combo
 * box used as a JTable cell editor.
 */
package com.garvozo.factorypmi.designer.property.customizers;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.DynamicPropertyProvider;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.InteractionDescriptor;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.PropertyInteractionDescriptor;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.application.components.PMIChart;
import com.garvozo.factorypmi.application.components.util.ComponentVisitor;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.client.binding.MutableDynamicPropertyProvider;
import com.garvozo.vision.api.client.binding.StyleProvider;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;
import com.garvozo.vision.api.designer.beans.VisionCustomizer;
import com.jidesoft.combobox.TreeExComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * <code>DynamicPropertyProviderCustomizer</code> provides customization to
 * {@link MutableDynamicPropertyProvider} components.
 *
 */
public class DynamicPropertyProviderCustomizer extends JPanel implements VisionCustomizer, VisionCustomizer.DisplayListener {
    public final static CustomizerDescriptor VALUE_DESCRIPTOR = new CustomizerDescriptor(
            DynamicPropertyProviderCustomizer.class, "Custom Properties", "customizer-dynamic-command", null, "Add and remove custom properties for the selected component.", null);
    static final KeyStroke ESCAPE = KeyStroke.getKeyStroke("ESCAPE");
    /**
     * Used with matches(), so the whole name must be letters, digits or underscores; "my prop" is
     * rejected for its space.
     */
    private static final Pattern validPattern = Pattern.compile("\\w+");
    /**
     * These are the property types offered in the edit panel; init narrows charts to Dataset
     * alone.
     */
    protected final static Class[] ALL_CLASSES = {Integer.class, Long.class, Short.class, Float.class, Double.class,
                                                  Boolean.class, String.class, Color.class, Date.class, Dataset.class};

    protected final static Class[] DATASET_ONLY = {Dataset.class};
    protected MutableDynamicPropertyProvider provider = null;
    protected DesignerContext context;
    private CustomPropertyEditPanel editPanel;

    JDialog owner;

    /**
     * Checks run in this order: syntax, then a clash with a standard bean property of the
     * provider's class, then a repeat within the set. The caller adds each name to the set only
     * after it passes, which is how later duplicates are caught.
     */
    public static void checkDynamicPropertyName(DynamicPropertyProvider provider, String name, Set<String> collisionDetection) throws IllegalArgumentException {
        if (name == null || !validPattern.matcher(name).matches())
            throw new IllegalArgumentException(String.format("Property name \"%s\" is invalid.", name));
        if (DynamicPropertyUtil.classHasProperty(provider.getClass(), name))
            throw new IllegalArgumentException(String.format("Property name \"%s\" is invalid; it is the name of a standard property for this component.", name));
        if (collisionDetection.contains(name))
            throw new IllegalArgumentException(String.format("Property name \"%s\" is invalid; it is used more than once.", name));
    }

    public void setContext(DesignerContext context) {
        this.context = context;
    }

    public void setOwner(JDialog dlg) {
        owner = dlg;
    }

    public boolean externalScroll() {
        return false;
    }

    public void cancel() {

    }

    /**
     * A single bean is wrapped in a one-element list, so setObjects handles both entry points.
     */
    public void setObject(Object bean) {
        List<Object> v = new ArrayList<Object>(1);
        v.add(bean);
        setObjects(v);
    }

    @SuppressWarnings("unchecked")
    public void setObjects(List beans) {
        // Only a list of exactly one MutableDynamicPropertyProvider builds the edit panel;
        // anything else shows a message label.
        if (beans.size() != 1)
            add(CommonUI.createLabel("Cannot edit custom properties for more (or less) than one object at a time."));
        else if (beans.get(0) instanceof MutableDynamicPropertyProvider) {
            MutableDynamicPropertyProvider provider = (MutableDynamicPropertyProvider)beans.get(0);
            if (owner != null)
                initTitle(owner);
            this.provider = provider;
            init();
        }
        else
            add(CommonUI.createLabel("Error - this object does not support custom properties."));
    }

    protected void initTitle(JDialog owner) {
        if (provider != null && provider instanceof Component) {
            owner.setTitle("Custom Properties for " + ((Component)provider).getName());
        }
        else
            owner.setTitle("Custom Properties");
    }

    protected void init() {
        Class[] classOpts = ALL_CLASSES;
        if (provider instanceof PMIChart)
            classOpts = DATASET_ONLY;       
        editPanel = new CustomPropertyEditPanel(context, provider, getProperties(provider), classOpts,false);
        setLayout(new BorderLayout());
        add(editPanel, BorderLayout.CENTER);
        setBorder(new EmptyBorder(0,5,5,5));
        setPreferredSize(new Dimension(450, 300));
    }

    /**
     * Returns a snapshot of the map's values, or an empty array when the provider has no map.
     */
    protected static DynamicPropertyDescriptor[] getProperties(MutableDynamicPropertyProvider provider) {
        List<DynamicPropertyDescriptor> list = new ArrayList<DynamicPropertyDescriptor>();
        if (provider.getDynamicProps() != null)
            list.addAll(provider.getDynamicProps().values());
        return list.toArray(new DynamicPropertyDescriptor[list.size()]);
    }

    public void notifyDisplayed() {
        if (editPanel != null)
            editPanel.focus();
    }

    protected void stopTableEditing() {
        editPanel.stop();
    }

    protected List<DPDProxy> getNewPropertyList() {
        return editPanel.getNewPropertyList();
    }

    protected HashSet<DPDProxy> getRemovedPropertySet() {
        return editPanel.getRemovedPropertySet();
    }

    protected ArrayList<CustomPropertyEditPanel.PropertyAdapterConfig> getRemovedPropertyAdapterList() {
        return editPanel.getRemovedPropertyAdapterList();
    }

    protected void initCollisionList(Set<String> collisionDetection) {
    }

    /**
     * Nothing on the component changes until every name has passed validation and the user has
     * confirmed any binding loss. After that it removes adapters, renames, replaces the whole
     * property map, fires events, and finally reinstalls and restarts adapters. It returns false
     * when it aborts.
     */
    public boolean tryCommit(MutableDynamicPropertyProvider provider, List<DPDProxy> newPropertyList,
                             Component parentComponent, DesignerContext context, ArrayList<CustomPropertyEditPanel.PropertyAdapterConfig> undoRemovePropertyAdapterCongigs) {
        JComponent target = (JComponent)provider;
        InteractionController ic = DynamicPropertyUtil.getInteractionController(target);
        // toDelete starts as every current name, and each name the new list keeps is taken out.
        // For example, current {a,b,c} with a new list of a unchanged and b renamed to d leaves
        // {c}.
        Set<String> toDelete = new HashSet<String>();
        for (DynamicPropertyDescriptor dpd : getProperties(provider)) {
            toDelete.add(dpd.getName());
        }

        Set<String> collisionDetection = new HashSet<String>();

        // Reserved names pre-seed the collision set, so a property with such a name is rejected as
        // "used more than once".
        Set<String> reserved = (Set) ((JComponent)provider).getClientProperty("reserved-property-names");
        if (reserved != null)
            collisionDetection.addAll(reserved);

        // The first invalid name shows an error and aborts the whole commit before any change is
        // made.
        for (DPDProxy proxy : newPropertyList) {
            String name = proxy.read().getName();
            try {
                checkDynamicPropertyName(provider, name, collisionDetection);
            }
            catch (IllegalArgumentException e) {
                // show the problem in a dialog
                ErrorUtil.showError(e.getMessage());
                return false;
            }
            collisionDetection.add(name);
            // For a rename the old name is kept off toDelete, because renameProperty moves its
            // binding instead of dropping it.
            if (proxy.isRenamed())
                toDelete.remove(proxy.original.getName());
            else
                toDelete.remove(name);
        }

        // Bindings that depend on the deleted names are collected so the user can be warned before
        // they are removed.
        Set<PropertyAdapter> brokenAdapters = new HashSet<PropertyAdapter>();
        for(String del : toDelete) {
            brokenAdapters.addAll(DynamicPropertyUtil.getDependencies(provider, del, toDelete));
        }
        if (brokenAdapters.size() > 0) {
            // Any answer other than TRUE cancels the commit, and at this point nothing has been
            // modified.
            if (!Boolean.TRUE.equals(ErrorUtil.showConfirm(parentComponent, "<html><body style=\"width:300px;\">Properties have been " +
                    "removed that are used by bindings. By continuing, the following bindings will be " +
                    "removed:" + DynamicPropertyUtil.listToHTML(brokenAdapters) + "Are you sure you " +
                    "want to continue?", "Confirm")))
                return false;
        }
        // This is checked only after the confirm dialog. Bindings on not-bindable properties are
        // removed only after this check.
        if (ic == null) {
            ErrorUtil.showError("Cannot find interaction controller.");
            return false;
        }
        for (DPDProxy proxy : newPropertyList) {
            // The value is cast to Boolean and compared by identity with Boolean.TRUE, so a
            // missing flag keeps the binding.
            if ((Boolean) proxy.read().getValue("not-bindable") == Boolean.TRUE)
                ic.removePropertyAdapter((Component)provider, proxy.read().getName());
        }
        for(PropertyAdapter pa : brokenAdapters) {
            ic.removePropertyAdapter(pa.getTarget(), pa.getTargetPropertyName());
        }
        for(String del : toDelete) {
            ic.removePropertyAdapter((Component)provider, del);
        }

        Map<String, PropertyAdapter> adaptersToReinstall = new HashMap<String, PropertyAdapter>();
        List<PropertyAdapter> adaptersToRestart = new ArrayList<PropertyAdapter>();
        // A renamed property's adapter is detached and kept for reinstalling under the new name.
        // Other adapters are shut down so that setting the new map does not drive them, and they
        // are started again at the end.
        for (DPDProxy proxy : newPropertyList) {
            if (proxy.isRenamed()) {
                PropertyAdapter pa = renameProperty(target, proxy.original.getName(), proxy.modified.getName());
                if (pa != null) // this will be the non-null when there's a set adapter when DPDs are edited/renamed
                    adaptersToReinstall.put(proxy.modified.getName(), pa);
            } else {
                // pause this property's adapter; it is restarted once the props are set
                PropertyAdapter pa = ic.getPropertyAdapter(target, proxy.getName());
                if (pa != null) {
                    pa.shutdown();
                    adaptersToRestart.add(pa);
                }
            }
        }

        // Names that existed before and were not edited are collected so that no change event
        // fires for them.
        Set<String> unchanged = new HashSet<String>();
        TreeMap<String,DynamicPropertyDescriptor> map = new TreeMap<String,DynamicPropertyDescriptor>();
        for (DPDProxy proxy : newPropertyList) {
            if (!proxy.isNew() && !proxy.isModified()) {
                // unmodified (i.e. not changed. new props aren't modified).
                // after the next block, the value of this prop won't change.
                unchanged.add(proxy.read().getName());
            }
            // The TreeMap keeps properties sorted by name; names are already unique because of the
            // collision check.
            map.put(proxy.read().getName(), proxy.read());
        }

        // An empty edit clears the map to null instead of storing an empty map.
        provider.setDynamicProps(map.isEmpty() ? null : map);

        new ComponentVisitor.UDTInitVisitor(context).visit(target);

        // fire off PropertyChangeEvents for new and modified props
        for(DynamicPropertyDescriptor prop : map.values()) {
            if (!unchanged.contains(prop.getName())) {
                // Events report null as the old value for new and changed properties alike.
                DynamicPropertyUtil.firePropertyChange(target, prop.getName(), null, prop.getValue());
            }
        }

        // This is only non-null on undo. Each stored binding is put back, and a failing one is
        // skipped without stopping the rest.
        if (undoRemovePropertyAdapterCongigs != null) {
            for(CustomPropertyEditPanel.PropertyAdapterConfig config : undoRemovePropertyAdapterCongigs) {
                if (config != null) {
                    try {
                        ic.setPropertyAdapter(config.getComponent(), config.getPropertyName(), config.getPropertyAdapter());
                    }
                    catch(Exception e) {
                        continue;
                    }
                }
            }
        }

        // Renamed bindings are set after the new property map exists, keyed by the new name.
        for (Map.Entry<String, PropertyAdapter> entry : adaptersToReinstall.entrySet()) {
            ic.setPropertyAdapter((Component)provider, entry.getKey(), entry.getValue());
        }

        for (PropertyAdapter pa : adaptersToRestart) {
            pa.startup();
        }


        // notify listeners later that the bean was updated
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                firePropertyChange("updatedBean", null, null);
            }
        });

        return true;
    }

    /**
     * Cell editing is stopped first, so a value still being typed is included. The undo action is
     * built before the commit so its old list reflects the edit proxies as they were before
     * committing. It is registered only when the commit succeeds and the edit actually changed
     * something. With no provider there is nothing to commit, and it returns true.
     */
    public boolean tryCommit() {

        if (provider != null) {
            stopTableEditing();
            DynamicPropertyEditUndoAction dynamicPropertyEdits =  new DynamicPropertyEditUndoAction(context,
                    this,
                    getNewPropertyList(),
                    getRemovedPropertySet(),
                    getRemovedPropertyAdapterList(),
                    provider);
      boolean commitSuccesful = tryCommit(provider, getNewPropertyList(), this, context,null);
      if(commitSuccesful && dynamicPropertyEdits.undoNeeded())
        UndoManager.getInstance().add(dynamicPropertyEdits);
      return commitSuccesful;
        }
        return true;
    }

    /**
     * Rename a property. This also moves a binding on the renamed property to the new name,
     * reconnects interactions that use it as their source, and renames it in the styles of
     * a StyleProvider.
     */
    public static PropertyAdapter renameProperty(Component source, String oldName, String newName) {
        // Returns null when there is no interaction controller or no binding on the old name.
        InteractionController ic = DynamicPropertyUtil.getInteractionController(source);
        PropertyAdapter adapter = null;

        if (ic != null) {
            adapter = ic.getPropertyAdapter(source, oldName);
            if (adapter != null) {
                ic.removePropertyAdapter(source, oldName);
                adapter.setTargetPropertyName(newName);
                // the adapter is not set here; the caller reinstalls it under the new name.
            }

            // Interactions fed by the old property are disconnected, pointed at the new name and
            // connected again.
            InteractionDescriptor[] descs = ic.getInteractionDescriptorsWithSource(source);
            if (descs != null) {
                for(InteractionDescriptor id : descs) {
                    if (id instanceof PropertyInteractionDescriptor) {
                        PropertyInteractionDescriptor pid = (PropertyInteractionDescriptor)id;
                        if (pid.getSourceProperty() != null && pid.getSourceProperty().equals(oldName)) {
                            pid.disconnect();
                            pid.setSourceProperty(newName);
                            pid.connect();
                        }
                    }
                }
            }
        }

        if (source instanceof StyleProvider) {
            final Dataset oldDataset = ((StyleProvider)source).getStyles();
            if (oldDataset != null) {

                // The names and types are copied into new lists so the old dataset's lists are not
                // changed.
                List<String> columnNames = new ArrayList<String>(oldDataset.getColumnNames());
                final List<Class<?>> columnTypes = new ArrayList<Class<?>>(oldDataset.getColumnTypes());
                // The column named after the old property is renamed. For example,
                // columns [old, style] become [newName, style], and the rows stay as they were.
                int idx = columnNames.indexOf(oldName);
                if (idx >= 0)
                    columnNames.set(idx, newName);
                // The new dataset takes its rows from the old dataset under the renamed columns.
                final BasicDataset newDataset = new BasicDataset(columnNames, columnTypes, oldDataset);
                // the styles are set later on the event queue
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        ((StyleProvider)source).setStyles(newDataset);
                    }
                });
            }
        }

        return adapter;
    }

    /**
     * Opens a window with a two-column table whose second column is edited through a tree combo
     * box of three nodes.
     */
    public static void main(String[] args) {
        final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Root"),
                test1 = new DefaultMutableTreeNode("Test1"),
                test2 = new DefaultMutableTreeNode("Test2"),
                test3 = new DefaultMutableTreeNode("Test3");
        root.add(test1);
        root.add(test2);
        root.add(test3);

        final DefaultTreeModel model = new DefaultTreeModel(root);
        final TreeExComboBox combo = new TreeExComboBox(model);
        combo.setKeepPopupSize(true);

        TableModel tableModel = new DefaultTableModel(new Object[][]{
                {"Row 1", new TreePath(model.getPathToRoot(test1))},
                {"Row 2", new TreePath(model.getPathToRoot(test2))},
                {"Row 3", new TreePath(model.getPathToRoot(test3))}},
                new Object[]{"A", "B"}) {
            @Override
            public Class<?> getColumnClass(int c) {
                // Column B reports TreePath, so the TreePath default editor, the tree combo,
                // applies to it.
                return (c == 0) ? String.class : TreePath.class;
            }
        };

        final JTable table = new JTable(tableModel);
        table.setDefaultEditor(TreePath.class, new DefaultCellEditor(combo));


        final JPanel pane = new JPanel(new BorderLayout());
        pane.add(new JScrollPane(table), BorderLayout.CENTER);


        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setContentPane(pane);
        frame.setSize(300, 300);
        frame.setVisible(true);
    }
}
