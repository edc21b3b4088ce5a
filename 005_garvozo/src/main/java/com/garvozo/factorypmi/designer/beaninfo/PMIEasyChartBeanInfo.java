/*
 * Describes the Easy Chart component to the designer. The constructor ties the bean class to the
 * customizer's descriptor and names that customizer as the double-click customizer. initDesc fills
 * in the descriptor's name, description, term finder class and four scripting extension functions.
 * initProperties starts from the superclass property set, drops a few entries, and registers the
 * chart's own properties in named categories, re-adding font and border with new descriptions. Tag
 * drops go through one shared drop action, and getIcon picks a 16- or 32-pixel image.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIEasyChart;
import com.garvozo.factorypmi.application.components.chart.easychart.EasyChartTagDropAction;
import com.garvozo.factorypmi.designer.property.customizers.EasyChartCustomizer;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.ExtensionFunctionDescriptor;
import com.garvozo.vision.api.designer.beans.TagDropHandler;
import com.garvozo.vision.api.designer.beans.VisionBeanDescriptor;

import java.awt.Image;
import java.awt.dnd.DropTargetDropEvent;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class PMIEasyChartBeanInfo extends CommonBeanInfo
{
    /**
     * One instance shared by every handler that createTagDropHandler returns, for all charts in
     * the designer, so the action must not hold per-drop state between calls.
     */
    private static final EasyChartTagDropAction dropAction = new EasyChartTagDropAction();
	
	/**
	 * Passes the component class and the customizer's value descriptor to the superclass, then
	 * tags the same bean descriptor with the customizer's display name under the
	 * "dbl-click-customizer" key.
	 */
	public PMIEasyChartBeanInfo()
	{
		super(PMIEasyChart.class, EasyChartCustomizer.VALUE_DESCRIPTOR);
		// The string must match the name the Easy Chart customizer is registered under, or a
		// double-click will not find it.
		getBeanDescriptor().setValue("dbl-click-customizer", "Easy Chart Customizer");
	}
	
	/**
	 * Called to fill the bean descriptor; everything the designer shows about the component as a
	 * whole, apart from properties, is set here.
	 */
	protected void initDesc()
	{
		VisionBeanDescriptor bean = getBeanDescriptor();
		
		// Name and display name are both "Easy Chart", so the name the designer works with and the
		// label the user reads stay the same.
		bean.setName("Easy Chart");
		bean.setDisplayName("Easy Chart");
		bean.setShortDescription("An easy to configure timeseries chart capable of user-selectable pens, multiple Y " +
		                         "axes, and more.");

        // Stores the term finder class itself, not an instance, so the receiver of this value
        // creates or uses it as it needs.
        getBeanDescriptor().setValue("term-finder-class", PMIEasyChartTermFinder.class);

        // Built up locally and attached to the descriptor only once all four functions are added.
        List<ExtensionFunctionDescriptor> extensionFunctionList = new ArrayList<ExtensionFunctionDescriptor>();

		// Returns Void.class, which marks a script with no return value; the chart argument is the
		// chart object the script can change.
		extensionFunctionList.add(ExtensionFunctionDescriptor.newFunction("configureChart")
		    .returns(Void.class)
		    .description("Provides an opportunity to perform further chart configuration via scripting. Doesn't " +
                "return anything.")
            .arg("chart", "A JFreeChart object. Refer to the JFreeChart documentation for API details.")
            .defaultImpl("# Put your code here")
            .build());

        // The only one of the four that returns a value: per its description, a returned string
        // replaces the default x-trace label for the pen named by penName at the value yValue.
        extensionFunctionList.add(ExtensionFunctionDescriptor.newFunction("getXTraceLabel")
            .returns(String.class)
            .description("Provides an opportunity to configure the x-trace label. Return a string to override the " +
                "default label.")
            .arg("chart", "A JFreeChart object. Refer to the JFreeChart documentation for API details.")
            .arg("penName", "The name of the pen the x-trace label applies to.")
            .arg("yValue", "The y-value of the pen at the x-trace location.")
            .defaultImpl("# Put your code here")
            .build());

        // The description requires dragging to be enabled on the source table; rows holds the
        // dragged indices in selection order and rowData holds the same rows as a dataset.
        extensionFunctionList.add(ExtensionFunctionDescriptor.newFunction("onPowerTableRowsDropped")
            .returns(Void.class)
            .description("Called when the user has dropped rows from a power table on the chart. The source table " +
                "must have dragging enabled.")
            .arg("sourceTable", "A reference to the table that the rows were dragged from.")
            .arg("rows", "An array of the rows indices that were dragged, in the order they were selected")
            .arg("rowData", "A dataset containing the rows that were dragged.")
            .defaultImpl("# Alter chart configuration here")
            .build());

        // Per its description, implementing this function turns off the automatic adding of pens
        // for dropped tags, so a script that implements it must add any pens itself.
        extensionFunctionList.add(ExtensionFunctionDescriptor.newFunction("onTagsDropped")
            .returns(Void.class)
            .description("Called when the user has dropped tags from the tag tree onto the chart. Normally, the " +
                "chart will add pens automatically when tags are dropped, but this default behavior will be " +
                "suppressed if this extension function is implemented.")
            .arg("paths", "A list of the tag paths that were dropped on the chart.")
            .defaultImpl("# Alter chart configuration here")
            .build());

        // Publishes the finished list of four descriptors under the "vision-extension-functions"
        // key; without this call none of the functions reach the designer.
        bean.setValue("vision-extension-functions", extensionFunctionList);
	}
	
	/**
	 * The superclass properties are set up first so that the removals below have entries to act
	 * on.
	 */
	protected void initProperties() throws IntrospectionException
	{
		super.initProperties();
		// "font" and "border" are removed here and added back further down with this chart's own
		// display names, descriptions and categories.
		removeProp("opaque");
		addCursorCode(4);
		removeProp("font");
		removeProp("border");
		
		// Values and labels pair by position, so 1 stores as Horizontal and 0 as Vertical;
		// changing the order of either array changes which stored value a label writes.
		addEnumProp("plotOrientation", "Plot Orientation",
		            "The plot orientation for all plots.", "Layout", new int[]{1, 0},
		            new String[]{"Horizontal", "Vertical"});
		addProp("currentlyMaximized", "Maximize Plot", "If true, displays maximized plot.", "Layout");
		addProp("invertTimeAxis", "Invert Time Axis",
		        "If true, the time axis values will increase from the right to " + "left or from top to bottom depending on the Plot Orientation.",
		        "Layout");
		addProp("plotBackground", "Plot Background", "The background color for all plots, unless they override it",
		        "Appearance");
		addProp("plotOutlineColor", "Plot Outline", "The color to use for the plot outline.", "Appearance");
		addProp("editorForegroundColor", "Date Editor Foreground", "The foreground color for the date editor.",
		        "Appearance");
		addProp("editorBackgroundColor", "Date Editor Background", "The background color for the date editor.",
		        "Appearance");
		addProp("gridlineColor", "Gridline Color", "The color of the gridlines.", "Appearance");
		addProp("gridlineWidth", "Gridline Width", "The width (thickness) of the gridlines.", "Appearance");
		addProp("gridlineDashPattern", "Gridline Dash Pattern", "The dash pattern for the gridlines.", "Appearance",
		        32);
		// Holds the text "Behavior", the same category name written out as a literal in several
		// calls below, so properties registered either way share one category.
		String catChartMode = "Behavior";
		// The HTML description covers Manual, Historical and Realtime, which pair by position with
		// the stored values 0, 1 and 2.
		addEnumProp("chartMode", "Chart Mode",
		            "<HTML>Affects the mode that the chart operates in.<UL>"
		                    + "<LI><B>Manual Mode: </B>the data selected is determined by the values of the <b>Start " +
                                    "Date</b> and <b>End Date</b> properties, which must be set manually.</LI>"
		                    + "<LI><B>Historical Mode: </B>a date range component will be displayed by the chart, " + "allowing the user to select the time period they are interested in</LI>"
		                    + "<LI><B>Realtime Mode: </B>the user will be given the change to choose a span of time, " +
                                    "like 15 minutes, and that span will be updated at the poll rate as the data " +
                                    "scrolls across</LI></UL>", catChartMode, new int[]{0, 1, 2}, new String[]{"Manual"
		        , "Historical", "Realtime"}, 17);
		addProp("allowPenManipulation", "Pen Control?",
		        "Controls whether or not end-users can turn on and off pens.", "Behavior");
		// Heavyweight stores 0 and Lightweight 1; per the description, the choice trades query
		// load against how quickly checking and unchecking pens takes effect.
		addEnumProp("penControlMode", "Pen Control Mode",
		            "The style in which the pen control panel alters the chart configuration. " + "In heavyweight " +
                            "mode, unchecked pens are not queried, but checking and unchecking pens refreshes the " +
                            "chart. In lightweight mode, all pens are queried, but checking and unchecking pens is " +
                            "quick.", "Behavior", new int[]{0, 1}, new String[]{"Heavyweight", "Lightweight"});
		addProp("autoApply", "Auto Apply", "If true, user changes to pen visibility will occur immediately.",
		        "Behavior");
		// Only Top (1) and Bottom (2) are offered, the same values the legend property below uses
		// for Top and Bottom.
		addEnumProp("dateRangeLocation", "Date Range", "Affects the position of the date range control.", "Layout",
		            new int[]{1, 2}, new String[]{"Top", "Bottom"});
		// Five choices, 0 through 4, with 0 meaning no legend at all.
		addEnumProp("legend", "Legend", "Where the legend should appear, if any.", "Layout", new int[]{0, 1, 2, 3,
		                                                                                               4}, new String[]{
		        "None", "Top", "Bottom", "Left", "Right"});
		// Re-adds the border removed at the start, now under Appearance and alongside the separate
		// borders for the chart, pen control panel and date range.
		addProp("border", "Border", "The border surrounding the entire chart component.", "Appearance");
		addProp("chartBorder", "Chart Border", "The border for the chart itself", "Appearance");
		addProp("penBorder", "Pen Control Border", "The border for the pen control panel, if visible", "Appearance");
		addProp("dateRangeBorder", "Date Range Border", "The border for the date range control, if visible",
		        "Appearance");
		// Per its description the value is in milliseconds and is not used by historical charts.
		addProp("pollRate", "Poll Rate",
		        "The rate (in milliseconds) at which this chart's queries poll. Historical " +
                        "charts don't use this property.", catChartMode, 16);
		
		addProp("title", "Chart Title", "Sets an optional title to be displayed above the chart", "Appearance");
		addProp("titleFont", "Title Font", "The font for the optional chart title.", "Appearance");
		
		addProp("xAxisLabel", "X Axis Label", "The label shown on the X Axis (time axis)", "Appearance");
		addProp("xAxisAutoRange", "X Axis AutoRange?", "If true, the X axis will automatically fit the range of " +
                "available data, if false, it will display a fixed range based on the start date and end date.",
		        "Behavior");
		addProp("xAxisMargin", "X Axis Margin",
		        "A margin for the upper and lower ends of the x axis, expressed as a " + "percentage of the total range.",
		        "Behavior");
		addProp("xAxisVisible", "X Axis Visible", "Should the x-axis be displayed?", "Appearance", 4);
		
		// Re-adds the font removed at the start, alongside the separate title, axis label and tick
		// label fonts.
		addProp("font", "Font", "Font of text on this component", "Appearance");
		addProp("axisLabelFont", "Axis Font", "The font for axis labels", "Appearance");
		addProp("axisTickLabelFont", "Tick Font", "The font for tick labels", "Appearance");
		addProp("xTraceLargeNumberFormat", "X-Trace Large Number Format", "The large decimal format for the x-trace " +
                "value in the easy chart.", "Appearance", 32);
        addProp("xTraceSmallNumberFormat", "X-Trace Small Number Format", "The small decimal format for the x-trace " +
                "value in the easy chart.", "Appearance", 32);
		// Per its description, values whose magnitude is below this threshold use the small number
		// format and the rest use the large one.
		addProp("xTraceNumberFormatThreshold", "X-Trace Number Format Threshold", "If the magnitude of the " +
                "to-be-formatted value is below this threshold, then the X-Trace Small Number Format will be used.",
                "Appearance");
        addProp("xTraceTrackMouse", "X-Trace Track Mouse", "If set, the x-trace will auto track the mouse position.",
                "Appearance");
        addProp("emptyGroupName", "Empty Group Name", "The group name to use for pens that are not in a pen group.",
		        catChartMode);
		addProp("penGrouping", "Group Pens", "If true, pens will be grouped by their group name", catChartMode,
		        32);
		addProp("autoPositionAxes", "Auto Axis Positioning", "If true, axes alternate automatically between left and" +
                " right, rather than being placed explicitly.", catChartMode, 4);
		addProp("autoColorPens", "Auto Pen Coloring", "If true, pens are assigned different colors automatically.",
		        catChartMode, 4);
		addProp("autoColorList", "Auto Color List", "The list of colors to use if auto pen coloring is enabled",
		        catChartMode, 4);
		addProp("allowColorChanges", "Allow Color Changes", "If true, pen colors can be set to different values.",
		        catChartMode);
		addProp("showLoading", "Show Loading", "If true, an animated indicator will be shown when data is loading",
		        catChartMode);
		addProp("showWarnings", "Show Warnings",
		        "If true, warnings generated during chart configuration will be printed" + " to the console.",
		        catChartMode, 4);
		addProp("showPopup", "Show Popup?",
		        "If true, a popup menu will be shown on right-click that allows the user " + "to change mode, print, save, etc.",
		        catChartMode, 4);
		addProp("hGap", "Horiz Gap", "The horizontal spacing to use for the pen checkboxes", "Layout", 4);
		addProp("vGap", "Vert Gap", "The vertical spacing to use for the pen checkboxes", "Layout", 4);
		addProp("alphabetizePens", "Sort Pens", "If true, pens visibility checkboxes will be sorted.", "Layout",
		        4);
		addProp("subplotGap", "Subplot Gap", "The gap between subplots", "Layout", 4);
		
		addProp("tooltips", "Show Tooltips?", "If true, tooltips showing point values will be displayed on the " +
                "chart.", catChartMode);
		
		// Groups the maximize, print and save button switches with the shared button size under
		// one category.
		String catButtons = "Utility Buttons";
		
		addProp("showMaximize", "Show Maximize Button?",
		        "If true, a small maximize button will be displayed next to the chart.", catButtons);
		addProp("showPrint", "Show Print Button?", "If true, a small print button will be displayed next to the " +
                "chart.", catButtons);
		addProp("showSave", "Show Save Button?", "If true, a small save button will be displayed next to the chart.",
		        catButtons);
		addProp("utilityButtonSize", "Button Size", "The size of the utility button icons.", catButtons, 4);
		
		String catData = "Data";
		
		// Holds the domain axis value picked in X-Trace and Mark modes.
		addProp("selectedXValue", "Selected X Value", "The selected domain axis value for X-Trace and Mark modes.", 
				catData, 9);
		
		// Each option in this category applies to one pen style named in its description, such as
		// Bar, Discontinuous Line, 3D Line or digital pens.
		String catStyleOpts = "Pen Style Options";
		addProp("barMargin", "Bar Margin", "The margin to use for the 'Bar' pen style", catStyleOpts, 4);
		addProp("gapThreshold", "Gap Threshold",
		        "The relative threshold to use for determining continuity breaks for" +
		                " the 'Discontinous Line' pen style", catStyleOpts, 4);
		addProp("xOffset3D", "3D X Offset", "The offset to use in the x direction for the '3D Line' pen style",
		        catStyleOpts, 4);
		addProp("yOffset3D", "3D Y Offset", "The offset to use in the y direction for the '3D Line' pen style",
		        catStyleOpts, 4);
		addProp("digitalGap", "Digital Gap", "The size of the gap to use between digital pens", catStyleOpts,
		        4);
		
		// Every property in this category applies only to the historical-mode date range.
		String catDateRange = "Historical Range";
		addProp("startupRange", "Startup Range",
		        "<HTML><I>For historical-mode date range, this will be the starting range" + " of time available for selection.",
		        catDateRange, 48);
		addProp("startupSelection", "Startup Selection",
		        "<HTML><I>For historical-mode date range, this will be the starting selected range.", catDateRange,
		        48);
		addProp("maxSelectionSize", "Max Selection",
		        "<HTML><I>For historical-mode date range. The maximum size of the " + "selected date range.", catDateRange,
		        48);
		addProp("outerRangeStart", "Outer Range Start",
		        "When in historical-mode. The value for where the Date Range timeline begins.", catDateRange,
		        4);
		addProp("outerRangeEnd", "Outer Range End",
		        "When in historical-mode. The value " + "for where the Date Range timeline ends.", catDateRange,
		        4);
		// Auto, MDY, DMY and YMD store as 0 to 3.
		addEnumProp("dateStyle", "Date Style", "The style to display dates in. For international support.",
		            catDateRange, new int[]{0, 1, 2, 3}, new String[]{"Auto", "MDY", "DMY", "YMD"}, 4);
		// Auto, 12 HR and 24 HR store as 15, 16 and 17, not 0 to 2, so code reading this property
		// must compare against those values.
		addEnumProp("timeStyle", "Time Style", "The style to display times of day. For international support.",
		            catDateRange, new int[]{15, 16, 17}, new String[]{"Auto", "12 HR", "24 HR"}, 4);
		addProp("showHistogram", "Show Density",
		        "For historical-mode date range. If true, a data density histogram will "
		                + "be shown in the date range.", catDateRange);
		addProp("todayIndicatorColor", "Today Color",
		        "For historical-mode date range. The color of the \"Today Arrow\" indicator", catDateRange, 4);
		addProp("boxFill", "Box Fill", "For historical-mode date range. The fill color for the selection box.",
		        catDateRange, 4);
		addProp("selectionHighlight", "Selection Highlight",
		        "For historical-mode date range. The focus highlight color for the selection box", catDateRange,
		        4);
		addProp("trackMargin", "Track Margin",
		        "For historical-mode date range. The amount of room on either side of the " +
                        "slider track. May need adjusting of default font is changed.", catDateRange, 4);
		addProp("tickDensity", "Tick Density",
		        "For historical-mode date range. This is multiplied by the width to " + "determine the current ideal tick unit.",
		        catDateRange, 4);
		addProp("highDensityColor", "High Density Color",
		        "For historical-mode date range. The color used to indicate high data " + "density.", catDateRange,
		        4);
		
		String catTagHistory = "Tag History";
		// Per its description, -1 asks for raw data and 0 asks for a count based on the chart
		// width; other values set the number of points requested.
		addProp("tagHistoryResolution", "Tag History Resolution",
				"The number of datapoints to request for tag history pens. -1 means raw data, 0 means automatic, which uses the width of the chart.", 
				catTagHistory, 4);
		// Values 0 to 3 pair by position with the labels Fixed, Raw, Natural and Chart Width.
		addEnumProp("tagHistoryResolutionMode", "Tag History Resolution Mode",
		        "The mode to use for the number of requested points. Fixed will use the Tag History Resolution size, " +
                        "Natural will return a value per scan class execution, Automatic will be based on chart width, and " +
                        "Raw will be the raw data.", catTagHistory, new int[] { 0, 1, 2, 3 }, new String[] {
		        "Fixed", "Raw", "Natural", "Chart Width" }, 4);
		addProp("tagHistoryAllowInterpolation", "Allow Tag History Interpolation",
				"If enabled, and the query mode is not raw, data will be interpolated for time spans with no data available.", 
				catTagHistory, 4);
		addProp("tagHistoryValidateScanclass", "Validate Scan Class Executions", 
				"Causes the tag history query to verify the scan class execution records, generating bad data for time periods where scan classes did not execute.", 
				catTagHistory, 4);
		addProp("tagHistoryIgnoreBadData", "Ignore Bad Quality Data", 
				"If true, causes the system to ignore any bad quality data.", catTagHistory, 4);
		addProp("tagHistoryBypassCache", "Bypass Tag History Cache", 
				"If true, tag history queries will not use the client tag history cache.", catTagHistory, 4);
		
		// These properties drive the realtime-mode date control: a count of units together with
		// the chosen unit.
		String catRt = "Realtime Range";
		addProp("unitCount", "Unit Count", "For realtime-mode date range. The number of units back to display",
		        catRt, 16);
		// Each stored value pairs by position with its label, so 60 stores Minutes and 86400
		// stores Days.
		addEnumProp("unit", "Unit", "For realtime-mode date range. The selected unit of the realtime date control",
		            catRt, new int[]{1, 60, 3600, 86400}, new String[]{
		        "Seconds", "Minutes", "Hours", "Days"}, 16);
		addProp("rtLabel", "Realtime Text",
		        "For realtime-mode date range. The text to display on the realtime date control.", catRt,
		        32);
		
		// Per its description, the snippet is applied to the queries of all pens, so one condition
		// here narrows every pen at once.
		addProp("globalWhereClause", "Where Clause",
		        "A snippet of where clause that will be applied to all pens, like \"TankNum = 2\"", catData,
		        48);
		// Start and end dates use addBoundProp, unlike the plain addProp calls around them; per
		// their descriptions they select pen data in manual mode.
		addBoundProp("startDate", "Start Date", "For manual-mode. The start date to use for selecting " + "pen data",
		             catData, 16);
		addBoundProp("endDate", "End Date", "For manual-mode. The end date to use for selecting pen data", catData,
		             16);
		
		// Uses the overload with no category argument, unlike every other call in this method.
		addProp("groupWheres", "Group Wheres", "Where clauses for each group.", 8);
		
		// Database, tag history and calculated pens are each held in their own dataset, and the
		// axes and subplots datasets define what those pens can refer to.
		String catPens = "Chart Configuration";
		addProp("pens", "DB Pens", "This Dataset defines all of the database pens for the chart.", catPens, 5);
		addProp("tagPens", "Tag Pens", "This Dataset defines all of the Tag History pens for the chart.", catPens, 5);
		addProp("calcPens", "Calculated Pens", "This Dataset defines the calculated pens for the chart.", catPens, 5);
		addProp("axes", "Axes", "This Dataset defines all axes that can be used by the pens.", catPens, 4);
		addProp("subplots", "Subplots", "This Dataset defines all subplots' relative size and color.", catPens,
		        4);
		
		// Both counts are registered with addTransientProp, unlike every other entry here; they
		// report the chart's runtime state.
		addTransientProp("propertiesLoading", "Properties Loading", "The number of properties currently being " +
                "loaded", 9);
		addTransientProp("datapoints", "Total Datapoints", "The number of datapoints being displayed by the graph.", 9);
	}
    
    /**
     * Wraps the shared drop action so that dropping tags on the chart in the designer is handled
     * by the same EasyChartTagDropAction for every chart.
     */
    protected TagDropHandler createTagDropHandler()
    {
        return new TagDropHandler() {
            // The drop event is received but not passed on; the action gets only the designer
            // context, the dropped tag nodes and the target component.
            public boolean handleDrop(DesignerContext context, List<NodeBrowseInfo> tagNodes, JComponent bean, DropTargetDropEvent dropEvent) {
                // The action's boolean result is returned unchanged as the result of the drop.
                return dropAction.handleDrop(context, tagNodes, bean);
            }
        };
    }
	
	/**
	 * Loads the image by path relative to this class through IconUtil each time it is called; the
	 * mono and color kinds of each size share one image.
	 */
	public Image getIcon(int kind)
	{
		switch (kind)
		{
			case BeanInfo.ICON_MONO_16x16:
			case BeanInfo.ICON_COLOR_16x16:
				return IconUtil.getRootIcon(getClass(), "components/PMIEasyChart16.png").getImage();
				
			case BeanInfo.ICON_MONO_32x32:
			case BeanInfo.ICON_COLOR_32x32:
				return IconUtil.getRootIcon(getClass(), "components/PMIEasyChart32.png").getImage();
				
			// Any kind other than the four BeanInfo icon constants returns null, meaning no icon
			// for that kind.
			default:
				return null;
		}
	}
}
