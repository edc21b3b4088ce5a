/*
 * Describes the radio button component to the designer: its properties, event sets, icons, names
 * and an in-place text editor. configureTagDropHandler maps a tag's Value to selected and its Name
 * to text. The anonymous InPlaceEditHandler edits that same text property and takes its alignment
 * from the button. initEventSets publishes the input events plus the action and item events
 * declared on AbstractButton.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIRadioButton;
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

public class PMIRadioButtonBeanInfo extends CommonBeanInfo
{
    public PMIRadioButtonBeanInfo()
    {
        super(PMIRadioButton.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void configureTagDropHandler(DefaultTagDropHandler handler) {
        // super runs first to keep the base setup. After that, Value binds to selected and Name to
        // text, both with addBinding.
        super.configureTagDropHandler(handler);
        handler.addBinding(WellKnownTagProps.Value, "selected");
        handler.addBinding(WellKnownTagProps.Name, "text");
    }

    protected void initProperties() throws IntrospectionException
    {
        super.initProperties();
        
        // Here addCursorCode runs before opaque is removed, the reverse of the order in the other
        // descriptions.
        addCursorCode();
        
        removeProp("opaque");
        
        addProp("fillBackground", "Fill Background", "If true, the label's background color will be drawn. If false, it will have a transparent background." , "Appearance", 1);
        // text and selected are bound properties with flag 16. They are also the two targets of
        // the tag bindings above.
        addBoundProp("text", "Text", "Text of this component", "Appearance", 16);
        addBoundProp("selected", "Selected", "The current state of the RadioButton.", "Data", 16);
        
        // The stored values are SwingConstants codes, not indexes. Choosing Right stores
        // SwingConstants.RIGHT. CENTER appears in both the horizontal and vertical lists with the
        // same constant.
        addEnumProp("horizontalAlignment", "Horizontal Alignment", "The horizontal alignment of the button's contents (text and/or image)", "Layout",
            new int[] { SwingConstants.LEFT, SwingConstants.CENTER, SwingConstants.RIGHT, SwingConstants.LEADING, SwingConstants.TRAILING },
            new String[] { "Left", "Center", "Right", "Leading", "Trailing" });
        addEnumProp("verticalAlignment", "Vertical Alignment", "The vertical alignment of the button's contents (text and/or image)", "Layout",
            new int[] { SwingConstants.TOP, SwingConstants.CENTER, SwingConstants.BOTTOM },
            new String[] { "Top", "Center", "Bottom" });
        
        // rolloverEnabled, focusable and margin share flag argument 4.
        addProp("rolloverEnabled", "Rollover", "If true, the button may indicate that the mouse is hovering over it.", "Behavior", 4);
        addProp("focusable", "Focusable", "If a button is not focusable, you will not be able to interact with it with the keyboard. This means you can't " +
            "\"tab\" over to it.", "Behavior", 4);
        addProp("margin", "Margin", "The internal margin that provides padding for the contents of this button.", "Appearance", 4);

        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 5);
        addDataQuality();
    }
    
    @Override
    public Image getIcon(int iconType)
    {
        // Color and mono requests of each size share one image loaded from a path relative to this
        // class. Unknown icon types return null.
        switch (iconType)
        {
        case BeanInfo.ICON_COLOR_16x16:
        case BeanInfo.ICON_MONO_16x16:
            return IconUtil.getRootIcon(getClass(), "components/RadioButton16.png").getImage();
        case BeanInfo.ICON_COLOR_32x32:
        case BeanInfo.ICON_MONO_32x32:
            return IconUtil.getRootIcon(getClass(), "components/RadioButton32.png").getImage();
        default:
            return null;
        }
    }
    
    @Override
    protected void initEventSets() throws IntrospectionException
    {
        // The base event sets come first. Next are the input event sets from addInputEventSets.
        // Last are the action and item sets, each named with its listener interface and listener
        // method.
        super.initEventSets();

        addInputEventSets(this);

        addEventSet(AbstractButton.class, "action", ActionListener.class, "actionPerformed");
        addEventSet(AbstractButton.class, "item", ItemListener.class, "itemStateChanged");
    }
    
    @Override
    protected void initDesc()
    {
        getBeanDescriptor().setName("Radio Button");
        getBeanDescriptor().setDisplayName("Radio Button");
        getBeanDescriptor().setShortDescription("A radio button allows mutually exclusive selection between it and its siblings.");

        // The handler is stored under the key edit-click-handler. Each override casts the
        // component to PMIRadioButton, so any other component type would throw ClassCastException.
        getBeanDescriptor().setValue("edit-click-handler", new InPlaceEditHandler() {
            protected Insets getInsets(JComponent component) {
                // The 16 pixels are added to the left inset that super returns. For example, a
                // left inset of 2 becomes 18, and the top, bottom and right values stay unchanged.
                Insets i = super.getInsets(component);
                // leave room for the radio indicator
                i.left += 16;
                return i;
            }

            protected int getHorizontalAlignment(JComponent component) {
                // Returns the same value that the Horizontal Alignment property edits, so the
                // editor follows the button's current setting.
                return ((PMIRadioButton) component).getHorizontalAlignment();
            }

            protected void setText(JComponent component, String text) {
                ((PMIRadioButton) component).setText(text);
            }

            protected String getText(JComponent component) {
                return ((PMIRadioButton) component).getText();
            }
        });
    }
}
