/*
 * Describes the table component to the designer. The constructor hands the component class and two
 * customizer descriptors to the base bean info. initDesc names the bean, points it at the table
 * term finder and attaches three script extension function descriptors. initProperties registers
 * the editable properties, initEventSets lists the events scripts can handle, createTagDropHandler
 * decides how dropped tags fill the table, and getIcon returns a 16 or 32 pixel image.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMITable;
import com.garvozo.factorypmi.application.components.event.CellListener;
import com.garvozo.factorypmi.designer.beaninfo.tags.HistoryDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.TableCustomizer;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.ExtensionFunctionDescriptor;
import com.garvozo.vision.api.designer.beans.TagDropHandler;
import com.garvozo.vision.api.designer.beans.VisionBeanDescriptor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class PMITableBeanInfo extends CommonBeanInfo {
	public PMITableBeanInfo() {
		super(
				PMITable.class,
				TableCustomizer.VALUE_DESCRIPTOR,
				DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR
		);
		// Names the customizer the designer opens when the component is double-clicked.
		getBeanDescriptor().setValue("dbl-click-customizer", "Table Customizer");
	}

	protected void initDesc() {
		VisionBeanDescriptor bean = getBeanDescriptor();
		bean.setName("Table");
		bean.setDisplayName("Table");
		bean.setShortDescription("A table component");

		// Points the designer at PMITableTermFinder, which adds every column name of the table
		// data as a term.
		getBeanDescriptor().setValue("term-finder-class", PMITableTermFinder.class);

		// extension functions
		List<ExtensionFunctionDescriptor> extensionFunctionList = new ArrayList<>();

		// Each builder records a name, return type, description, the arguments in listed order,
		// and a default body; the default returns the passed-in default color, so leaving the
		// function unimplemented keeps the table's own choice.
		extensionFunctionList.add(
				ExtensionFunctionDescriptor.newFunction("getBackgroundAt")
						.returns(Color.class)
						.description("Called for each cell, returns the appropriate background color. " +
								"Do not block, sleep, or execute any I/O; called on painting thread.")
						.arg("row", "The row index of the cell")
						.arg("col", "The column index of the cell")
						.arg("isSelected", "A boolean representing if this cell is currently selected")
						.arg("value", "The value in the table's dataset at index [row,col]")
						.arg("defaultColor", "The color the table would have chosen if this function was not implemented")
						.defaultImpl("return defaultColor")
						.build()
		);

		extensionFunctionList.add(
				ExtensionFunctionDescriptor.newFunction("getForegroundAt")
						.returns(Color.class)
						.description("Called for each cell, returns the appropriate foreground (text) color. " +
								"Do not block, sleep, or execute any I/O; called on painting thread.")
						.arg("row", "The row index of the cell")
						.arg("col", "The column index of the cell")
						.arg("isSelected", "A boolean representing if this cell is currently selected")
						.arg("value", "The value in the table's dataset at index [row,col]")
						.arg("defaultColor", "The color the table would have chosen if this function was not implemented")
						.defaultImpl("return defaultColor")
						.build()
		);

		extensionFunctionList.add(
				ExtensionFunctionDescriptor.newFunction("getDisplayTextAt")
						.returns(Color.class)
						.description("Called for each cell, returns a String which will be used as the text of " +
								"the cell. Do not block, sleep, or execute any I/O; called on painting thread.")
						.arg("row", "The row index of the cell")
						.arg("col", "The column index of the cell")
						.arg("isSelected", "A boolean representing if this cell is currently selected")
						.arg("value", "The value in the table's dataset at index [row,col]")
						.arg("defaultText", "The string the table would have chosen if this function was not implemented")
						.defaultImpl("return defaultText")
						.build()
		);

		// Stored only after all three descriptors are in the list, under the key the designer
		// reads for extension functions.
		bean.setValue("vision-extension-functions", extensionFunctionList);
	}


	/**
	 * The base version runs first, then the table's own properties are registered on top of it.
	 */
	protected void initProperties() throws IntrospectionException {
		super.initProperties();

		addCursorCode();

		addProp("headerFont", "Header Font", "Font of the table's header text", "Appearance");
		addProp("headerForeground", "Header Foreground Color", "The foreground color of the table's header.", "Appearance");

		// Stored values are Swing's ListSelectionModel constants, each shown with the label at the
		// same array position.
		addEnumProp("selectionMode", "Selection Mode", "This mode determines if only one row/cell/column can be selected at once," +
				" or single or multiple intervals", "Behavior", new int[]{
				ListSelectionModel.SINGLE_SELECTION,
				ListSelectionModel.SINGLE_INTERVAL_SELECTION,
				ListSelectionModel.MULTIPLE_INTERVAL_SELECTION},
				new String[]{"Single", "Single Interval", "Multiple Interval"});

		addProp("rowSelectionAllowed", "Row Selection Allowed", "This flag is used in conjunction with the Column Selection Allowed flag to determine " +
				"whether not whole-rows, whole-columns, or both (single-cells) are selectable.", "Behavior");

		addProp("columnSelectionAllowed", "Column Selection Allowed", "This flag is used in conjunction with the Row Selection Allowed flag to determine " +
				"whether not whole-rows, whole-columns, or both (single-cells) are selectable.", "Behavior");

		addProp("headerVisible", "Header Visible", "Whether or not the table header is visible.", "Appearance");
		addProp("resizingAllowed", "Resizing Allowed", "Whether or not the user is allowed to resize table headers or not.", "Behavior");
		addProp("rowHeight", "Row Height", "The height of each row, in pixels", "Appearance");

		// These mode values start at 1, not 0; "Mapped" works with mappingColumnId and
		// mappingTable, going by their descriptions.
		addEnumProp("backgroundColorMode", "Background Mode",
				"This mode determines the color that this table's cell's backgrounds will be.", "Appearance",
				new int[]{1, 2, 3},
				new String[]{"Constant", "Alternating", "Mapped"});

		addProp("oddBackground", "Odd Row Background", "The color which odd rows will be colored if background mode is 'Alternating'", "Appearance");

		addProp("mappingColumnId", "Mapping Column Id",
				"The column whose data should be used if background mode is set to 'mapping'", "Appearance", 8);

		addProp("selectionBackground", "Selection Background", "The background color of a selected cell.", "Appearance", 4);
		addProp("selectionForeground", "Selection Foreground", "The foreground color of a selected cell.", "Appearance", 4);

		addProp("showHorizontalLines", "Show Horizontal Grid Lines?", "", "Appearance", 4);

		addProp("showVerticalLines", "Show Vertical Grid Lines?", "", "Appearance", 4);

		addProp("gridColor", "Grid Line Color", "The color used to draw grid lines.", "Appearance", 4);

		// Pairs JTable resize constants with labels by position, so the list order, sorted by
		// label, does not follow the constants' numeric values.
		addEnumProp("autoResizeMode", "Auto-Resize Mode", "Determines how the table resizes the columns", "Behavior", new int[]{
				JTable.AUTO_RESIZE_ALL_COLUMNS,
				JTable.AUTO_RESIZE_LAST_COLUMN,
				JTable.AUTO_RESIZE_NEXT_COLUMN,
				JTable.AUTO_RESIZE_OFF,
				JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS},
				new String[]{"All Columns", "Last Column", "Next Column", "Off", "Subsequent Columns"});

		addProp("clickCountToStart", "Edit Click Count", "The number of clicks required to start editing a cell.", "Behavior");
		addProp("initialRowSelection", "Initially Selected Row", "The index of the row that should be selected by default when this table's" +
				"<BR>data is filled in.", "Behavior", 4);

		// Here only two values exist, 0 for "None" and -1 for "Automatic", unlike the text area's
		// 0, 1, 2 set.
		addEnumProp("touchscreenMode", "Touchscreen Mode", "Controls when this table component responds if touchscreen mode is enabled.", "Behavior",
				new int[]{0, -1}, new String[]{"None", "Automatic"}, 4);

		// Registered through addBoundProp, unlike the other properties of this table.
		addBoundProp("data", "Data", "The data for this table", "Data", 16);
		addProp("columnAttributesData", "Column Attributes Data", "The dataset describing the column attributes.", "Data", 4);

		addProp("test", "TestData", "Toggle this property to fill in the table's data with random data.", 4);
		addProp("mappingTable", "ColorMapping", "", 8);
		addProp("selectedColumn", "Selected Column", "The index of the first selected column, or -1 if none.", "Data", 5);
		addProp("selectedRow", "Selected Row", "The index of the first selected row, or -1 if none.", "Data", 5);
		// Added through addTransientProp, unlike the other properties here.
		addTransientProp("propertiesLoading", "Properties Loading", "The number of properties currently being loaded", 9);
		addDataQuality();
		addProp("dynamicProps", "Dynamic Properties", "", 8);
	}

	@Override
	protected TagDropHandler createTagDropHandler() {
		// Fixes the history query a dropped tag produces: averaged values in wide format, written
		// into the table's "data" property, over a range of 10 minutes.
		return new HistoryDropHandler(this) {
			@Override
			protected AggregationMode getAggregationMode() {
				return AggregationMode.Average;
			}

			@Override
			protected ReturnFormat getReturnFormat() {
				return ReturnFormat.Wide;
			}

			@Override
			protected String getDatasetPropertyName(JComponent component) {
				return "data";
			}

			@Override
			protected int getPollingMode() {
				return 2;
			}

			@Override
			protected int getPollingRate() {
				return 0;
			}

			@Override
			protected int getRange() {
				// Together with getRangeUnits returning minutes, this gives a 10 minute history
				// window.
				return 10;
			}

			@Override
			protected TimeUnits getRangeUnits() {
				return TimeUnits.MIN;
			}

			@Override
			protected int getReturnSize() {
				return -1;
			}
		};
	}

	/**
	 * Both color and mono kinds of one size use the shared "table2" icon at that size.
	 */
	@Override
	public Image getIcon(int kind) {
		switch (kind) {
			case BeanInfo.ICON_COLOR_16x16:
			case BeanInfo.ICON_MONO_16x16:
				return IconUtil.getIcon("table2", IconUtil.S_16).getImage();
			case BeanInfo.ICON_COLOR_32x32:
			case BeanInfo.ICON_MONO_32x32:
				return IconUtil.getIcon("table2", IconUtil.S_32).getImage();
		}
		// Any other icon kind has no image.
		return null;
	}

	/**
	 * No base version is called here; the event sets come from the five calls below.
	 */
	protected void initEventSets() throws IntrospectionException {
		// Cell edit events come from the table class itself, through CellListener's cellEdited
		// method.
		addEventSet(PMITable.class, "cell", CellListener.class, "cellEdited");

		addEventSet(JComponent.class, "propertyChange", PropertyChangeListener.class, "propertyChange");

		addEventSet(Component.class, "focus", FocusListener.class, new String[]{"focusGained", "focusLost"});

		addEventSet(Component.class, "key", KeyListener.class,
				new String[]{"keyPressed", "keyReleased", "keyTyped"});

		addEventSet(Component.class, "mouse", MouseListener.class,
				new String[]{"mouseClicked", "mousePressed", "mouseReleased"});
	}
}
