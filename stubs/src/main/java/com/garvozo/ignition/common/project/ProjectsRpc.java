// Stand-in for the host platform: projects rpc (common.project).
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.resourcecollection.json.ProjectEncoder;

public class ProjectsRpc {
    /** Writes project diffs and snapshots, with resources in the project encoder's form. */
    public static final Gson GSON = ProjectEncoder.get().getGson();
}
