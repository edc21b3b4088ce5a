/*
 * Describes the alarm status table component to the designer's bean introspection: its names,
 * icon, event set, term finder class and property sheet. initProperties lets CommonBeanInfo do its
 * setup first. It then attaches a list of script extension function descriptors to the bean
 * descriptor, removes inherited properties the table does not expose, and registers each remaining
 * property with a label, description, category and, for some, a numeric flag. The four static
 * factories build extension descriptors without touching any instance state.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.AlarmStatusTable;
import com.garvozo.factorypmi.application.components.alarm.SortOrder;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilities;
import com.garvozo.factorypmi.designer.property.customizers.AlarmStatusTableCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.editors.DateFormatEditor;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.ExtensionFunctionDescriptor;
import com.garvozo.vision.api.designer.beans.VisionBeanDescriptor;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class AlarmStatusTableBeanInfo extends CommonBeanInfo {
    /**
     * Category label shared by every filter property, so all of them are grouped under one heading
     * in the property sheet.
     */
    private static final String CAT_FILTER = "Filters";

    public AlarmStatusTableBeanInfo() {
        // Binds this bean info to AlarmStatusTable and hands CommonBeanInfo the customizer
        // descriptor and the dynamic property value descriptor.
        super(AlarmStatusTable.class, AlarmStatusTableCustomizer.DESCRIPTOR, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // The inherited setup runs before any change here, so the renames, removals and additions
        // below are applied on top of what CommonBeanInfo set up.
        super.initProperties();
        // The cast assumes the descriptor built by CommonBeanInfo is a VisionBeanDescriptor; any
        // other type would throw ClassCastException here.
        VisionBeanDescriptor bean = (VisionBeanDescriptor) getBeanDescriptor();
        bean.setDisplayName("Alarm Status Table");
        bean.setName("Alarm Status Table");
        bean.setShortDescription("An Alarm Status Table.");

        // Collects the table's scripting hooks in the order they are added below; the whole list
        // is stored on the descriptor once it is complete.
        List<ExtensionFunctionDescriptor> extensionFunctionList = new ArrayList<>();

        extensionFunctionList.add(createCreatePopupMenuExtension());

        extensionFunctionList.add(createFilterAlarmExtension());

        // Both enablement hooks receive the current selection and default to returning True, so
        // acknowledging and shelving stay allowed unless a script overrides them.
        extensionFunctionList.add(ExtensionFunctionDescriptor.newFunction("isAcknowledgeEnabled")
                .returns(Boolean.class)
                .description("Returns a boolean that represents whether the selected alarm can be acknowledged.")
                .arg("selectedAlarmEvents", "The alarm events selected on the Alarm Status Table. " +
                        "For an individual alarmEvent, call alarmEvent.get('propertyName') to inspect. " +
                        "Common properties: 'name', 'source', 'priority'.")
                .defaultImpl("return True")
                .build());

        extensionFunctionList.add(ExtensionFunctionDescriptor.newFunction("isShelveEnabled")
                .returns(Boolean.class)
                .description("Returns a boolean that represents whether the selected alarm can be shelved.")
                .arg("selectedAlarmEvents", "The alarm events selected on the Alarm Status Table. " +
                        "For an individual alarmEvent, call alarmEvent.get('propertyName') to inspect. " +
                        "Common properties: 'name', 'source', 'priority'.")
                .defaultImpl("return True")
                .build());

        extensionFunctionList.add(createOnDoubleClickExtension());

        extensionFunctionList.add(createOnAcknowledgeExtension());

        // Stores the hooks on the descriptor under this string key, where code outside this class
        // can look them up.
        bean.setValue("vision-extension-functions", extensionFunctionList);

        // Drops inherited properties that the table does not offer in its property sheet.
        removeProp("opaque");
        removeProp("cursor");
        removeProp("toolTipText");

        // font is removed here and registered again in the Appearance section as Table Font, so
        // only that later entry, with its own label and description, remains.
        removeProp("font");
        removeProp("background");
        removeProp("foreground");

        //*******************
        // Behavior
        //******************
        addProp("refreshRate", "Refresh Rate", "The rate at which this table will poll changes to the alarm status.", "Behavior", 17);

        addProp("numberFormat", "Number Format", "A number format string to control the format of the value column.", "Appearance", 32);

        // Only dateFormat is given a custom editor, DateFormatEditor, for editing its pattern.
        addProp("dateFormat", "Date Format", "A date format pattern used to format dates in the table. If blank, the default format for the locale is used.", "Appearance", 32, DateFormatEditor.class);

        addProp("durationFormat", "Duration Format", "Format style for fields like active and ack durations.", "Appearance", 32);
        addEnumProp("durationFormat", "Duration Format", "Format style for fields like active and ack durations.", "Appearance", FormatUtil.DurationFormatStyle.class);

        // All filter properties use CAT_FILTER; the four boolean flags below cover each pairing of
        // active or clear with acked or unacked.
        addEnumProp("minPriority", "Min Priority", "The minimum priority alarm to be displayed by this table.", CAT_FILTER, AlarmPriority.class, 16);
        addProp("activeAndUnacked", "Show Active and Unacked", "Show alarms that are active and unacknowledged.", CAT_FILTER, 16);
        addProp("activeAndAcked", "Show Active and Acked", "Show alarms that are active and acknowledged.", CAT_FILTER, 16);
        addProp("clearAndUnacked", "Show Clear and Unacked", "Show alarms that are cleared and unacknowledged.", CAT_FILTER, 16);
        addProp("clearAndAcked", "Show Clear and Acked", "Show alarms that are cleared and acknowledged.", CAT_FILTER, 16);
        addProp("sourceFilter", "Source Filter", "Filter alarms by alarm source path. Specify multiple paths by separating them with commas. Supports the wildcard \"*\".", CAT_FILTER);
        addProp("displayPathFilter", "Display Path Filter", "Filter alarms by alarm display path, falling back to the source path if display path isn't set. Specify multiple paths by separating them with commas. Supports the wildcard \"*\".", CAT_FILTER);
        addProp("providerFilter", "Provider Filter", "Filter alarms by tag provider. Specify multiple providers by separating them with commas. A value of \".\" denotes the default tag provider.", CAT_FILTER);

        // The sort order is an enum property backed by SortOrder, so the sheet offers that enum's
        // values.
        addEnumProp("sortOrder", "Sort Order", "The default sort order for alarms in the status table.",
                "Behavior", SortOrder.class, 16);
        addProp("sortOldestFirst", "Sort Oldest First", "Sort times by oldest first.", "Behavior");

        addProp("multiSelect", "Multi Select", "Allow multi select. Will show/hide the checkbox column.", "Behavior");
        addProp("marqueeMode", "Marquee Mode", "Turn the table into a scrolling marquee", "Behavior");

        // Stored as an int. The values 0, 1 and 2 map in order to None, Single-Click and
        // Double-Click, so the two arrays must stay the same length and aligned by position.
        addEnumProp("touchscreenMode", "Touchscreen Mode", "Controls when this input component responds if touchscreen mode is enabled.", "Behavior",
                new int[]{0, 1, 2},
                new String[]{"None", "Single-Click", "Double-Click"}, 4);
        addProp("scrollDelay", "Scroll Delay", "The time (in mSec) to wait between performing each step in a scroll", "Behavior");
        addProp("stayDelay", "Stay Delay", "The time (in mSec) to wait between scrolls", "Behavior");

        addProp("chartResolution", "Chart Resolution", "The resolution for the ad-hoc tag historian chart.", "Behavior");
        addProp("alarmJournalName", "Journal Name", "The name of the alarm journal to query for the chart's annotations. " +
                "Leave this blank to automatically pick the journal if there is only one.", "Behavior", 4);

        //*******************
        // Data
        //******************
        addProp("selectedAlarms", "Selected Alarms", "A dataset containing each selected alarm. (Read-only)",
                "Data", 1048581);

        addProp("shelvingTimes", "Shelving Times", "This dataset holds the times that are suggested when shelving an alarm." +
                " Allowable units are \"second\", \"minute\", or \"hour\".", "Data");

        //*********************
        // Appearance
        //************************
        addProp("tableBackground", "Table Background", "The background of the alarm table.", "Appearance");
        addProp("selectionColor", "Selection Color", "The color of the selection border", "Appearance");
        addProp("selectionThickness", "Selection Thickness", "The size of the selection border", "Appearance");
        addProp("flashInterval", "Flash Interval", "The time interval to use for flashing row styles.", "Appearance");
        addProp("showTableHeader", "Show Table Header", "Toggles visibility of the table's header.", "Appearance");
        addProp("showTableHeaderPopup", "Show Header Popup", "Toggles the table header's built-in column selection popup menu.", "Appearance");

        addProp("font", "Table Font", "The font for Alarm Status Table rows.", "Appearance");
        addProp("tableHeaderFont", "Table Header Font", "The font for the table header.", "Appearance");
        addProp("rowHeight", "Row Height", "The height, in pixels, for each row of the table.", "Appearance");

        addProp("showFooterPanel", "Show Footer", "Show a footer with acknowledge and shelf functions below the alarms.", "Appearance", 16);
        addProp("showAck", "Show Ack Button", "Show the acknowledge button on the footer panel.", "Appearance");
        addProp("showShelve", "Show Shelve Button", "Show the shelve button on the footer panel.", "Appearance");
        addProp("showDetails", "Show Details Button", "Show the view details button on the footer panel.", "Appearance");
        addProp("showChart", "Show Chart Button", "Show the chart button on the footer panel.", "Appearance");
        addProp("showManageShelf", "Show Manage Shelf Button", "Show the manage shelf button on the footer panel.", "Appearance");

        addProp("rowStyles", "Row Styles", "A dataset containing the different styles configured for different alarm states.", "Appearance", 5);

        // Stores a SwingConstants side or -1 for Hidden. Values and labels are matched by
        // position, so North maps to SwingConstants.NORTH and Hidden maps to -1.
        addEnumProp("notesAreaLocation", "Notes Area Location", "The location of the notes display area", "Appearance", new int[]{SwingConstants.NORTH, SwingConstants.EAST, SwingConstants.SOUTH, SwingConstants.WEST, -1}, new String[]{"North", "East", "South", "West", "Hidden"}, 16);
        addProp("notesAreaSize", "Notes Area Size", "The size of the notes area, in pixels.", "Appearance");
        addProp("notesAreaBorder", "Notes Area Border", "The border surrounding the notes area.", "Appearance");
        addProp("notesAreaFont", "Notes Area Font", "The font for the notes area.", "Appearance");

        // These two entries take an empty description and no category argument, unlike the
        // properties above.
        addProp("defaultView", "Default View", "", 8);
        addProp("dynamicProps", "Dynamic Properties", "", 8);

        // Adds the inherited data quality property after all of the table's own properties.
        addDataQuality();

    }

    /**
     * Static and stateless, it builds a new descriptor on each call. The default body returns
     * True, so the acknowledgement goes ahead unless a script returns False.
     */
    static ExtensionFunctionDescriptor createOnAcknowledgeExtension() {
        return ExtensionFunctionDescriptor.newFunction("onAcknowledge").returns(Boolean.class)
                .description("Called when the Acknowledge button is pressed; the script runs before the ack happens." +
                        " Return False to abort the acknowledgement, return True to continue as normal.")
                .arg("alarms", "A list of the alarms to be acknowledged.")
                .defaultImpl("return True")
                .build();
    }

    /**
     * The default returns True, which keeps every event visible; an event is hidden only when a
     * script returns false for it.
     */
    static ExtensionFunctionDescriptor createFilterAlarmExtension() {
        return ExtensionFunctionDescriptor.newFunction("filterAlarm").returns(Boolean.class)
                .description("Called for each event loaded into the alarm status table. Return false to hide this event from the table. This code is executed in a background thread.")
                .arg("alarmEvent", "The alarm event itself. " +
                        "Call alarmEvent.get('propertyName') to inspect. " +
                        "Common properties: 'name', 'source', 'priority'.")
                .defaultImpl("return True")
                .build();
    }

    /**
     * The declared return type is JyPopupMenu, but the default body returns None instead of
     * building a menu.
     */
    static ExtensionFunctionDescriptor createCreatePopupMenuExtension() {
        return ExtensionFunctionDescriptor.newFunction("createPopupMenu").returns(WindowUtilities.JyPopupMenu.class)
                .description("Returns a popup menu that will be displayed when user triggers a popup menu (right click) in the table." +
                        " Use system.gui.createPopupMenu to create the popup menu.")
                .arg("selectedAlarmEvents", "The alarm events selected on the Alarm Status Table. " +
                        "For an individual alarmEvent, call alarmEvent.get('propertyName') to inspect. " +
                        "Common properties: 'name', 'source', 'priority'.")
                .defaultImpl("return None")
                .build();
    }

    /**
     * Declared to return Void. The default body is only a placeholder comment, so a double-click
     * runs no extra logic until a script is written.
     */
    static ExtensionFunctionDescriptor createOnDoubleClickExtension() {
        return ExtensionFunctionDescriptor.newFunction("onDoubleClicked").returns(Void.class)
                .description("Called when an alarm is doubled-clicked on to provide custom functionality." +
                        " Does not return a value.")
                .arg("alarmEvent", "The alarm event that was double-clicked. " +
                "Call alarmEvent.get('propertyName') to inspect. " +
                "Common properties: 'name', 'source', 'priority'.")
                .defaultImpl("# Put your code here")
                .build();
    }

    /**
     * Overrides the inherited hook with an empty body, so the superclass implementation does not
     * run for this component.
     */
    @Override
    protected void installTagDropHandler() {

    }

    @Override
    public Image getIcon(int kind) {
        // Only the two 32x32 kinds get the large icon. Every other kind, including the 16x16 ones
        // and unknown values, falls through to the 16-pixel version.
        switch (kind) {
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32:
                return IconUtil.getIcon("table2_bell", IconUtil.S_32).getImage();
        }

        return IconUtil.getIcon("table2_bell", IconUtil.S_16).getImage();
    }


    @Override
    protected void initDesc() {
        // initProperties also sets the name and display name on this descriptor, so which values
        // remain depends on the order in which CommonBeanInfo calls the two methods.
        getBeanDescriptor().setName("Alarm Status");
        getBeanDescriptor().setDisplayName("Alarm Status Table");
        getBeanDescriptor().setShortDescription("Displays a table of current alarms.");
        // Links AlarmStatusTableTermFinder, which lists the table's translatable text, to this
        // bean through the descriptor.
        getBeanDescriptor().setValue("term-finder-class", AlarmStatusTableTermFinder.class);
    }

    @Override
    protected void initEventSets() throws IntrospectionException {
        // Registers a single event set, propertyChange, with PropertyChangeListener as its
        // listener type.
        addEventSet(JComponent.class, "propertyChange", PropertyChangeListener.class, "propertyChange");
    }
}
