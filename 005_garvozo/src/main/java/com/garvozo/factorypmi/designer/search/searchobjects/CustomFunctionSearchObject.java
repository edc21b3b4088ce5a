/*
 * Makes one custom method of a component searchable and replaceable. The method's whole script is
 * its text. On replace, the component's name-to-script map is rebuilt under the name parsed from
 * the new script, the cached functions are cleared, and the component is marked changed.
 */
package com.garvozo.factorypmi.designer.search.searchobjects;

import com.garvozo.factorypmi.designer.search.CachedComponent;
import com.garvozo.factorypmi.designer.search.WindowLockedException;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.client.components.model.CustomFunction;

import java.awt.EventQueue;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;

public class CustomFunctionSearchObject implements SearchObject {
    CachedComponent comp;
    CustomFunction function;

    public CustomFunctionSearchObject(CachedComponent comp, CustomFunction function) {
        this.comp = comp;
        this.function = function;
    }

    public Icon getIcon() {
        return IconUtil.getIcon("scroll");
    }

    public String getOwnerName() {
        return comp.getWindowPath()+" - "+comp.getComponentPath()+'.'+function.getName()+"()";
    }

    public String getName() {
        return "Custom Method";
    }

    public String getText() {
        return function.getScript();
    }

    public void setText(String script) throws IllegalArgumentException {
        try {
            JComponent c = comp.component();
            Map<String, String> funcMap = CustomFunction.get(c);
            // The old entry is removed first so that, if the edited script renames the method, the
            // old name does not remain in the map.
            funcMap.remove(function.getName());
            CustomFunction newFunction = new CustomFunction(script);
            // The key comes from the new function, not the old one. For example, editing "def foo"
            // to "def bar" stores the script under "bar".
            funcMap.put(newFunction.getName(), newFunction.getScript());
            CustomFunction.put(c, funcMap);
            function = newFunction;
            // The cache is cleared after the map is written back, so later lookups see the new
            // script.
            CustomFunction.clearCache(c);
            comp.changed();
        } catch (WindowLockedException e) {
            // A locked window is reported to the user here instead of being thrown to the caller.
            ErrorUtil.showError("Unable to replace custom method: "+e);
        }
    }

    public void locate() {
        comp.locate();
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    // The custom method editor opens on a later event-queue turn and is focused on
                    // this function, which is the latest version after any replace.
                    comp.getWorkspace().getHandler().configureCustomFunctions(comp.component(), function);
                } catch (WindowLockedException e) { }
            }
        });
    }
}
