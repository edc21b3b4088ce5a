/*
 * Describes the label component to the visual designer: which properties appear in the property
 * editor, their categories and display names, which icon represents it, and how its text can be
 * edited in place. initProperties builds the property list, initDesc fills the bean descriptor,
 * and the tag drop handler and icon methods supply the rest. Order inside initProperties matters,
 * because several inherited properties are removed and then registered again with label-specific
 * names, descriptions and categories.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.designer.beaninfo.tags.TextComponentTagDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.factorypmi.designer.property.editors.ImagePathEditor;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.InPlaceEditHandler;
import com.garvozo.vision.api.designer.beans.TagDropHandler;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * BeanInfo for PMI labels.
 */

public class PMILabelBeanInfo extends CommonBeanInfo implements SwingConstants {

    public PMILabelBeanInfo() {
        // The component class tells the superclass which bean to describe, and the two customizer
        // value descriptors are passed along with it.
        super(PMILabel.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
    }

    protected void initProperties() throws IntrospectionException {
        // Runs first, so every removal and addition below is applied on top of the inherited
        // property list.
        super.initProperties();

        // foreground and background are removed here and added back further down with
        // label-specific text in the Appearance category. opaque is dropped, and fillBackground,
        // added next, describes the same choice between a drawn and a transparent background.
        removeProp("foreground");
        removeProp("background");
        removeProp("opaque");

        addCursorCode();

        addProp("fillBackground", "Fill Background", "If true, the label's background color will be drawn." +
                " If false, it will have a transparent background.", "Appearance", 1);
        addProp("foreground", "Foreground Color", "The color of the Label's text.", "Appearance", 1);
        addBoundProp("background", "Background Color", "The background color of the label, if opaque is set to \"true\".", "Appearance");

        // Comes after both properties are registered, so the names refer to entries that already
        // exist.
        setForegroundProperty("foreground");
        setBackgroundProperty("background");
        addProp("text", "Text", "Text of this Label", "Data", 1);
        addProp("path", "Image Path", "The relative path of the image.", "Appearance", 1, ImagePathEditor.class);
        addProp("disabledPath", "Disabled Image Path", "The relative path of the image to be displayed when this component is not enabled.", "Appearance", 0, ImagePathEditor.class);
        addProp("iconTextGap", "Icon-Text Spacing", "The space (in pixels) between the icon (if any) and the text (if any)", "Appearance");

        // Each enum property pairs its int array with its label array by position, so LEFT shows
        // as "Left" and TRAILING as "Trailing". Both arrays must keep the same length and order;
        // the horizontal properties offer five choices and the vertical ones three.
        addEnumProp("horizontalAlignment", "Horizontal Alignment", "Determines the alignment of the label's contents along the X axis",
                "Layout", new int[]{LEFT, CENTER, RIGHT, LEADING, TRAILING}, new String[]{"Left", "Center", "Right", "Leading", "Trailing"});

        addEnumProp("horizontalTextPosition", "Horizontal Text Position", "Determines the horizontal position of the label's text, relative to its image",
                "Layout", new int[]{LEFT, CENTER, RIGHT, LEADING, TRAILING}, new String[]{"Left", "Center", "Right", "Leading", "Trailing"});

        addEnumProp("verticalAlignment", "Vertical Alignment", "Determines the alignment of the label's contents along the Y axis",
                "Layout", new int[]{TOP, CENTER, BOTTOM}, new String[]{"Top", "Center", "Bottom"});

        addEnumProp("verticalTextPosition", "Vertical Text Position", "Determines the vertical position of the label's text, relative to its image",
                "Layout", new int[]{TOP, CENTER, BOTTOM}, new String[]{"Top", "Center", "Bottom"});

        addRotation();

        // dynamicProps is registered with an empty description.
        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 1);
        addDataQuality();
    }

    protected TagDropHandler createTagDropHandler() {
        // A tag dropped onto the label is bound to its "text" property.
        return new TextComponentTagDropHandler(this, "text");
    }

    /**
     * Mono and colour requests of one size share an image, so ICON_MONO_32x32 falls through to
     * Label_32.png. Any other icon type leaves image null, and null is returned.
     */
    public Image getIcon(int iconType) {
        Image image = null;
        switch(iconType) {
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16:
                image = IconUtil.getRootIcon(getClass(), "components/Label_16.png").getImage();
                break;
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32:
                image = IconUtil.getRootIcon(getClass(), "components/Label_32.png").getImage();
                break;
        }
        return image;
    }

    protected void initDesc() {
        getBeanDescriptor().setName("Label");
        getBeanDescriptor().setDisplayName("Label");
        getBeanDescriptor().setShortDescription("A control that contains text and/or an image.");
        // One anonymous handler reads and writes the label's text and reports its horizontal
        // alignment. Each method casts the component to PMILabel, so it expects to be handed label
        // components only.
        InPlaceEditHandler editHandler = new InPlaceEditHandler() {
            protected int getHorizontalAlignment(JComponent component) {
                return ((PMILabel)component).getHorizontalAlignment();
            }
            protected void setText(JComponent component, String s) {
                ((PMILabel)component).setText(s);
            }
            protected String getText(JComponent component) {
                return ((PMILabel)component).getText();
            }
        };
        // The same handler instance is stored under both descriptor keys, so double-click and
        // edit-click get identical in-place editing.
        getBeanDescriptor().setValue("dbl-click-handler", editHandler);
        getBeanDescriptor().setValue("edit-click-handler", editHandler);
    }
}
