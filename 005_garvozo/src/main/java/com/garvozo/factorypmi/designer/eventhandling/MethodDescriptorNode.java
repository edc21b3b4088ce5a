package com.garvozo.factorypmi.designer.eventhandling;

import com.garvozo.factorypmi.application.binding.action.ActionAdapter;
import com.garvozo.ignition.common.script.ScriptScopeStyle;

import java.beans.MethodDescriptor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node for one listener method of an event set. It holds the handler being edited: the
 * script, the builder that produced it (its mode and info map), the scope style and the
 * invoke-later flag. The builders write into the node; ComponentScriptEditor.applyChanges turns a
 * changed node into an ActionAdapter and then calls updated() with it.
 */
public class MethodDescriptorNode extends DefaultMutableTreeNode implements ComponentScriptEditor.ComponentScriptNode {

    private final MethodDescriptor method;

    private String jythonCode;
    private int builderMode;
    private Map<String, Object> builderInfo;
    private ScriptScopeStyle scopeStyle;
    private boolean invokeLater;

    private boolean changed;

    /**
     * @param adapter the action already registered for this method on the component, or null when
     *                there is none
     */
    public MethodDescriptorNode(MethodDescriptor method, ActionAdapter adapter) {
        this.method = method;
        load(adapter);
    }

    /**
     * Copies the adapter's settings into the node. The builder info is copied so that edits in the
     * builders do not reach the registered adapter before they are applied.
     */
    private void load(ActionAdapter adapter) {
        if (adapter != null) {
            jythonCode = adapter.getJythonCode();
            builderMode = adapter.getBuilderMode();
            builderInfo = adapter.getBuilderInfo() == null ? null : new HashMap<>(adapter.getBuilderInfo());
            scopeStyle = adapter.getScopeStyle();
            invokeLater = adapter.isInvokeLater();
        } else {
            // No handler: no script, and mode -1 so that no builder claims the node.
            jythonCode = "";
            builderMode = -1;
            builderInfo = null;
            scopeStyle = ScriptScopeStyle.Python25;
            invokeLater = false;
        }
        // Every load clears the changed flag, so a node is unchanged right after construction and
        // after updated().
        changed = false;
    }

    /**
     * Listener methods from separate introspections are different objects, so they are matched by
     * name and parameter types.
     */
    public static boolean methodsEqual(MethodDescriptor m1, MethodDescriptor m2) {
        // The identity check also makes two null descriptors equal.
        if (m1 == m2) {
            return true;
        }
        if (m1 == null || m2 == null || !Objects.equals(m1.getName(), m2.getName())) {
            return false;
        }
        Method a = m1.getMethod();
        Method b = m2.getMethod();
        // Descriptors without a reflected method match only when both lack one; an equal name
        // alone is not enough.
        if (a == null || b == null) {
            return a == b;
        }
        // Return type and declaring class are not compared. Same-named methods with identical
        // parameter types from two listener interfaces count as equal.
        return Arrays.equals(a.getParameterTypes(), b.getParameterTypes());
    }

    public MethodDescriptor getMethodDescriptor() {
        return method;
    }

    @Override
    public EventSetDescriptorNode getParent() {
        // This throws ClassCastException when the parent is not an EventSetDescriptorNode.
        return (EventSetDescriptorNode) super.getParent();
    }

    /**
     * A method is in use while it has a script to run; a blank script means no handler.
     */
    public boolean isInUse() {
        // A whitespace-only script such as "   " counts as no handler, whatever the builder mode
        // or info hold.
        return jythonCode != null && !jythonCode.trim().isEmpty();
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * Called once the node's settings have been applied to the component: adapter is the action
     * now registered for the method, or null when it was removed. The node takes the applied
     * settings and is no longer changed.
     */
    public void updated(ActionAdapter adapter) {
        if (adapter == null && isInUse()) {
            // The old adapter was removed before the new one is registered; the node keeps its
            // edits until that happens.
            return;
        }
        load(adapter);
    }

    public String getJythonCode() {
        return jythonCode;
    }

    public void setJythonCode(String jythonCode) {
        // The setters mark the node changed only on a real difference. Setting the original value
        // back leaves it changed until the next load.
        if (!Objects.equals(this.jythonCode, jythonCode)) {
            this.jythonCode = jythonCode;
            changed = true;
        }
    }

    public int getBuilderMode() {
        return builderMode;
    }

    public void setBuilderMode(int builderMode) {
        if (this.builderMode != builderMode) {
            this.builderMode = builderMode;
            changed = true;
        }
    }

    public Map<String, Object> getBuilderInfo() {
        return builderInfo;
    }

    public void setBuilderInfo(Map<String, Object> builderInfo) {
        // Maps are compared by content, so an equal but new map is not stored and the node keeps
        // its current map object.
        if (!Objects.equals(this.builderInfo, builderInfo)) {
            this.builderInfo = builderInfo;
            changed = true;
        }
    }

    public ScriptScopeStyle getScopeStyle() {
        return scopeStyle;
    }

    public void setScopeStyle(ScriptScopeStyle scopeStyle) {
        if (this.scopeStyle != scopeStyle) {
            this.scopeStyle = scopeStyle;
            changed = true;
        }
    }

    public boolean isInvokeLater() {
        return invokeLater;
    }

    public void setInvokeLater(boolean invokeLater) {
        if (this.invokeLater != invokeLater) {
            this.invokeLater = invokeLater;
            changed = true;
        }
    }

    @Override
    public String toString() {
        return method.getDisplayName();
    }
}
