/*
 * Describes the Image component to the designer. The constructor binds it to PMIImage and passes
 * two extra descriptors taken from the property customizers. initProperties trims the inherited
 * color, opacity and font entries, then adds path, loading and image-manipulation properties.
 * initDesc sets the descriptive text and installs a double-click handler that lets the designer
 * pick a new image and resize the component, and getIcon supplies the palette images.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIImage;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.factorypmi.designer.property.editors.ImagePathEditor;
import com.garvozo.factorypmi.designer.property.editors.RotationEditor;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.tools.ImageChooser;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.DoubleClickHandler;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

import javax.swing.JComponent;

public class PMIImageBeanInfo extends CommonBeanInfo {
    /**
     * A shared category name, so that every image-manipulation property below is filed under one
     * heading.
     */
    private static final String CAT_IMG_MANIP = "Image Manipulation";

    public PMIImageBeanInfo() {
        super(PMIImage.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR,
                StyleCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // Runs first so the inherited entries exist before four of them are removed and the
        // image-specific ones are appended.
        super.initProperties();

        removeProp("foreground");
        removeProp("background");
        removeProp("opaque");
        removeProp("font");

        addCursorCode();

        // Both path properties edit through ImagePathEditor, the same class whose resize helper
        // the double-click handler calls after a new path is chosen.
        addProp("path", "Image Path", "The relative path of the image.", "Data",
                33, ImagePathEditor.class);
        addProp("disabledPath", "Disabled Image Path",
                "The relative path of the image to be displayed when this component is not enabled.", "Data",
                32, ImagePathEditor.class);
        addProp("useCache", "Use Cache", "If false, this image will bypass the client image cache " +
                "and load the image directly from the source.", "Behavior");
        addProp("loadInBackground", "Load In Background",
                "Controls whether or not the image loading takes place on the UI thread or a background thread.",
                "Behavior");
        // Labels pair with values by index, so the list shows No Stretch, Bounds, % Bounds,
        // Parameters in that order while storing 0, 1, 3, 2. "% Bounds" therefore stores 3 and
        // "Parameters" stores 2.
        addEnumProp("stretchMode", "Stretch Mode", "Sets the stretch mode for this image.", CAT_IMG_MANIP,
                new int[]{0, 1, 3, 2},
                new String[]{"No Stretch", "Bounds", "% Bounds", "Parameters"});
        // The meaning of this value depends on stretchMode: an absolute width under Parameters, or
        // a percentage of the component's width under % Bounds. A <BR> tag separates the two cases
        // in the description text.
        addBoundProp("stretchWidth", "Stretch Width",
                "If stretch mode is \"Parameters\", this will be the stretched width of the image" +
                        "<BR>" + "If stretch mode is \"% Bounds\", this will be the percentage of the component's width.",
                CAT_IMG_MANIP);
        addBoundProp("stretchHeight", "Stretch Height",
                "If stretch mode is \"Parameters\", this will be the stretched height of the image" +
                        "<BR>" + "If stretch mode is \"% Bounds\", this will be the percentage of the component's height.",
                CAT_IMG_MANIP);
        addBoundProp("useColorSwap", "Color Swap Filter", "Swap a specific color to another.", CAT_IMG_MANIP);
        addBoundProp("swapFromColor", "Swap From", "If the Color Swap Filter is on, this color will be changed " +
                "to the Swap To color.", CAT_IMG_MANIP);
        addBoundProp("swapToColor", "Swap To",
                "If the Color Swap Filter is on, the Swap From color will be changed to this color.", CAT_IMG_MANIP);
        // Its description gives a 0 to 255 range, where 0 means no tolerance and 255 means maximum
        // tolerance.
        addProp("swapThreshold", "Swap Threshold",
                "Threshold (0-255) for the swap from color matching. 0 is no tolerance, 255 is max tolerance.",
                CAT_IMG_MANIP);
        addBoundProp("useTint", "Tint Filter", "Tint the entire image a color (works best with greyscale images)",
                CAT_IMG_MANIP);
        addBoundProp("tintColor", "Tint Color", "If the Tint Filter is on, this is the color of the tint.",
                CAT_IMG_MANIP);
        addProp("flipHorizontal", "Flip Horizontal", "Flip (mirror) the image horizontally.", CAT_IMG_MANIP);
        addProp("flipVertical", "Flip Vertical", "Flip (mirror) the image vertically.", CAT_IMG_MANIP);
        // Angles are in degrees and are edited through RotationEditor rather than a plain number
        // field.
        addProp("rotation", "Rotation", "The angle of rotation in degrees.", CAT_IMG_MANIP, 0,
                RotationEditor.class);
        // Registered with an empty description and no category argument, unlike the other
        // properties here.
        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 1);

        addDataQuality();
    }

    @Override
    protected void initDesc() {
        getBeanDescriptor().setName("Image");
        getBeanDescriptor().setDisplayName("Image");
        getBeanDescriptor().setShortDescription(
                "An advanced image control that supports stretching, color replacement, and color tints.");
        // The handler is attached as a named attribute on the bean descriptor under the key
        // "dbl-click-handler", so it travels with the descriptor.
        getBeanDescriptor().setValue("dbl-click-handler", new DoubleClickHandler() {

            @Override
            public void onDoubleClick(JComponent component, WindowWorkspace workspace) {
                // The chooser dialog is parented to the designer's main frame and is given the
                // component's current path.
                ImageChooser chooser = new ImageChooser(IgnitionDesigner.getFrame());
                // This cast assumes the double-clicked component is a PMIImage; any other
                // component type throws ClassCastException here.
                String path = ((PMIImage) component).getPath();
                String newPath = chooser.choosePath(path);
                // A null result leaves both the path and the component size untouched. Otherwise
                // the path is set first, and the component is then resized for the newly chosen
                // image.
                if (newPath != null) {
                    ((PMIImage) component).setPath(newPath);
                    ImagePathEditor.resizePMIImage(component, null, newPath);
                }
            }
        });
    }

    @Override
    public Image getIcon(int i) {
        Image img = null;
        // Mono and color requests of the same size share one image. Any kind other than the four
        // BeanInfo icon constants returns null.
        switch (i) {
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16:
                img = IconUtil.getRootIcon(getClass(), "components/Image_16.png").getImage();
                break;
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32:
                img = IconUtil.getRootIcon(getClass(), "components/Image_32.png").getImage();
                break;
        }
        return img;
    }
}
