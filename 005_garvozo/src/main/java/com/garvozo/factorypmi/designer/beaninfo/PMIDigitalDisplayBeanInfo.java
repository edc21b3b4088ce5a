/*
 * Describes the segmented LED display to the designer. initProperties drops four inherited general
 * properties and adds "background" back under its own label. It then adds style, glyph colors,
 * mode, the numeric "value" and alphanumeric "text" properties, the number format and layout
 * settings. setForegroundProperty and setBackgroundProperty say which of these act as foreground
 * and background. A dropped tag binds its value to "value" and its format string, one way, to
 * "numberFormat". A double click opens the binding dialog for whichever data property the current
 * mode uses.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIDigitalDisplay;
import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.factorypmi.designer.property.editors.NumberFormatEditor;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.NotBindableException;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.DoubleClickHandler;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * Implementing SwingConstants makes LEFT, CENTER and RIGHT usable unqualified in the alignment
 * enum below.
 */
public class PMIDigitalDisplayBeanInfo extends CommonBeanInfo implements SwingConstants {

    public PMIDigitalDisplayBeanInfo() {
        super(PMIDigitalDisplay.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR,
            StyleCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void configureTagDropHandler(DefaultTagDropHandler handler) {
        super.configureTagDropHandler(handler);
        handler.addBinding(WellKnownTagProps.Value, "value");
        // Uses addOneWayBinding, whereas the value binding above uses addBinding.
        handler.addOneWayBinding(WellKnownTagProps.FormatString, "numberFormat");
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        super.initProperties();

        // These removals follow super.initProperties(), so they act on its entries. "background"
        // is removed here and added again below with the label "Background Color" and flag 16.
        removeProp("foreground");
        removeProp("background");
        removeProp("opaque");
        removeProp("font");

        // The inherited "border" property is kept and only its flags are changed.
        setFlags("border", 16);

        addCursorCode();

        // Values and labels pair by position: 7 shows as "7 Segment", 14 as "14 Segment" and 34 as
        // "5x7 Matrix".
        addEnumProp("style", "Style", "The visual style of the display.", "Appearance", new int[]{7, 14, 34},
            new String[]{"7 Segment", "14 Segment", "5x7 Matrix"}, 16);

        addProp("background", "Background Color", "The color of the background", "Appearance", 16);

        addProp("glyphForeground", "LED Lit", "The color of lit LED segments", "Appearance", 16);
        addProp("glyphBackground", "LED Unlit", "The color of unlit LED segments", "Appearance", 16);

        // Called after both color properties are added. It names "glyphForeground" and
        // "background" as the component's foreground and background properties.
        setForegroundProperty("glyphForeground");
        setBackgroundProperty("background");

        // The value 1 labelled Alphanumeric here is the same value the double-click handler in
        // initDesc tests to choose "text".
        addEnumProp("mode", "Mode", "The mode of the display.", "Behavior", new int[]{0, 1}, new String[]{"Numeric", "Alphanumeric"}, 16);

        addBoundProp("value", "Value", "<HTML>The numeric value of the display, used when <b>Mode</b> is <b>Numeric</b>", "Data", 16);

        addProp("numberFormat", "Number Format Pattern", "The number formatting string used to format the value.", "Behavior",
            48, NumberFormatEditor.class);

        addBoundProp("text", "Text", "<HTML>The text value of the display, used when <b>Mode</b> is <b>Alphanumeric</b>", "Data", 16);


        // Stores the Swing alignment constants themselves, so LEFT shows as "Left", CENTER as
        // "Center" and RIGHT as "Right".
        addEnumProp("horizontalAlignment", "Horizontal Alignment", "Determines the alignment of the display's contents along the X axis",
                "Layout", new int[]{LEFT, CENTER, RIGHT},
                new String[]{"Left", "Center", "Right"});

        addProp("gap", "Letter Gap", "The percentage of the height to be used as an inter-character spacing", "Layout", 4);

        addProp("margin", "Margin", "The margin for the interior of the display", "Layout", 4);

        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 5);
        addDataQuality();
    }

    @Override
    public Image getIcon(int kind) {
        switch (kind) {
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16:
                return IconUtil.getRootIcon(getClass(), "components/PMIDigitalDisplay16.png").getImage();
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32:
                return IconUtil.getRootIcon(getClass(), "components/PMIDigitalDisplay32.png").getImage();
        }
        return null;
    }

    @Override
    protected void initDesc() {
        getBeanDescriptor().setName("LED Display");
        getBeanDescriptor().setDisplayName("LED Display");
        getBeanDescriptor().setShortDescription("A segmented LED display capable of 7-Segment, 14-Segment, and 5x7 Matrix displays");
        // Reads the display's mode at click time, so the opened binding follows the current
        // setting. There is no term finder entry for this component.
        getBeanDescriptor().setValue("dbl-click-handler", new DoubleClickHandler() {
            @Override
            public void onDoubleClick(JComponent component, WindowWorkspace workspace) {
                PMIDigitalDisplay display = (PMIDigitalDisplay) component;
                // Any mode other than 1 falls back to "value", including values outside the enum.
                // For example, mode 0 opens "value" and mode 1 opens "text".
                int mode = display.getMode();

                String propertyName;
                // mode 1 is alphanumeric
                if (mode == 1)
                    propertyName = "text";
                else
                    propertyName = "value";

                try {
                    // A NotBindableException from the dialog is caught and shown through
                    // ErrorUtil, so it does not escape the click handler.
                    workspace.getVisionDesigner().openBindingDialog(component, propertyName);
                } catch (NotBindableException e) {
                    ErrorUtil.showError(e);
                }

            }
        });
    }
}
