/*
 * Describes how the alarm journal table appears in the designer. initProperties removes several
 * inherited Swing properties and registers journal query, appearance and filter properties,
 * re-adding font under a table-specific name. initDesc sets the bean's names and description,
 * links AlarmJournalTableTermFinder as its term finder, and attaches three extension functions
 * taken from AlarmStatusTableBeanInfo. The class also supplies 16 and 32 pixel icons, narrows the
 * event sets, and turns off tag dropping.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.AlarmJournalTable;
import com.garvozo.factorypmi.designer.property.customizers.AlarmStatusTableCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.editors.DateFormatEditor;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.ExtensionFunctionDescriptor;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * The BeanInfo for an AlarmJournalTable.
 */
public class AlarmJournalTableBeanInfo extends CommonBeanInfo {

	/** The category that holds the filter properties. */
	private static final String CAT_FILTER = "Filters";

	/**
	 * Uses the alarm status table customizer together with the dynamic property customizer.
	 */
	public AlarmJournalTableBeanInfo() {
		super(AlarmJournalTable.class, AlarmStatusTableCustomizer.DESCRIPTOR, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR);
	}

	/**
	 * Calls super first so the inherited properties exist before they are removed.
	 */
	protected void initProperties() throws IntrospectionException {
		super.initProperties();

		removeProp("opaque");
		removeProp("cursor");
		removeProp("toolTipText");

		// font, background and foreground are removed from their inherited positions; font is
		// added back below as Table Font, while background and foreground are not added back.
		removeProp("font");
		removeProp("background");
		removeProp("foreground");

		addProp("journalName", "Journal Name", "The name of the alarm journal to query", "Behavior", 49);
		// selectedAlarms and isFiltered are described as read-only, and their flag values differ
		// from the other properties' flags.
		addProp("selectedAlarms", "Selected Alarms", "A dataset containing each selected alarm. (Read-only)", "Data", 1048581);
		addProp("startDate", "Start Date", "The starting date for the displayed history range", "Behavior", 17);
		addProp("endDate", "End Date", "The ending date for the displayed history range", "Behavior", 17);
		addProp("readTimeout", "Read Timeout", "The timeout, in milliseconds, for running the alarm history query.", "Behavior", 4);
		addProp("isFiltered", "Is Filtered", "True if the results are filtered. (Read-only)", "Behavior", 1048585);

		// Re-adds the removed font property under the Appearance category with a new display name.
		addProp("font", "Table Font", "The font for the Alarm Journal's rows", "Appearance");
		addProp("showTableHeader", "Show Table Header", "Toggles visibility of the table's header.", "Appearance");
		addProp("selectionColor", "Selection Color", "The color of the selection border", "Appearance");
		addProp("selectionThickness", "Selection Thickness", "The size of the selection border", "Appearance");
		addProp("tableBackground", "Table Background", "The background of the alarm table.", "Appearance");
		addProp("rowHeight", "Row Height", "The height, in pixels, for each row of the table.", "Appearance");
		addProp("rowStyles", "Row Styles", "A dataset containing the different styles configured for different alarm states.", "Appearance", 5);
		// Values and labels are paired by index: 1 is shown as North and 7 as West, and -1 selects
		// Hidden.
		addEnumProp("notesAreaLocation", "Notes Area Location", "The location of the notes display area", "Appearance", new int[]{1, 3, 5, 7, -1}, new String[]{"North", "East", "South", "West", "Hidden"}, 16);
		addProp("notesAreaSize", "Notes Area Size", "The size of the notes area, in pixels.", "Appearance");
		addProp("notesAreaBorder", "Notes Area Border", "The border surrounding the notes area.", "Appearance");
		addProp("notesAreaFont", "Notes Area Font", "The font for the notes area.", "Appearance");
		addEnumProp("touchscreenMode", "Touchscreen Mode", "Controls when this input component responds if touchscreen mode is enabled.", "Behavior", new int[]{0, 1, 2}, new String[]{"None", "Single-Click", "Double-Click"}, 4);
		addProp("numberFormat", "Number Format", "A number format string to control the format of the value column.", "Appearance",
				32);
		// Uses DateFormatEditor; per its description, a blank pattern leaves the locale's default
		// date format in effect.
		addProp("dateFormat", "Date Format", "A date format pattern used to format dates in the table. If blank, the default format for the locale is used.", "Appearance",
		        0, DateFormatEditor.class);


		// All filter properties share CAT_FILTER, so the designer groups them under Filters.
		addProp("includeSystemEvents", "System Events", "Show system events such as startup and shutdown", CAT_FILTER, 1);
		addProp("includeActiveEvents", "Active Events", "Show active events", CAT_FILTER, 1);
		addProp("includeClearedEvents", "Cleared Events", "Show cleared events", CAT_FILTER, 1);
		addProp("includeAckedEvents", "Acked Events", "Show acked events", CAT_FILTER, 1);

		addProp("sourceFilter", "Source Filter",
				"Filter alarms by alarm source path. Specify multiple paths by separating them with commas. Supports the wildcard \"*\".", CAT_FILTER, 1);
		addProp("providerFilter", "Provider Filter",
				"Filter alarms by tag provider. Specify multiple providers by separating them with commas. A value of \".\" denotes the default tag provider.", CAT_FILTER, 1);

		addProp("displayPathFilter", "Display Path Filter",
		        "Filter alarms by alarm display path, falling back to the source path if display path isn't set. Specify multiple paths by separating them with commas. Supports the wildcard \"*\".", CAT_FILTER, 1);

		addProp("searchString", "Search String", "Filter alarms by searching for a string in both source path and display path.", CAT_FILTER, 1);
		// The priority bounds take their choices from the AlarmPriority type instead of parallel
		// value and label arrays.
		addEnumProp("minimumPriority", "Min Priority", "The minimum priority to display.", CAT_FILTER, AlarmPriority.class, 1);
		addEnumProp("maximumPriority", "Max Priority", "The maximum priority to display.", CAT_FILTER, AlarmPriority.class, 1);

		// defaultView and dynamicProps get no category or description and use flag 8.
		addProp("defaultView", "Default View", "", 8);
		addProp("dynamicProps", "Dynamic Properties", "", 8);
		addDataQuality();
	}

