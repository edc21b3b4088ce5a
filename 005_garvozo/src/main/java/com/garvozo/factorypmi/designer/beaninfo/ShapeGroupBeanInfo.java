/*
 * Describes a ShapeGroup, a group of shapes, to the designer. initProperties registers each
 * property the group shows, from rotation and position to dynamic properties and children.
 * initDesc names it Group, and getIcon returns a PNG sized to the requested icon kind.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.client.components.shapes.ShapeGroup;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

public class ShapeGroupBeanInfo extends CommonBeanInfo {

    public ShapeGroupBeanInfo() {
        // Only the dynamic-property value descriptor is passed to CommonBeanInfo.
        super(ShapeGroup.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // No super.initProperties() call comes first, so there are no removeProp steps; each
        // property this method adds is listed explicitly.
        addProp("rotationAnchor",
                "Rotation Anchor",
                "The anchorpoint for rotating this component.",
                "Data",
                8);
        // rawAngle, dynamicProps and children carry an empty description.
        addProp("rawAngle",
                "Raw Angle",
                "",
                "Data",
                8);

        addProp("name",
                "Name",
                "The name of this component.",
                "Common",
                49);

        addProp("visible",
                "Visible",
                "If disabled, the component will be hidden.",
                "Common");

        addProp("toolTipText",
                "Mouseover Text",
                "The text that is displayed in the tooltip which pops up on mouseover of this component.",
                "Common");

        // The four position properties and angleDegrees share the same numeric argument, while
        // angleRadians below uses a different one.
        addProp("relX",
                "X",
                "The X-coordinate of the upper-left-corner of the shape.",
                "Position",
                1048593);

        addProp("relY",
                "Y",
                "The Y-coordinate of the upper-left-corner of the shape.",
                "Position",
                1048593);

        addProp("relWidth",
                "Width",
                "The width of the shape.",
                "Position",
                1048593);

        addProp("relHeight",
                "Height",
                "The height of the shape.",
                "Position",
                1048593);

        addProp("angleDegrees",
                "Angle",
                "The rotation angle for the shape, in degrees.",
                "Position",
                1048593);

        // angleRadians has the same display name, Angle, as angleDegrees; only the name,
        // description and last argument tell them apart.
        addProp("angleRadians",
                "Angle",
                "The rotation angle for the shape, in radians.",
                "Position",
                1048585);

        addProp("dynamicProps",
                "Dynamic Properties",
                "",
                8);
        
        // children and dynamicProps get no category, only the numeric argument.
        addProp("children",
                "Child components",
                "",
                8);

        addDataQuality();
    }

    @Override
    protected void initDesc() {
        // Name and display name are both Group rather than the class name.
        getBeanDescriptor().setName("Group");
        getBeanDescriptor().setDisplayName("Group");
        getBeanDescriptor().setShortDescription("A group of shapes.");
    }

    @Override
    public Image getIcon(final int kind) {
        // Colour and mono requests of one size share a PNG, and other kinds yield null.
        switch (kind) {
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16:
                return IconUtil.getRootIcon(getClass(), "components/ShapeGroup16.png").getImage();
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32:
                return IconUtil.getRootIcon(getClass(), "components/ShapeGroup32.png").getImage();
            default:
                return null;
        }
    }
}
