/*
 * Describes the common properties and events that the designer shows for button-style components,
 * as an abstract bean info that concrete button bean infos extend. initProperties edits the
 * inherited property list in order: it hides or re-flags some inherited Swing properties, replaces
 * the plain background with buttonBG, and then registers text, image, layout and style properties.
 * initEventSets adds input events and the button's action event to the inherited sets.
 * Implementing SwingConstants lets the alignment enums use LEFT, CENTER, TOP and similar names
 * without qualification.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.factorypmi.designer.property.editors.ImagePathEditor;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;

import java.awt.event.ActionListener;
import java.beans.IntrospectionException;

import javax.swing.AbstractButton;
import javax.swing.SwingConstants;

public abstract class AbstractButtonBeanInfo extends CommonBeanInfo implements SwingConstants {

	/**
	 * Lets a subclass supply its own customizer descriptors instead of the default pair used by
	 * the package-private constructor.
	 */
	public AbstractButtonBeanInfo(Class c, CustomizerDescriptor[] custDesc) {
		super(c, custDesc);
	}

	/**
	 * Package-private, so only same-package subclasses can use it; it installs the dynamic
	 * property and style customizers as the default customizers.
	 */
	AbstractButtonBeanInfo(Class c) {
		super(c, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
	}

	/**
	 * Calls super first so the inherited properties exist before they are re-flagged or removed;
	 * the add order below is the order the properties are registered in.
	 */
	protected void initProperties() throws IntrospectionException {
		super.initProperties();

		// font and foreground are kept but given flag value 16, which is also the flag passed for
		// buttonBG below.
		setFlags("font", 16);
		setFlags("foreground", 16);
		// opaque is dropped together with background because the button's fill is set through
		// buttonBG and contentAreaFilled.
		removeProp("background");
		removeProp("opaque");

		// re-add 'border' after the cursor code so the properties are in a sane order
		removeProp("border");
		addCursorCode();
		addProp("border", "Border", "The border surrounding this component. NOTE that the border is unaffected by rotation.", "Common",
				4);

		// make 'background' a transient, and add the buttonBG
		addTransientProp("background", "Background", "", 8);
		addProp("buttonBG", "Background Color", "The background color of the button.", "Appearance", 16);
		// Runs after buttonBG is registered and names it as the component's background property,
		// taking the place of the background removed above.
		setBackgroundProperty("buttonBG");

		// Add some description to each property
		addProp("contentAreaFilled", "Fill Area?", "Controls whether or not this button's internal area is filled", "Appearance",
				4);
		addProp("borderPainted", "Border Painted?", "Should the border of this button be displayed?", "Appearance", 4);
		addProp("rolloverEnabled", "Rollover", "If true, the button may indicate that the mouse is hovering over it.", "Behavior", 4);
		addProp("focusable", "Focusable", "If a button is not focusable, you will not be able to interact with it with the keyboard. This means you can't \"tab\" over to it.", "Behavior", 4);

		// Text uses flag 17, unlike the other Appearance properties here, which use 4 or 16.
		addProp("text", "Text", "Text of this component", "Appearance", 17);
		addProp("mnemonicChar", "Mnemonic", "A single letter that will activate the button using 'ALT-<i>mnemonic</i>'.", "Behavior");
		// Both image path properties are edited with ImagePathEditor rather than a plain text
		// field.
		addProp("path", "Image Path", "The relative path of the image.", "Appearance", 1, ImagePathEditor.class);
		addProp("disabledPath", "Disabled Image Path", "The relative path of the image to be displayed when this component is not enabled.", "Appearance", 4, ImagePathEditor.class);

		addProp("iconTextGap", "Icon-Text Spacing", "The space (in pixels) between the icon (if any) and the text (if any)", "Appearance");
		addProp("margin", "Margin", "The space between a button's text and its borders.", "Layout", 4);
		// Values and labels are parallel arrays matched by index, so LEFT is shown as "Left" and
		// TRAILING as "Trailing"; both arrays must keep the same length and order.
		addEnumProp("horizontalAlignment", "Horizontal Alignment", "The horizontal alignment of the button's contents (text and/or image)", "Layout", new int[]{LEFT, CENTER, RIGHT, LEADING, TRAILING}, new String[]{"Left", "Center", "Right", "Leading", "Trailing"});
		addEnumProp("horizontalTextPosition", "Horizontal Text Position", "The horizontal position of the button's text relative to its image", "Layout", new int[]{LEFT, CENTER, RIGHT, LEADING, TRAILING}, new String[]{"Left", "Center", "Right", "Leading", "Trailing"}, 4);
		// The vertical enums offer only three choices, while the horizontal ones also include
		// LEADING and TRAILING.
		addEnumProp("verticalAlignment", "Vertical Alignment", "The vertical alignment of the button's contents (text and/or image)", "Layout", new int[]{TOP, CENTER, BOTTOM}, new String[]{"Top", "Center", "Bottom"});
		addEnumProp("verticalTextPosition", "Vertical Text Position", "The vertical position of the button's text relative to its image", "Layout", new int[]{TOP, CENTER, BOTTOM}, new String[]{"Top", "Center", "Bottom"}, 4);

		// dynamicProps has no category and uses flag 8, the same flag given to the transient
		// background.
		addProp("dynamicProps", "Dynamic Properties", "", 8);
		addProp("styles", "Styles", "Contains the component's styles", "Appearance", 5);

		// Data quality is registered last, after all the button-specific properties.
		addDataQuality();
	}

	/**
	 * Keeps the inherited event sets and adds the input sets, then an action set whose only listed
	 * method is actionPerformed.
	 */
	protected void initEventSets() throws IntrospectionException {
		super.initEventSets();
		addInputEventSets(this);
		addEventSet(AbstractButton.class, "action", ActionListener.class,
				"actionPerformed");
	}

}
