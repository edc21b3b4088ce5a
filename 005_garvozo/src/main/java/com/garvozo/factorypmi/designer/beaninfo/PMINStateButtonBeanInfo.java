/*
 * Describes the multi-state button component to the designer. The constructor registers the
 * N-state button customizer, which also opens on double-click, and the dynamic property
 * customizer. initProperties drops the inherited border and color properties and adds control and
 * indicator values, layout, confirmation and states properties. A dropped tag's Value feeds both
 * controlValue and indicatorValue through one multi-bind configuration. Key events are exposed
 * through initEventSets, and initDesc points the designer to PMINStateButtonTermFinder for
 * collecting text terms.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMINStateButton;
import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.nstatebutton.NStateButtonCustomizer;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

public class PMINStateButtonBeanInfo extends CommonBeanInfo {

    public PMINStateButtonBeanInfo() {
        super(PMINStateButton.class, NStateButtonCustomizer.VALUE_DESCRIPTOR,
                DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR);
        // Taking the name from the customizer's VALUE_DESCRIPTOR keeps the double-click target
        // matched to the customizer registered on the line above.
        getBeanDescriptor().setValue("dbl-click-customizer", NStateButtonCustomizer.VALUE_DESCRIPTOR.getValueName());
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // The base properties must exist before font is reflagged and border, background,
        // foreground and opaque are removed.
        super.initProperties();
        setFlags("font", 16);
        removeProp("border");
        removeProp("background");
        removeProp("foreground");
        removeProp("opaque");

        addCursorCode();

        // Control and indicator values are separate bound properties, each with flag 16.
        // configureTagDropHandler binds both to the same dropped tag value.
        addBoundProp("controlValue", "Control Value", "Bind this to the tag that controls the state. " +
                "(Typically, this is bound to the " +
                "same location as <i>Indicator Value</i>)",
                "Data", 16);
        addBoundProp("indicatorValue", "Indicator Value", "Bind this to the tag that indicates the " +
                "current state. (Typically, this " +
                "is bound to the same location as " +
                "<i>Control Value</i>)",
                "Data", 16);


        // Display style codes map by position: 0 is Column, 1 is Row and 2 is Grid. Going by their
        // descriptions, gridRows, gridCols and alignment below apply to Grid mode.
        addEnumProp("displayStyle", "Display Style", "The display style (rows or columns)" +
                " for this N-state button.", "Appearance",
                new int[]{0, 1, 2},
                new String[]{"Column", "Row", "Grid"},
                16);
        addProp("hGap", "Horizontal Gap", "The horizontal spacing between buttons", "Appearance");
        addProp("vGap", "Vertical Gap", "The vertical spacing between buttons", "Appearance");
        addProp("gridRows", "Grid Rows", "The number of rows if the Display Style is set to \"Grid\" mode.", "Appearance");
        addProp("gridCols", "Grid Cols", "The number of columns if the Display Style is set to \"Grid\" mode.", "Appearance");
        // Alignment is added as a transient property, unlike its neighbours.
        addTransientProp("alignment", "Alignment", "The horizontal alignment for \"Grid\" mode.", "Appearance", 8);
        addProp("confirm", "Confirm?", "If true, a confirmation box will be shown.", "Behavior");
        addProp("confirmText", "Confirm Text", "The message to ask the user if confirmation is turned on.", "Behavior");
        // The states Dataset holds one row per state. PMINStateButtonTermFinder reads its
        // selectedText and unselectedText columns.
        addProp("states", "States", "A Dataset that stores the information for the different states.", "Behavior",
                4);
        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("rolloverEnabled", "Rollover", "If true, the button may indicate that the mouse is hovering over it.", "Behavior",
                4);
        addProp("focusableEnabled", "Focusable", "If a button is not focusable, you will not be able to interact with " +
                "it with the keyboard. This means you can't \"tab\" over to it.", "Behavior", 4);
        addDataQuality();
    }

    @Override
    protected void configureTagDropHandler(DefaultTagDropHandler handler) {
        super.configureTagDropHandler(handler);
        // One MultiBindConfiguration wraps two basic configs so a single Value drop binds both
        // controlValue and indicatorValue. The two configs differ only in the boolean passed to
        // createBasicBindConfig.
        handler.addBinding(WellKnownTagProps.Value,
                new DefaultTagDropHandler.MultiBindConfiguration(
                        handler.createBasicBindConfig("controlValue", false),
                        handler.createBasicBindConfig("indicatorValue", true) ) );
    }

    @Override
    protected void initEventSets() throws IntrospectionException {
        super.initEventSets();
        // Adds key events on top of the base event sets, passing this bean info.
        addKeyEvents(this);
    }

    @Override
    protected void initDesc() {
        getBeanDescriptor().setName("Multi-State Button");
        getBeanDescriptor().setDisplayName("Multi-State Button");
        getBeanDescriptor().setShortDescription("A column or row of buttons that acts as a multi-state control button.");
        // Stores the finder class under term-finder-class. PMINStateButtonTermFinder then adds the
        // per-state texts and Confirm to the terms found for this component.
        getBeanDescriptor().setValue("term-finder-class", PMINStateButtonTermFinder.class);
    }

    @Override
    public Image getIcon(int kind) {
        // Uses the same icon scheme as the other components: matching sizes share one PNG, and
        // other kinds give null.
        switch (kind) {
            case BeanInfo.ICON_MONO_16x16:
            case BeanInfo.ICON_COLOR_16x16:
                return IconUtil.getRootIcon(getClass(), "components/PMINStateButton16.png").getImage();
            case BeanInfo.ICON_MONO_32x32:
            case BeanInfo.ICON_COLOR_32x32:
                return IconUtil.getRootIcon(getClass(), "components/PMINStateButton32.png").getImage();
        }
        return null;
    }

}
