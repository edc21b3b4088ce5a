/*
 * Describes the alert summary table component to the designer. The constructor binds the bean info
 * to AlertSummaryTable and to the dynamic-property customizer descriptor. initProperties starts
 * from the property set that CommonBeanInfo builds, strips inherited generic properties, and then
 * registers the table's own properties in named categories. getIcon and initDesc supply the
 * palette icon and names, and initEventSets adds input events on top of the inherited event sets.
 * The installTagDropHandler override leaves tag-drop setup empty for this component.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.AlertSummaryTable;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.editors.DateFormatEditor;
import com.garvozo.factorypmi.designer.property.editors.NumberFormatEditor;
import com.garvozo.ignition.common.sqltags.model.AlertSeverity;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import javax.swing.JTable;
import javax.swing.SwingConstants;

public class AlertSummaryTableBeanInfo extends CommonBeanInfo {

    /**
     * Category names shared by the filter, column, style and sorting groups below. Each group uses
     * one constant, so a category can be renamed in one place; the other groups pass literal
     * category strings instead.
     */
    private static final String CAT_FILTER = "Filters";
    private static final String CAT_COLUMNS = "Columns";
    private static final String CAT_STYLES = "Alert Styles";
    private static final String CAT_SORTING = "Sort Order";


    /**
     * Passes the component class and a customizer descriptor to CommonBeanInfo, which makes the
     * dynamic-properties customizer available for this component.
     */
    public AlertSummaryTableBeanInfo() {
        super(AlertSummaryTable.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // Must run before the removeProp calls, because those calls act on the properties that
        // this superclass step registers.
        super.initProperties();

        // Removes generic inherited appearance properties. The table exposes its own replacements
        // further down, such as tableBackground, ackButtonFont, notesAreaFont and the per-state
        // colors and fonts.
        removeProp("opaque");
        removeProp("cursor");
        removeProp("toolTipText");
        removeProp("font");
        removeProp("background");
        removeProp("foreground");

        // Each addProp call gives the bean property name, a display name, a description and a
        // category. Some calls pass an extra int flag, here 4 on flatten, which is handed on
        // unchanged to CommonBeanInfo.
        addProp("refreshRate", "Refresh Rate", "The rate at which this table will poll for new alerts.", "Behavior");
        addProp("flatten", "Flatten Alerts", "If true, only one alert state will be shown for any alert. The most recent and severe alert state will be chosen.", "Behavior", 4);
        // addEnumProp pairs the value array with the label array by index, so both arrays must
        // keep the same length and order. For example, JTable.AUTO_RESIZE_OFF at index 3 is shown
        // as "Off".
        addEnumProp("autoResizeMode", "Auto-Resize Mode", "Determines how the table resizes the columns", "Behavior",
                new int[]{JTable.AUTO_RESIZE_ALL_COLUMNS, JTable.AUTO_RESIZE_LAST_COLUMN, JTable.AUTO_RESIZE_NEXT_COLUMN,
                        JTable.AUTO_RESIZE_OFF, JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS},
                new String[]{"All Columns", "Last Column", "Next Column", "Off", "Subsequent Columns"}
        );

        // Registered with addTransientProp under "Data" with flag 5, the same way as the alerts
        // dataset near the end of this method.
        addTransientProp("selectedRow", "Selected Row", "The currently selected row", "Data", 5);

        addProp("headerVisible", "Header Visible?", "Should the alert table have a header row?", "Appearance");
        addProp("tableBackground", "Table Background", "The background color for the empty space in the table", "Appearance");
        addProp("scrollPaneBorder", "Table Border", "The border around the table itself, not including the controls.", "Appearance");
        addProp("selectionColor", "Selection Color", "The color of the selection border", "Appearance");
        addProp("selectionThickness", "Selection Thickness", "The size of the selection border", "Appearance");
        addProp("rowHeight", "Row Height", "The height, in pixels, for each row of the table.", "Appearance");
        addProp("blinkOnTime", "Blink On-Time", "The amount of time (in millis) to display the \"blink-on\" state.", "Appearance");
        addProp("blinkOffTime", "Blink Off-Time", "The amount of time (in millis) to display the \"blink-off\" state.", "Appearance");

        // Date and number formats pass flag 0 followed by a dedicated editor class. The editor
        // class is the only difference from the plain addProp form.
        addProp("dateFormat", "Date Format", "A date format pattern used to format dates in the table.", "Appearance", 0, DateFormatEditor.class);
        addProp("numberFormat", "Number Format", "A number format pattern used to format alert values.", "Appearance", 0, NumberFormatEditor.class);

        // -1 is paired with "Hidden": it is a value outside the four SwingConstants directions, so
        // choosing Hidden stores -1. The notes area location below uses the same value and label
        // arrays.
        addEnumProp("ackButtonLocation", "Ack Buttons Location", "The location of the acknowledgement button panel", "Appearance",
                new int[]{SwingConstants.NORTH, SwingConstants.EAST, SwingConstants.SOUTH, SwingConstants.WEST, -1},
                new String[]{"North", "East", "South", "West", "Hidden"}, 16);
        addProp("ackText", "Ack Button Text", "The text for the acknowledgement button.", "Appearance");
        addProp("ackAllText", "Ack All Button Text", "The text for the acknowledge-all button.", "Appearance");
        addProp("ackButtonFont", "Ack Button Font", "The font for the acknowledgement buttons", "Appearance");

        addEnumProp("notesAreaLocation", "Notes Area Location", "The location of the notes display area", "Appearance",
                new int[]{SwingConstants.NORTH, SwingConstants.EAST, SwingConstants.SOUTH, SwingConstants.WEST, -1},
                new String[]{"North", "East", "South", "West", "Hidden"}, 16);
        addProp("notesAreaSize", "Notes Area Size", "The size of the notes area, in pixels.", "Appearance");
        addProp("notesAreaBorder", "Notes Area Border", "The border surrounding the notes area.", "Appearance");
        addProp("notesAreaFont", "Notes Area Font", "The font for the notes area.", "Appearance");

        // The filter descriptions promise wildcard matching with * and ?. Only itemPathFilter
        // passes the extra flag 4.
        addProp("systemFilter", "System Filter", "Filter alerts to a specific system. Use * and ? to match any characters or one character, respectively.", CAT_FILTER);
        addProp("itemPathFilter", "Item Path Filter", "Filter alerts by item path. Use * and ? to match any characters or one character, respectively.", CAT_FILTER, 4);
        addProp("pathFilter", "Path Filter", "Filter alerts by display path, or item path if no display path is set. Use * and ? to match any characters or one character, respectively.", CAT_FILTER);
        // The stored severity numbers come from AlertSeverity.getIntValue rather than literals, so
        // they follow that enum. The labels run from Low to High at matching indexes, and the
        // selected entry acts as the minimum shown.
        addEnumProp("severityFilter", "Min Severity", "The minimum severity to display", CAT_FILTER,
                new int[]{
                        AlertSeverity.Low.getIntValue(),
                        AlertSeverity.Medium_Low.getIntValue(),
                        AlertSeverity.Medium.getIntValue(),
                        AlertSeverity.Medium_High.getIntValue(),
                        AlertSeverity.High.getIntValue()},

                new String[]{"Low", "Medium Low", "Medium", "Medium High", "High"}
        );
        // One show flag covers each combination of active/clear and acked/unacked, four in all.
        // Three of them pass flag 16, while clearAndAcked uses the plain form.
        addProp("activeAndUnacked", "Show Active and Unacked", "If true, alerts that are active and unacknowledged will be displayed.", CAT_FILTER, 16);
        addProp("activeAndAcked", "Show Active and Acked", "If true, alerts that are active and acknowledged will be displayed.", CAT_FILTER, 16);
        addProp("clearAndUnacked", "Show Clear and Unacked", "If true, alerts that are cleared and unacknowledged will be displayed.", CAT_FILTER, 16);
        addProp("clearAndAcked", "Show Clear and Acked", "If true, alerts that are cleared and acknowledged will be displayed.", CAT_FILTER);


        // Each of the four alert states gets the same six properties in the same order: foreground
        // 1, background 1, foreground 2, background 2, blink and font. The properties have empty
        // descriptions and sit under CAT_STYLES.
        addProp("activeAndUnackedForeground1", "Active and Unacked Foreground 1", "", CAT_STYLES);
        addProp("activeAndUnackedBackground1", "Active and Unacked Background 1", "", CAT_STYLES);
        addProp("activeAndUnackedForeground2", "Active and Unacked Foreground 2", "", CAT_STYLES);
        addProp("activeAndUnackedBackground2", "Active and Unacked Background 2", "", CAT_STYLES);
        addProp("activeAndUnackedBlink", "Active and Unacked Blink?", "", CAT_STYLES);
        addProp("activeAndUnackedFont", "Active and Unacked Font", "", CAT_STYLES);

        addProp("activeAndAckedForeground1", "Active and Acked Foreground 1", "", CAT_STYLES);
        addProp("activeAndAckedBackground1", "Active and Acked Background 1", "", CAT_STYLES);
        addProp("activeAndAckedForeground2", "Active and Acked Foreground 2", "", CAT_STYLES);
        addProp("activeAndAckedBackground2", "Active and Acked Background 2", "", CAT_STYLES);
        addProp("activeAndAckedBlink", "Active and Acked Blink?", "", CAT_STYLES);
        addProp("activeAndAckedFont", "Active and Acked Font", "", CAT_STYLES);

        addProp("clearAndUnackedForeground1", "Clear and Unacked Foreground 1", "", CAT_STYLES);
        addProp("clearAndUnackedBackground1", "Clear and Unacked Background 1", "", CAT_STYLES);
        addProp("clearAndUnackedForeground2", "Clear and Unacked Foreground 2", "", CAT_STYLES);
        addProp("clearAndUnackedBackground2", "Clear and Unacked Background 2", "", CAT_STYLES);
        addProp("clearAndUnackedBlink", "Clear and Unacked Blink?", "", CAT_STYLES);
        addProp("clearAndUnackedFont", "Clear and Unacked Font", "", CAT_STYLES);

        addProp("clearAndAckedForeground1", "Clear and Acked Foreground 1", "", CAT_STYLES);
        addProp("clearAndAckedBackground1", "Clear and Acked Background 1", "", CAT_STYLES);
        addProp("clearAndAckedForeground2", "Clear and Acked Foreground 2", "", CAT_STYLES);
        addProp("clearAndAckedBackground2", "Clear and Acked Background 2", "", CAT_STYLES);
        addProp("clearAndAckedBlink", "Clear and Acked Blink?", "", CAT_STYLES);
        addProp("clearAndAckedFont", "Clear and Acked Font", "", CAT_STYLES);


        // The same eleven columns appear in four parallel groups: visibility (show<Name>), width
        // (column<Name>Width), header text (column<Name>Text) and position (column<Name>Position).
        // Adding a column means adding an entry to every group.
        addProp("showTimestamp", "Column Timestamp Visible?", "", CAT_COLUMNS);
        addProp("showValue", "Column Value Visible?", "", CAT_COLUMNS);
        addProp("showSystem", "Column System Visible?", "", CAT_COLUMNS);
        addProp("showItemPath", "Column ItemPath Visible?", "", CAT_COLUMNS);
        addProp("showPath", "Column Path Visible?", "", CAT_COLUMNS);
        addProp("showState", "Column State Visible?", "", CAT_COLUMNS);
        addProp("showSeverity", "Column Severity Visible?", "", CAT_COLUMNS);
        addProp("showCleared", "Column Cleared Visible?", "", CAT_COLUMNS);
        addProp("showClearValue", "Column Clear Value Visible?", "", CAT_COLUMNS);
        addProp("showAcked", "Column Acked Visible?", "", CAT_COLUMNS);
        addProp("showAckedBy", "Column Acked By Visible?", "", CAT_COLUMNS);

        addProp("columnTimestampWidth", "Column Timestamp Width", "", CAT_COLUMNS);
        addProp("columnValueWidth", "Column Value Width", "", CAT_COLUMNS);
        addProp("columnSystemWidth", "Column System Width", "", CAT_COLUMNS);
        addProp("columnItemPathWidth", "Column ItemPath Width", "", CAT_COLUMNS);
        addProp("columnPathWidth", "Column Path Width", "", CAT_COLUMNS);
        addProp("columnStateWidth", "Column State Width", "", CAT_COLUMNS);
        addProp("columnSeverityWidth", "Column Severity Width", "", CAT_COLUMNS);
        addProp("columnClearedWidth", "Column Cleared Width", "", CAT_COLUMNS);
        addProp("columnClearValueWidth", "Column Clear Value Width", "", CAT_COLUMNS);
        addProp("columnAckedWidth", "Column Acked Width", "", CAT_COLUMNS);
        addProp("columnAckedByWidth", "Column Acked By Width", "", CAT_COLUMNS);

        addProp("columnTimestampText", "Column Timestamp Header", "", CAT_COLUMNS);
        addProp("columnValueText", "Column Value Header", "", CAT_COLUMNS);
        addProp("columnSystemText", "Column System Header", "", CAT_COLUMNS);
        addProp("columnItemPathText", "Column ItemPath Header", "", CAT_COLUMNS);
        addProp("columnPathText", "Column Path Header", "", CAT_COLUMNS);
        addProp("columnStateText", "Column State Header", "", CAT_COLUMNS);
        addProp("columnSeverityText", "Column Severity Header", "", CAT_COLUMNS);
        addProp("columnClearedText", "Column Cleared Header", "", CAT_COLUMNS);
        addProp("columnClearValueText", "Column Clear Value Header", "", CAT_COLUMNS);
        addProp("columnAckedText", "Column Acked Header", "", CAT_COLUMNS);
        addProp("columnAckedByText", "Column Acked By Header", "", CAT_COLUMNS);

        // Unlike the width and header groups, every position property passes flag 4.
        addProp("columnTimestampPosition", "Column Timestamp Position", "", CAT_COLUMNS, 4);
        addProp("columnValuePosition", "Column Value Position", "", CAT_COLUMNS, 4);
        addProp("columnSystemPosition", "Column System Position", "", CAT_COLUMNS, 4);
        addProp("columnItemPathPosition", "Column ItemPath Position", "", CAT_COLUMNS, 4);
        addProp("columnPathPosition", "Column Path Position", "", CAT_COLUMNS, 4);
        addProp("columnStatePosition", "Column State Position", "", CAT_COLUMNS, 4);
        addProp("columnSeverityPosition", "Column Severity Position", "", CAT_COLUMNS, 4);
        addProp("columnClearedPosition", "Column Cleared Position", "", CAT_COLUMNS, 4);
        addProp("columnClearValuePosition", "Column Clear Value Position", "", CAT_COLUMNS, 4);
        addProp("columnAckedPosition", "Column Acked Position", "", CAT_COLUMNS, 4);
        addProp("columnAckedByPosition", "Column Acked By Position", "", CAT_COLUMNS, 4);


        // Nine sort-priority properties, one per alert attribute. The timestamp sorts are split
        // into active, clear and acked times.
        addProp("sortByActive", "Sort by Active", "Sort priority for sorting by the alert's active state.", CAT_SORTING);
        addProp("sortByAcked", "Sort by Acked", "Sort priority for sorting by the alert's acknowledgement state.", CAT_SORTING);
        addProp("sortByActiveTime", "Sort by Active Time", "Sort priority for sorting by the alert's active timestamp.", CAT_SORTING);
        addProp("sortBySeverity", "Sort by Severity", "Sort priority for sorting by the alert's severity.", CAT_SORTING);
        addProp("sortBySystem", "Sort by System", "Sort priority for sorting by the alert's originating system.", CAT_SORTING);
        addProp("sortByPath", "Sort by Path", "Sort priority for sorting by the alert's display path.", CAT_SORTING);
        addProp("sortByStateName", "Sort by State Name", "Sort priority for sorting by the alert's state name.", CAT_SORTING);
        addProp("sortByClearTime", "Sort by Clear Time", "Sort priority for sorting by the alert's cleared timestamp.", CAT_SORTING);
        addProp("sortByAckedTime", "Sort by Acked Time", "Sort priority for sorting by the alert's acknowledgement timestamp.", CAT_SORTING);

        // The alerts dataset is read-only per its description and is registered as transient, like
        // selectedRow.
        addTransientProp("alerts", "Alerts", "A dataset holding the alerts that the table is currently displaying. Read-only.", "Data", 5);

        // Uses the form with no category argument, only the flag 8, and an empty description.
        addProp("dynamicProps", "Dynamic Properties", "", 8);

        // Called after every property has been registered.
        addDataQuality();
    }

    @Override
    protected void installTagDropHandler() {
        // Tag drops are not supported on this component.
    }

    /**
     * Color and mono requests of the same size return the same image. Any kind other than the four
     * 16x16 and 32x32 constants falls back to the 16-pixel icon.
     */
    @Override
    public Image getIcon(int i) {
        switch (i) {
            case BeanInfo.ICON_COLOR_16x16:
            case BeanInfo.ICON_MONO_16x16:
                return IconUtil.getIcon("table2_bell", IconUtil.S_16).getImage();
            case BeanInfo.ICON_COLOR_32x32:
            case BeanInfo.ICON_MONO_32x32:
                return IconUtil.getIcon("table2_bell", IconUtil.S_32).getImage();
            default:
                return IconUtil.getIcon("table2_bell", IconUtil.S_16).getImage();
        }
    }

    @Override
    protected void initDesc() {
        // The bean name "Alert Summary" differs from the display name "Alert Summary Table".
        getBeanDescriptor().setName("Alert Summary");
        getBeanDescriptor().setDisplayName("Alert Summary Table");
        getBeanDescriptor().setShortDescription("Displays a table of current alerts.");
    }

    @Override
    protected void initEventSets() throws IntrospectionException {
        // The inherited event sets are registered first, then addInputEventSets adds the input
        // event sets for this bean info.
        super.initEventSets();
        addInputEventSets(this);
    }
}
