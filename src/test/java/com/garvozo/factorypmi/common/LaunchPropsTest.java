/*
 * Checks that launch settings survive a round trip through the XML serializer's binary form, and
 * that two applet options can no longer be set.
 */
package com.garvozo.factorypmi.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.garvozo.factorypmi.common.projectprops.LaunchProps;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;

import org.junit.jupiter.api.Test;

class LaunchPropsTest {

    @Test
    void propsAreKeptThroughTheStoredForm() throws Exception {
        LaunchProps props = new LaunchProps();
        props.setDefaultLaunchMode(LaunchProps.LaunchMode.WebStart_FullScreen);
        props.setJwsVendor("Plant 4");
        props.setScreenIndex(2);
        props.setMaxMemory("1G");

        // The second argument is false as given; the deserializer's first root object is the
        // rebuilt LaunchProps.
        byte[] bytes = new XMLSerializer().serializeBinary(props, false);
        LaunchProps read = (LaunchProps) new XMLDeserializer().deserialize(bytes).getRootObjects().get(0);

        assertEquals(LaunchProps.LaunchMode.WebStart_FullScreen, read.getDefaultLaunchMode());
        assertEquals("Plant 4", read.getJwsVendor());
        assertEquals(2, read.getScreenIndex());
        assertEquals("1G", read.getMaxMemory());
        // Initial memory was never set, so "32M" is the default carried through the stored form.
        assertEquals("32M", read.getInitialMemory());
    }

    @Test
    void appletModeAndButtonAreRetired() {
        LaunchProps props = new LaunchProps();
        props.setDefaultLaunchMode(LaunchProps.LaunchMode.Applet);
        props.setShowAppletButton(true);
        // Setting Applet mode reads back as WebStart.
        assertEquals(LaunchProps.LaunchMode.WebStart, props.getDefaultLaunchMode());
        // Setting the applet button to true still reads back false.
        assertFalse(props.isShowAppletButton());
    }
}
