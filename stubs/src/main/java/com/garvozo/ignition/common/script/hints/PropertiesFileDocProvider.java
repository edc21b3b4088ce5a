// Stand-in for the host platform: documentation of script functions from the string bundles:
// "prefix.method.desc" and "prefix.method.param.name", the prefix from the method's
// ScriptFunction or JythonElement annotation.
package com.garvozo.ignition.common.script.hints;

import com.garvozo.ignition.common.BundleUtil;

import java.lang.reflect.Method;

public class PropertiesFileDocProvider implements ScriptFunctionDocProvider {

    private static String prefix(Method m) {
        ScriptFunction sf = m.getAnnotation(ScriptFunction.class);
        if (sf != null && !sf.docBundlePrefix().isEmpty()) {
            return sf.docBundlePrefix();
        }
        JythonElement je = m.getAnnotation(JythonElement.class);
        if (je != null && !je.docBundlePrefix().isEmpty()) {
            return je.docBundlePrefix();
        }
        return m.getDeclaringClass().getSimpleName();
    }

    @Override
    public String getMethodDescription(String path, Method method) {
        return BundleUtil.get().getDefinedString(prefix(method) + "." + method.getName() + ".desc");
    }

    @Override
    public String getParameterDescription(String path, Method method, String param) {
        return BundleUtil.get().getDefinedString(prefix(method) + "." + method.getName() + ".param." + param);
    }
}
