/*
 * Tree node for one JavaBeans event set of a component, with one MethodDescriptorNode child per
 * listener method. Each child gets the ActionAdapter already bound to that event on the component,
 * or null. Static helpers find such adapters by climbing to the enclosing BindingRoot and matching
 * the event set by name and listener type and the method through
 * MethodDescriptorNode.methodsEqual. Nodes sort by event set name ignoring case, and the node
 * counts as in use when any child is.
 */
package com.garvozo.factorypmi.designer.eventhandling;

import com.garvozo.factorypmi.application.binding.Adapter;
import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.action.ActionAdapter;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;

import java.awt.Component;
import java.beans.EventSetDescriptor;
import java.beans.MethodDescriptor;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;

public class EventSetDescriptorNode extends DefaultMutableTreeNode implements Comparable<EventSetDescriptorNode>,
        ComponentScriptEditor.ComponentScriptNode, Iterable<MethodDescriptorNode> {

    private EventSetDescriptor eventSet;

    public EventSetDescriptorNode(EventSetDescriptor eventSet, JComponent bean) {
        this.eventSet = eventSet;

        MethodDescriptor[] methods = eventSet.getListenerMethodDescriptors();
        for (int m = 0; m < methods.length; m++) {
            MethodDescriptor method = methods[m];
            ActionAdapter aa = null;
            // The adapter list is scanned twice, once to check and once to fetch; with no match,
            // the child gets a null adapter.
            if (isActionRegisteredForEvent(bean, eventSet, method)) {
                aa = getActionAdapter(bean, eventSet, method);
            }
            this.add(new MethodDescriptorNode(method, aa));
        }
    }

    public static boolean eventSetsEqual(EventSetDescriptor set1, EventSetDescriptor set2) {
        // Compares by name and listener type, not identity, so descriptors from separate
        // introspection runs match.
        return set1.getName().equals(set2.getName())
               && set1.getListenerType().equals(set2.getListenerType());
    }

    public static ActionAdapter getActionAdapter(Component bean, EventSetDescriptor eventSet, MethodDescriptor method) {
        // The bean must sit under a BindingRoot; otherwise root is null and the adapter lookup
        // throws.
        BindingRoot root = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, bean);
        Adapter[] adapters = root.getInteractionController().getAllAdaptersForTarget(bean);
        for (int i = 0; i < adapters.length; i++) {
            if (adapters[i] instanceof ActionAdapter) {
                ActionAdapter aa = (ActionAdapter) adapters[i];
                if (eventSetsEqual(aa.getEventSet(), eventSet) && MethodDescriptorNode.methodsEqual(aa.getMethodDescriptor(), method)) {
                    return aa;
                }
            }
        }
        return null;
    }

    public static boolean isActionRegisteredForEvent(JComponent bean, EventSetDescriptor eventSet, MethodDescriptor method) {
        BindingRoot root = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, bean);
        Adapter[] adapters = root.getInteractionController().getAllAdaptersForTarget(bean);
        for (int i = 0; i < adapters.length; i++) {
            if (adapters[i] instanceof ActionAdapter) {
                ActionAdapter aa = (ActionAdapter) adapters[i];
                if (eventSetsEqual(aa.getEventSet(), eventSet) && MethodDescriptorNode.methodsEqual(aa.getMethodDescriptor(), method)) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings( "unchecked" )
    public Iterator<MethodDescriptorNode> iterator() {
        // The cast relies on every child being a MethodDescriptorNode, which holds for children
        // added by the constructor.
        return children.stream().map(child -> ((MethodDescriptorNode) child)).iterator();
    }

    public EventSetDescriptor getEventSet() {
        return eventSet;
    }

    public boolean equals(Object o) {
        return o instanceof EventSetDescriptorNode && eventSetsEqual(eventSet, ((EventSetDescriptorNode) o).eventSet);
    }

    public boolean isInUse() {
        for (MethodDescriptorNode mdn : this) {
            if (mdn.isInUse()) {
                return true;
            }
        }
        return false;
    }

    public boolean isChanged() {
        return false;
    }

    /**
     * Returns the first child in listener-method order whose isInUse is true, or null if none is.
     */
    public MethodDescriptorNode getFirstRegisteredMethod() {
        for (MethodDescriptorNode mdn : this) {
            if (mdn.isInUse()) {
                return mdn;
            }
        }
        return null;
    }

    public int compareTo(EventSetDescriptorNode o) {
        // Case is ignored, so "mouse" sorts before "propertyChange".
        return eventSet.getName().compareToIgnoreCase(o.eventSet.getName());
    }

    public String toString() {
        // Shows the display name, which may differ from the name used for sorting and equality.
        return eventSet.getDisplayName();
    }
}
