package com.garvozo.factorypmi.common;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

/**
 * Shared constants for the Vision module: its ID, module detail keys, resource types and loggers.
 */
public class VisionModule {
    // The module ID
    public static final String ID = "com.garvozo.vision";

    // Key used to pass edition info in module details
    public static final String DETAIL_KEY_EDITION = "edition";

    /**
     * Key used to pass client info in module details.
     */
    public static final String DETAIL_KEY_CLIENTS = "clients";

    // Possible string values for the edition in module details
    public static final String EDITION_NAME_FULL = "standard";
    public static final String EDITION_NAME_LIMITED = "limited";
    public static final String EDITION_NAME_PANEL = "panel";

    // Use this lock to prevent concurrent deserializations of windows.
    public static final Object DESERIALIZE_LOCK = new Object();

    /**
     * Every resource type is scoped to this module's ID; changing ID or a type name would stop
     * existing project resources from matching.
     */
    public static final ResourceType WINDOW_RESOURCE = new ResourceType(ID, "windows");

    public static final ResourceType GENERAL_PROPS_RESOURCE = new ResourceType(ID, "general-properties");

    public static final ResourceType LOGIN_PROPS_RESOURCE = new ResourceType(ID, "login-properties");

    public static final ResourceType LAUNCH_PROPS_RESOURCE = new ResourceType(ID, "launch-properties");

    /**
     * Message type used to request remote termination.
     */
    public static final String TERMINATE_MESSAGE_TYPE = "remote-terminate";

    public static LoggerEx getLogger(String subName) {
        // All module loggers share this bundle key as their base name; the sub name distinguishes
        // them.
        return LogUtil.getModuleLogger("fpmi.FactoryPMI.Name", subName);
    }

    /**
     * Same as above, with an identifier attached to the logger.
     */
    public static LoggerEx getLogger(String subName, Object ident) {
        return LogUtil.getModuleLogger("fpmi.FactoryPMI.Name", subName, ident);
    }
}