	/**
	 * Overridden with an empty body, so no tag drop handler is installed on this component.
	 */
	protected void installTagDropHandler() {
		/* Tags can't be dropped onto this component. */
	}

	/**
	 * Both 32x32 kinds return the 32 pixel image; every other kind, including the 16x16 kinds,
	 * returns the 16 pixel image, which is loaded again through IconUtil on each call.
	 */
	public Image getIcon(int kind) {
		switch (kind) {
			case BeanInfo.ICON_COLOR_32x32:
			case BeanInfo.ICON_MONO_32x32:
				return IconUtil.getRootIcon(getClass(), "components/alarm_journal_32.png").getImage();
			default:
				return IconUtil.getRootIcon(getClass(), "components/alarm_journal_16.png").getImage();
		}
	}

	/**
	 * The term finder class is stored under "term-finder-class" as a class object and is not
	 * created here.
	 */
	@Override
	protected void initDesc() {
		getBeanDescriptor().setName("Alarm Journal");
		getBeanDescriptor().setDisplayName("Alarm Journal Table");
		getBeanDescriptor().setShortDescription("Table that shows alarm history from the journaling system.");
		getBeanDescriptor().setValue("term-finder-class", AlarmJournalTableTermFinder.class);
		// The three extension functions are built by AlarmStatusTableBeanInfo's factory methods.
		List<ExtensionFunctionDescriptor> extensions = new ArrayList<ExtensionFunctionDescriptor>();
		extensions.add(AlarmStatusTableBeanInfo.createCreatePopupMenuExtension());
		extensions.add(AlarmStatusTableBeanInfo.createFilterAlarmExtension());
		extensions.add(AlarmStatusTableBeanInfo.createOnDoubleClickExtension());
		getBeanDescriptor().setValue("vision-extension-functions", extensions);
	}

	/**
	 * Unlike the button bean info, this does not call super.initEventSets; mouse and mouseMotion
	 * list only the named methods, so click and drag methods are not among them.
	 */
	protected void initEventSets() throws IntrospectionException {
		addEventSet(Component.class,"mouse", MouseListener.class, new String[]{"mouseEntered","mouseExited"});
		addEventSet(Component.class,"mouseMotion", MouseMotionListener.class, MouseEvent.class, new String[]{"mouseMoved"});
		addEventSet(JComponent.class,"propertyChange", PropertyChangeListener.class, "propertyChange");
		addInputEventSets(this);
	}
}
