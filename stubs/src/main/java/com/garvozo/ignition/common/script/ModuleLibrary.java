// Stand-in for the host platform: the project library of Python modules: resources of type
// ignition/script-python, each holding its code in the data file "code.py", mounted as modules
// named after the resource path ("util/strings" is util.strings). A module whose code fails is
// logged and left out.
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModuleLibrary {
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "script-python");
    public static final String CODE_KEY = "code.py";

    private static final Logger log = LoggerFactory.getLogger(ModuleLibrary.class);

    /** The dotted module name of a resource path. */
    public static String moduleName(ProjectResource resource) {
        return resource.getResourcePath().getPath().toString().replace('/', '.');
    }

    /** Mounts the project's library modules; gives how many were mounted. */
    public static int install(CommonContext context, Project project, ScriptManager scriptManager) {
        if (project == null || scriptManager == null) {
            return 0;
        }
        List<ProjectResource> resources = project.getResourcesOfType(RESOURCE_TYPE).stream()
            .filter(r -> !r.isFolder())
            .sorted(Comparator.comparing(ModuleLibrary::moduleName))
            .toList();
        int installed = 0;
        for (ProjectResource r : resources) {
            byte[] code = r.getData(CODE_KEY);
            if (code == null) {
                continue;
            }
            String name = moduleName(r);
            try {
                scriptManager.addPythonModule(name, new String(code, StandardCharsets.UTF_8));
                installed++;
            } catch (JythonExecException e) {
                log.error("Error in project library script '{}'", name, e);
            }
        }
        return installed;
    }
}
