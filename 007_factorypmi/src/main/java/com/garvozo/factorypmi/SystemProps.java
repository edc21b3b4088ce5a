/*
 * Declares typed configuration properties for the vision module as constants, each built by a
 * SystemProp factory from name strings (some of them null) and a default value. When the class
 * loads, it first registers the fpmi_common bundle and then creates the constants in order. get()
 * hands callers a fixed, unmodifiable list of them. The class cannot be instantiated.
 */
package com.garvozo.factorypmi;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.SystemProp;

import java.time.Duration;
import java.util.List;

public final class SystemProps {

    // The resource bundle must be registered before the properties are created
    static {
        // Java runs static initializers in source order, so this block must stay above the field
        // declarations for the registration to happen first.
        BundleUtil.get().addBundle("fpmi", SystemProps.class, "fpmi_common");
    }

    public static final SystemProp<Boolean> PRELOAD_TEMPLATES = SystemProp
        .forBoolean(
            "ignition.vision.preloadTemplates",
            "vision.templates.preload",
            "fpmi.props.desc.preloadTemplates",
            true
        );

    public static final SystemProp<Integer> FETCH_CONCURRENCY = SystemProp
        .forInteger(
            "ignition.vision.fetchConcurrency",
            "vision.fetch-concurrency",
            "fpmi.props.desc.fetchConcurrency",
            25
        );

    public static final SystemProp<Integer> FETCH_TIMEOUT = SystemProp
        .forInteger(
            "ignition.vision.fetchTimeout",
            "vision.fetch-timeout",
            "fpmi.props.desc.fetchTimeout",
            5000
        );

    public static final SystemProp<Boolean> CLIENT_DEBUG_ENABLED = SystemProp
        .forBoolean(
            "ignition.vision.enableClientDebug",
            "javaws.ignition.debug",
            null,
            false
        );

    public static final SystemProp<Boolean> DISABLE_PER_MESSAGE_DEFLATE_EXT = SystemProp
        .forBoolean(
            "ignition.vision.disablePerMessageDeflateExtension",
            null,
            "vision.disablePerMessageDeflateExtension",
            false
        );

    public static final SystemProp<Integer> WEBSOCKET_MAX_BINARY_MESSAGE_SIZE = SystemProp
        .forInteger(
            "ignition.vision.websocketMaxBinaryMessageSize",
            null,
            "vision.websocketMaxBinaryMessageSize",
            4096
        );

    public static final SystemProp<Integer> WEBSOCKET_MAX_TEXT_MESSAGE_SIZE = SystemProp
        .forInteger(
            "ignition.vision.websocketMaxTextMessageSize",
            null,
            "vision.websocketMaxTextMessageSize",
            4096
        );

    /**
     * The default is computed in milliseconds, so 30 seconds becomes 30000L.
     */
    public static final SystemProp<Long> WEBSOCKET_IDLE_TIMEOUT = SystemProp
        .forLong(
            "ignition.vision.websocketIdleTimeout",
            null,
            "vision.websocketIdleTimeout",
            Duration.ofSeconds(30).toMillis()
        );

    private SystemProps() {
    }

    /**
     * List.of returns an immutable list, so callers cannot add or remove entries; its order
     * follows the field declarations above.
     */
    public static List<SystemProp<?>> get() {
        return List.of(
            PRELOAD_TEMPLATES,
            FETCH_CONCURRENCY,
            FETCH_TIMEOUT,
            DISABLE_PER_MESSAGE_DEFLATE_EXT,
            WEBSOCKET_MAX_BINARY_MESSAGE_SIZE,
            WEBSOCKET_MAX_TEXT_MESSAGE_SIZE,
            WEBSOCKET_IDLE_TIMEOUT
        );
    }
}
