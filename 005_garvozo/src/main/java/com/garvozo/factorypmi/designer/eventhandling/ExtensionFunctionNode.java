package com.garvozo.factorypmi.designer.eventhandling;

import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.garvozo.vision.api.designer.beans.ExtensionFunctionDescriptor;

import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node for one extension function that the bean declares. It starts from the function stored
 * on the component under the descriptor's method name (null when none is stored); the editor
 * replaces the function as the user edits, and apply writes it into the map that becomes the
 * component's extension functions.
 */
public class ExtensionFunctionNode extends DefaultMutableTreeNode implements ComponentScriptEditor.ComponentScriptNode {
    private final ComponentScriptEditor editor;
    private final ExtensionFunctionDescriptor descriptor;
    private ExtensionFunction function;
    private boolean dirty;

    public ExtensionFunctionNode(ComponentScriptEditor editor, ExtensionFunctionDescriptor descriptor) {
        this.editor = editor;
        this.descriptor = descriptor;

        // A bean that is not an ExtensibleComponent, or that returns a null map, starts the node
        // without a function. Such a node is not in use, and apply removes any entry under its
        // name.
        if (editor.getBean() instanceof ExtensibleComponent) {
            Map<String, ExtensionFunction> functions = ((ExtensibleComponent) editor.getBean()).getExtensionFunctions();
            if (functions != null) {
                function = functions.get(descriptor.getMethodName());
            }
        }
    }

    public ExtensionFunctionDescriptor getDescriptor() {
        return descriptor;
    }

    public ExtensionFunction getFunction() {
        return function;
    }

    /**
     * Replacing the function does not mark the node dirty; callers set that through setDirty.
     */
    public void setFunction(ExtensionFunction function) {
        this.function = function;
    }

    /**
     * Writes this node's function into the map under its method name; a node without a function
     * removes the entry. Disabled functions are kept, so their scripts survive.
     */
    public void apply(Map<String, ExtensionFunction> map) {
        // Applying a node that never had a function still removes an entry of that name that
        // another writer put in the map.
        if (function == null) {
            map.remove(descriptor.getMethodName());
        } else {
            map.put(descriptor.getMethodName(), function);
        }
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        // redraws the node so that the change marker follows the dirty state
        editor.getTreeModel().nodeChanged(this);
    }

    public boolean isInUse() {
        // A disabled function is not in use, though apply still writes it.
        return function != null && function.isEnabled();
    }

    public boolean isChanged() {
        return dirty;
    }

    @Override
    public String toString() {
        return descriptor.getMethodName();
    }
}
