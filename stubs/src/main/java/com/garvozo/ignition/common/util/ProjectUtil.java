// Stand-in for the host platform: project util (common.util).
package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;

public class ProjectUtil {
    /** The project's title, or its name when the title is blank. */
    public static String displayTitle(RuntimeResourceCollection project) {
        String title = project.getTitle();
        return title == null || title.isBlank() ? project.getName() : title;
    }
}
