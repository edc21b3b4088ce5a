/*
 * Supplies the designer's description of the advanced table component: its names, the scripting
 * extension points it exposes, which bean properties appear and in which category, how a tag
 * dropped onto it becomes history data, and its icons. The constructor hands the component class
 * and two customizer descriptors to CommonBeanInfo. The overridden hooks initDesc and
 * initProperties then fill the bean descriptor and the property set that the base class manages.
 * Extension functions are gathered into one list and stored on the descriptor under a string key.
 * The drop handler writes its dataset into the same data property that initProperties registers.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import static com.garvozo.vision.api.designer.beans.ExtensionFunctionDescriptor.newFunction;

import com.garvozo.factorypmi.application.components.VisionAdvancedTable;
import com.garvozo.factorypmi.designer.beaninfo.tags.HistoryDropHandler;
import com.garvozo.factorypmi.designer.property.customizers.AdvancedTableCustomizer;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.ExtensionFunctionDescriptor;
import com.garvozo.vision.api.designer.beans.TagDropHandler;
import com.garvozo.vision.api.designer.beans.VisionBeanDescriptor;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Relies on CommonBeanInfo for descriptor and property bookkeeping; this subclass only names,
 * adds, removes and describes entries.
 */
public class VisionAdvancedTableBeanInfo extends CommonBeanInfo {

    /**
     * Registers both the table customizer and the dynamic property customizer for this component,
     * passed after the component class.
     */
    public VisionAdvancedTableBeanInfo() {
        super(
            VisionAdvancedTable.class,
            AdvancedTableCustomizer.VALUE_DESCRIPTOR,
            DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR);

        // Set after super returns, since the descriptor comes from the base class; key and value
        // are plain strings, so a misspelling in either is not caught by the compiler.
        getBeanDescriptor().setValue("dbl-click-customizer", "Table Customizer");
    }

