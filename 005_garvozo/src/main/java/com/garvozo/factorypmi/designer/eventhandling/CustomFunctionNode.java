/*
 * Tree node that wraps one CustomFunction for the component script editor. It tracks a dirty flag,
 * and setting that flag asks the editor's tree model to redraw the node. It can also check the
 * function's name and parameters for allowed characters. A private subclass serves as a
 * placeholder entry that reports itself as a dummy and shows fixed text instead of a function
 * name.
 */
package com.garvozo.factorypmi.designer.eventhandling;

import com.garvozo.vision.api.client.components.model.CustomFunction;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang3.StringUtils;

public class CustomFunctionNode extends DefaultMutableTreeNode implements ComponentScriptEditor.ComponentScriptNode {
    JComponent bean;
    ComponentScriptEditor editor;
    protected CustomFunction function;
    boolean dirty;

    /**
     * Used by the dummy subclass; editor and bean stay unset, so setDirty needs a node built with
     * the public constructor.
     */
    protected CustomFunctionNode() {
        this.function = new CustomFunction();
    }

    public CustomFunctionNode(ComponentScriptEditor parent, String function) {
        this.editor = parent;
        this.bean = parent.getBean();
        // A null or empty source string gives a blank CustomFunction instead of being parsed.
        this.function = (StringUtils.isEmpty(function)) ? new CustomFunction() : new CustomFunction(function);
    }

    public boolean isInUse() {
        return false;
    }

    public boolean isChanged() {
        return dirty;
    }

    public CustomFunction getFunction() {
        return this.function;
    }

    public void setFunction(CustomFunction function) {
        this.function = function;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        // Tells the tree model this node changed so the tree can repaint it with its new state.
        this.editor.getTreeModel().nodeChanged(this);
    }

    public boolean isValid() {
        String functionName = this.function.getName();
        List<String> paramList = this.function.getParams();
        boolean validName = StringUtils.isAlphanumeric(functionName.replace("_", ""));
        boolean validParams = true;
        for (String arg : paramList) {
            // Strips the characters allowed inside a parameter spec (underscore, space, quotes,
            // equals, asterisk), so "x = 'a'" reduces to "xa" and passes; a parameter that reduces
            // to blank also passes.
            String text = arg.replace("_", "").replace(" ", "").replace("'", "").replace("\"", "").replace("=", "").replace("*", "");
            // The &= lets any single failing parameter make the whole list invalid.
            validParams &= StringUtils.isAlphanumeric(text) || StringUtils.isBlank(text);
        }

        return validName && validParams;
    }

    public boolean isDummy() {
        return false;
    }

    public String toString() {
        return function.getName();
    }

    public static CustomFunctionNode getDummyNode() {
        return new DummyNode();
    }

    private static class DummyNode extends CustomFunctionNode {

        @Override
        public boolean isDummy() {
            return true;
        }

        @Override
        public String toString() {
            return "Add method…";
        }
    }
}
