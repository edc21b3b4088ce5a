/*
 * A script expression function that exposes a Swing component to the script as "self". setSelf
 * wraps the component, and each run puts that wrapper into the locals map. The wrapper gets its
 * script manager from the function's own context.
 */
package com.garvozo.factorypmi.application.binding.expression;

import com.garvozo.factorypmi.application.script.PyComponentWrapper;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.expressions.functions.ScriptFunction;
import com.garvozo.ignition.common.script.ScriptManager;

import javax.swing.JComponent;

import org.python.core.PyStringMap;

public class ComponentRunScriptExpression extends ScriptFunction {
    private JComponent self;

    private PyComponentWrapper wrapper;



    public ComponentRunScriptExpression(JComponent self) {
        setSelf(self);
    }

    public ComponentRunScriptExpression() {
    }


    protected void initLocalsMap(PyStringMap map) {
        // With the no-arg constructor, wrapper stays null until setSelf is called.
        map.__setitem__("self", wrapper);
    }

    public JComponent getSelf() {
        return self;
    }

    public void setSelf(JComponent self) {
        this.self = self;
        // The wrapper is rebuilt on every setSelf call. It reads the context when a script manager
        // is needed, not at construction.
        wrapper = new PyComponentWrapper(self) {
            protected ScriptManager getScriptManager(JComponent component) {
                return ComponentRunScriptExpression.this.context.getScriptManager();
            }
        };
    }

    public Function copy() {
        // Returns this same instance, so every copy shares the same self component and wrapper.
        return this;
    }
}
