// Stand-in for the host platform: the platform's own system properties.
package com.garvozo.ignition.common;

public class SystemProps {
    /** Shows the locale choice everywhere, to debug translations ("ignition.i18n.debug.ws"). */
    public static final SystemProp<Boolean> I18N_DEBUG_WS =
        SystemProp.forBoolean("ignition.i18n.debug.ws", null, null, false);
}