    @Override
    protected void initDesc() {
        VisionBeanDescriptor bean = getBeanDescriptor();
        bean.setName("Power Table");
        bean.setDisplayName("Power Table");
        bean.setShortDescription("A table component with more advanced features and many scripting extension points.");
        // Registers the term-finder as a class object from this package, not as an instance.
        getBeanDescriptor().setValue("term-finder-class", VisionAdvancedTableTermFinder.class);

        // The list keeps insertion order, so functions stay in the order added below. Each entry
        // is built with newFunction(name), a return type, a description, named args in call order
        // and a default script body, and is closed by build().
        List<ExtensionFunctionDescriptor> extensionFunctionList = new ArrayList<>();
        // Per-cell rendering hook with eight args. It gets both model indexes (rowIndex, colIndex)
        // and view indexes (rowView, colView), and these differ once rows are sorted or columns
        // are moved or hidden. Every line of the default body begins with '#', so the
        // alternating-colour example ships as commented text.
        extensionFunctionList.add(newFunction("configureCell").returns(Map.class)
            .description("Provides a chance to configure the contents of each cell. Return a dictionary with the desired rendering attributes." +
                "<br>Available attributes include: " +
                "'background', " +
                "'border', " +
                "'font', " +
                "'foreground', " +
                "'horizontalAlignment', " +
                "'iconPath', " +
                "'text', " +
                "'toolTipText', and " +
                "'verticalAlignment'" +
                "<br>You may also specify the attribute 'renderer', which is expected to be a <code>javax.swing.JComponent</code> " +
                "which will be used to render the cell.")
            .arg("value", "The value in the dataset at this cell")
            .arg("textValue", "The text the table expects to display at this cell (may be overridden by including 'text' attribute in returned dictionary)")
            .arg("selected", "A boolean indicating whether this cell is currently selected")
            .arg("rowIndex", "The index of the row in the underlying dataset")
            .arg("colIndex", "The index of the column in the underlying dataset")
            .arg("colName", "The name of the column in the underlying dataset")
            .arg("rowView", "The index of the row, as it appears in the table view (affected by sorting)")
            .arg("colView", "The index of the column, as it appears in the table view (affected by column re-arranging and hiding)")
            .defaultImpl(
                "# This example adds alternating background color:\n" +
                    "#\tif selected:\n" +
                    "#\t\treturn {'background': self.selectionBackground}\n" +
                    "#\telif rowView % 2 == 0:\n" +
                    "#\t\treturn {'background': 'white'}\n" +
                    "#\telse:\n" +
                    "#\t\treturn {'background': '#DDDDDD'}")
            .build());

        // Unlike configureCell, this hook takes only colIndex and colName, so the attributes it
        // returns can vary by column but not by row. In the commented example, 'options' maps the
        // values 0, 1 and 2 to three shift labels.
        extensionFunctionList.add(newFunction("configureEditor").returns(Map.class)
            .description("Provides a chance to configure how each column is edited. Return a dictionary of name-value pairs " +
                "with desired editor attributes." +
                "<br>Visual attributes to modify existing editors include: " +
                "'background', " +
                "'border', " +
                "'font', " +
                "'foreground', " +
                "'horizontalAlignment', and " +
                "'toolTipText'." +
                "<br>If the attribute 'options' is specified, it is expected to be a list of tuples, " +
                "with each tuple representing (value, label). The editor in this case will become a dropdown list. " +
                "To override the dropdown's popup row heights, you can add a 'rowHeight' key to the returned dictionary." +
                "<br>If the attribute 'editor' is specified, it is required to be a <code>javax.swing.table.TableCellEditor</code>, " +
                "and all other attributes will be ignored.")
            .arg("colIndex", "The index of the column in the underlying dataset")
            .arg("colName", "The name of the column in the underlying dataset")
            .defaultImpl(
                "# Example to use a dropdown list for the 'Shift' column:\n" +
                    "#\tif colName == 'Shift':\n" +
                    "#\t\treturn {'options': [(0, 'A Shift'), (1, 'B Shift'), (2, 'C Shift')]}")
            .build()
        );

        // Takes the same two column args as configureEditor. Its attribute list is configureCell's
        // without iconPath, text and renderer.
        extensionFunctionList.add(
            newFunction("configureHeaderStyle").returns(Map.class)
                .description("Provides a chance to configure the style of each column header. Return a dictionary of name-value " +
                    "pairs with the desired attributes." +
                    "<br>Available attributes include: " +
                    "'background', " +
                    "'border', " +
                    "'font', " +
                    "'foreground', " +
                    "'horizontalAlignment', " +
                    "'toolTipText', " +
                    "'verticalAlignment'")
                .arg("colIndex", "The index of the column in the underlying dataset")
                .arg("colName", "The name of the column in the underlying dataset")
                .defaultImpl(
                    "# Example:\n" +
                        "#\tfrom javax.swing import SwingConstants\n" +
                        "#\treturn {\n" +
                        "#\t\t'foreground': 'blue',\n" +
                        "#\t\t'horizontalAlignment': SwingConstants.LEFT}")
                .build()
        );

        // Declared with Void.class as its return type and no args; the default body is a single
        // comment line.
        extensionFunctionList.add(
            newFunction("initialize").returns(Void.class)
                .description("Called when the window containing this table is opened, or the template containing it is loaded. " +
                    "Provides a chance to initialize the table further, for example, selecting a specific row.")
                .defaultImpl("# put your initialization code here")
                .build()
        );

        // The only function in this list whose default body is executable code: 'return True'
        // answers yes for every cell until a script replaces it.
        extensionFunctionList.add(
            newFunction("isCellEditable").returns(Boolean.class)
                .description("Returns a boolean that determines whether or not the current cell is editable")
                .arg("rowIndex", "Index of the row to be edited, relative to the underlying dataset")
                .arg("colIndex", "Index of the column to be edited, relative to the underlying dataset")
                .arg("colName", "Name of the column in the underlying dataset")
                .arg("value", "The value at the cell location")
                .defaultImpl("return True")
                .build()
        );

        // Receives both oldValue and newValue. The commented example writes newValue back into
        // self.data with system.dataset.setValue, using the model rowIndex and colIndex it is
        // given.
        extensionFunctionList.add(
            newFunction("onCellEdited").returns(Void.class)
                .description("Called when the user has edited a cell in the table. It is up to the " +
                    "implementation of this function to alter the underlying data that drives the table. " +
                    "This might mean altering the dataset directly, or running a SQL UPDATE query to update data in a database.")
                .arg("rowIndex", "Index of the row that was edited, relative to the underlying dataset")
                .arg("colIndex", "Index of the column that was edited, relative to the underlying dataset")
                .arg("colName", "Name of the column in the underlying dataset")
                .arg("oldValue", "The old value at the location, before it was edited")
                .arg("newValue", "The new value input by the user.")
                .defaultImpl(
                    "# Example\n" +
                        "#\tself.data = system.dataset.setValue(self.data, rowIndex, colIndex, newValue)")
                .build()
        );

        // This hook, the three mouse hooks after it and onPopupTrigger share one argument list:
        // rowIndex, colIndex, colName, value and the MouseEvent that triggered the call.
        extensionFunctionList.add(
            newFunction("onMousePress").returns(Void.class)
                .description("Called when the user initially presses the mouse button on a table cell.")
                .arg("rowIndex", "Index of the row, starting at 0, relative to the underlying dataset")
                .arg("colIndex", "Index of the column starting at 0, relative to the underlying dataset")
                .arg("colName", "Name of the column in the underlying dataset")
                .arg("value", "The value at the location clicked on")
                .arg("event", "The MouseEvent object that caused this press event")
                .defaultImpl("# put your code here")
                .build()
        );

        extensionFunctionList.add(
            newFunction("onMouseRelease").returns(Void.class)
                .description("Called when the user releases the mouse button on a table cell.")
                .arg("rowIndex", "Index of the row, starting at 0, relative to the underlying dataset")
                .arg("colIndex", "Index of the column starting at 0, relative to the underlying dataset")
                .arg("colName", "Name of the column in the underlying dataset")
                .arg("value", "The value at the location clicked on")
                .arg("event", "The MouseEvent object that caused this release event")
                .defaultImpl("# put your code here")
                .build()
        );

        extensionFunctionList.add(
            newFunction("onMouseClick").returns(Void.class)
                .description("Called when the user clicks on a table cell.")
                .arg("rowIndex", "Index of the row, starting at 0, relative to the underlying dataset")
                .arg("colIndex", "Index of the column starting at 0, relative to the underlying dataset")
                .arg("colName", "Name of the column in the underlying dataset")
                .arg("value", "The value at the location clicked on")
                .arg("event", "The MouseEvent object that caused this click event")
                .defaultImpl("# put your code here")
                .build()
        );

        extensionFunctionList.add(
            newFunction("onDoubleClick").returns(Void.class)
                .description("Called when the user double-clicks on a table cell.")
                .arg("rowIndex", "Index of the row, starting at 0, relative to the underlying dataset")
                .arg("colIndex", "Index of the column starting at 0, relative to the underlying dataset")
                .arg("colName", "Name of the column in the underlying dataset")
                .arg("value", "The value at the location clicked on")
                .arg("event", "The MouseEvent object that caused this double-click event")
                .defaultImpl("# put your code here")
                .build()
        );

        // The commented example binds the clicked cell's value as a default argument
        // (cellValue=value). The menu callback therefore still sees that value when the item is
        // chosen. The example then shows the menu at the triggering event.
        extensionFunctionList.add(
            newFunction("onPopupTrigger").returns(Void.class)
                .description("Called when the user right-clicks on a table cell. This would be the appropriate " +
                    "time to create and display a popup menu.")
                .arg("rowIndex", "Index of the row, starting at 0, relative to the underlying dataset")
                .arg("colIndex", "Index of the column starting at 0, relative to the underlying dataset")
                .arg("colName", "Name of the column in the underlying dataset")
                .arg("value", "The value at the location clicked on")
                .arg("event", "The MouseEvent object that caused this popup trigger event")
                .defaultImpl(
                    "# Example for displaying a popup menu:\n" +
                        "#\tdef sayHello(evt, cellValue=value):\n" +
                        "#\t\tsystem.gui.messageBox('Hello, you clicked on %s'%cellValue)\n" +
                        "#\tmenu = system.gui.createPopupMenu({'Hello':sayHello})\n" +
                        "#\tmenu.show(event)")
                .build()
        );

        // Works with the rowDragEnabled property registered in initProperties, because the source
        // table must have dragging enabled. Its args differ from the mouse hooks: the source
        // table, the dragged row indices in selection order, a dataset of those rows and the row
        // index of the drop.
        extensionFunctionList.add(
            newFunction("onRowsDropped").returns(Void.class)
                .description("Called when the user has dropped rows on this table. Note that the rows may have " +
                    "come from this table or another table. The source table must have dragging enabled.")
                .arg("sourceTable", "A reference to the table that the rows were dragged from. Will be equal to " +
                    "'self' if the rows were dragged and dropped in the same table.")
                .arg("rows", "An array of the rows indices that were dragged, in the order they were selected")
                .arg("rowData", "A dataset containing the rows that were dragged.")
                .arg("dropIndexLocation", "Row index where the rows were dropped.")
                .defaultImpl("# manipulate underlying data here")
                .build()
        );

        // Stored once, after all twelve functions are added, under a fixed string key that any
        // reader of the list must use exactly.
        bean.setValue("vision-extension-functions", extensionFunctionList);
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // The removeProp calls that follow act on properties supplied by this call, so it has to
        // stay first.
        super.initProperties();

        removeProp("border");
        removeProp("toolTipText");
        removeProp("opaque");
        addCursorCode();

        // core
        addBoundProp("data", "Data", "The data for this table", "Data");
        // selectedColumn, selectedRow and viewDataset all use the same flag value 1048577, while
        // data and cellSpanData go through addBoundProp with no flag.
        addProp("selectedColumn",
            "Selected Column", "The index of the first selected column, or -1 if none.", "Data", 1048577);
        addProp("selectedRow",
            "Selected Row", "The index of the first selected row, or -1 if none.", "Data", 1048577);
        // Registered as a bound property like data. Its description calls it incompatible with the
        // sortingEnabled and columnReorderingAllowed properties registered below.
        addBoundProp("cellSpanData",
            "Cell Span Data", "This dataset holds information about how cells in the table span multiple rows and/or columns. Incompatible with column sorting and re-ordering.", "Data");

        // Covers only the drag side: dropped rows reach the onRowsDropped extension function
        // declared in initDesc, so the property and the function have to be used together.
        addProp("rowDragEnabled",
            "Row Dragging Enabled", "Enables drag-and-drop re-ordering for table rows. " +
                "Implementing the 'onRowsDropped' extension function is also required to have functional drag-and-drop.", "Behavior");
        // behavior
        addProp("rowResizeEnabled",
            "Auto Row Height", "Enables automatic resizing of row height.", "Behavior");
        // Its description ties it to rowResizeEnabled above: the fixed height applies when
        // automatic row height is off.
        addProp("rowHeight",
            "Row Height", "If row resizing is disabled, this will set the height of all rows", "Behavior");
        addProp("sortingEnabled",
            "Sorting Enabled", "Enables automatic multi-column sorting by clicking and CTRL-clicking on the table header.", "Behavior");
        addProp("headerResizeMenus",
            "Column Resize Menu", "Enables a right-click popup menu on the column headers with resizing options.", "Behavior");
        addProp("headerColumnChooserMenus",
            "Column Chooser Menu", "Enables a right-click popup menu on the column headers with options to show and hide columns.", "Behavior");
        addProp("columnReorderingAllowed",
            "Columns Re-Orderable", "Enables the re-ordering of columns by dragging the column headers", "Behavior");
        addProp("columnResizingAllowed",
            "Columns Resizable", "Enables the resizing of columns by dragging the margins of the column headers", "Behavior");
        // The int values and String labels are parallel arrays matched by index, so entry i of
        // each must describe the same mode; for example, index 3 pairs JTable.AUTO_RESIZE_OFF with
        // 'Off'. Both arrays hold five entries, and a new mode must be inserted into both at the
        // same position.
        addEnumProp("autoResizeMode",
            "Auto-Resize Mode", "Determines how the table resizes the columns", "Behavior",
            new int[]{
                JTable.AUTO_RESIZE_ALL_COLUMNS,
                JTable.AUTO_RESIZE_LAST_COLUMN,
                JTable.AUTO_RESIZE_NEXT_COLUMN,
                JTable.AUTO_RESIZE_OFF,
                JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS
            },
            new String[]{
                "All Columns", "Last Column", "Next Column", "Off", "Subsequent Columns"
            }
        );
        // Same index pairing with three ListSelectionModel constants: SINGLE_SELECTION to
        // 'Single', SINGLE_INTERVAL_SELECTION to 'Single Interval', MULTIPLE_INTERVAL_SELECTION to
        // 'Multiple Interval'.
        addEnumProp("selectionMode",
            "Selection Mode", "This mode determines if only one row/cell/column can be selected at once, or single or multiple intervals", "Behavior",
            new int[]{ListSelectionModel.SINGLE_SELECTION, ListSelectionModel.SINGLE_INTERVAL_SELECTION, ListSelectionModel.MULTIPLE_INTERVAL_SELECTION},
            new String[]{"Single", "Single Interval", "Multiple Interval"});
        // Read together with columnSelectionAllowed: according to their descriptions, one of the
        // two selects whole rows or whole columns, and both together select single cells.
        addProp("rowSelectionAllowed",
            "Row Selection Allowed", "This flag is used in conjunction with the Column Selection Allowed flag to determine whether not whole-rows, whole-columns, or both (single-cells) are selectable.", "Behavior");
        addProp("columnSelectionAllowed",
            "Column Selection Allowed", "This flag is used in conjunction with the Row Selection Allowed flag to determine whether not whole-rows, whole-columns, or both (single-cells) are selectable.", "Behavior");
        addProp("nonContiguousCellSelection",
            "Non-Contiguous Selection", "Enables totally non-contiguous selection in the table", "Behavior");
        addProp("clickCountToStart",
            "Edit Click Count", "The number of clicks required to start editing a cell.", "Behavior");

        // appearance
        addProp("selectionBackground",
            "Selection Background", "The default background color of selected cells.", "Appearance");
        addProp("selectionForeground",
            "Selection Foreground", "The default foreground color of selected cells.", "Appearance");
        addProp("interCellSpacing",
            "Inter Cell Spacing", "The space (in pixels) between the cells", "Appearance");
        // These two grid-line toggles, like dynamicProps below, have an empty description;
        // gridColor sets the colour they are drawn with.
        addProp("showHorizontalLines", "Show Horizontal Grid Lines?", "", "Appearance");
        addProp("showVerticalLines", "Show Vertical Grid Lines?", "", "Appearance");
        addProp("gridColor", "Grid Line Color", "The color used to draw grid lines.", "Appearance");
        addProp("headerVisible",
            "Header Visible", "Allows for hiding of the table's header.", "Appearance");
        addProp("headerFont",
            "Header Font", "Font of the table's header text", "Appearance");
        // Uses the overload that takes an int after the description in place of a category name,
        // passing 0; dynamicProps below is registered the same way with 8.
        addProp("test",
            "TestData", "Toggle this property to fill in the table's data with random data.",
            0);
        // Appearance property with flag value 32, which no other property in this class uses;
        // columnAttributesData below has no flag.
        addProp("defaultColumnView",
            "Column Sizing", "Represents column sizing and position to preserve user-selected ordering.",
            "Appearance", 32);
        addProp("columnAttributesData", "Column Attributes Data", "The dataset describing the column attributes.",
            "Appearance");
        // Grouped under Data with the same flag as selectedRow and selectedColumn. Its description
        // says it is derived from data plus the current column order, visibility and sort, with no
        // formatting.
        addProp("viewDataset", "View Dataset",
            "A read-only copy of the data as it appears on screen in the table. This dataset will reflect the " +
                "current column ordering, visibility, and applied sort order. Formatting attributes will not be used.",
            "Data", 1048577);

        addDataQuality();
        // No category and flag 8, the same registration VisionTemplateBeanInfo uses for its own
        // dynamicProps.
        addProp("dynamicProps", "Dynamic Properties", "", 8);

        // The only property in this method added through addTransientProp, with flag 9; according
        // to its description it holds a count of properties still loading.
        addTransientProp("propertiesLoading",
            "Properties Loading", "The number of properties currently being loaded", 9);
    }

