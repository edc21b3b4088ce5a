// Stand-in for the host platform: gives the documentation of script functions.
package com.garvozo.ignition.common.script.hints;

import java.lang.reflect.Method;

public interface ScriptFunctionDocProvider {
    /** A provider that documents nothing. */
    ScriptFunctionDocProvider NO_DOC_PROVIDER = new ScriptFunctionDocProvider() {
        @Override
        public String getMethodDescription(String path, Method method) {
            return null;
        }

        @Override
        public String getParameterDescription(String path, Method method, String param) {
            return null;
        }
    };

    /** The description of the function, or null. */
    String getMethodDescription(String path, Method method);

    /** The description of a parameter, or null. */
    String getParameterDescription(String path, Method method, String param);
}
