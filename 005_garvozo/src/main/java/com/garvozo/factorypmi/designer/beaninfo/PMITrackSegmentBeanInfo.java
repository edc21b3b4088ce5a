/*
 * Describes the track segment component to the designer as a JavaBean. initProperties strips the
 * standard color, border, font and opaque properties and registers track-specific ones: width,
 * logical state, orientation, colors, and the shape and outline of each end. initDesc names the
 * bean, and getIcon returns its palette images.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMITrackSegment;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.beans.IntrospectionException;

public class PMITrackSegmentBeanInfo extends CommonBeanInfo {

    public PMITrackSegmentBeanInfo() {
        super(PMITrackSegment.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR,
            StyleCustomizer.VALUE_DESCRIPTOR);
    }

    protected void initProperties() throws IntrospectionException {
        super.initProperties();

        // These follow super.initProperties() so they remove descriptors that call registered;
        // fillColor and outlineColor below take over the coloring.
        removeProp("background");
        removeProp("foreground");
        removeProp("border");
        removeProp("font");
        removeProp("opaque");

        addProp("trackWidth", "Track Width", "The width of the track in pixels.", "Appearance");

        // The eight codes map by position to the labels, so 3 means Out of Correspondence and 4 to
        // 7 are the four user-defined states. The two arrays must keep the same length and order.
        addEnumProp("state", "State", "The logical state of the track.", "Data",
            new int[] { 0, 1, 2, 3, 4, 5, 6, 7 },
            new String[] { "Normal", "Occupied", "Locked", "Out of Correspondence", "User Defined 1",
                "User Defined 2", "User Defined 3", "User Defined 4" },
            17);

        // Orientation codes 0, 1 and 2 pair in order with Horizontal / Vertical, Uphill and
        // Downhill.
        addEnumProp("mode", "Orientation", "The orientation of the track.", "Appearance", new int[] { 0, 1, 2 },
            new String[] { "Horizontal / Vertical", "Uphill", "Downhill" });
        addBoundProp("fillColor", "Fill Color", "The fill color of the track", "Appearance");
        addBoundProp("outlineColor", "Outline Color", "The outline color of the track", "Appearance");
        addProp("outlineWidth", "Outline Width", "The width of the outline", "Appearance");

        // end1Shape and end2Shape use identical code and label arrays, so a new shape has to be
        // added to both to stay selectable on either end.
        addEnumProp("end1Shape", "End 1 Shape", "The Shape of End 1 (Left/Top).", "Appearance",
            new int[] { 0, 1, 2 }, new String[] { "Capped", "Slant #1", "Slant #2" });

        addEnumProp("end2Shape", "End 2 Shape", "The Shape of End 2 (right/bottom).", "Appearance",
            new int[] { 0, 1, 2 }, new String[] { "Capped", "Slant #1", "Slant #2" });

        // Both ends share the same four outline styles, again as parallel code and label arrays.
        addEnumProp("end1Outline", "End 1 Outline", "Outline style for end 1.", "Appearance",
            new int[] { 0, 1, 2, 3 },
            new String[] { "Outlined", "Side Open", "End Open", "Not Outlined" });

        addEnumProp("end2Outline", "End 2 Outline", "Outline style for end 2.", "Appearance",
            new int[] { 0, 1, 2, 3 },
            new String[] { "Outlined", "Side Open", "End Open", "Not Outlined" });

        addProp("dynamicProps", "Dynamic Properties", "", 8);

        addProp("styles", "Styles", "Contains the component's styles", "Appearance",
            5);

        addDataQuality();
    }

    protected void initDesc() {

        getBeanDescriptor().setDisplayName("Track Segment");
        getBeanDescriptor().setName("Track Segment");
        getBeanDescriptor().setShortDescription("Train Track Segment");
    }

    /**
     * The BeanInfo kinds 1 and 3 map to the 16-pixel image and 2 and 4 to the 32-pixel one, while
     * any other kind gets null; the pipe image files are reused.
     */
    public Image getIcon(int kind) {
        switch(kind) {
        case 1:
        case 3:
            return IconUtil.getRootIcon(getClass(), "components/pipe16.png").getImage();
        case 2:
        case 4:
            return IconUtil.getRootIcon(getClass(), "components/pipe32.png").getImage();
        default:
            return null;
        }
    }
}
