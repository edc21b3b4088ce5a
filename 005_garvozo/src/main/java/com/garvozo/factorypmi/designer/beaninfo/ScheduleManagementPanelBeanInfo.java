/*
 * Describes the ScheduleManagementPanel bean to the designer. initDesc sets its names, links the
 * term finder used for translation search, and builds the list of script extension functions the
 * panel exposes, stored on the bean descriptor as one list. initProperties removes five inherited
 * properties and registers the panel's own colour, touchscreen and data-quality properties.
 * getIcon picks a named icon by requested size.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.ScheduleManagementPanel;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.ExtensionFunctionDescriptor;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

public class ScheduleManagementPanelBeanInfo extends CommonBeanInfo {

    public ScheduleManagementPanelBeanInfo() {
        // Only the dynamic-property value descriptor is passed, matching the dynamicProps property
        // registered in initProperties.
        super(ScheduleManagementPanel.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void initDesc() {
        // Display name and programmatic name are the same string.
        getBeanDescriptor().setDisplayName("Schedule Management");
        getBeanDescriptor().setName("Schedule Management");
        getBeanDescriptor().setShortDescription("Manage schedules from the client.");
        // Ties this bean to ScheduleManagementPanelTermFinder, which adds the panel's own labels
        // to the terms offered for translation.
        getBeanDescriptor().setValue("term-finder-class", ScheduleManagementPanelTermFinder.class);

        // The eight builder calls below fill this list in order, and it is stored under
        // vision-extension-functions at the end of the method. Each entry is built from
        // newFunction, a return type, a description and named arguments, and only the two filters
        // also get a default body.
        List<ExtensionFunctionDescriptor> extensions = new ArrayList<>();

        // The filters return Boolean and default to return 1, a value that is not false. With the
        // default body, every schedule and holiday stays listed.
        extensions.add(ExtensionFunctionDescriptor.newFunction("filterSchedule")
            .returns(Boolean.class)
            .description("Called for each schedule loaded into the management table. " +
                "Return false to hide this schedule from the management table. " +
                "This code is executed in a background thread.")
            .arg("schedule", "The schedule name.")
            .defaultImpl("return 1")
            .build());

        extensions.add(ExtensionFunctionDescriptor.newFunction("filterHoliday")
            .returns(Boolean.class)
            .description("Called for each holiday loaded into the management table. " +
                "Return false to hide this holiday from the management table. " +
                "This code is executed in a background thread.")
            .arg("holiday", "The holiday name.")
            .defaultImpl("return 1")
            .build());

        // The create, delete and save hooks return Void and have no default body. Each receives a
        // saveContext whose rejectSave('reason') vetoes the change.
        extensions.add(ExtensionFunctionDescriptor.newFunction("onCreateSchedule")
            .returns(Void.class)
            .description("Called when the add button is pressed when adding a schedule. This code is executed in" +
                "a background thread.")
            .arg("saveContext", "An object that can be used to reject the edit by calling" +
                " saveContext.rejectSave('reason')")
            .build());

        // Delete hooks get the item name as a second argument because they run once per selected
        // item, so deleting three schedules calls this three times.
        extensions.add(ExtensionFunctionDescriptor.newFunction("onDeleteSchedule")
            .returns(Void.class)
            .description("Called when the delete button is pressed for one or more schedules. This code" +
                "is executed in a background thread, once for each schedule to be deleted.")
            .arg("saveContext", "An object that can be used to reject the deletion by " +
                "calling saveContext.rejectSave('reason').")
            .arg("name", "The name of the schedule to be deleted.")
            .build());

        // Save hooks get both names so a script can tell an add, where oldName is None, from an
        // edit of an existing schedule.
        extensions.add(ExtensionFunctionDescriptor.newFunction("onSaveSchedule")
            .returns(Void.class)
            .description("Called when the save button is pressed when adding or editing a schedule. This code is " +
                "executed in a background thread.")
            .arg("saveContext", "An object that can be used to reject the edit by calling" +
                " saveContext.rejectSave('reason')")
            .arg("oldName", "The schedule name before editing. Will be None for a schedule being added.")
            .arg("newName", "The new name of the edited schedule.")
            .build());

        // The holiday hooks from here on mirror the schedule ones, with holiday in place of
        // schedule in their names, arguments and descriptions.
        extensions.add(ExtensionFunctionDescriptor.newFunction("onCreateHoliday")
            .returns(Void.class)
            .description("Called when the add button is pressed to add a holiday. This code is executed in a" +
                " background thread.")
            .arg("saveContext", "An object that can be used to reject the edit by calling" +
                " saveContext.rejectSave('reason')")
            .build());

        extensions.add(ExtensionFunctionDescriptor.newFunction("onDeleteHoliday")
            .returns(Void.class)
            .description("Called when the delete button is pressed for one or more holidays. This code" +
                "is executed in a background thread, once for each holiday to be deleted.")
            .arg("saveContext", "An object that can be used to reject the deletion by " +
                "calling saveContext.rejectSave('reason').")
            .arg("name", "The name of the holiday to be deleted.")
            .build());

        extensions.add(ExtensionFunctionDescriptor.newFunction("onSaveHoliday")
            .returns(Void.class)
            .description("Called when the save button is pressed when adding or editing a holiday. This" +
                " code is executed in a background thread.")
            .arg("saveContext", "An object that can be used to reject the edit by calling" +
                " saveContext.rejectSave('reason')")
            .arg("oldName", "The holiday name before editing. Will be None for a holiday being added.")
            .arg("newName", "The new name of the edited holiday.")
            .build());

        // Stored only after all eight functions are added, so readers of the descriptor get the
        // full list of eight.
        getBeanDescriptor().setValue("vision-extension-functions", extensions);
    }

    @Override
    protected void installTagDropHandler() {
        // no tag drop handling for this component
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // Runs first so that the five removeProp calls act on the properties the base class
        // registered.
        super.initProperties();

        removeProp("foreground");
        removeProp("background");
        removeProp("toolTipText");
        removeProp("opaque");
        removeProp("font");

        // dynamicProps has an empty description and no category.
        addProp("dynamicProps",
            "Dynamic Properties",
            "",
            8);

        addProp("styles",
            "Styles",
            "Contains the component's styles.",
            "Appearance",
            5);

        // The colour properties from here on all sit in Appearance with the same numeric argument
        // 4. Two descriptions note that a selected table row overrides the chosen colours.
        addProp("windowHeaderBackground",
            "Window Header Color",
            "Changes the window header background color.",
            "Appearance",
            4);

        addProp("windowHeaderForeground",
            "Window Header Text Color",
            "Changes the window header text color.",
            "Appearance",
            4);

        addProp("windowHeaderSaveButtonBackground",
            "Window Header Save Button Background Color",
            "Changes the window header save button background color.",
            "Appearance",
            4);

        addProp("windowHeaderSaveButtonForeground",
            "Window Header Save Button Text Color",
            "Changes the window header save button text color.",
            "Appearance",
            4);

        addProp("windowBackground",
            "Window Color",
            "Changes the window background color.",
            "Appearance",
            4);

        addProp("windowForeground",
            "Window Text Color",
            "Changes the text color of the window.",
            "Appearance",
            4);

        addProp("tableBackground",
            "Table Color",
            "Changes the background color of the tables. NOTE: When a row is selected it will revert to highlighted.",
            "Appearance",
            4);

        addProp("tableForeground",
            "Table Text Color",
            "Changes the text color of the tables. NOTE: When a row is selected it will revert to black.",
            "Appearance",
            4);

        addProp("tableHeaderBackground",
            "Table Header Color",
            "Changes the background color of the table headers.",
            "Appearance",
            4);

        addProp("tableHeaderTextColor",
            "Table Header Text Color",
            "Changes the text color of the table headers.",
            "Appearance",
            4);

        addProp("schedulePreviewAvailableColor",
            "Schedule Available Color",
            "Changes the color of the available times in the schedule.",
            "Appearance",
            4);

        addProp("eventForeground",
            "Schedule Available Text Color",
            "Changes the text color of events on the schedule preview.",
            "Appearance",
            4);

        // Values and labels pair by index, so stored 0 shows as None, 1 as Single-Click and 2 as
        // Double-Click. Both arrays need the same length and order.
        addEnumProp("touchscreenMode",
            "Touchscreen Mode",
            "Controls when this input component responds if touchscreen mode is enabled.",
            "Behavior",
            new int[]{0, 1, 2},
            new String[]{"None", "Single-Click", "Double-Click"}, 4);

        addDataQuality();
    }

    @Override
    public Image getIcon(final int kind) {
        // Arrow-case switch: both 16x16 kinds load the date_time_preferences icon at S_16, and
        // both 32x32 kinds load it at S_32. Other kinds yield null.
        switch (kind) {
            case BeanInfo.ICON_COLOR_16x16, BeanInfo.ICON_MONO_16x16 -> {
                return IconUtil.getIcon("date_time_preferences", IconUtil.S_16).getImage();
            }
            case BeanInfo.ICON_COLOR_32x32, BeanInfo.ICON_MONO_32x32 -> {
                return IconUtil.getIcon("date_time_preferences", IconUtil.S_32).getImage();
            }
            default -> {
                return null;
            }
        }
    }
}
