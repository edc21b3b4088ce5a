/*
 * A palette model shown as one flat list of groups. Indices 0 to standard-1 hold the immutable
 * groups; after them come mutable custom groups, kept sorted case-insensitively by name, so every
 * list event for a custom group is offset by standardGroups.size(). The constructor loads the
 * built-in groups from palette.xml first, then turns each custom-palettes project resource into a
 * CustomPaletteItemGroup tagged with its ResourcePath. As a ProjectResourceListener, it replaces
 * or drops custom groups when those resources change, matching them by path, and then reconciles
 * the list events. One selected item is tracked through SingleObjectSelectionModel, fed by a
 * listener on the items of standard groups.
 */
package com.garvozo.factorypmi.designer.palette.model;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.import_export.ImportExportHandler;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.gateway.project.ResourceFilter;
import com.garvozo.vision.api.designer.VisionDesignerInterface;
import com.garvozo.vision.api.designer.palette.Palette;
import com.garvozo.vision.api.designer.palette.PaletteItem;
import com.garvozo.vision.api.designer.palette.PaletteItemGroup;

import java.awt.datatransfer.DataFlavor;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.log4j.Logger;

/**
 * A Palette object contains PaletteItemGroups, both standard and custom ones.
 * A single {@link PaletteItem} across all groups may be selected by the user,
 * signifying their interest in interacting with that component type.
 */
public class PaletteImpl extends AbstractListModel implements Palette, ProjectResourceListener {

    /**
     * Used for the resource filter, for loading at startup and as the root of paths given to
     * imported groups.
     */
    public static final ResourceType PALETTE_RESOURCE_TYPE =
            new ResourceType("com.garvozo.vision", "custom-palettes");

    public static DataFlavor PALETTEITEM_DATAFLAVOR;

