/*
 * Describes the check box component to the designer. It wires in customizers for dynamic
 * properties and styles, its property list and event sets, its icons and in-place text editing. It
 * also sets how dropped tags bind: the tag's Value drives "selected" and its Name drives "text".
 * Each override calls its superclass first and then adds or removes entries, so the inherited set
 * is always the starting point.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMICheckBox;
import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.InPlaceEditHandler;

import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class PMICheckBoxBeanInfo extends CommonBeanInfo {

	public PMICheckBoxBeanInfo() {
		super(PMICheckBox.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
	}

	@Override
	protected void configureTagDropHandler(DefaultTagDropHandler tagDropHandler) {
		// The default bindings are kept, and then the two check box specific bindings are added on
		// top.
		super.configureTagDropHandler(tagDropHandler);
		tagDropHandler.addBinding(WellKnownTagProps.Value, "selected");
		tagDropHandler.addBinding(WellKnownTagProps.Name, "text");
	}

	@Override
	protected void initProperties() throws IntrospectionException {
		super.initProperties();

		addCursorCode();
		// The inherited "opaque" is dropped, and fillBackground below takes its place for
		// controlling whether the background is drawn.
		removeProp("opaque");
		addProp("fillBackground", "Fill Background", "If true, the label's background color will be drawn. If false, it will have a transparent " +
		       "background.", "Appearance", 1);

		addProp("text", "Text", "The text displayed on the checkbox.", "Appearance", 1);
		// Only "selected" is added through addBoundProp. The other properties here use addProp or
		// addEnumProp.
		addBoundProp("selected", "Selected", "The current state of the checkbox.", "Data");

		// Values and labels pair by index, so SwingConstants.LEADING shows as "Leading".
		addEnumProp("horizontalAlignment", "Horizontal Alignment", "The horizontal alignment of the button's contents (text and/or image)",
		            "Layout", new int[]{SwingConstants.LEFT, SwingConstants.CENTER, SwingConstants.RIGHT, SwingConstants.LEADING,
		                                SwingConstants.TRAILING},
		            new String[]{"Left", "Center", "Right", "Leading", "Trailing"});

		addEnumProp("verticalAlignment", "Vertical Alignment", "The vertical alignment of the button's contents (text and/or image)",
		            "Layout", new int[]{SwingConstants.TOP, SwingConstants.CENTER, SwingConstants.BOTTOM},
		            new String[]{"Top", "Center", "Bottom"});

		addProp("rolloverEnabled", "Rollover", "If true, the button may indicate that the mouse is hovering over it.", "Behavior");

		addProp("focusable", "Focusable",
		        "If a button is not focusable, you will not be able to interact with it with the " +
		        "keyboard. This means you can't \"tab\" over to it.", "Behavior");

		addProp("margin", "Margin", "The internal margin that provides padding for the contents of this button.", "Appearance");

		addProp("dynamicProps", "Dynamic Properties", "", 8);
		addProp("styles", "Styles","Contains the component's styles", "Appearance", 1);

		addDataQuality();
	}

	@Override
	public Image getIcon(int kind) {
		Image image;
		switch (kind) {
			case BeanInfo.ICON_COLOR_16x16:
			case BeanInfo.ICON_MONO_16x16:
				image = IconUtil.getRootIcon(getClass(), "components/CheckBox_16.png").getImage();
				break;
			case BeanInfo.ICON_COLOR_32x32:
			case BeanInfo.ICON_MONO_32x32:
				image = IconUtil.getRootIcon(getClass(), "components/CheckBox_32.png").getImage();
				break;
			default:
				image = null;
				break;
		}
		return image;
	}

	protected void initEventSets() throws IntrospectionException {
		super.initEventSets();
		// Input events come from the shared helper, and action and item events come from
		// AbstractButton, whose listener methods are named here.
		addInputEventSets(this);
		addEventSet(AbstractButton.class, "action", ActionListener.class, "actionPerformed");
		addEventSet(AbstractButton.class, "item", ItemListener.class, "itemStateChanged");
	}

	@Override
	protected void initDesc() {
		getBeanDescriptor().setName("CheckBox");
		getBeanDescriptor().setDisplayName("Check Box");
		getBeanDescriptor().setShortDescription("A check box button.");

		// The edit handler lets the designer edit the check box text in place by reading and
		// writing it through the PMICheckBox getters and setters.
		getBeanDescriptor().setValue("edit-click-handler", new InPlaceEditHandler() {
			protected Insets getInsets(JComponent component) {
				Insets i = super.getInsets(component);
				// Moves the editor's left inset 16 pixels beyond what the default handler returns.
				// This changes the Insets object returned by super.
				i.left += 16;
				return i;
			}

			protected int getHorizontalAlignment(JComponent component) {
				// Uses the check box's own alignment so the editor lines its text up the same way
				// as the component.
				return ((PMICheckBox) component).getHorizontalAlignment();
			}

			protected void setText(JComponent component, String text) {
				((PMICheckBox) component).setText(text);
			}

			protected String getText(JComponent component) {
				return ((PMICheckBox) component).getText();
			}
		});
	}
}
