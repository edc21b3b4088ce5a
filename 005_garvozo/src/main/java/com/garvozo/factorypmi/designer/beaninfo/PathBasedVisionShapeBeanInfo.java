/*
 * Describes vector shapes to the designer. initProperties does not call the inherited
 * initProperties, so it lists every property itself: data, common, paint and position entries,
 * cursor code, dynamic properties, styles and data quality. It finishes by mapping the generic
 * foreground and background roles to the stroke and fill paints. initDesc names the component
 * "Shape", and getIcon loads a 16 or 32 pixel image resource.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.client.components.shapes.PathBasedVisionShape;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

public class PathBasedVisionShapeBeanInfo extends CommonBeanInfo {

	public PathBasedVisionShapeBeanInfo() {
		super(PathBasedVisionShape.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
	}

	@Override
	protected void initProperties() throws IntrospectionException {
		// With no super.initProperties() call, nothing is inherited here; any property the
		// designer should show for shapes has to be added in this method.
		addProp("rotationAnchor", "Rotation Anchor", "The anchorpoint for rotating this component.", "Data", 8);
		addProp("delegate", "Delegate", "The underlying shape that defineds the component.", "Data", 8);

		addProp("name", "Name", "The name of this component.", "Common", 49);
		addProp("visible", "Visible", "If disabled, the component will be hidden.", "Common", 1);
		addProp("toolTipText", "Mouseover Text",
				"The text that is displayed in the tooltip which pops up on mouseover of this component.", "Common");

		addProp("fillPaint", "Fill Paint", "The paint to use to fill the shape", "Appearance", 17);
		addProp("strokePaint", "Stroke Paint", "The paint to use to draw the shape outline", "Appearance", 17);
		addProp("strokeStyle", "Stroke Style", "The line style to use to draw the shape outline", "Appearance", 17);

		addProp("relX", "X", "The X-coordinate of the upper-left-corner of the shape.", "Position", 1048593);
		addProp("relY", "Y", "The Y-coordinate of the upper-left-corner of the shape.", "Position", 1048593);
		addProp("relWidth", "Width", "The width of the shape.", "Position", 1048593);
		addProp("relHeight", "Height", "The height of the shape.", "Position", 1048593);
		addProp("angleDegrees", "Angle", "The rotation angle for the shape, in degrees.", "Position", 1048593);

		// Both angle properties carry the label "Angle" but differ in unit and flag value; 90
		// degrees and about 1.5708 radians describe the same rotation.
		addProp("angleRadians", "Angle", "The rotation angle for the shape, in radians.", "Position", 1048585);

		addCursorCode();

		addProp("dynamicProps", "Dynamic Properties", "", 8);
		addProp("styles", "Styles", "Contains the component's styles", "Appearance", 5);
		addDataQuality();

		// map the foreground and background visual properties to the stroke and fill paints
		setForegroundProperty("strokePaint");
		// Placed after both paint properties are added, so the names passed here refer to entries
		// that already exist.
		setBackgroundProperty("fillPaint");
	}

	@Override
	protected void initDesc() {
		getBeanDescriptor().setName("Shape");
		getBeanDescriptor().setDisplayName("Shape");
		getBeanDescriptor().setShortDescription("A shape drawn on a window.");
	}

	@Override
	public Image getIcon(int kind) {
		// The 16 and 32 pixel sizes each cover both the colour and mono kinds; any other kind
		// returns null.
		switch (kind) {
			case BeanInfo.ICON_COLOR_16x16:
			case BeanInfo.ICON_MONO_16x16:
				return IconUtil.getRootIcon(getClass(), "components/Shape16.png").getImage();
			case BeanInfo.ICON_COLOR_32x32:
			case BeanInfo.ICON_MONO_32x32:
				return IconUtil.getRootIcon(getClass(), "components/Shape32.png").getImage();
			default:
				return null;
		}
	}

}
