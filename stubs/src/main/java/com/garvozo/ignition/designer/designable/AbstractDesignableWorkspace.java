// Stand-in for the host platform: a workspace of tabs, each a design panel showing one designable
// container (or an editor tab for one resource), with the selected items of the selected container
// and a current design tool. Containers are kept by their resource path; listeners hear of opened,
// closed and selected containers and of selection changes.
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.designable.tools.SelectionTool;
import com.garvozo.ignition.designer.i18n.DesignerLocalizationManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedWorkspaceListener;
import com.jidesoft.action.CommandBar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.beans.Beans;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

public abstract class AbstractDesignableWorkspace extends JTabbedPane implements ResourceWorkspace {
    protected final DesignerContext designerContext;
    protected final Map<DesignableContainer, DesignPanel> openContainers = new LinkedHashMap<>();
    /** The workspace's component: this tabbed pane in front, other layers (an app root) behind. */
    protected final JPanel rootLayerPanel;
    protected final LoggerEx log;

    private final List<DesignableWorkspaceListener> listeners = new CopyOnWriteArrayList<>();
    private final List<TabbedWorkspaceListener> tabbedListeners = new CopyOnWriteArrayList<>();
    private final Map<com.garvozo.ignition.common.resourcecollection.ResourcePath, ResourceEditor<?>> editors = new LinkedHashMap<>();

    private List<JComponent> selectedItems = new ArrayList<>();
    private DesignableContainer selectedContainer;
    private IDesignTool selectionTool;
    private IDesignTool currentTool;
    private boolean designTime = true;
    private ISelectionControl selectionControls;
    private DesignPanel selectionControlsPanel;

    protected AbstractDesignableWorkspace(DesignerContext context) {
        this.designerContext = context;
        this.log = newLogger();
        rootLayerPanel = new JPanel(new FillLayout());
        rootLayerPanel.add(this);
        addChangeListener(e -> onTabSelected());
    }

    /** Lays every child over the whole panel. */
    private static class FillLayout implements LayoutManager {
        public void addLayoutComponent(String name, Component comp) {
        }

        public void removeLayoutComponent(Component comp) {
        }

        public java.awt.Dimension preferredLayoutSize(Container parent) {
            java.awt.Dimension d = new java.awt.Dimension();
            for (Component c : parent.getComponents()) {
                java.awt.Dimension p = c.getPreferredSize();
                d.width = Math.max(d.width, p.width);
                d.height = Math.max(d.height, p.height);
            }
            return d;
        }

        public java.awt.Dimension minimumLayoutSize(Container parent) {
            return new java.awt.Dimension();
        }

        public void layoutContainer(Container parent) {
            for (Component c : parent.getComponents()) {
                c.setBounds(0, 0, parent.getWidth(), parent.getHeight());
            }
        }
    }

    // ---- resource workspace ----

    public DesignerContext getDesignerContext() {
        return designerContext;
    }

    public JComponent getWorkspace() {
        return rootLayerPanel;
    }

    public MenuBarMerge getMenu() {
        return null;
    }

    public List<CommandBar> getToolbars() {
        return Collections.emptyList();
    }

    public Collection<ResourceWorkspaceFrame> getFrames() {
        return Collections.emptyList();
    }

    /** The menu a right click on the selected items shows; null for none. */
    public JPopupMenu getSelectionPopupMenu(List<JComponent> items) {
        return null;
    }

    /** What the designer's Edit menu (copy, cut, paste, delete) works through; null for none. */
    public Object getEditActionHandler() {
        return null;
    }

    public void onActivation() {
    }

    public void onDeactivation() {
    }

    protected LoggerEx newLogger() {
        return LoggerEx.newBuilder().build(getClass());
    }

    // ---- design time ----

    public boolean isDesignTime() {
        return designTime;
    }

