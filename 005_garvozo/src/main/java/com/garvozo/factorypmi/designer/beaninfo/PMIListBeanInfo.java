/*
 * Describes the list component to the designer: the data it shows, its selection and layout
 * options, row sizing and selection colours. initProperties builds on the inherited property list,
 * and configureTagDropHandler binds a dropped tag's value into the list's data. initEventSets adds
 * input events, and initDesc and getIcon supply the name and icon. Unlike the other components
 * here, the list leaves the inherited foreground, background and opacity properties in place.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIList;
import com.garvozo.factorypmi.designer.beaninfo.tags.DefaultTagDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.StyleCustomizer;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;

import javax.swing.ListSelectionModel;

/**
 * BeanInfo for PMI lists.
 */
public class PMIListBeanInfo extends CommonBeanInfo {

    public PMIListBeanInfo() {
        super(PMIList.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR, StyleCustomizer.VALUE_DESCRIPTOR);
    }

    protected void initProperties() throws IntrospectionException {
        super.initProperties();
        addCursorCode();

        // data is registered with addBoundProp, while every other list-specific property here uses
        // addProp.
        addBoundProp("data", "Data", "The data for the list. If multiple columns exist, the first will be used.", "Data");

        // The Swing ListSelectionModel constants are listed in the same order as the labels, so
        // SINGLE_INTERVAL_SELECTION shows as "Single Interval". Reordering one array without the
        // other would mislabel the choices.
        addEnumProp("selectionMode", "Selection Mode", "This mode determines if only one cell can be selected at once, or single or multiple intervals",
                    "Behavior", new int[]{ListSelectionModel.SINGLE_SELECTION, ListSelectionModel.SINGLE_INTERVAL_SELECTION,
                ListSelectionModel.MULTIPLE_INTERVAL_SELECTION}, new String[]{"Single", "Single Interval", "Multiple Interval"});

        // Orientation uses plain ints rather than named constants: 0 is "Vertical", 1 "Vertical
        // Wrap" and 2 "Horizontal Wrap".
        addEnumProp("layoutOrientation", "Layout Orientation", "This property defines the orientation of the list elements.", "Appearance",
                    new int[]{0, 1, 2}, new String[]{"Vertical", "Vertical Wrap", "Horizontal Wrap"});

        addProp("visibleRowCount", "Visible Row Count", "An integer specifying the preferred number of rows to display without requiring scrolling.",
                "Appearance");

        addProp("rowHeight", "Row Height", "An integer specifying the row height, or -1 for automatic row height.",
                "Appearance");
        // selectedIndex is one of the few list properties registered with the extra argument 1, as
        // value and text are on the other components.
        addProp("selectedIndex", "Selected Index", "The index of the selected cell, or -1 if none.",
                "Data", 1);

        // Colours and the border for selected cells are separate properties from the component's
        // own foreground and background.
        addProp("selectedForeground", "Selected Foreground", "The color of the foreground for the selected cell(s).", "Appearance");
        addProp("selectedBackground", "Selected Background", "The color of the background for the selected cell(s).", "Appearance");

        addProp("selectedFocusBorder", "Selected Focus Border", "The border for the selected, focused cell.", "Appearance");
        addProp("dynamicProps", "Dynamic Properties", "", 8);
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 1);
        addDataQuality();
    }

    protected void configureTagDropHandler(DefaultTagDropHandler handler) {
        // The superclass configuration runs first. A tag's Value is then bound into data with
        // addOneWayBinding.
        super.configureTagDropHandler(handler);
        handler.addOneWayBinding(WellKnownTagProps.Value, "data");
    }

    /**
     * Mono and colour requests of one size share an image, so ICON_COLOR_32x32 yields List_32.png.
     * Any other type returns null.
     */
    public Image getIcon(int iconType) {
        Image image = null;
        switch (iconType) {
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16:
                image = IconUtil.getRootIcon(getClass(), "components/List_16.png").getImage();
                break;
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32:
                image = IconUtil.getRootIcon(getClass(), "components/List_32.png").getImage();
                break;
        }
        return image;
    }

    protected void initDesc() {
        getBeanDescriptor().setName("List");
        getBeanDescriptor().setDisplayName("List");
        getBeanDescriptor().setShortDescription("A control that displays a list of choices, allowing selection.");
    }

    protected void initEventSets() throws IntrospectionException {
        // Inherited event sets are registered first, and input event sets are then added for this
        // bean.
        super.initEventSets();

        addInputEventSets(this);
    }
}
