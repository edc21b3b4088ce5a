/*
 * Central constants for the module: its id, the license detail keys, the edition names and four
 * ResourceType values keyed by ID, which property classes such as LoginProps reuse.
 */
package com.garvozo.factorypmi.common;

import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

public class VisionModule {

    public static final String ID = "com.garvozo.vision";

    public static final String DETAIL_KEY_EDITION = "edition";
    public static final String DETAIL_KEY_CLIENTS = "clients";
    public static final String EDITION_NAME_FULL = "standard";
    public static final String EDITION_NAME_LIMITED = "limited";
    public static final String EDITION_NAME_PANEL = "panel";

    /**
     * One shared object for callers to synchronize deserialization on; nothing in this class locks
     * it.
     */
    public static final Object DESERIALIZE_LOCK = new Object();

    public static final ResourceType WINDOW_RESOURCE = new ResourceType(ID, "windows");
    public static final ResourceType GENERAL_PROPS_RESOURCE = new ResourceType(ID, "general-properties");
    public static final ResourceType LOGIN_PROPS_RESOURCE = new ResourceType(ID, "login-properties");
    public static final ResourceType LAUNCH_PROPS_RESOURCE = new ResourceType(ID, "launch-properties");

    public static LoggerEx getLogger(String name) {
        // Both overloads pass the same name key, and the second also passes an identity object
        // along with the logger name.
        return LogUtil.getModuleLogger("fpmi.FactoryPMI.Name", name);
    }

    public static LoggerEx getLogger(String name, Object ident) {
        return LogUtil.getModuleLogger("fpmi.FactoryPMI.Name", name, ident);
    }
}
