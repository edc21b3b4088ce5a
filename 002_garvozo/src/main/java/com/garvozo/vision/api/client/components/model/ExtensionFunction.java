/*
 * Holds one Python extension method for an ExtensibleComponent and runs it on request. The static
 * invoke finds the entry by name in the component's map and compiles its script once, keeping the
 * compiled code on the instance. It then executes that code in a fresh locals map and calls
 * whatever object the script bound to the method name, with the component's wrapper placed before
 * the caller's arguments. The result is converted to the requested Java type, and each failure
 * path logs and returns the caller's default instead of throwing.
 */
package com.garvozo.vision.api.client.components.model;

import com.google.common.base.Objects;
import com.garvozo.factorypmi.application.VisionDesktop;
import com.garvozo.factorypmi.application.script.PyComponentWrapper;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyStringMap;

public class ExtensionFunction {

    private boolean enabled;
    private String script;
    /**
     * Filled lazily by invoke and reused on later calls; as a transient field it is not serialized
     * and is rebuilt on the first invoke afterwards.
     */
    private transient PyCode compiledScript;
    /**
     * Handle of the enclosing VisionDesktop, kept from the first invoke that finds one.
     */
    private transient String desktopHandle;

    public ExtensionFunction(boolean enabled, String script) {
        this.enabled = enabled;
        this.script = script;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getScript() {
        return script;
    }

    /**
     * Only enabled and script take part, so the cached compiled code and desktop handle never
     * affect equality.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ExtensionFunction) {
            ExtensionFunction that = (ExtensionFunction) obj;
            return Objects.equal(this.enabled, that.isEnabled())
                && Objects.equal(this.script, that.getScript());
        }
        return false;
    }


    /**
     * A blank script still counts as defined here, although invoke returns the default for it.
     */
    public static boolean isDefined(ExtensibleComponent self, String methodName) {
        Map<String, ExtensionFunction> map = self.getExtensionFunctions();
        if (map == null) {
            return false;
        } else {
            ExtensionFunction func = map.get(methodName);
            return func != null && func.isEnabled();
        }
    }

    /**
     * A null map, an unknown name, no app context, a disabled entry or a blank script each return
     * defaultValue before any Python runs.
     */
    public static <T> T invoke(ExtensibleComponent self, LoggerEx log,  String methodName, Class<T> returnType, T defaultValue, Object... args) {
        Map<String, ExtensionFunction> map = self.getExtensionFunctions();
        if (map == null || !(map.containsKey(methodName)) || self.getAppContext() == null) {
            return defaultValue;
        }
        ExtensionFunction function = map.get(methodName);
        if (!function.enabled) {
            return defaultValue;
        }

        if (StringUtils.isBlank(function.script)) {
            return defaultValue;
        }

        if (function.compiledScript == null) {
            try {
                // A parse error is logged and nothing is cached, so the next call tries to compile
                // again.
                function.compiledScript = Py.compile_flags(function.script, "<extension-method " + methodName + ">", CompileMode.exec, CompilerFlags.getCompilerFlags().combine(0x100));
            } catch (PyException pyex) {
                log.error("Unable to parse extension method.", pyex);
                return defaultValue;
            }
        }

        // If the component has no VisionDesktop ancestor yet, the handle stays null and the lookup
        // is repeated on the next call.
        if (function.desktopHandle == null && self instanceof JComponent) {
            VisionDesktop desktop = (VisionDesktop) SwingUtilities.getAncestorOfClass(VisionDesktop.class, (JComponent) self);
            if (desktop != null) {
                function.desktopHandle = desktop.getHandle();
            }
        }

        ScriptManager scriptManager = self.getAppContext().getScriptManager();
        PyStringMap locals = scriptManager.createLocalsMap();
        try {
            // The handle is set only around running and calling the script, and the finally block
            // removes it on every exit.
            if (function.desktopHandle != null) {
                VisionDesktop.CURRENT_DESKTOP.set(function.desktopHandle);
            }
            scriptManager.runCode(function.compiledScript, locals, locals);
            PyObject func = locals.get(Py.newStringOrUnicode(methodName));
            if (func == null || !func.isCallable()) {
                log.error("Extension method script does not define a callable oject named '" + methodName + "'");
                return defaultValue;
            }

            // The wrapper always takes slot 0, so args (chart, "Pen", 3.5) reach Python as four
            // values: wrapper, chart, "Pen", 3.5.
            PyObject[] pyArgs = new PyObject[1+args.length];
            pyArgs[0] = new PyComponentWrapper(self);
            for (int i = 0; i < args.length; i++) {
                pyArgs[i+1] = Py.java2py(args[i]);
            }
            PyObject returnValue = func.__call__(pyArgs);
            // With Void as the return type the result is ignored and defaultValue is returned.
            if (Void.class.equals(returnType)) {
                return defaultValue;
            }
            // If direct conversion gives NoConversion, the value is taken as a plain Java object
            // and coerced, and a ClassCastException there yields the default.
            Object ret = returnValue.__tojava__(returnType);
            if (ret != Py.NoConversion) {
                return (T) ret;
            } else {
                try {
                    ret = TypeUtilities.coerceNullSafe(returnValue.__tojava__(Object.class), returnType);
                    return (T) ret;
                } catch (ClassCastException ex) {
                    log.errorf("Enable to cast return value %s to %s.", returnValue, returnType, ex);
                    return defaultValue;
                }
            }
        } catch (PyException pyex) {
            log.error("Error invoking extension method.", pyex);
            return defaultValue;
        } catch (JythonExecException e) {
            log.error("Error invoking extension method.", e);
            return defaultValue;
        } finally {
            if (function.desktopHandle != null) {
                VisionDesktop.CURRENT_DESKTOP.remove();
            }
        }
    }
}
