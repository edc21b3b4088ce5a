/*
 * Checks how a MethodDescriptorNode takes its script, builder mode and builder info from an
 * ActionAdapter, and how it tracks edits against that adapter. The first test edits the node, then
 * calls updated with null and with the adapter, and checks isChanged and isInUse after each step.
 * The second test checks the defaults when there is no adapter. The third compares an introspected
 * descriptor with one built by hand, using the actionPerformed helper for the introspected one.
 */
package com.garvozo.factorypmi.designer.eventhandling;

import com.garvozo.factorypmi.application.binding.action.ActionAdapter;

import java.awt.event.ActionListener;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The handler node of one listener method: what it takes from the adapter and when it is changed. */
class MethodDescriptorNodeTest {

    /**
     * Gets JButton's "action" event set through Introspector and returns its first listener method
     * descriptor, so the result comes from bean introspection and not from a constructor; it
     * throws AssertionError if that set is not found.
     */
    static MethodDescriptor actionPerformed() throws Exception {
        for (java.beans.EventSetDescriptor es : Introspector.getBeanInfo(JButton.class).getEventSetDescriptors()) {
            if (es.getName().equals("action")) {
                return es.getListenerMethodDescriptors()[0];
            }
        }
        throw new AssertionError("no action event set");
    }

    @Test
    void nodeEditsStayOffTheAdapterUntilApplied() throws Exception {
        // Built straight from the reflected ActionListener method, unlike the one that
        // actionPerformed() introspects.
        MethodDescriptor m = new MethodDescriptor(ActionListener.class.getMethod("actionPerformed", java.awt.event.ActionEvent.class));
        ActionAdapter adapter = new ActionAdapter();
        adapter.setJythonCode("print 1");
        Map<String, Object> info = new HashMap<>();
        info.put("nav.window", "Main");
        adapter.setBuilderInfo(info);
        adapter.setBuilderMode(2);

        MethodDescriptorNode node = new MethodDescriptorNode(m, adapter);
        assertTrue(node.isInUse());
        assertFalse(node.isChanged());
        // Writing "Other" into the node's map leaves the adapter's value at "Main", so the node
        // keeps a map of its own.
        node.getBuilderInfo().put("nav.window", "Other");
        assertEquals("Main", adapter.getBuilderInfo().get("nav.window"));

        node.setJythonCode("print 1");
        assertFalse(node.isChanged(), "the same script is no change");
        // A whitespace-only script counts as a change, and it also takes the node out of use.
        node.setJythonCode("  ");
        assertTrue(node.isChanged());
        assertFalse(node.isInUse(), "a blank script is no handler");

        // removing the old adapter while the node has a script keeps its edits
        node.setJythonCode("print 2");
        node.updated(null);
        assertTrue(node.isChanged());
        // Passing the adapter again reloads its script "print 1", so the node no longer differs
        // from it and the edit "print 2" is gone.
        node.updated(adapter);
        assertFalse(node.isChanged());
        assertEquals("print 1", node.getJythonCode());
    }

    @Test
    void withoutAdapterNoBuilderClaimsTheNode() throws Exception {
        // With a null adapter the node reports builder mode -1, an empty script and null builder
        // info.
        MethodDescriptorNode node = new MethodDescriptorNode(actionPerformed(), null);
        assertEquals(-1, node.getBuilderMode());
        assertEquals("", node.getJythonCode());
        assertNull(node.getBuilderInfo());
    }

    @Test
    void methodsFromSeparateIntrospectionsAreEqual() throws Exception {
        MethodDescriptor a = actionPerformed();
        MethodDescriptor b = new MethodDescriptor(ActionListener.class.getMethod("actionPerformed", java.awt.event.ActionEvent.class));
        // The two descriptors count as equal even though only one came from introspection; a null
        // partner is never equal.
        assertTrue(MethodDescriptorNode.methodsEqual(a, b));
        assertFalse(MethodDescriptorNode.methodsEqual(a, null));
    }
}
