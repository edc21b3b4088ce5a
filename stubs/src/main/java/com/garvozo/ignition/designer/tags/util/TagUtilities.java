// Stand-in for the host platform: designer helpers for tags.
package com.garvozo.ignition.designer.tags.util;

import com.garvozo.ignition.common.tags.model.TagPath;

public class TagUtilities {
    /** The folder of a provider that holds the UDT definitions. */
    public static final String TYPES_FOLDER = "_types_";

    /**
     * A UDT definition's path as users read it: without the provider and the types folder, e.g.
     * "[default]_types_/Motors/Pump" reads "Motors/Pump". Null reads as "".
     */
    public static String getTypeDefinitionFriendlyDisplay(TagPath typePath) {
        if (typePath == null) {
            return "";
        }
        String s = typePath.toStringPartial();
        if (s.startsWith(TYPES_FOLDER + "/")) {
            s = s.substring(TYPES_FOLDER.length() + 1);
        } else if (s.equals(TYPES_FOLDER)) {
            s = "";
        }
        return s;
    }
}