    public void setDesignTime(boolean designTime) {
        boolean old = this.designTime;
        this.designTime = designTime;
        Beans.setDesignTime(designTime);
        firePropertyChange("designTime", old, designTime);
        // Preview shows the windows in the preview language chosen at design time (a locale change
        // only when it is another one).
        DesignerLocalizationManager languages = designerContext.getLocalizationManager();
        if (!designTime && !languages.getPreviewLocale().equals(languages.getCurrentLocale())) {
            languages.setCurrentLocale(languages.getPreviewLocale());
        }
    }

    public boolean isZoomingEnabled() {
        return true;
    }

    // ---- tools ----

    protected IDesignTool newSelectionTool() {
        return new SelectionTool();
    }

    public SelectionTool getSelectionTool() {
        if (selectionTool == null) {
            selectionTool = newSelectionTool();
        }
        return (SelectionTool) selectionTool;
    }

    public IDesignTool getCurrentTool() {
        if (currentTool == null) {
            currentTool = getSelectionTool();
            currentTool.install(getSelectedDesignPanel());
        }
        return currentTool;
    }

    /** Makes the tool the current one (the selection tool is current until another is set). */
    public void setCurrentTool(IDesignTool tool) {
        IDesignTool old = getCurrentTool();
        if (old == tool) {
            return;
        }
        if (old != null) {
            old.uninstall();
        }
        currentTool = tool;
        if (tool != null) {
            tool.install(getSelectedDesignPanel());
        }
        invalidateSelectionControls();
        onCurrentToolChanged(old, tool);
    }

    protected void onCurrentToolChanged(IDesignTool oldTool, IDesignTool newTool) {
    }

    /** The controls the current tool shows around the selection on the panel, or null. */
    public ISelectionControl getSelectionControls(DesignPanel panel) {
        if (panel == null || panel != getSelectedDesignPanel() || selectedItems.isEmpty()) {
            return null;
        }
        if (selectionControls == null || selectionControlsPanel != panel) {
            IDesignTool tool = getCurrentTool();
            List<JComponent> relevant = new ArrayList<>();
            for (JComponent c : selectedItems) {
                if (tool.isRelevantFor(c)) {
                    relevant.add(c);
                }
            }
            ISelectionControl controls = relevant.isEmpty() ? null : tool.newSelectionControl();
            if (controls != null) {
                controls.initialize(panel, panel.getDesignable(), getItemDelegate(panel.getDesignable()), relevant);
            }
            selectionControls = controls;
            selectionControlsPanel = panel;
        }
        return selectionControls;
    }

    /** Builds the controls around the selection again (after the tool's handles changed). */
    public void refreshSelectionControls() {
        invalidateSelectionControls();
    }

    private void invalidateSelectionControls() {
        if (selectionControls != null) {
            selectionControls.uninstall();
        }
        selectionControls = null;
        selectionControlsPanel = null;
        DesignPanel panel = getSelectedDesignPanel();
        if (panel != null) {
            panel.getInteractionLayer().repaint();
        }
    }

    // ---- containers ----

    public abstract DesignableDelegate getItemDelegate(DesignableContainer container);

    /** Opens the container in a tab of its own, or selects its tab when it is open already. */
    public void open(DesignableContainer container) {
        DesignPanel panel = openContainers.get(container);
        if (panel == null) {
            panel = new DesignPanel(this, container);
            openContainers.put(container, panel);
            Object icon = ((JComponent) container).getClientProperty("dc.icon");
            addTab(((Component) container).getName(), icon instanceof Icon ? (Icon) icon : null, panel);
            ((Component) container).addPropertyChangeListener("name", tabTitles);
            for (DesignableWorkspaceListener l : listeners) {
                l.containerOpened(container);
            }
        }
        setSelectedComponent(panel);
        if (selectedContainer != container) {
            onTabSelected();
        }
    }

    /** A container's tab is titled with its name. */
    private final java.beans.PropertyChangeListener tabTitles = e -> {
        int index = indexOfComponent(openContainers.get((DesignableContainer) e.getSource()));
        if (index >= 0) {
            setTitleAt(index, String.valueOf(e.getNewValue()));
        }
    };