    static {
        try {
            // The local-objectref MIME type hands over the PaletteItem instance within this JVM
            // rather than serializing it. If the class cannot be resolved, the stack trace is
            // printed and the flavor stays null.
            PALETTEITEM_DATAFLAVOR = new DataFlavor("application/x-java-jvm-local-objectref;class=" +
                    PaletteItem.class.getName(), "PaletteItem", PaletteItem.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    // Start ListModel fields
    List<PaletteItemGroup> standardGroups;
    /**
     * Always kept sorted by name, ignoring case. Every path that adds to or changes this list
     * re-sorts before firing events.
     */
    List<CustomPaletteItemGroup> customGroups;
    // End ListModel fields

    SingleObjectSelectionModel<PaletteItem> selectionModel;
    /**
     * Attached only to groups that land in standardGroups.
     */
    PaletteItemSelectionListener itemSelectionListener;

    List<Action> auxiliaryActions = new ArrayList<Action>();

    /**
     * One handler instance serves every import and export.
     */
    PaletteHandler importExportHandler;

    VisionDesignerInterface visionContext;
    DesignerContext context;

    /**
     * Separate from the list-data listeners, which only hear about group rows.
     */
    PropertyChangeSupport propChangeSupport = new PropertyChangeSupport(this);
    private Logger log = Logger.getLogger("Vision.PaletteModel");

    public PaletteImpl(VisionDesignerInterface visionContext) throws SerializationException {
        this.visionContext = visionContext;
        this.context = visionContext.getDesignerContext();
        standardGroups = new ArrayList<>();
        customGroups = new ArrayList<>();
        this.selectionModel = new SingleObjectSelectionModel<>();
        itemSelectionListener = new PaletteItemSelectionListener();

        importExportHandler = new PaletteHandler();

        // The built-in groups must load first. Custom groups are indexed after them, and the later
        // name checks search standard groups first.
        initializeStaticPaletteGroups();

        // Load the custom palettes alphabetized by name.
        Collection<ProjectResource> customPalettes = context.getProject().getResourcesOfType(PALETTE_RESOURCE_TYPE);
        // Each addGroup call re-sorts, so the order the project returns does not matter. If a
        // resource deserializes to anything other than a CustomPaletteItemGroup, the cast throws
        // and the constructor fails.
        for (ProjectResource customPalette : customPalettes) {
            CustomPaletteItemGroup group =
                    (CustomPaletteItemGroup) context.deserialize(customPalette.getData(), log);
            // The path is set before adding, so later create, modify and delete events can find
            // this group.
            group.setResourcePath(customPalette.getResourcePath());
            addGroup(group);
        }
    }

    protected void initializeStaticPaletteGroups() {
        // The path is resolved relative to this class's package. If it is missing, a
        // RuntimeException stops construction.
        URL url = getClass().getResource("palette.xml");
        if (url == null) {
            throw new RuntimeException("Unable to load "
                    + BundleUtil.get().getPlatformName() + " component palette.");
        }
        PaletteLoader loader = new PaletteLoader(this);
        loader.load(url);
    }

    public void addAuxiliaryAction(Action action) {
        auxiliaryActions.add(action);
        // With a null old value, PropertyChangeSupport always fires, even though the same list
        // instance is passed every time.
        propChangeSupport.firePropertyChange("auxiliaryActions", null, auxiliaryActions);
    }

    public List<Action> getAuxiliaryActions() {
        return auxiliaryActions;
    }

    public Object getElementAt(int index) {
        // For example, with 5 standard groups, index 7 maps to customGroups.get(2).
        if (index < standardGroups.size())
            return standardGroups.get(index);
        else
            return customGroups.get(index - standardGroups.size());
    }

    public int getSize() {
        return standardGroups.size() + customGroups.size();
    }

    /**
     * @return true if a palette item is selected
     */
    public boolean isItemSelected() {
        return selectionModel.isSelected();
    }

    /**
     * @return the currently selected PaletteItem
     */
    public PaletteItem getSelectedItem() {
        return selectionModel.getSelected();
    }

    /**
     * clears the user's selection (in all groups) of a palette item
     */
    public void clearSelection() {
        // The item's own flag is cleared first. If that change reaches the selection listener, the
        // model is already null and the call below does nothing; otherwise it clears the model.
        PaletteItem item = selectionModel.getSelected();
        if (item != null) {
            item.setSelected(false);
            selectionModel.clearSelection();
        }
    }

    /**
     * Affects the enabled state of every component in the palette.
     *
     * @param b true to enable all components.
     */
    public void setEnabled(boolean b) {
        // How the flag reaches each group's items depends on that group's setEnabled.
        for (PaletteItemGroup group : standardGroups) {
            group.setEnabled(b);
        }
        for (PaletteItemGroup group : customGroups) {
            group.setEnabled(b);
        }
    }

    /**
     * Looks up a group in the palette by name, stopping at the first one encountered.
     *
     * @param name the name of the group to find
     * @return the PaletteItemGroup if found, null otherwise
     */
    public PaletteItemGroup getGroup(String name) {
        // Standard groups are searched first, so a custom group with the same name as a standard
        // one is never returned. The comparison is case-sensitive, unlike the custom sort.
        for (PaletteItemGroup group : standardGroups) {
            if (group.getName().equals(name))
                return group;
        }

        for (PaletteItemGroup group : customGroups) {
            if (group.getName().equals(name))
                return group;
        }

        return null;
    }

    /**
     * @param index the group index to retrieve
     * @return the group at index
     */
    public PaletteItemGroup getGroupAt(int index) {
        if (index < standardGroups.size())
            return standardGroups.get(index);
        else
            return customGroups.get(index - standardGroups.size());
    }

    /**
     * Adds a new group to the palette
     *
     * @param name the name of the new group to create and add
     * @return the newly created group
     */
    public PaletteItemGroup addGroup(String name) {
        // A DefaultPaletteItemGroup is immutable, so this group lands among the standard groups
        // and gets selection tracking.
        DefaultPaletteItemGroup group = new DefaultPaletteItemGroup(name);
        group.setIcon(IconUtil.getIcon("component_green"));
        addGroup(group);
        return group;
    }

    /**
     * isMutable decides which list a group joins. Immutable groups are appended and their
     * selectable items are watched. Mutable groups must be CustomPaletteItemGroup, or the cast
     * throws. A null group is ignored.
     */
    public synchronized void addGroup(PaletteItemGroup group) {
        if (group != null) {
            if (!group.isMutable()) {
                itemSelectionListener.registerGroup(group);
                int size = standardGroups.size();
                standardGroups.add(group);
                fireIntervalAdded(this, size, size);
            } else {
                int size = customGroups.size();
                customGroups.add((CustomPaletteItemGroup) group);
                // After sorting, the new group can sit anywhere. So every earlier custom row is
                // reported changed, and one row is reported added at the end. With 4 standard and
                // 2 custom groups: changed 4..5, added 6..6.
                sortCustomGroups();
                // With no custom groups before this one, the range would run backwards (4..3), so
                // it is skipped.
                if (size > 0)
                    fireContentsChanged(this, standardGroups.size(), standardGroups.size() + size - 1);
                fireIntervalAdded(this, standardGroups.size() + size, standardGroups.size() + size);
            }
        }
    }

    private void sortCustomGroups() {
        customGroups.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
    }

    /**
     * Appends an increasing counter to the original name until no group matches. For example,
     * "Tools", with "Tools" and "Tools 1" taken, becomes "Tools 2". On an immutable group with a
     * taken name, setName throws UnsupportedOperationException.
     */
    public void sanitizeName(PaletteItemGroup group) {
        String startName = group.getName();
        int i = 1;
        while (getGroup(group.getName()) != null) {
            group.setName(startName + " " + i++);
        }
    }

    public List<CustomPaletteItemGroup> getCustomPalettes() {
        // A copy, so callers can't add, remove or reorder groups in the palette's own list. The
        // group objects themselves are shared.
        return new ArrayList<CustomPaletteItemGroup>(customGroups);
    }

    /**
     * Removes a group from the palette.
     *
     * @param group the group to remove
     */
    public synchronized void removeGroup(PaletteItemGroup group) {
        int index = standardGroups.indexOf(group);
        if (index > -1) {
            // Only standard groups were registered with the selection listener, so custom removal
            // below has nothing to detach.
            itemSelectionListener.deRegisterGroup(group);
            this.standardGroups.remove(index);
            fireIntervalRemoved(this, index, index);
        }
        else {
            index = customGroups.indexOf(group);
            if (index > -1) {
                customGroups.remove(index);
                // The custom index is offset past the standard rows.
                fireIntervalRemoved(this, standardGroups.size() + index, standardGroups.size() + index);
            }
        }
    }

    /**
     * Groups that are not mutable are silently ignored. The duplicate check covers every group, so
     * passing the group's current name also throws, because getGroup finds the group itself.
     */
    public void rename(PaletteItemGroup paletteItemGroup, String newName) {
        if(paletteItemGroup.isMutable()) {
            if (getGroup(newName) != null) {
                throw new IllegalArgumentException("Duplicate name: " + newName);
            }
            CustomPaletteItemGroup group = (CustomPaletteItemGroup) paletteItemGroup;
            int idx1 = customGroups.indexOf(group);
            group.setName(newName);
            sortCustomGroups();
            int idx2 = customGroups.indexOf(group);
            // A list event fires only when the sort moved the group. Then the whole custom range
            // is reported changed. Otherwise, the new name shows only through the group's own name
            // property event.
            if(idx1 != idx2) {
                fireContentsChanged(this, standardGroups.size(), standardGroups.size() + customGroups.size() - 1);
            }
        }
    }

    @Nonnull
    public ResourceFilter getResourceFilter() {
        // Limits resource events received by this listener to custom palettes.
        return ResourceFilter.newBuilder().addResourceType(PALETTE_RESOURCE_TYPE).build();
    }

    public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
        context.getStatusBar().setMessage("Updating custom palettes...");
        // Only operations whose resource type belongs to the com.garvozo.vision module count.
        // Their paths are compared with each group's ResourcePath.
        List<ResourcePath> removedIds = signatures.stream()
                .filter(op -> "com.garvozo.vision".equals(op.getResourceId().getResourceType().getModuleId()))
                .map(ChangeOperation.DeleteResourceOperation::getResourceId)
                .map(ProjectResourceId::getResourcePath)
                .collect(Collectors.toList());

        int origSize = customGroups.size();

        boolean modified = false;
        // Walks backwards, so removing index i does not shift the entries still to be checked.
        for(int i = customGroups.size() - 1; i >=0; i--) {
            CustomPaletteItemGroup group = customGroups.get(i);
            if(removedIds.contains(group.getResourcePath())) {
                customGroups.remove(i);
                modified = true;
            }
        }

        if (modified) {
            fireModifiedEvents(origSize);
        }
        context.getStatusBar().setMessage("");
    }

    public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
        context.getStatusBar().setMessage("Updating custom palettes...");
        // Created and modified resources take the same replace path through update.
        update(resources.stream()
                .filter(op -> "com.garvozo.vision".equals(op.getResourceId().getResourceType().getModuleId()))
                .map(ChangeOperation.CreateResourceOperation::getResource)
                .collect(Collectors.toList()));
    }

    public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
        update(resources.stream()
                .filter(op -> "com.garvozo.vision".equals(op.getResourceId().getResourceType().getModuleId()))
                .map(ChangeOperation.ModifyResourceOperation::getResource)
                .collect(Collectors.toList()));
    }

