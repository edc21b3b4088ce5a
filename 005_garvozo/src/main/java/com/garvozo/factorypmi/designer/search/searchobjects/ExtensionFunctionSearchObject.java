/*
 * Wraps one extension function of a cached designer component as a find/replace result. It
 * supplies the icon, the owner path and the user script text to match against. setText writes
 * replaced text back into the component's extension-function map, and locate opens that function's
 * editor.
 */
package com.garvozo.factorypmi.designer.search.searchobjects;

import com.garvozo.factorypmi.designer.search.CachedComponent;
import com.garvozo.factorypmi.designer.search.WindowLockedException;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;

import java.awt.EventQueue;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

public class ExtensionFunctionSearchObject implements SearchObject {

    private final CachedComponent comp;
    private final String functionName;

    /**
     * Not final because setText swaps in the rebuilt function, so later getText calls read the new
     * script.
     */
    private ExtensionFunction function;

    public ExtensionFunctionSearchObject(CachedComponent comp, String name, ExtensionFunction function) {
        this.comp = comp;
        functionName = name;
        this.function = function;
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.getInteractive("script");
    }

    @Override
    public String getOwnerName() {
        // For example, window path "W", component path "Root.B" and name "f" give "W -
        // Root.B.f()".
        return comp.getWindowPath() + " - " + comp.getComponentPath() + "." + functionName + "()";
    }

    @Override
    public String getName() {
        return "Extension Function";
    }

    @Override
    public String getText() {
        // Only the user-script part is returned, so searches do not match the definition line.
        return ExtensionFunctionDescriptor.extractUserScript(function.getScript(), functionName);
    }

    @Override
    public void setText(String script) throws IllegalArgumentException {
        try {
            JComponent c = comp.component();
            ExtensibleComponent extensibleComponent = (ExtensibleComponent) c;
            Map<String, ExtensionFunction> funcMap = extensibleComponent.getExtensionFunctions();
            ExtensionFunction existing = funcMap.remove(functionName); // replace function

            // keep the original definition line, replace the body
            String def = StringUtils.substringBefore(function.getScript(), "\n") + "\n" + script;
            // The enabled flag is carried over from the removed entry. If no entry existed under
            // this name, the new function is enabled.
            ExtensionFunction newFunction = new ExtensionFunction((existing == null || existing.isEnabled()), def);
            funcMap.put(functionName, newFunction);

            extensibleComponent.setExtensionFunctions(funcMap);
            function = newFunction;
            comp.changed();
        }
        catch (WindowLockedException e) {
            // When component() throws because the window is locked, the map and function are left
            // unchanged and the user sees this error instead.
            ErrorUtil.showError("Unable to replace extension function: " + e);
        }
    }

    @Override
    public void locate() {
        comp.locate();
        // Opening the editor is deferred to the event queue, so it runs after locate returns. A
        // locked window at that point is ignored.
        EventQueue.invokeLater(() -> {
            try {
                comp.getWorkspace().getHandler().configureExtensionFunctions(comp.component(), functionName);
            } catch (WindowLockedException e) { /* window locked */ }
        });
    }
}
