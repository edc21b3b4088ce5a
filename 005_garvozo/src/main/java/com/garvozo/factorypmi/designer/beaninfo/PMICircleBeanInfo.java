/*
 * Describes the circle shape component to the designer, along with its dynamic property and style
 * customizers and its icons. initProperties strips several inherited properties, including
 * foreground and background. It then adds foreground and background back with circle-specific
 * labels, followed by fill, outline, line style, gradient and rotation settings. Two transient
 * properties in a "Deprecated" category keep old color names available.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMICircle;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.factorypmi.designer.property.editors.RotationEditor;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

public class PMICircleBeanInfo extends CommonBeanInfo {

	public PMICircleBeanInfo() {
		super(PMICircle.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
	}

	protected void initProperties() throws IntrospectionException {
		super.initProperties();

		// These removals must come before the addProp calls below, which re-add foreground and
		// background as "Outline Color" and "Fill Color".
		removeProp("border");
		removeProp("enabled");
		removeProp("foreground");
		removeProp("background");
		removeProp("opaque");

		addCursorCode();
		addProp("foreground", "Outline Color", "The color of circle's outline.", "Appearance", 1);
		addProp("background", "Fill Color", "The fill color for the circle", "Appearance", 1);
		addProp("gradientColor", "Gradient Color", "The color to mix with the fill color to make the gradient.", "Appearance", 1);

		addProp("textColor", "Label Color", "The color of the text in the circle, if any.", "Appearance");
		addProp("fill", "Fill?", "Should the circle be filled with the fill color?", "Appearance");
		addProp("outline", "Outline?", "Should an outline be drawn around the circle?", "Appearance");
		addProp("label", "Label", "You may display some text in the middle of your circle", "Appearance");
		addProp("lineWidth", "Line Width", "Set the width of the outline in pixels.", "Appearance", 1);

		// Value 0 shows as "Plain" and 1 as "Dashed". strokePattern below supplies the dash
		// pattern.
		addEnumProp("lineStyle", "Line Style", "The line style determines how the shape of the line looks", "Appearance",
		            new int[]{0, 1},
		            new String[]{"Plain", "Dashed"},
		            1);

		addProp("strokePattern", "Dash Pattern",
		        "Enter a string of comma-delimited numbers which indicate the stroke pattern for a " +
		        "dashed outline. For instance, \"3,5\" means three pixels on, five pixels off.",
		        "Appearance");


		// Values 0, 1 and 2 map by index to None, Linear and Spherical.
		addEnumProp("gradientType", "Gradient Type", "The type gradient of gradient to use to fill the circle",
		            "Appearance",
		            new int[]{0, 1, 2},
		            new String[]{"None", "Linear", "Spherical"});

		addProp("gradientLength", "Gradient Length", "This is multiplied by the radius to use to " +
		                                             "determine gradient length.", "Appearance");
		// gradientAngle is edited with RotationEditor and not the default editor for its type.
		addProp("gradientAngle", "Gradient Angle", "The starting angle for linear gradients", "Appearance",
		        0, RotationEditor.class);
		addProp("gradientRepeat", "Gradient Cyclic?", "If true, the linear gradient will repeat", "Appearance");

		//old color values
		addTransientProp("fillColor", "Old Fill Color", "For backwards compatability only. Use \"Fill Color\"", "Deprecated", 0);
		// Like fillColor, this is transient and filed under "Deprecated", pointing users to the
		// renamed color property.
		addTransientProp("outlineColor", "Old Outline Color", "For backwards compatability only. Use \"Outline Color\"", "Deprecated", 0);

		// The shared rotation property is added after the shape-specific ones and before
		// dynamicProps, styles and data quality.
		addRotation();

		addProp("dynamicProps", "Dynamic Properties", "", 8);
		addProp("styles", "Styles","Contains the component's styles", "Appearance", 1);
		addDataQuality();

	}

	protected void initDesc() {
		getBeanDescriptor().setName("Circle");
		getBeanDescriptor().setDisplayName("Circle");
		getBeanDescriptor().setShortDescription("A circle component.");
	}

	/**
	 * Loads the icon by name and size through IconUtil.getIcon, unlike the path-based icons of the
	 * chart and check box. Any other icon kind returns null.
	 */
	public Image getIcon(int i) {
		switch (i) {
        case BeanInfo.ICON_COLOR_16x16:
        case BeanInfo.ICON_MONO_16x16:
			return IconUtil.getIcon("shape_circle", IconUtil.S_16).getImage();

        case BeanInfo.ICON_COLOR_32x32:
        case BeanInfo.ICON_MONO_32x32:
            return IconUtil.getIcon("shape_circle", IconUtil.S_32).getImage();

        default:
            return null;
        }
    }
}