    /**
     * Every resource is handled as a replace. The first group with the same ResourcePath, if there
     * is one, is dropped, and a group freshly deserialized from the resource's data is appended. A
     * new resource therefore adds a group and a changed one swaps it. If deserialization fails,
     * the error is shown and that path has no group afterwards.
     */
    public void update(List<ProjectResource> changed) {
        context.getStatusBar().setMessage("Updating custom palettes...");
        int origSize = customGroups.size();
        for (ProjectResource resource : changed) {
            Iterator<CustomPaletteItemGroup> iter = customGroups.iterator();
            while (iter.hasNext()) {
                if (Objects.equals(iter.next().getResourcePath(), resource.getResourcePath())) {
                    iter.remove();
                    break;
                }
            }

            try {
                CustomPaletteItemGroup group =
                        (CustomPaletteItemGroup) visionContext.getDesignerContext().deserialize(resource.getData(), log);
                group.setResourcePath(resource.getResourcePath());
                customGroups.add(group);
            }
            catch (SerializationException ex) {
                ErrorUtil.showError(ex);
            }
        }

        // Events fire whenever resources were given, even if the list ended up the same. Sorting
        // happens inside fireModifiedEvents.
        if(changed.size() > 0) {
            fireModifiedEvents(origSize);
        }
        context.getStatusBar().setMessage("");
    }