    /** Closes the container's tab unless onBeforeClose refuses. */
    public void close(DesignableContainer container) {
        DesignPanel panel = openContainers.get(container);
        if (panel == null || !onBeforeClose(container)) {
            return;
        }
        if (container == selectedContainer) {
            setSelectedItems(new JComponent[0]);
        }
        openContainers.remove(container);
        ((Component) container).removePropertyChangeListener("name", tabTitles);
        remove(panel);
        ((Component) container).getParent().remove((Component) container);
        onClose(container);
        for (DesignableWorkspaceListener l : listeners) {
            l.containerClosed(container);
        }
        if (container == selectedContainer) {
            selectedContainer = null;
            onTabSelected();
        }
    }

    /** Asked before a container closes; false keeps it open. */
    protected boolean onBeforeClose(DesignableContainer container) {
        return true;
    }

    /** Told after a container closed. */
    public void onClose(DesignableContainer container) {
    }

    public boolean isOpen(DesignableContainer container) {
        return openContainers.containsKey(container);
    }

    public boolean isOpen(ResourcePath path) {
        return findDesignableContainer(path) != null;
    }

    public DesignableContainer findDesignableContainer(ResourcePath path) {
        for (DesignableContainer c : openContainers.keySet()) {
            if (Objects.equals(c.getResourcePath(), path)) {
                return c;
            }
        }
        return null;
    }

    public List<DesignableContainer> getOpenContainers() {
        return new ArrayList<>(openContainers.keySet());
    }

    public DesignableContainer getSelectedContainer() {
        return selectedContainer;
    }

    public void setSelectedContainer(DesignableContainer container) {
        DesignPanel panel = openContainers.get(container);
        if (panel != null) {
            setSelectedComponent(panel);
        }
    }

    public DesignPanel getSelectedDesignPanel() {
        Component c = getSelectedComponent();
        return c instanceof DesignPanel ? (DesignPanel) c : null;
    }

    private void onTabSelected() {
        DesignPanel panel = getSelectedDesignPanel();
        DesignableContainer container = panel == null ? null : panel.getDesignable();
        if (container != selectedContainer) {
            setSelectedItems(new JComponent[0]);
            selectedContainer = container;
            if (currentTool != null) {
                currentTool.uninstall();
                currentTool.install(panel);
            }
            invalidateSelectionControls();
            for (DesignableWorkspaceListener l : listeners) {
                l.containerSelected(container);
            }
        }
        ResourceEditor<?> editor = getSelectedComponent() instanceof ResourceEditor ? (ResourceEditor<?>) getSelectedComponent() : null;
        for (TabbedWorkspaceListener l : tabbedListeners) {
            l.editorSelected(editor);
        }
    }

    // ---- selection ----

    /** The selected items, in selection order (a copy the caller may change). */
    public List<JComponent> getSelectedItems() {
        return new ArrayList<>(selectedItems);
    }

    public int getSelectedItemsCount() {
        return selectedItems.size();
    }

    public void setSelectedItems(JComponent... items) {
        setSelectedItems(Arrays.asList(items));
    }

    public void setSelectedItems(List<JComponent> items) {
        List<JComponent> newSelection = new ArrayList<>();
        for (JComponent c : items) {
            if (c != null && !newSelection.contains(c)) {
                newSelection.add(c);
            }
        }
        if (newSelection.equals(selectedItems)) {
            return;
        }
        for (JComponent c : selectedItems) {
            c.removeComponentListener(selectionMoves);
            c.removePropertyChangeListener(selectionChanges);
        }
        selectedItems = newSelection;
        for (JComponent c : selectedItems) {
            c.addComponentListener(selectionMoves);
            c.addPropertyChangeListener(selectionChanges);
        }
        invalidateSelectionControls();
        fireSelectionChanged();
    }

