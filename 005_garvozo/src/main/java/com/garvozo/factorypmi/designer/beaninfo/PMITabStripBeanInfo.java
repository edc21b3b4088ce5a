/*
 * Describes the tab strip component to the designer. The constructor hands the component class and
 * three customizer descriptors to the base bean info and names the customizer opened on
 * double-click. initProperties reshapes the inherited property list, initDesc sets names and the
 * term finder class, and getIcon picks a bundled image by size. Several properties are
 * enumerations that pair stored ints with labels.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.tabstrip.PMITabStrip;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.tabstrip.TabStripCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

public class PMITabStripBeanInfo extends CommonBeanInfo {

	public PMITabStripBeanInfo() {
		super(PMITabStrip.class,
		      TabStripCustomizer.VALUE_DESCRIPTOR,
		      DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR,
		      StyleCustomizer.VALUE_DESCRIPTOR);

		getBeanDescriptor().setValue("dbl-click-customizer", "Tab Strip Customizer");
	}

	/**
	 * The base version runs first, so the removeProp calls below act on the properties it
	 * registered and the additions come after them.
	 */
	protected void initProperties() throws IntrospectionException {
		super.initProperties();

		removeProp("opaque");
		removeProp("foreground");
		removeProp("font");

		addProp("toolTipText", "Mouseover Text",
		        "The text that is displayed in the tooltip which pops up on mouseover of this component.",
		        "Common", 8);

		addCursorCode();

		// Values and labels pair by array position, so stored value 2 shows as "Bottom"; both
		// arrays must keep the same length and order.
		addEnumProp("orientation",
		            "Orientation",
		            "Orientation of the tab strip.",
		            "Appearance",
		            new int[]{0, 1, 2, 3},
		            new String[]{"Top", "Left", "Bottom", "Right"}
		);

		addProp("tabData",
		        "Tab Data",
		        "Tab Data.",
		        "Data");

		// The same name also selects the window swapped to when navigationMode is 1 ("Swap to
		// window").
		addProp("selectedTab",
		        "Selected Tab",
		        "Name of the selected tab. " +
		                "This is also the name of the window that, if it exists, will be swapped to when this tab is pressed.",
		        "Appearance",
		        49);

		addEnumProp("navigationMode",
		            "Navigation Mode",
		            "Navigation mode.  Disabled does nothing when a tab is pressed.  Swap to window swaps to the window whose name corresponds to the " +
		                    "name of the selected tab, provided that window exists.",
		            "Behavior",
		            new int[]{0, 1},
		            new String[]{"Disabled", "Swap to window"},
		            16
		);

		addEnumProp("renderer",
		            "Renderer",
		            "The renderer to use when rendering tabs.",
		            "Appearance",
		            new int[]{0, 1, 2},
		            new String[]{"Simple", "Fancy", "Folder"}
		);

		// Stored 0 means every tab shares one fixed size; 1 lets each tab size itself from its
		// text.
		addEnumProp("sizeMode",
		            "Size Mode",
		            "The sizing mode tabs use when deciding their size.  Automatic means every tab is " +
		                    "the same fixed size.  Individual lets each tab decide its own size based on the size of its text.",
		            "Appearance",
		            new int[]{0, 1},
		            new String[]{"Automatic", "Individual"}
		);

		addEnumProp("textAlignment",
		            "Text Alignment",
		            "The alignment of the tab text.",
		            "Appearance",
		            new int[]{0, 1, 2},
		            new String[]{"Center", "Left", "Right"}
		);

		addProp("textOffset",
		        "Text Offset",
		        "Padding on the left or right of a tab's text, depending on alignment.",
		        "Appearance");

		addProp("textPadding",
		        "Text Padding",
		        "Padding on each side of the text inside a tab.",
		        "Appearance");

		addProp("interTabSpace",
		        "Intertab Space",
		        "The amount of space between each tab.",
		        "Appearance");

		addProp("roundingRadius",
		        "Rounding Radius",
		        "Rounding radius for the tab corners.",
		        "Appearance");

		addProp("separatorThickness",
		        "Separator Thickness",
		        "Thickness of the line drawn across the bottom and around each tab.",
		        "Appearance");

		addProp("separatorColor",
		        "Separator Color",
		        "Color of the line drawn across the bottom and around each tab.",
		        "Appearance");

		// Registered without a category, unlike the neighbouring properties.
		addProp("dynamicProps", "Dynamic Properties", "", 8);

		addProp("styles",
		    "Styles",
		    "Contains the component's styles",
		    "Appearance",
		    5);

		addDataQuality();
	}

	/**
	 * Points the designer at PMITabStripTermFinder, which adds per-tab display names and mouseover
	 * text to the terms found for this component.
	 */
	protected void initDesc() {
		getBeanDescriptor().setDisplayName("Tab Strip");
		getBeanDescriptor().setName("Tab Strip");
		getBeanDescriptor().setShortDescription("A tab strip component.");
		getBeanDescriptor().setValue("term-finder-class", PMITabStripTermFinder.class);
	}

	/**
	 * Color and mono kinds of one size share a single image from the components folder next to
	 * this class.
	 */
	public Image getIcon(int kind) {
		switch (kind) {
			case BeanInfo.ICON_COLOR_16x16:
			case BeanInfo.ICON_MONO_16x16:
				return IconUtil.getRootIcon(getClass(), "components/TabStrip16.png").getImage();
			case BeanInfo.ICON_COLOR_32x32:
			case BeanInfo.ICON_MONO_32x32:
				return IconUtil.getRootIcon(getClass(), "components/TabStrip32.png").getImage();
		}

		// Any kind other than the four 16 and 32 pixel kinds has no icon.
		return null;
	}
}