    /**
     * Sorts, then reports the rows present both before and after as changed, and the size
     * difference as a tail added or removed. With 3 standard groups and 4 custom before and 2
     * after: changeEnd = 3+2-1 = 4, so rows 3..4 are changed and 5..6 removed. With 0 before and 2
     * after: changeEnd = 2, below 3, so no change event, and 3..4 are added.
     */
    private void fireModifiedEvents(int origSize) {
        sortCustomGroups();
        int newSize = customGroups.size();
        int changeEnd = standardGroups.size() + Math.min(origSize, newSize) - 1;
        if(changeEnd >= standardGroups.size())
            fireContentsChanged(this, standardGroups.size(), changeEnd);

        if(origSize > newSize) {
            fireIntervalRemoved(this, standardGroups.size() + newSize, standardGroups.size() + origSize - 1);
        }
        else if (origSize < newSize) {
            fireIntervalAdded(this, standardGroups.size() + origSize, standardGroups.size() + newSize - 1);
        }
    }

    @Override
    public String toString() {
        return standardGroups.toString();
    }

    /**
     * Keeps the selection model and the items' selected flags in step, so at most one watched item
     * is selected at a time. processingEvent skips events that arrive while one is being handled,
     * such as previous.setSelected(false) reporting back here synchronously.
     */
    private class PaletteItemSelectionListener implements PropertyChangeListener, ListDataListener {

        boolean processingEvent = false;

        public void propertyChange(PropertyChangeEvent evt) {
            if (!processingEvent) {
                processingEvent = true;
                try {
                    PaletteItem item = (PaletteItem) evt.getSource();
                    // Registered only for the selected property, so the new value is expected to
                    // be a Boolean.
                    boolean selected = (Boolean) evt.getNewValue();
                    PaletteItem previous = selectionModel.getSelected();
                    // A new item being selected deselects the previous one and takes its place.
                    // The current item being deselected clears the model. Deselecting any other
                    // item is ignored.
                    if (previous != null) {
                        if (selected) {
                            if (previous != item) {
                                previous.setSelected(false);
                                selectionModel.setSelected(item);
                            }
                        }
                        else if (previous == item) {
                            selectionModel.setSelected(null);
                        }
                    }
                    else if (selected) {
                        selectionModel.setSelected(item);
                    }
                } finally {
                    processingEvent = false;
                }
            }
        }

        /**
         * Only selectable items are watched for selection. The list-data listener lets later
         * membership changes trigger revalidate.
         */
        void registerGroup(PaletteItemGroup group) {
            for (int i = 0; i < group.getSize(); i++) {
                if(group.getPaletteItem(i).isSelectable()) {
                    group.getPaletteItem(i).addPropertyChangeListener("selected", this);
                }
            }
            group.addListDataListener(this);
        }

        void deRegisterGroup(PaletteItemGroup group) {
            for (int i = 0; i < group.getSize(); i++) {
                if(group.getPaletteItem(i).isSelectable()) {
                    group.getPaletteItem(i).removePropertyChangeListener("selected", this);
                }
            }
            group.removeListDataListener(this);
        }

        /**
         * Removing before adding keeps a repeated revalidate from stacking registrations on items
         * already watched, and picks up newly added items. Items no longer in the group are not
         * reached.
         */
        private void revalidate(PaletteItemGroup group) {
            for (int i = 0; i < group.getSize(); i++) {
                group.getPaletteItem(i).removePropertyChangeListener("selected", this);
                group.getPaletteItem(i).addPropertyChangeListener("selected", this);
            }
        }

