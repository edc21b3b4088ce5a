/*
 * Provides system.db.refresh for client scripts. It finds the nearest BindingRoot ancestor of a
 * component and asks that root's interaction controller for the adapter bound to the named
 * property. It then restarts that adapter by shutting it down and starting it again.
 */
package com.garvozo.factorypmi.application.script.builtin;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

@PythonBuiltinLib(mountPath = "system.db", scope = "C")
@SuppressWarnings("UnusedDeclaration")
public class FPMIDBUtilities {

    static {
        BundleUtil.get().addBundle(FPMIDBUtilities.class.getSimpleName(),
                FPMIDBUtilities.class.getClassLoader(),
                FPMIDBUtilities.class.getName().replace('.', '/'));
    }

    /**
     * Restarts the binding on the given property of the given component, which forces a refresh of the property.
     * Returns true only if a refresh-compatible property binding was found.
     */
    @ScriptFunction(docBundlePrefix = "FPMIDBUtilities")
    public static boolean refresh(@ScriptArg("component") JComponent comp,
                                  @ScriptArg("propertyName") String propName){

        // A component outside any BindingRoot yields a null root, which short-circuits to a null
        // adapter and so to the warning and false.
        BindingRoot root = (BindingRoot) IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, comp);
        PropertyAdapter adapter = root == null ? null : root.getInteractionController().getPropertyAdapter(comp, propName);

        if (adapter != null) {
            // Shutdown must precede startup so the existing binding is stopped before it is
            // started afresh.
            adapter.shutdown();
            adapter.startup();
            return true;
        }
        else {
            // The warning goes to a logger named after the component's class and names the
            // component and property.
            Logger.getLogger(comp.getClass()).warn("system.db.refresh() was unable to find a refresh-compatible property binding on " + comp.getName() + "." + propName);
            return false;
        }
    }
}
