/*
 * Describes the template repeater to the designer: its name, description, icons, restrictions,
 * events and property sheet. The repeater gets no tag drop handler, and scripts can be disabled on
 * it and it can be hidden. The property sheet drops the text-related base properties and adds
 * settings for which template to repeat and how often, marquee scrolling and layout. Only the
 * propertyChange event set is exposed.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.TemplateRepeater;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.editors.TemplatePathEditor;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.client.components.model.security.ComponentPermissions;
import com.garvozo.vision.api.client.components.model.security.ComponentRestriction;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JComponent;

public class TemplateRepeaterBeanInfo extends CommonBeanInfo {

    public TemplateRepeaterBeanInfo() {
        // Registers only the dynamic-property customizer; unlike template instances, no style
        // customizer is offered.
        super(TemplateRepeater.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR);
    }

    protected void initDesc() {
        this.getBeanDescriptor().setDisplayName("Template Repeater");
        this.getBeanDescriptor().setName("Template Repeater");
        this.getBeanDescriptor().setShortDescription(
                "A scrollable container that can repeat a template multiple times.");
    }

    @Override
    protected void installTagDropHandler() {
        // Do nothing
    }

    @Override
    protected void initComponentRestrictions(List<ComponentRestriction> restrictions) {
        // Adds the scripting and visibility restrictions to the list the base class passes in.
        restrictions.add(ComponentPermissions.DISABLE_SCRIPTS);
        restrictions.add(ComponentPermissions.HIDE);
    }

    protected void initProperties() throws IntrospectionException {
        // The base properties must exist before the flag change and removals below can apply to
        // them.
        super.initProperties();

        setFlags("border", 16);

        removeProp("foreground");
        removeProp("font");
        removeProp("opaque");
        removeProp("toolTipText");

        addProp("templatePath", "Template Path", "The path to the template that this container will repeat.",
                "Behavior", 48, TemplatePathEditor.class);
        // Count mode uses repeatCount and indexParamName to number the copies, while Dataset mode
        // makes one copy per row of templateParams.
        addEnumProp("repeatBehavior", "Repeat Behavior", "<p>\"Count\" will repeat the template a number of times," +
                " assigning each template an index number.</p></p>\"Dataset\" will repeat the template once " +
                "per row in the template parameter's dataset.</p>", "Behavior", TemplateRepeater.RepeatBehavior.class, 16);
        addProp("repeatCount", "Repeat Count", "The template will be repeated this many times," +
                " if the repeat behavior is set to \"Count\"", "Behavior", 16);
        addProp("marqueeMode", "Marquee Mode", "Turn the repeater into a scrolling marquee", "Behavior");
        addProp("scrollDelay", "Scroll Delay", "The time (in mSec) to wait between performing each step in a scroll",
                "Behavior");
        addProp("stayDelay", "Stay Delay", "The time (in mSec) to wait between scrolls", "Behavior");
        addProp("templateParams", "Template Parameters", "This dataset will be used to control the number of templates" +
                " and the parameters set on the templates if the repeat behavior is set to \"Dataset\"",
                "Behavior", 16);
        addProp("indexParamName", "Index Parameter Name",
                "A name of an integer parameter on the template that will be set to an index number.", "Behavior", 32);
        // The flowDirection and flowAlignment properties below take effect only when this style is
        // Flow.
        addEnumProp("layoutStyle", "Layout Style", "Controls how the repeated template instances are laid out inside" +
                " the repeater.", "Appearance", TemplateRepeater.LayoutStyle.class, 16);
        addEnumProp("flowDirection", "Flow Direction", "When the layout style is flow, this property controls if" +
                " the components in the container flow horizontally or vertically.",
                "Appearance", TemplateRepeater.FlowDirection.class, 16);
        // Stored values 0, 2 and 1 are shown as "Left / Top", "Right / Bottom" and "Center",
        // pairing the arrays by position.
        addEnumProp("flowAlignment", "Flow Alignment", "Alignment for \"Flow\" layout style.", "Appearance",
                new int[]{0, 2, 1}, new String[]{"Left / Top", "Right / Bottom", "Center"});
        addProp("horizontalGap", "Horizontal Gap", "The gap size to use for horizontal gaps.", "Appearance");
        addProp("verticalGap", "Vertical Gap", "The gap size to use for vertical gaps.", "Appearance");
        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addDataQuality();
    }

    @Override
    protected void initEventSets() throws IntrospectionException {
        // Replaces the base event sets, so propertyChange is the only event set the repeater
        // exposes.
        addEventSet(JComponent.class, "propertyChange", PropertyChangeListener.class, "propertyChange");
    }

    /**
     * Both 16x16 kinds share one icon and both 32x32 kinds share another, each loaded as a
     * resource relative to this class; any other kind returns null.
     */
    public Image getIcon(int kind) {
        switch (kind) {
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16:
                return IconUtil.getRootIcon(getClass(), "components/templaterepeater16.png").getImage();
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32:
                return IconUtil.getRootIcon(getClass(), "components/templaterepeater32.png").getImage();
        }
        return null;
    }
}