        public void contentsChanged(ListDataEvent e) {
            revalidate((PaletteItemGroup)e.getSource());
        }

        public void intervalAdded(ListDataEvent e) {
            revalidate((PaletteItemGroup)e.getSource());
        }

        public void intervalRemoved(ListDataEvent e) {
            revalidate((PaletteItemGroup)e.getSource());
        }
    }



    /**
     * Holds at most one object and notifies ChangeListeners only when the selection really
     * changes. The eq check handles nulls and then falls back to identity and equals.
     */
    public static class SingleObjectSelectionModel<R> {
        /**
         * Created on first fire and reused, since its source is always this model.
         */
        protected transient ChangeEvent changeEvent = null;
        protected EventListenerList listenerList = new EventListenerList();

        private R object = null;

        public SingleObjectSelectionModel() {}

        public R getSelected() {
            return object;
        }

        public void setSelected(R obj) {
            if (!eq(object, obj)) {
                object = obj;
                fireStateChanged();
            }
        }

        private boolean eq(R x, R y) {
            if (x == null && y == null)
                return true;
            else if (x == null || y == null)
                return false;
            else if (x == y)
                return true;
            else
                return x.equals(y);
        }

        public void clearSelection() {
            setSelected(null);
        }

        public boolean isSelected() {
            return object != null;
        }

        /**
         * Adds a ChangeListener to the model's listener list.
         *
         * @param l the ChangeListener to add
         */
        public void addChangeListener(ChangeListener l) {
            listenerList.add(ChangeListener.class, l);
        }


        /**
         * Removes a ChangeListener from the model's listener list.
         *
         * @param l the ChangeListener to remove
         */
        public void removeChangeListener(ChangeListener l) {
            listenerList.remove(ChangeListener.class, l);
        }


        /**
         * Runs each ChangeListener's stateChanged method.
         */
        protected void fireStateChanged() {
            Object[] listeners = listenerList.getListenerList();
            // EventListenerList stores class/listener pairs. Stepping back two at a time from the
            // last pair visits listeners in reverse order of registration.
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == ChangeListener.class) {
                    if (changeEvent == null) {
                        changeEvent = new ChangeEvent(this);
                    }
                    ((ChangeListener)listeners[i + 1]).stateChanged(changeEvent);
                }
            }
        }
    }

    public SingleObjectSelectionModel<PaletteItem> getSelectionModel() {
        return selectionModel;
    }

    /**
     * On export, each chosen custom group goes into the serializer. On import, each root object is
     * renamed if needed, given a path under the custom-palettes root and added to the palette.
     */
    private class PaletteHandler implements ImportExportHandler<CustomPaletteItemGroup> {

        public String getExtension() {
            return "vpal";
        }

        public String getFileDescription() {
            return "fpmi.Palette.Export.FileTypeDesc";
        }

        public String getFileSelectionInstructions() {
            return null;
        }

        public String getItemName() {
            return "fpmi.Palette.Export.ItemType";
        }

        public String getObjectSelectionInstructions() {
            return null;
        }

        public String getObjectSelectionWarning() {
            return null;
        }

        public void onBeforeImport(XMLDeserializer deserializer) {
        }

        public boolean onExport(XMLSerializer serializer, List<CustomPaletteItemGroup> objects) {
            for (CustomPaletteItemGroup item : objects) {
                serializer.addObject(item);
            }
            // false when no groups were chosen.
            return objects.size() > 0;
        }

        public void onImportDone(DeserializationContext context) {
            for (Object o : context.getRootObjects()) {
                PaletteItemGroup g = (PaletteItemGroup) o;

                // Renaming comes first, so the resource path below is built from the final, unique
                // name.
                PaletteImpl.this.sanitizeName(g);
                try {
                    ResourcePath id =
                            PaletteImpl.PALETTE_RESOURCE_TYPE.rootPath().getChild(g.getName());
                    ((CustomPaletteItemGroup) g).setResourcePath(id);
                    PaletteImpl.this.addGroup(g);
                } catch (Exception ex) {
                    ErrorUtil.showError("Error getting new resource id", ex);
                }
            }
        }
    }

    public PaletteHandler getImportExportHandler() {
        return importExportHandler;
    }

    /**
     * Within this class, auxiliaryActions is the only property fired through this support.
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propChangeSupport.removePropertyChangeListener(propertyName, listener);
    }
}
