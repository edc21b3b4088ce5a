package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.factorypmi.application.binding.Adapter;
import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.components.util.ComponentVisitor;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.vision.api.client.components.model.ComponentLifecycle;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Undo entry for components added to, or deleted from, their containers. It is built while the
 * components are in place (right after an add, right before a delete) and records where each one
 * sits: its container, its z-order position and the binding root that holds its adapters. Taking
 * the components out keeps the adapters of each one and of its children, which putting them back
 * registers again, so bindings and event handlers survive an undo.
 */
public class DeleteOrAddUndoAction implements UndoManager.UndoAction {

    private final WindowWorkspace workspace;
    private final String verb;
    private final boolean add;
    private final List<Entry> entries = new ArrayList<>();

    /**
     * @param container  the container of the components, when they share one
     * @param components the added or to-be-deleted components
     * @param parents    the container of each component, in the same order; null when all are in
     *                   container
     * @param verb       the word describing the change ("Add", "Paste", "Delete"...)
     * @param add        true when the components were added, false when they are being deleted
     */
    public DeleteOrAddUndoAction(WindowWorkspace workspace, VisionContainer container, List<JComponent> components,
                                 List<VisionContainer> parents, String verb, boolean add) {
        this.workspace = workspace;
        this.verb = verb;
        this.add = add;
        for (int i = 0; i < components.size(); i++) {
            JComponent comp = components.get(i);
            // The parent is taken from the per-component list first, then the shared container,
            // then the component's current parent. A parents list must be at least as long as
            // components. The last case casts, so the current parent must be a VisionContainer.
            VisionContainer parent = parents != null ? parents.get(i)
                : container != null ? container : (VisionContainer) comp.getParent();
            entries.add(new Entry(comp, parent));
        }
    }

    public List<JComponent> getComponents() {
        List<JComponent> list = new ArrayList<>(entries.size());
        for (Entry e : entries) {
            list.add(e.component);
        }
        return list;
    }

    public String getDescription() {
        if (entries.size() == 1) {
            // With one component this reads like "Delete 'Label'"; with three it reads "Delete 3 "
            // followed by the bundle's plural noun.
            return verb + " '" + entries.get(0).component.getName() + "'";
        }
        return verb + " " + entries.size() + " " + BundleUtil.get().getStringLenient("fpmi.Objects.Component.Plural");
    }

    /**
     * For an add the components are in place when the entry is built, so undo takes them out. For
     * a delete it puts them back.
     */
    public boolean undo() {
        if (add) {
            takeOut();
        } else {
            putBack();
        }
        return true;
    }

    /**
     * Execute does the opposite of undo, so undo followed by execute returns to the recorded
     * state.
     */
    public boolean execute() {
        if (add) {
            putBack();
        } else {
            takeOut();
        }
        return true;
    }

    public boolean isGroupSequenceIndependent() {
        return false;
    }

    /**
     * Removes the components, keeping their adapters. Each one's position is read again first,
     * since other changes may have moved it since the entry was recorded.
     */
    void takeOut() {
        for (Entry e : entries) {
            // A component that is already out of its container is skipped, so taking out twice
            // does no harm.
            java.awt.Container parent = e.component.getParent();
            if (parent == null) {
                continue;
            }
            e.parent = (VisionContainer) parent;
            e.index = parent.getComponentZOrder(e.component);
            // The root is found through the component's ancestors, so it must be looked up before
            // remove() detaches the component.
            e.root = IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, e.component);
            // Cleared so that a repeated take-out holds only the adapters removed this time.
            e.adapters.clear();
            if (e.root != null) {
                collectAdapters(e.root, e.component, e.adapters);
            }
            if (e.component instanceof VisionContainer) {
                ComponentVisitor.walk((VisionContainer) e.component, new ComponentVisitor.ShutdownVisitor());
            } else if (e.component instanceof ComponentLifecycle) {
                ((ComponentLifecycle) e.component).shutdownComponent();
            }
            e.parent.remove(e.component);
            ((JComponent) e.parent).revalidate();
            ((JComponent) e.parent).repaint();
        }
        // The taken-out components are dropped from the selection so it holds nothing that is no
        // longer on the window.
        List<JComponent> selection = new ArrayList<>(workspace.getSelectedItems());
        selection.removeAll(getComponents());
        workspace.setSelectedItems(selection);
    }

    /** Takes the adapters of the component and of everything in it out of the root's controller. */
    private static void collectAdapters(BindingRoot root, JComponent comp, List<Object[]> into) {
        // The removed adapters are stored with their target, since the adapters of children share
        // one list with their parent's.
        for (Adapter a : root.getInteractionController().removeAllAdaptersForTarget(comp)) {
            into.add(new Object[]{comp, a});
        }
        // A nested binding root (a template) keeps its own adapters.
        if (comp instanceof VisionContainer && !(comp instanceof BindingRoot)) {
            for (Component child : comp.getComponents()) {
                if (child instanceof JComponent) {
                    collectAdapters(root, (JComponent) child, into);
                }
            }
        }
    }

    /** Puts the components back where they were, in reverse order, with their adapters. */
    void putBack() {
        List<JComponent> restored = new ArrayList<>();
        // Entries go back in the reverse of the order in which they were taken out.
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            // This skips a component that is already back in a container, or one whose container
            // was never known.
            if (e.component.getParent() != null || e.parent == null) {
                continue;
            }
            workspace.getLayoutManipulator().add(e.parent, e.component);
            // An index of -1 (unknown), or one past the current count, leaves the component where
            // the layout manipulator added it.
            if (e.index >= 0 && e.index < e.parent.getComponentCount()) {
                e.parent.setPosition(e.component, e.index);
            }
            // The root recorded at take-out comes first. When take-out found none, the root is
            // looked up from the parent.
            BindingRoot root = e.root != null ? e.root
                : IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, (Component) e.parent);
            if (root != null) {
                for (Object[] pair : e.adapters) {
                    root.getInteractionController().addAdapter((Component) pair[0], (Adapter) pair[1]);
                }
            }
            // Cleared after re-registering, so the adapters are never added twice on a later
            // put-back.
            e.adapters.clear();
            // Inserting at the front undoes the backwards loop, so the new selection keeps the
            // entries' order.
            restored.add(0, e.component);
        }
        workspace.setSelectedItems(restored);
    }

    private static class Entry {
        final JComponent component;
        VisionContainer parent;
        int index;
        BindingRoot root;
        /**
         * Pairs of {target component, adapter}, filled by takeOut and emptied by putBack.
         */
        final List<Object[]> adapters = new ArrayList<>();

        Entry(JComponent component, VisionContainer parent) {
            this.component = component;
            this.parent = parent;
            // getComponentZOrder also gives -1 when the component is not a child of parent.
            this.index = parent == null ? -1 : ((java.awt.Container) parent).getComponentZOrder(component);
        }
    }
}