    /**
     * Each call builds a new anonymous HistoryDropHandler that overrides eight settings with fixed
     * answers, including average aggregation, the wide return format, the data property as target
     * and a ten-minute range.
     */
    @Override
    protected TagDropHandler createTagDropHandler() {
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
            protected String getDatasetPropertyName(JComponent bean) {
                // Ignores the bean argument and always targets 'data', which has to match the name
                // passed to addBoundProp in initProperties.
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
                // Read together with getRangeUnits: 10 with TimeUnits.MIN gives a span of ten
                // minutes, so changing either one changes the span.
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

    @Override
    public Image getIcon(int kind) {
        // Colour and mono variants of a size share one image file, so ICON_MONO_32x32 returns the
        // same _32 image as ICON_COLOR_32x32. Any other kind falls to default and returns null,
        // which the BeanInfo contract allows when no suitable icon exists.
        return switch (kind) {
            case BeanInfo.ICON_COLOR_16x16, BeanInfo.ICON_MONO_16x16 ->
                IconUtil.getRootIcon(getClass(), "components/VisionAdvancedTable_16.png").getImage();
            case BeanInfo.ICON_COLOR_32x32, BeanInfo.ICON_MONO_32x32 ->
                IconUtil.getRootIcon(getClass(), "components/VisionAdvancedTable_32.png").getImage();
            default -> null;
        };
    }
}
