// Stand-in for the host platform: the project's legacy script library, one resource holding
// Python modules by dotted name under "project" ("util" is project.util). It is a bean for the
// XML serialization: parallel arrays of module names and their code.
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.util.Map;
import java.util.TreeMap;

public class ScriptLibrary {
    public static final ResourceType RESOURCE_TYPE = new ResourceType("fpmi", "script-library");

    /** The package the modules are mounted under. */
    public static final String ROOT = "project";

    private final Map<String, String> modules = new TreeMap<>();

    public ScriptLibrary() {
    }

    public String[] getModuleNames() {
        return modules.keySet().toArray(new String[0]);
    }

    public String[] getModuleCodes() {
        return modules.values().toArray(new String[0]);
    }

    private String[] pendingNames;
    private String[] pendingCodes;

    /** With setModuleCodes (in either order), the bean form: names and codes pair by position. */
    public void setModuleNames(String[] names) {
        pendingNames = names;
        pair();
    }

    public void setModuleCodes(String[] codes) {
        pendingCodes = codes;
        pair();
    }

    private void pair() {
        if (pendingNames != null && pendingCodes != null) {
            modules.clear();
            for (int i = 0; i < pendingNames.length; i++) {
                modules.put(pendingNames[i], i < pendingCodes.length ? pendingCodes[i] : "");
            }
            pendingNames = null;
            pendingCodes = null;
        }
    }

    /**
     * Mounts every module under "project." (parents before children, as the names sort); a
     * module whose code fails is left out and reported after the others are in.
     *
     * @throws JythonExecException for the first module that failed
     */
    public void install(ScriptManager scriptManager) throws JythonExecException {
        scriptManager.getModule(ROOT);
        JythonExecException first = null;
        for (Map.Entry<String, String> e : modules.entrySet()) {
            try {
                scriptManager.addPythonModule(ROOT + "." + e.getKey(), e.getValue());
            } catch (JythonExecException ex) {
                if (first == null) {
                    first = new JythonExecException("Error in script module " + ROOT + "." + e.getKey() + ": " + ex.getMessage(), ex);
                }
            }
        }
        if (first != null) {
            throw first;
        }
    }
}
