/*
 * Checks how SystemProps values are resolved from Java system properties. A value set under the
 * new name is used, the legacy name is read when only it is set, and the default applies
 * otherwise. The properties are cleared after each test so a value set in one test cannot reach
 * the next.
 */
package com.garvozo.factorypmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SystemPropsTest {

    @AfterEach
    void clear() {
        System.clearProperty("ignition.vision.fetchConcurrency");
        System.clearProperty("vision.fetch-concurrency");
        System.clearProperty("ignition.vision.websocketIdleTimeout");
    }

    @Test
    void valueComesFromTheJavaPropertyElseTheDefault() {
        // With nothing set, the default of 25 is expected. After the new name is set to "7", a
        // later getValue call is expected to return 7.
        assertEquals(25, SystemProps.FETCH_CONCURRENCY.getValue());
        System.setProperty("ignition.vision.fetchConcurrency", "7");
        assertEquals(7, SystemProps.FETCH_CONCURRENCY.getValue());
    }

    @Test
    void legacyNameIsReadWhenTheNewOneIsUnset() {
        System.setProperty("vision.fetch-concurrency", "3");
        assertEquals(3, SystemProps.FETCH_CONCURRENCY.getValue());
    }

    @Test
    void propsWithoutLegacyNameAreNullUntilSet() {
        assertNull(SystemProps.WEBSOCKET_IDLE_TIMEOUT.getValueOrNull());
        // While the property is unset, getValueOrNull gives null but getValue still falls back to
        // 30000. After setting "1000", getValueOrNull returns the parsed 1000L.
        assertEquals(30_000L, SystemProps.WEBSOCKET_IDLE_TIMEOUT.getValue());
        System.setProperty("ignition.vision.websocketIdleTimeout", "1000");
        assertEquals(1000L, SystemProps.WEBSOCKET_IDLE_TIMEOUT.getValueOrNull());
    }
}
