/*
 * Declares the Vision module's system properties as typed SystemProp constants, each built by a
 * SystemProp factory from a property name, further string arguments that may be null, and a
 * default value. The static block registers the fpmi_common bundle before any constant is built,
 * and get() hands a fixed subset of the constants to callers.
 */
package com.garvozo.factorypmi;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.SystemProp;

import java.util.List;

public final class SystemProps {
    static {
        // Java runs static initializers in textual order, so this registration happens before the
        // constants below are created; the description keys they pass start with the fpmi name
        // registered here.
        BundleUtil.get().addBundle("fpmi", SystemProps.class, "fpmi_common");
    }

    // Whether templates are preloaded.
    public static final SystemProp<Boolean> PRELOAD_TEMPLATES =
            SystemProp.forBoolean(
                    "ignition.vision.preloadTemplates",
                    "vision.templates.preload",
                    "fpmi.props.desc.preloadTemplates",
                    true);

    public static final SystemProp<Integer> FETCH_CONCURRENCY =
            SystemProp.forInteger(
                    "ignition.vision.fetchConcurrency",
                    "vision.fetch-concurrency",
                    "fpmi.props.desc.fetchConcurrency",
                    25);

    /**
     * Default 5000, stored as an Integer with no unit attached in this class.
     */
    public static final SystemProp<Integer> FETCH_TIMEOUT =
            SystemProp.forInteger(
                    "ignition.vision.fetchTimeout",
                    "vision.fetch-timeout",
                    "fpmi.props.desc.fetchTimeout",
                    5000);

    // Whether Vision client debugging is enabled; also read from the legacy javaws.ignition.debug property.
    public static final SystemProp<Boolean> CLIENT_DEBUG_ENABLED =
            SystemProp.forBoolean("ignition.vision.enableClientDebug", "javaws.ignition.debug", null, false);

    // Identifier of the mobile client
    public static final SystemProp<String> MOBILE_UUID = SystemProp.forString("ignition.vision.mobile.uuid", "mobile.uuid", null);

    // Remote address of the mobile client
    public static final SystemProp<String> MOBILE_REMOTE_ADDRESS = SystemProp.forString("ignition.vision.mobile.remoteAddress", "mobile.remoteAddr", null);

    /**
     * Unlike the properties above, these four websocket settings pass null as the second argument
     * and a vision-prefixed string as the third.
     */
    public static final SystemProp<Boolean> DISABLE_PER_MESSAGE_DEFLATE_EXT =
            SystemProp.forBoolean("ignition.vision.disablePerMessageDeflateExtension", null, "vision.disablePerMessageDeflateExtension", false);

    public static final SystemProp<Integer> WEBSOCKET_MAX_BINARY_MESSAGE_SIZE =
            SystemProp.forInteger("ignition.vision.websocketMaxBinaryMessageSize", null, "vision.websocketMaxBinaryMessageSize", 2048);

    public static final SystemProp<Integer> WEBSOCKET_MAX_TEXT_MESSAGE_SIZE =
            SystemProp.forInteger("ignition.vision.websocketMaxTextMessageSize", null, "vision.websocketMaxTextMessageSize", 2048);

    /**
     * The only Long-typed property here; its default 30_000L is 30000.
     */
    public static final SystemProp<Long> WEBSOCKET_IDLE_TIMEOUT =
            SystemProp.forLong("ignition.vision.websocketIdleTimeout", null, "vision.websocketIdleTimeout", 30_000L);
    
    /**
     * Private so the class cannot be instantiated from outside; it only holds constants.
     */
    private SystemProps() {}
    
    /**
     * List.of returns an unmodifiable list holding only PRELOAD_TEMPLATES, FETCH_CONCURRENCY and
     * FETCH_TIMEOUT, so a new constant reaches callers of get() only if it is also added here.
     */
    public static List<SystemProp<?>> get() {
        return List.of(
                PRELOAD_TEMPLATES,
                FETCH_CONCURRENCY,
                FETCH_TIMEOUT);
    }
}
