/*
 * Describes the linear scale component to the designer: its display names, property descriptors
 * grouped into Appearance and Data, icons and designer-only descriptor values. The constructor
 * registers two customizers and points the double-click action at the first one. initProperties
 * adds every editable property first, then looks four of them back up by name to build a shared
 * foreground color list. initDesc names LinearScaleTermFinder, which reads text from the
 * indicators dataset. getIcon returns one image per size and ignores the color/mono distinction.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.LinearScale;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.LinearScaleCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.beans.FeatureDescriptor;
import java.beans.IntrospectionException;

public class LinearScaleBeanInfo extends CommonBeanInfo {

	/**
	 * The double-click value is read from LinearScaleCustomizer.VALUE_DESCRIPTOR, the same
	 * descriptor passed to super. That keeps it naming a customizer this bean actually registers.
	 */
	public LinearScaleBeanInfo() {
		super(LinearScale.class,
				LinearScaleCustomizer.VALUE_DESCRIPTOR,
				DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR);
		getBeanDescriptor().setValue("dbl-click-customizer", LinearScaleCustomizer.VALUE_DESCRIPTOR.getValueName());
	}

	@Override
	protected void initProperties() throws IntrospectionException {
		// Properties from the superclass are set up first, so that the four generic Swing
		// properties can then be removed from the editor.
		super.initProperties();

		removeProp("opaque");
		removeProp("foreground");
		removeProp("background");
		removeProp("font");

		addCursorCode();

		//Appearance
		final String A = "Appearance";

		addProp("mirror",
				"Mirror",
				"Mirror the scale so it paints against the opposite edge.",
				A, 16);

		addProp("reverseRange",
				"Reverse Range",
				"Reverse the scale so that values go from high to low instead of low to high.",
				A, 16);

		// The two arrays pair up by index: a stored value of 0 shows as "Right", 90 as "Down", 180
		// as "Left" and 270 as "Up". Adding an angle means growing both arrays together and
		// keeping their order the same.
		addEnumProp("labelAngle",
				"Label Angle",
				"Changes the angle that the labels are drawn",
				A, new int[]{0, 90, 180, 270}, 
				   new String[]{"Right", "Down", "Left", "Up"});

		addProp("margin",
				"Margin",
				"The margin to leave blank as a percentage of the total height or width of the scale.",
				A);

		// Data
		final String D = "Data";

		addProp("minValue",
				"Min Value",
				"The lower bound of the scale",
				D, 17);

		addProp("maxValue",
				"Max Value",
				"The upper bound of the scale",
				D, 17);

		addProp("majorTickSpan",
				"Major Tick Span",
				"The span length for major ticks. Should be a multiple of the minor and fine tick spans.",
				D, 16);

		addProp("majorTickLength",
				"Major Tick Length",
				"The line length for major ticks, in pixels.",
				A);

		addProp("majorTickStroke",
				"Major Tick Thickness",
				"The line thickness for major ticks, in pixels.",
				A);

		addProp("majorTickColor",
				"Major Tick Color",
				"The line color for major ticks.",
				A);

		// According to the description, an empty format string turns the labels off, so an empty
		// value is valid input here.
		addProp("majorTickLabelFormat",
				"Label Format",
				"The label format string. Examples: \"%.1f\" will render numbers like \"15.0\", \"%.0f\" will render numbers like \"15\". " +
				"Using the empty string \"\" will disable the labels.",
				A, 32);

		addProp("majorTickFont",
				"Label Font",
				"The font used for drawing tick labels.",
				A);

		addProp("majorTickLabelColor",
				"Label Color",
				"The color used for drawing tick labels.",
				A);

		addProp("minorTickSpan",
				"Minor Tick Span",
				"The span length for minor ticks. Should be a factor of the major tick span and a multiple of the fine tick spans. " +
				"Use zero to disable minor ticks.",
				D, 16);

		addProp("minorTickLength",
				"Minor Tick Length",
				"The line length for minor ticks, in pixels.",
				A);

		addProp("minorTickStroke",
				"Minor Tick Thickness",
				"The line thickness for minor ticks, in pixels",
				A);

		addProp("minorTickColor",
				"Minor Tick Color",
				"The line color for minor ticks.",
				A);

		addProp("fineTickSpan",
				"Fine Tick Span",
				"The span length for fine ticks. Should be a factor of the major and minor tick spans. " +
				"Use zero to disable fine ticks.",
				D, 16);

		addProp("fineTickLength",
				"Fine Tick Length",
				"The line length for fine ticks, in pixels.",
				A);

		addProp("fineTickStroke",
				"Fine Tick Thickness",
				"The line thickness for fine ticks, in pixels",
				A);

		addProp("fineTickColor",
				"Fine Tick Color",
				"The line color for fine ticks.",
				A);

		addProp("indicators",
				"Indicators",
				"This dataset stores the indicators (if any) for the scale.",
				D);

		//Dynamic
		addProp("dynamicProps",
				"Dynamic Properties",
				"",
				8);

		// Data quality is added after all component-specific properties, at the end of the
		// property list.
		addDataQuality();

		// findProperty only sees properties that were added above, so this block must stay after
		// those addProp calls. The array has four fixed slots: the major, minor and fine tick
		// colors, then the label color. It is stored under "foregroundColorProperty" on the bean
		// descriptor.
		final FeatureDescriptor[] foreground = new FeatureDescriptor[4];
		foreground[0] = findProperty("majorTickColor");
		foreground[1] = findProperty("minorTickColor");
		foreground[2] = findProperty("fineTickColor");
		foreground[3] = findProperty("majorTickLabelColor");
		getBeanDescriptor().setValue("foregroundColorProperty", foreground);
	}

	@Override
	protected void initDesc() {
		getBeanDescriptor().setDisplayName("Linear Scale");
		getBeanDescriptor().setName("Linear Scale");
		getBeanDescriptor().setShortDescription("Displays tick marks and labels to be used next to a level indicator component.");
		
		// This links the bean to the term finder in this package, which adds the indicator labels
		// to the component's searchable terms.
		getBeanDescriptor().setValue("term-finder-class", LinearScaleTermFinder.class);
	}

	@Override
	public Image getIcon(int kind) {
		// The 16x16 color and mono kinds return the same image, and so do the 32x32 kinds. Any
		// other kind returns null, meaning no icon.
		switch (kind) {
		case ICON_COLOR_16x16:
        case ICON_MONO_16x16:
        	return IconUtil.getRootIcon(getClass(), "components/linearscale16.png").getImage();
        case ICON_COLOR_32x32:
        case ICON_MONO_32x32:
            return IconUtil.getRootIcon(getClass(), "components/linearscale32.png").getImage();
        default:
			return null;
		}
	}

}