    /** The controls around the selection follow its items when they move or change size. */
    private final java.awt.event.ComponentListener selectionMoves = new java.awt.event.ComponentAdapter() {
        @Override
        public void componentMoved(java.awt.event.ComponentEvent e) {
            componentResized(e);
        }

        @Override
        public void componentResized(java.awt.event.ComponentEvent e) {
            DesignPanel panel = getSelectedDesignPanel();
            if (panel != null) {
                panel.getInteractionLayer().repaint();
            }
        }
    };

    /** And when their properties change: a shape moves within its Swing bounds (its whole parent's). */
    private final java.beans.PropertyChangeListener selectionChanges = e -> selectionMoves.componentResized(null);

    private void fireSelectionChanged() {
        List<JComponent> copy = Collections.unmodifiableList(new ArrayList<>(selectedItems));
        for (DesignableWorkspaceListener l : listeners) {
            l.itemSelectionChanged(copy);
        }
    }

    public void addDesignableWorkspaceListener(DesignableWorkspaceListener listener) {
        listeners.add(listener);
    }

    public void removeDesignableWorkspaceListener(DesignableWorkspaceListener listener) {
        listeners.remove(listener);
    }

    // ---- hooks of the design panels ----

    public IGridSettings getGridSettings() {
        return null;
    }

    public boolean restrictMovementToParentBounds() {
        return false;
    }

    public int getAcceptableDropActions(DropTargetDragEvent event) {
        return DnDConstants.ACTION_NONE;
    }

    public JComponent findDropTarget(List<JComponent> itemsUnderDrop, DropTargetDragEvent event) {
        return null;
    }

    public boolean handleDrop(Object droppedOn, DropTargetDropEvent event) {
        return false;
    }

    public void handleDoubleClick(Point point) {
    }

    public void handleEditClick(Point point) {
    }

    public void paintInteractionLayerLow(Graphics2D g, DesignableContainer container) {
    }

    public void paintInteractionLayerHigh(Graphics2D g, DesignableContainer container) {
    }

    public void onEditorPaint(DesignPanel panel, Graphics g) {
    }

    public Color getEditorBackground() {
        return Color.WHITE;
    }

    // ---- resource editor tabs ----

    /** Shows the editor in a tab of its own (or the open editor of its resource), and loads it. */
    public void openEditor(ResourceEditor<?> editor) {
        ResourceEditor<?> open = editors.get(editor.getResourcePath());
        if (open == null) {
            editors.put(editor.getResourcePath(), editor);
            editor.load();
            addTab(editor.getTabTitle(), editor.getTabIcon(), editor);
            open = editor;
        }
        setSelectedComponent(open);
    }

    public boolean isEditorOpen(com.garvozo.ignition.common.resourcecollection.ResourcePath path) {
        return editors.containsKey(path);
    }

    public ResourceEditor<?> getEditor(com.garvozo.ignition.common.resourcecollection.ResourcePath path) {
        return editors.get(path);
    }

    /** Selects the tab of the resource's editor when it is open; false when it is not. */
    public boolean selectEditor(com.garvozo.ignition.common.resourcecollection.ResourcePath path) {
        ResourceEditor<?> editor = editors.get(path);
        if (editor != null) {
            setSelectedComponent(editor);
            return true;
        }
        return false;
    }

    /** Writes the editor's changes to its resource. */
    public void commitEditor(com.garvozo.ignition.common.resourcecollection.ResourcePath path) {
        ResourceEditor<?> editor = editors.get(path);
        if (editor != null) {
            editor.commit();
        }
    }

    /** Closes the resource's editor, committing its changes first when asked to. */
    public void closeEditor(com.garvozo.ignition.common.resourcecollection.ResourcePath path, boolean commit) {
        ResourceEditor<?> editor = editors.remove(path);
        if (editor != null) {
            if (commit) {
                editor.commit();
            }
            remove(editor);
            editor.dispose();
        }
    }

    public void addTabbedWorkspaceListener(TabbedWorkspaceListener listener) {
        tabbedListeners.add(listener);
    }

    public void removeTabbedWorkspaceListener(TabbedWorkspaceListener listener) {
        tabbedListeners.remove(listener);
    }
}
