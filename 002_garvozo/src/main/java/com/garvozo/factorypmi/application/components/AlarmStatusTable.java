/*
 * Shows live alarm status in a sortable table whose rows can be checked for selection, with a
 * footer for acknowledging, shelving, inspecting, charting and managing shelved alarms.
 * AlarmStatusPoller queries the gateway with a filter built from this component's properties,
 * sorts the result with alarmSorter and hands it to AlarmStatusModel. RowHeaderModel listens to
 * that model and keeps the selection as a set of alarm UUIDs. SelectionListener turns each change
 * of that set into the internal "_selectedAlarms" property, which drives the public selectedAlarms
 * dataset, the notes area, the footer buttons' enabled states and an open trend chart. Layout
 * setters rebuild either the whole component through initLayout or only the scroll pane through
 * reInitScrollPane.
 */
package com.garvozo.factorypmi.application.components;

import com.google.common.collect.Collections2;
import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.factorypmi.application.components.alarm.AbstractAlarmTable;
import com.garvozo.factorypmi.application.components.alarm.AlarmRowStyle;
import com.garvozo.factorypmi.application.components.alarm.SortOrder;
import com.garvozo.factorypmi.application.components.chart.AutoTickDisplayDateAxis;
import com.garvozo.factorypmi.application.components.util.GatewayFunctionPoller;
import com.garvozo.factorypmi.application.gateway.TagHistoryQuery;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilities;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.action.StateChangeAction;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.LoadingLabel;
import com.garvozo.ignition.client.util.gui.PlaceholderTextArea;
import com.garvozo.ignition.client.util.gui.SegmentButtons;
import com.garvozo.ignition.client.util.gui.StatusLabel;
import com.garvozo.ignition.client.util.gui.table.NoListSelectionModel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmFilterBuilder;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.PyAlarmEventImpl;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResultImpl;
import com.garvozo.ignition.common.alarming.query.conditions.EnumCondition;
import com.garvozo.ignition.common.alarming.query.conditions.StringEnumCondition;
import com.garvozo.ignition.common.gui.border.FieldBorder;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.builtin.AbstractAlarmUtilities;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;
import com.garvozo.vision.api.client.components.touchscreen.TouchscreenMouseListener;
import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.SortEvent;
import com.jidesoft.grid.SortListener;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableHeader;
import com.jidesoft.grid.TableColumnChooserPopupMenuCustomizer;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableStyleProvider;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.plaf.synthetica.SyntheticaSortableTableHeaderUI;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideScrollPane;
import com.jidesoft.swing.JideToggleButton;
import com.jidesoft.swing.MarqueePane;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.TristateCheckBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYDrawableAnnotation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.Drawable;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;

@SuppressWarnings("rawtypes")
@PropertyAmendments(removals = @PropRemoved("antialias"), renames = {})
public class AlarmStatusTable extends AbstractAlarmTable implements ExtensibleComponent, LocaleListener {

    // Column order of the main table model. A column's model index is its position in this list,
    // so AlarmStatusModel reads a column's property, type and header name by that index, and
    // initTable finds the EventValue column with indexOf. The static block adds 23 properties, and
    // each one added here becomes another model column.
    private static List<AlarmProperty<?>> COLUMNS = new ArrayList<>();

    static {
        COLUMNS.add(CommonAlarmProperties.AckNotes);
        COLUMNS.add(CommonAlarmProperties.AckTime);
        COLUMNS.add(CommonAlarmProperties.AckUser);
        COLUMNS.add(CommonAlarmProperties.ActivePipeline);
        COLUMNS.add(CommonAlarmProperties.ClearPipeline);
        COLUMNS.add(CommonAlarmProperties.AckPipeline);
        COLUMNS.add(CommonAlarmProperties.ActiveTime);
        COLUMNS.add(CommonAlarmProperties.ClearTime);
        COLUMNS.add(CommonAlarmProperties.EventValue);
        COLUMNS.add(CommonAlarmProperties.Deadband);
        COLUMNS.add(CommonAlarmProperties.DisplayPath);
        COLUMNS.add(CommonAlarmProperties.IsAcked);
        COLUMNS.add(CommonAlarmProperties.IsActive);
        COLUMNS.add(CommonAlarmProperties.IsClear);
        COLUMNS.add(CommonAlarmProperties.Name);
        COLUMNS.add(CommonAlarmProperties.Notes);
        COLUMNS.add(CommonAlarmProperties.Priority);
        COLUMNS.add(CommonAlarmProperties.Source);
        COLUMNS.add(CommonAlarmProperties.State);
        COLUMNS.add(CommonAlarmProperties.EventId);
        COLUMNS.add(CommonAlarmProperties.AckDuration);
        COLUMNS.add(CommonAlarmProperties.ActiveDuration);
        COLUMNS.add(CommonAlarmProperties.Label);
    }

    // Name of the internal property that SelectionListener fires with the list of selected
    // AlarmEvents. The constructor, ButtonPanel, UtilityPanel and the trend chart listen to it.
    // The public "selectedAlarms" property carries a Dataset instead and is derived from this one.
    private static final String SEL_ALMS = "_selectedAlarms";

    // Notes area locations.
    public static final int HIDDEN = -1;
    // The four visible notes-area locations reuse the SwingConstants values, so locationToDock can
    // map each one to a BorderLayout constraint. HIDDEN (-1) matches none of them, and initLayout
    // checks for it before calling locationToDock, which would throw on it.
    public static final int SOUTH = SwingConstants.SOUTH;
    public static final int WEST = SwingConstants.WEST;
    public static final int NORTH = SwingConstants.NORTH;
    public static final int EAST = SwingConstants.EAST;
    // Upper bound that setScrollDelay enforces. For example, 300 is accepted and 301 throws
    // IllegalArgumentException.
    private static final int MAX_SCROLL_DELAY = 300;

    // Holds the current scroll pane as its only child at index 0. setShowTableHeader,
    // setTableHeaderFont and the deferred header task in initScrollPane all cast getComponent(0)
    // to JScrollPane, so that slot must stay a scroll pane.
    protected JPanel tableHolder;
    // Checkbox column shown to the left of the main table when multiSelect is on. Its rows come
    // from rowModel, and its row height is copied from the main table so each checkbox lines up
    // with its alarm row.
    private JideTable rowHeaderTable;
    private FooterPanel footer;
    private JLabel notesArea;
    private JComponent notesAreaPanel;
    private JScrollPane scrollPane;
    // Select-all box placed in the upper-left corner of the scroll pane. RowHeaderModel listens to
    // its clicks and also sets its state whenever the selection changes.
    private TristateCheckBox tristate;
    // initLayout replaces this with a new, empty instance, so a layout rebuild discards the
    // displayed rows until the next poll result or setAlarms call.
    private AlarmStatusModel model;
    private RowHeaderModel rowModel;
    TableHeaderPopupMenuInstaller popupHeaderInstaller = null;
    // Started in onStartup and stopped in onShutdown. While it runs, results reach the table
    // through AlarmStatusPoller.onValueReceived.
    private final GatewayFunctionPoller poller = new AlarmStatusPoller(log);
    // Created once per component and attached to every RowHeaderModel that initLayout builds, so
    // its lastIds and lastValue carry over across layout rebuilds.
    private final SelectionListener selectionListener = new SelectionListener();
    private int notesAreaLocation = HIDDEN;
    private int notesAreaSize = 100;
    private Border notesAreaBorder = new FieldBorder();
    private Font notesAreaFont = new Font("Dialog", Font.PLAIN, 12);
    private boolean marqueeMode = false;
    // Used only when marqueeMode is on, at the time initScrollPane builds a MarqueePane. Its
    // setter rebuilds the scroll pane so a new value takes effect.
    private int scrollDelay = 50;
    private int stayDelay = 2500;
    private boolean showTableHeader = true;
    private boolean showTableHeaderPopup = true;
    private Font tableHeaderFont = notesAreaFont;
    // Read on every comparison by alarmSorter, so a new value applies to the next poll's sort.
    // Changing it does not re-sort the rows already shown.
    private SortOrder sortOrder = SortOrder.State_Priority_Time;
    private boolean sortOldestFirst = true;
    private int rowHeight = 22;
    private boolean showFooterPanel = true;
    private boolean showAck = true;
    private boolean showShelve = true;
    private boolean showDetails = true;
    private boolean showChart = true;
    private boolean showManageShelf = true;
    private boolean multiSelect = true;
    // Passed as the return size of the history query in TrendData, so it caps how many points each
    // trend line gets.
    private int chartResolution = 600;
    // Two-column dataset ("amount", "unit") that ShelvingPanel reads each time it is created. Rows
    // that ShelfTime cannot parse are dropped from the shelve menu.
    private Dataset shelvingTimes;
    // Journal that TrendData queries for active, clear and acknowledge events to annotate the
    // chart. It is empty unless set through setAlarmJournalName.
    private String alarmJournalName = "";
    // Diagnostic means no priority condition is added to the poll filter. Any higher value limits
    // the poll to that priority and above.
    private AlarmPriority minPriority = AlarmPriority.Diagnostic;
    // These four flags pick which alarm states the poll asks for. With the defaults, ClearAcked
    // alarms are left out.
    private boolean activeAndUnacked = true;
    private boolean activeAndAcked = true;
    private boolean clearAndUnacked = true;
    private boolean clearAndAcked = false;
    // Comma-separated source path patterns, exposed as the sourceFilter property. Both the poll
    // and the shelf manager's Loader read it.
    private String pathFilter = "";
    private String displayPathFilter = "";
    private String providerFilter = "";
    // Table preference string that TableUtils.setTablePreferenceByName applies in initTable, in
    // the reset-columns menu action and in the public setDefaultView. In preview mode, column
    // edits write the table's current preference back into this field.
    private String defaultView = "22\t656\tActive Time\t0\t2147483647\t15\t119\t172\tDisplay Path\t1\t2147483647\t15\t152\t205\tCurrent State\t2\t2147483647\t15\t116\t168\tPriority\t3\t2147483647\t15\t58\t111\t\t\t34\t23\t0\tName\tMode\tEnabled\tPriority\tDisplay Path\tActive Pipeline\tClear Pipeline\tDeadband\tAck Mode\tNotes\tisShelved\tshelveExpiration\tSource\tState\tAckUser\tAckNotes\tAcked?\tActive?\tClear?\tActive Time\tClear Time\tAcknowledged Time\t22\t0\tMode\tEnabled\tPriority\tDisplay Path\tActive Pipeline\tClear Pipeline\tDeadband\tAck Mode\tNotes\tisShelved\tshelveExpiration\tSource\tState\tAckUser\tAckNotes\tAcked?\tActive?\tClear?\tActive Time\tClear Time\tAcknowledged Time\t21\t0\tEnabled\tPriority\tDisplay Path\tActive Pipeline\tClear Pipeline\tDeadband\tAck Mode\tNotes\tisShelved\tshelveExpiration\tSource\tState\tAckUser\tAckNotes\tAcked?\tActive?\tClear?\tActive Time\tClear Time\tAcknowledged Time\t20\t0\tPriority\tDisplay Path\tActive Pipeline\tClear Pipeline\tDeadband\tAck Mode\tNotes\tisShelved\tshelveExpiration\tSource\tState\tAckUser\tAckNotes\tAcked?\tActive?\tClear?\tActive Time\tClear Time\tAcknowledged Time\t19\t0\tPriority\tDisplay Path\tClear Pipeline\tDeadband\tAck Mode\tNotes\tisShelved\tshelveExpiration\tSource\tState\tAckUser\tAckNotes\tAcked?\tActive?\tClear?\tActive Time\tClear Time\tAcknowledged Time\t18\t0\tPriority\tDisplay Path\tDeadband\tAck Mode\tNotes\tisShelved\tshelveExpiration\tSource\tState\tAckUser\tAckNotes\tAcked?\tActive?\tClear?\tActive Time\tClear Time\tAcknowledged Time\t17\t0\tPriority\tDisplay Path\tAck Mode\tNotes\tisShelved\tshelveExpiration\tSource\tState\tAckUser\tAckNotes\tAcked?\tActive?\tClear?\tActive Time\tClear Time\tAcknowledged Time\t16\t0\tPriority\tDisplay Path\tNotes\tisShelved\tshelveExpiration\tSource\tState\tAckUser\tAckNotes\tAcked?\tActive?\tClear?\tActive Time\tClear Time\tAcknowledged Time\t15\t0\tPriority\tDisplay Path\tisShelved\tshelveExpiration\tSource\tState\tAckUser\tAckNotes\tAcked?\tActive?\tClear?\tActive Time\tClear Time\tAcknowledged Time\t14\t0\tPriority\tDisplay Path\tshelveExpiration\tSource\tState\tAckUser\tAckNotes\tAcked?\tActive?\tClear?\tActive Time\tClear Time\tAcknowledged Time\t13\t0\tPriority\tDisplay Path\tSource\tState\tAckUser\tAckNotes\tAcked?\tActive?\tClear?\tActive Time\tClear Time\tAcknowledged Time\t12\t0\tPriority\tDisplay Path\tState\tAckUser\tAckNotes\tAcked?\tActive?\tClear?\tActive Time\tClear Time\tAcknowledged Time\t11\t0\tPriority\tDisplay Path\tState\tAckNotes\tAcked?\tActive?\tClear?\tActive Time\tClear Time\tAcknowledged Time\t10\t0\tPriority\tDisplay Path\tState\tAcked?\tActive?\tClear?\tActive Time\tClear Time\tAcknowledged Time\t9\t0\tPriority\tDisplay Path\tState\tAcked?\tClear?\tActive Time\tClear Time\tAcknowledged Time\t8\t0\tPriority\tDisplay Path\tState\tClear?\tActive Time\tClear Time\tAcknowledged Time\t7\t0\tPriority\tDisplay Path\tState\tActive Time\tClear Time\tAcknowledged Time\t6\t0\tPriority\tDisplay Path\tState\tActive Time\tClear Time\t6\t0\tActive Time\tDisplay Path\tName\tPriority\tState\t10\t0\tSource Path\tCurrent State\tackUser\tackNotes\tActive Time\tDisplay Path\tName\tEnabled\tPriority\t9\t0\tSource Path\tCurrent State\tackUser\tackNotes\tActive Time\tDisplay Path\tName\tPriority\t8\t0\tDisplay Path\tCurrent State\tackUser\tackNotes\tActive Time\tName\tPriority\t7\t0\tDisplay Path\tCurrent State\tackNotes\tActive Time\tName\tPriority\t6\t0\tActive Time\tDisplay Path\tCurrent State\tName\tPriority\t8\t0\tAck Notes\tAck Time\tAck'ed By\tActive Time\tDisplay Path\tCurrent State\tPriority\t7\t0\tAck Time\tAck'ed By\tActive Time\tDisplay Path\tCurrent State\tPriority\t6\t0\tAck'ed By\tActive Time\tDisplay Path\tCurrent State\tPriority\t6\t0\tActive Time\tDisplay Path\tCurrent State\tPriority\teventId\t6\t0\tActive Time\tDisplay Path\tCurrent State\tPriority\tEvent Value\t7\t0\tActive Time\tDisplay Path\tCurrent State\tPriority\tUnacknowledged Duration\tActive Duration\t6\t0\tActive Time\tDisplay Path\tCurrent State\tPriority\tActive Duration\t7\t0\tAck'ed By\tAck Pipeline\tActive Time\tDisplay Path\tCurrent State\tPriority\t6\t0\tAck Pipeline\tActive Time\tDisplay Path\tCurrent State\tPriority\t5\t1\tActive Time\tDisplay Path\tCurrent State\tPriority";

    // Built by the _selectedAlarms listener in the constructor. It stays null until the first
    // selection change.
    private Dataset selectedAlarms = null;

    // Sets the logger before building the layout, then installs default row styles and shelving
    // times that component properties can later replace. Registering the _selectedAlarms listener
    // last makes sure the listener is in place before selection changes arrive.
    public AlarmStatusTable() {
        log = VisionModule.getLogger("Components.StatusChart");

        initLayout();

        Font bold = new Font("Dialog", Font.BOLD, 12);
        Color lightGray = new Color(213, 213, 213);
        Color darkRed = new Color(172, 0, 0);
        Color blueish = new Color(0, 172, 172);

        // Each row pairs a condition expression with foreground, background, font and blink
        // settings. The row for ActiveUnacked with priority>=3 comes before the general
        // ActiveUnacked row and adds a bold font to the same red colors. Diagnostic and ClearAcked
        // rows both use white text on gray.
        setRowStyles(DatasetBuilder.newBuilder().colNames(
                "condition",
                "foreground", "background", "font",
                "blink", "blinkForeground", "blinkBackground", "blinkFont")
                .colTypes(
                        String.class,
                        Color.class, Color.class, Font.class,
                        Boolean.class, Color.class, Color.class, Font.class)
                .addRow(
                        "{priority}='Diagnostic'",
                        Color.WHITE, Color.GRAY, null,
                        Boolean.FALSE, null, null, null)
                .addRow(
                        "{state}='ActiveUnacked' && {priority}>=3",
                        Color.WHITE, Color.RED, bold,
                        Boolean.TRUE, lightGray, Color.RED, bold)
                .addRow(
                        "{state}='ActiveUnacked'",
                        Color.WHITE, Color.RED, null,
                        Boolean.TRUE, lightGray, Color.RED, null)
                .addRow(
                        "{state}='ActiveAcked'",
                        Color.WHITE, darkRed, null,
                        Boolean.FALSE, null, null, null)
                .addRow(
                        "{state}='ClearUnacked'",
                        Color.WHITE, blueish, null,
                        Boolean.FALSE, null, null, null)
                .addRow(
                        "{state}='ClearAcked'",
                        Color.WHITE, Color.GRAY, null,
                        Boolean.FALSE, null, null, null)
                .build());

        // Populate default shelf times.
        setShelvingTimes(DatasetBuilder.newBuilder().colNames("amount", "unit")
                .colTypes(Integer.class, String.class)
                .addRow(5, "minute")
                .addRow(15, "minute")
                .addRow(30, "minute")
                .addRow(1, "hour")
                .addRow(2, "hour")
                .addRow(4, "hour").build());

        // Update this->selectedAlarms prop with SelectionListener's lastValue
        addPropertyChangeListener(SEL_ALMS, (PropertyChangeEvent evt) -> {
            // Runs on every SEL_ALMS change. It rebuilds the public selectedAlarms dataset from
            // the current selection and, when the notes area is shown, collects each selected
            // alarm's display path and notes for it.
            List<AlarmEvent> alarms = selectedAlarms();
            ArrayList<AlarmDisplayNote> display = new ArrayList<AlarmDisplayNote>();

            AlarmQueryResultImpl dsBuilder = new AlarmQueryResultImpl(false);
            if (!alarms.isEmpty()) {
                for (AlarmEvent event : alarms) {
                    dsBuilder.add(event);
                    // If we have a notes area, update it with this alarm's notes
                    if (notesAreaLocation != HIDDEN) {
                        String notes = (String) event.get(CommonAlarmProperties.Notes);
                        String displayPathOrSource = (String) event.get(CommonAlarmProperties.DisplayPathOrSource);
                        display.add(new AlarmDisplayNote(displayPathOrSource, notes));
                        // This call runs after each alarm is added, so the last pass through the
                        // loop renders the full list. With three selected alarms, it renders one,
                        // then two, then three entries.
                        setNotesAreaText(display);
                    }
                }
            } else {
                // An empty selection clears the notes text even when the notes area is hidden.
                // setNotesAreaText(null) sets empty text.
                setNotesAreaText(null);
            }

            Dataset old = selectedAlarms;
            selectedAlarms = dsBuilder.getDataset();
            // The previous dataset is passed as the old value, so bindings on the public property
            // see each rebuilt selection.
            firePropertyChange("selectedAlarms", old, selectedAlarms);
        });
    }

    @Override
    public Map<String, ExtensionFunction> getExtensionFunctions() {
        return extensionFunctions;
    }

    @Override
    public void setExtensionFunctions(Map<String, ExtensionFunction> map) {
        this.extensionFunctions = map;
    }

    // The component's extension-function configuration. This file invokes functions named
    // createPopupMenu, onDoubleClicked, filterAlarm, isAcknowledgeEnabled, isShelveEnabled and
    // onAcknowledge, each with a fallback value for when the function gives none.
    Map<String, ExtensionFunction> extensionFunctions = null;

    // Rebuilds the whole component. It stops any marquee on the old pane, removes all children,
    // then creates the tristate box, model, table, row model, scroll pane and footer in that
    // order. The constructor and the notes-area setters call it.
    private void initLayout() {
        cancelMarquee(scrollPane);

        removeAll();

        // Must exist before RowHeaderModel is built, because that constructor attaches
        // tristateActionListener to it.
        tristate = new TristateCheckBox();
        tristate.setOpaque(false);

        // The table in initTable wraps this model, and the RowHeaderModel built after it registers
        // a listener on it. So this line must run before both.
        model = new AlarmStatusModel();

        initTable();

        rowModel = new RowHeaderModel();
        // Re-attaching the long-lived SelectionListener to the fresh row model keeps the SEL_ALMS
        // chain working after a rebuild.
        rowModel.addTableModelListener(selectionListener);

        tableHolder = new JPanel(new BorderLayout());
        // Assigning inside add keeps the scrollPane field pointing at the pane actually held by
        // tableHolder. cancelMarquee, onStartup and onShutdown rely on that field.
        tableHolder.add(scrollPane = initScrollPane(), BorderLayout.CENTER);

        // The FooterPanel constructor registers its own SEL_ALMS and popupComponent listeners on
        // this component.
        footer = new FooterPanel();

        initSliderUi(tableHolder, footer);

        setPreferredSize(new Dimension(500, 400));

        notesArea = new NotesTextLabel();
        notesArea.setBackground(Color.WHITE);
        notesArea.setFont(this.notesAreaFont);

        // When the location is HIDDEN, no notes panel is added at all. This keeps locationToDock
        // from ever receiving -1.
        if (notesAreaLocation != HIDDEN) {
            notesAreaPanel = new JScrollPane(notesArea);
            ((JScrollPane)notesAreaPanel).setBorder(notesAreaBorder);
            if (!isHorizontal(notesAreaLocation)) {
                notesAreaPanel.setPreferredSize(new Dimension(notesAreaSize, notesAreaSize));
            } else {
                notesAreaPanel.setPreferredSize(new Dimension(notesAreaSize, notesAreaSize));
            }
            // The notes panel is docked with the BorderLayout constraint for its location. The
            // revalidate and repaint calls matter when this runs from a setter on a component that
            // is already on screen.
            add(notesAreaPanel, locationToDock(notesAreaLocation));
            revalidate();
            repaint();
        }
    }

    // Installs a fresh TranslatableCellRenderer so cells render for the new locale. It then
    // forwards the locale to the footer, which passes it on to the button, notes, shelving,
    // utility and chart panels.
    @Override
    public void localeChanged(Locale newLocale) {
        super.localeChanged(newLocale);
        table.setDefaultCellRenderer(new TranslatableCellRenderer());
        footer.localeChanged(newLocale);
    }

    // Scrollable so that, inside the notes JScrollPane, the label is sized to the viewport width
    // and scrolls only vertically. Scrolling moves 1 pixel per unit step and 25 pixels per block
    // step.
    private class NotesTextLabel extends JLabel implements Scrollable {

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 1;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 25;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    // Maps NORTH, EAST, SOUTH and WEST to BorderLayout constraints. Any other value, HIDDEN
    // included, throws IllegalArgumentException.
    private static String locationToDock(int loc) {
        switch (loc) {
            case NORTH: return BorderLayout.NORTH;
            case EAST: return BorderLayout.EAST;
            case SOUTH: return BorderLayout.SOUTH;
            case WEST: return BorderLayout.WEST;
            default: throw new IllegalArgumentException("illegal location: " + loc);
        }
    }

    // True for SOUTH and NORTH, false for EAST, WEST and HIDDEN.
    private static boolean isHorizontal(int loc) {
        return loc == SOUTH || loc == NORTH;
    }

    // Passes the enabled state to the row header table, the footer and the select-all box. When
    // disabled, the footer's panels also hide any open popup.
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        rowHeaderTable.setEnabled(enabled);
        footer.setEnabled(enabled);
        tristate.setEnabled(enabled);
    }

    // Creates a JIDE SortableTable over the model whose header always uses the Synthetica sortable
    // header UI, because updateUI installs it again after any look-and-feel change.
    private void initTable() {
        table = new SortableTable(model){
            @Override
            protected JTableHeader createDefaultTableHeader() {
                return new SortableTableHeader(this){

                    @Override
                    public void updateUI() {
                        setUI(new SyntheticaSortableTableHeaderUI());
                    }
                };
            }
        };
        // Draws a rectangle around each selected row. With the grid off and zero cell spacing, the
        // per-cell overlay borders meet edge to edge.
        table.setTableStyleProvider(new SelectionRectangleStyleProvider());
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0, 0));
        // RowHeaderModel later replaces this selection model with capturingSelectionModel. The
        // real selection is then held in RowHeaderModel's UUID set, not in the table.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setRowHeight(rowHeight);
        table.setDefaultCellRenderer(new TranslatableCellRenderer());
        // Relies on the model index of EventValue equalling its position in COLUMNS. That holds
        // for the column model as first created, before a preference string rearranges the
        // columns.
        table.getColumnModel().getColumn(COLUMNS.indexOf(CommonAlarmProperties.EventValue))
                .setCellRenderer(new NumberCellRenderer());

        // Wraps the look-and-feel's header renderer so header text can be translated while keeping
        // the same header appearance.
        TableCellRenderer defaultHeaderRenderer = table.getTableHeader().getDefaultRenderer();
        table.getTableHeader().setDefaultRenderer(new TranslatableHeaderRenderer(defaultHeaderRenderer));

        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Checked on both release and press because platforms differ on which mouse event
                // is the popup trigger.
                maybeShowPopup(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                maybeDoClicked(e);
            }

            // Passes the checked selection, not the row under the pointer, to the createPopupMenu
            // extension function as Python alarm wrappers. With a null fallback, no menu appears
            // when the function yields nothing.
            private void maybeShowPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    List<PyAlarmEventImpl> pyEventList = new LinkedList<>();
                    List<AlarmEvent> alarmEvents = selectedAlarms();
                    for (AlarmEvent event: alarmEvents){
                        pyEventList.add(new PyAlarmEventImpl(event));
                    }
                    WindowUtilities.JyPopupMenu popupMenu = ExtensionFunction.invoke(
                                        AlarmStatusTable.this,
                                        AlarmStatusTable.this.log,
                                        "createPopupMenu",
                                        WindowUtilities.JyPopupMenu.class,
                                        null,
                                        pyEventList );
                    if(popupMenu != null) {
                        popupMenu.show(e, e.getX(), e.getY());
                    }
                }
            }

            private void maybeDoClicked(MouseEvent e) {
                // rowAtPoint returns -1 below the last row, so a double-click on empty space does
                // nothing.
                if (e.getClickCount() == 2 && table.rowAtPoint(e.getPoint()) >= 0) {
                    Point whereClicked = e.getPoint();
                    // The view row is converted with getActualRow before indexing the model, since
                    // sorting can make view order differ from model order.
                    int whichRow = getActualRow(table.rowAtPoint(whereClicked));
                    PyAlarmEventImpl pyAlarmEvent =  new PyAlarmEventImpl(model.getAlarmAt(whichRow));
                    ExtensionFunction.invoke(
                            AlarmStatusTable.this,
                            AlarmStatusTable.this.log,
                            "onDoubleClicked",
                            Void.class,
                            null,
                            pyAlarmEvent);
                }
            }
        });

        // Applied after the renderers are set and before the column-model listener is added, so
        // this first application never writes back into defaultView.
        TableUtils.setTablePreferenceByName(table, defaultView);

        initHeaderPopup();

        table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            @Override
            public void columnAdded(TableColumnModelEvent e) {
                update();
            }

            @Override
            public void columnRemoved(TableColumnModelEvent e) {
                update();
            }

            @Override
            public void columnMoved(TableColumnModelEvent e) {
                update();
            }

            @Override
            public void columnMarginChanged(ChangeEvent e) {
                update();
            }

            @Override
            public void columnSelectionChanged(ListSelectionEvent e) {
            }

            // Writes column changes back into defaultView only in preview mode. The same Runnable
            // instance is passed for every event.
            private void update() {
                if (FPMISystem.getMode() == FPMISystem.Mode.PREVIEW)
                    EDTUtil.coalescingInvokeLater(updateDefaultView);
            }

            // Passing false stores the string without applying it to the table again, so the
            // write-back does not rearrange columns and set off these same events.
            private final Runnable updateDefaultView = () -> setDefaultView(TableUtils.getTablePreferenceByName(table), false);

        });
    }

    // Uninstalls the previous installer before possibly adding a new one. Toggling
    // showTableHeaderPopup repeatedly therefore leaves at most one set of header listeners.
    private void initHeaderPopup() {

        if (popupHeaderInstaller != null) {
            popupHeaderInstaller.uninstallListeners();
            popupHeaderInstaller = null;
        }

        if (showTableHeaderPopup) {
            TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(table);
            installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());
            // Keeps the column-chooser menu but swaps the action of its reset-columns item, found
            // by component name. The item keeps its original label but restores defaultView.
            installer.addTableHeaderPopupMenuCustomizer(new TableColumnChooserPopupMenuCustomizer() {
                @Override
                public void customizePopupMenu(JTableHeader header, JPopupMenu popup, int clickingColumn) {
                    super.customizePopupMenu(header, popup, clickingColumn);

                    for (Component comp : popup.getComponents()) {
                        if (comp instanceof JMenuItem) {
                            if ("TableColumnChooser.resetColumns".equals(comp.getName())) {
                                Object actionName = ((JMenuItem) comp).getAction().getValue("Name");
                                ((JMenuItem)comp).setAction(new AbstractAction("" + actionName){

                                    private static final long serialVersionUID = -5281242831413083180L;

                                    @Override
                                    public void actionPerformed(ActionEvent e) {
                                        // Reset restores the default view.
                                        log.debug(TableUtils.getTablePreferenceByName(table));
                                        TableUtils.setTablePreferenceByName(table, defaultView);
                                    }

                                });
                            }
                        }
                    }

                }
            });
            // Stored so the next call to this method can uninstall it.
            popupHeaderInstaller = installer;
        }
    }

    // Builds either a MarqueePane, which scrolls the table on its own, or a plain JideScrollPane.
    // When multiSelect is on, it also adds the checkbox row header and the select-all corner.
    // reInitScrollPane calls it whenever a marquee, background, row-height or multi-select setting
    // changes.
    private JScrollPane initScrollPane() {
        JScrollPane scroll;

        if (marqueeMode) {
            MarqueePane marquee = new MarqueePane(table);
                marquee.setScrollDirection(2);
                marquee.setScrollAmount(2);
                marquee.setScrollDelay(scrollDelay);

                // Uses half the table's row height. With the default height of 22, the stay
                // position is 11.
                marquee.setStayPosition(table.getRowHeight() / 2);
                marquee.setStayDelay(stayDelay);
            scroll = marquee;
        } else {
            scroll = new JideScrollPane(table);
        }
        scroll.setBackground(Color.WHITE);

        // The table itself gets tableBackground, while the scroll pane behind it stays white.
        scroll.getViewport().getView().setBackground(tableBackground);


        rowHeaderTable = new JideTable(rowModel);
        rowHeaderTable.setShowGrid(false);

        // Makes the checkbox column 25 pixels wide.
        rowHeaderTable.setPreferredScrollableViewportSize(new Dimension(25, 100));

        rowHeaderTable.setRowHeight(table.getRowHeight());
        rowHeaderTable.setBackground(tableBackground);
        // The checkbox table's own row selection is not used. Checked state comes from rowModel's
        // values.
        rowHeaderTable.setSelectionModel(new NoListSelectionModel());

        // With multiSelect off, there is no checkbox column and no select-all box. A click on a
        // row still selects that one alarm through capturingSelectionModel.
        if (multiSelect) {

            JPanel tristatePanel = new JPanel(new MigLayout("ins 0 1 2 0")) {

                Image corner;

                {
                    try {
                        // If the corner image resource cannot be read, the exception is ignored
                        // and corner stays null, so paintComponent draws nothing extra.
                        corner = ImageIO.read(AlarmStatusTable.class.getResourceAsStream("alarm/corner.png"));
                    } catch (Exception ignored) {
                    }
                }

                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    if (corner != null) {
                        // Drawn 9 pixels above the panel's top edge.
                        g.drawImage(corner, 0, -9, null);
                    }
                }
            };
            tristatePanel.add(tristate);

            scroll.setRowHeaderView(rowHeaderTable);
            scroll.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, tristatePanel);
            scroll.getRowHeader().setBackground(tableBackground);
        }

        // Deferred because the caller adds the returned pane to tableHolder only after this method
        // returns. The task then finds the new pane at index 0 and applies the stored
        // showTableHeader value.
        EventQueue.invokeLater(() -> {
            if (tableHolder.getComponentCount() > 0 && tableHolder.getComponent(0) instanceof JScrollPane) {
                JScrollPane scrollPane = (JScrollPane) tableHolder.getComponent(0);
                if (scrollPane.getColumnHeader() != null) {
                    scrollPane.getColumnHeader().setVisible(showTableHeader);
                }
            }
        });

        return scroll;
    }

    // Returns SelectionListener's current list, not a copy. That listener swaps in a new list on
    // each change rather than editing the old one.
    protected List<AlarmEvent> selectedAlarms() {
        return selectionListener.lastValue;
    }

    // Keeps the first event for each source path and drops the rest. For example, two selected
    // events from the same source plus one from another give two entries.
    protected List<AlarmEvent> selectedAlarmsUnique() {
        Set<QualifiedPath> seen = new HashSet<>();
        List<AlarmEvent> events = new ArrayList<>(selectionListener.lastValue.size());
        for (AlarmEvent ev : selectionListener.lastValue) {
            if (!seen.contains(ev.get(CommonAlarmProperties.Source))) {
                seen.add((QualifiedPath) ev.get(CommonAlarmProperties.Source));
                events.add(ev);
            }
        }
        return events;
    }

    // Turns RowHeaderModel's UUID selection into AlarmEvents and fires SEL_ALMS. It is registered
    // on the row model, so every checkbox, select-all or click change passes through it.
    private class SelectionListener implements TableModelListener {
        List<UUID> lastIds = new ArrayList<>(0);
        List<AlarmEvent> lastValue = new ArrayList<>(0);

        @Override
        public void tableChanged(TableModelEvent e) {

            if (!rowModel.isEqualTo(lastIds)) {
                List<UUID> ids = rowModel.getSelected();
                lastIds = ids;

                List<AlarmEvent> alarms = new ArrayList<>(ids.size());
                for (UUID id : ids) {
                    // model.indexOf returns -1 for an unknown id, so this lookup depends on the
                    // row model holding only ids present in the model. RowHeaderModel's
                    // modelListener keeps that rule by calling retainAll before it refires.
                    alarms.add(model.getAlarmAt(model.indexOf(id)));
                }

                List<AlarmEvent> old = lastValue;
                lastValue = alarms;

                // Sends the old and new lists so listeners can compare them. The new list is a
                // fresh object each time.
                firePropertyChange(SEL_ALMS, old, alarms);
            }
        }
    }

    /**
     * Draws a selection rectangle around the selected rows of the hosting table.
     */
    private class SelectionRectangleStyleProvider implements TableStyleProvider {
        /**
         * Cached cell styles for the left end, middle and right end of a selected row. color and
         * size record the values they were built with.
         */
        CellStyle first, interior, last;
        Color color;
        int size;

        /**
         * Rebuilds the three styles only when selectionColor or selectionThickness changed. With a
         * thickness of 2, the first cell gets a border of 2 on top, left and bottom and 0 on the
         * right, and the last cell mirrors it.
         */
        private void initStyle() {
            if (!TypeUtilities.equals(color, selectionColor) ||
                !TypeUtilities.equals(size, selectionThickness)) {
                color = selectionColor;
                size = selectionThickness;

                first = new CellStyle();
                first.setOverlayBorder(new MatteBorder(size, size, size, 0, selectionColor));

                interior = new CellStyle();
                interior.setOverlayBorder(new MatteBorder(size, 0, size, 0, selectionColor));

                last = new CellStyle();
                last.setOverlayBorder(new MatteBorder(size, 0, size, size, selectionColor));
            }
        }

        @Override
        public CellStyle getCellStyleAt(JTable t, int row, int col) {
            initStyle();

            // row is a view row, mapped to its alarm by viewRowToAlarm. The first and last visible
            // columns get the closing edges, and every other column in a selected row gets only
            // the top and bottom edges.
            if (rowModel.isAlarmSelected(viewRowToAlarm(row))) {
                if (col == 0) {
                    return first;
                } else if (col == table.getColumnCount() - 1) {
                    return last;
                } else {
                    return interior;
                }
            }
            return null;
        }
    }

    // Starts polling with the client context. It rebuilds the scroll pane if onShutdown dropped
    // it, then schedules the stored footer and header settings to be pushed into the components
    // again.
    @Override
    protected void onStartup() {
        super.onStartup();

        poller.startup(context);

        if (scrollPane == null) {
            reInitScrollPane();
        }

        // Re-apply the footer and header settings once the component is showing.
        EventQueue.invokeLater(() -> {
            setShowFooterPanel(showFooterPanel);
            setShowAck(showAck);
            setShowShelve(showShelve);
            setShowDetails(showDetails);
            setShowChart(showChart);
            setShowManageShelf(showManageShelf);
            setTableHeaderFont(tableHeaderFont);
            syncTableFont();
        });

    }

    // Stops polling and any marquee, detaches the table from the scroll pane, and sets scrollPane
    // to null. onStartup uses that null as its signal to rebuild the pane.
    @Override
    protected void onShutdown() {
        super.onShutdown();

        poller.shutdown();

        cancelMarquee(scrollPane);
        if (scrollPane != null) {
            tableHolder.removeAll();
            scrollPane.setViewportView(null);
            scrollPane.removeAll();
            scrollPane = null;
        }
    }

    // Stops auto-scrolling only when the pane is a MarqueePane. A null pane fails the instanceof
    // test.
    private void cancelMarquee(JScrollPane pane) {
        if (pane != null && pane instanceof MarqueePane) {
            ((MarqueePane)pane).stopAutoScrolling();
        }
    }

    public long getRefreshRate() {
        return poller.getRefreshRate();
    }

    // Fires the change with the previous rate read from the poller, so bindings see the old and
    // new values.
    public void setRefreshRate(long rate) {
        long old = poller.getRefreshRate();
        poller.setRefreshRate(rate);
        firePropertyChange("refreshRate", old, rate);
    }

    // Exposes the SortOrder enum as its ordinal. The setter coerces an int back to the enum
    // constant.
    public int getSortOrder() {
        return sortOrder.ordinal();
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = (SortOrder) TypeUtilities.coerce(sortOrder, SortOrder.class);
    }

    public boolean isSortOldestFirst() {
        return sortOldestFirst;
    }

    public void setSortOldestFirst(boolean sortOldestFirst) {
        this.sortOldestFirst = sortOldestFirst;
    }

    // Removes the old pane, stops its marquee timer, then builds and inserts a new pane. Because
    // initScrollPane also creates a new rowHeaderTable, that field is replaced as well.
    private void reInitScrollPane() {
        tableHolder.removeAll();
        cancelMarquee(scrollPane);
        tableHolder.add(scrollPane = initScrollPane(), BorderLayout.CENTER);
        tableHolder.revalidate();
        tableHolder.repaint();
    }

    // Rebuilds only when the value actually changes.
    public void setMarqueeMode(boolean marqueeMode) {
        if (this.marqueeMode != marqueeMode) {
            this.marqueeMode = marqueeMode;
            reInitScrollPane();
        }
    }

    public boolean getMarqueeMode() {
        return marqueeMode;
    }

    // Throws before storing anything when the delay exceeds MAX_SCROLL_DELAY. An unchanged value
    // skips the rebuild.
    public void setScrollDelay(int delay) {
        if (delay > MAX_SCROLL_DELAY) {
            throw new IllegalArgumentException(String.format("Scroll Delay must be %s mSec or less", MAX_SCROLL_DELAY));
        }
        if (scrollDelay != delay) {
            scrollDelay = delay;
            reInitScrollPane();
        }
    }

    public int getScrollDelay() {
        return scrollDelay;
    }

    public void setStayDelay(int delay) {
        if (stayDelay != delay) {
            stayDelay = delay;
            reInitScrollPane();
        }
    }

    public int getStayDelay() {
        return stayDelay;
    }

    // tableBackground is applied only inside initScrollPane, so the pane is rebuilt to pick up the
    // new color.
    @Override
    public void setTableBackground(Color tableBackground) {
        super.setTableBackground(tableBackground);
        reInitScrollPane();
    }

    public boolean isShowTableHeader() {
        return showTableHeader;
    }

    // The column header viewport is null until the table has a header inside the scroll pane.
    // After any rebuild, the deferred task in initScrollPane applies the stored flag again.
    public void setShowTableHeader(boolean showTableHeader) {
        this.showTableHeader = showTableHeader;
        JScrollPane jsp = (JScrollPane) tableHolder.getComponent(0);
        if (jsp.getColumnHeader() != null) {
            jsp.getColumnHeader().setVisible(showTableHeader);
        }
    }

    public boolean isShowTableHeaderPopup() {
        return this.showTableHeaderPopup;
    }

    // initHeaderPopup reads the new flag and installs or removes the header popup right away.
    public void setShowTableHeaderPopup(boolean showTableHeaderPopup) {

        this.showTableHeaderPopup = showTableHeaderPopup;
        this.initHeaderPopup();
    }

    // The marquee stay position is computed from the row height when the pane is built, so the
    // pane is rebuilt. The new row header table copies the main table's height.
    @Override
    public void setRowHeight(int newHeight) {
        this.rowHeight = newHeight;

        super.setRowHeight(rowHeight);
        rowHeaderTable.setRowHeight(rowHeight);
        reInitScrollPane();
    }

    @Override
    public int getRowHeight() {
        return rowHeight;
    }

    public boolean isShowFooterPanel() {
        return this.showFooterPanel;
    }

    // Only toggles visibility. The footer and its buttons keep existing either way.
    public void setShowFooterPanel(boolean showFooterPanel) {
        this.showFooterPanel = showFooterPanel;
        footer.setVisible(showFooterPanel);
    }

    public String getAlarmJournalName() {
        return this.alarmJournalName;
    }

    public void setAlarmJournalName(String alarmJournalName) {
        this.alarmJournalName = alarmJournalName;
    }

    // Button property setters.
    public boolean isShowAck() {
        return this.showAck;
    }

    // Controls only whether the button is visible. Whether it is enabled is decided separately in
    // ButtonPanel.updateEnabled.
    public void setShowAck(boolean showAck) {
        this.showAck = showAck;
        footer.ackAndShelve.ackButton.setVisible(showAck);
    }

    public boolean isShowShelve() {
        return this.showShelve;
    }

    public void setShowShelve(boolean showShelve) {
        this.showShelve = showShelve;
        footer.ackAndShelve.shelveButton.setVisible(showShelve);
    }

    public boolean isShowDetails() {
        return this.showDetails;
    }

    // Hides the utilities panel when none of its three buttons is visible, and shows it otherwise.
    // For example, with details and chart off but shelf management on, the panel stays visible.
    private void updateFooterEnabled() {
        boolean manageSelf = footer.utilities.manageShelfButton.isVisible();
        boolean charts = footer.utilities.chartButton.isVisible();
        boolean details = footer.utilities.viewButton.isVisible();
        if (!manageSelf && !charts && !details) {
            this.footer.utilities.setVisible(false);
        } else {
            this.footer.utilities.setVisible(true);
        }
    }

    public void setShowDetails(boolean showDetails) {
        this.showDetails = showDetails;
        footer.utilities.viewButton.setVisible(showDetails);
        updateFooterEnabled();
    }

    public boolean isShowChart() {
        return this.showChart;
    }

    public void setShowChart(boolean showChart) {
        this.showChart = showChart;
        footer.utilities.chartButton.setVisible(showChart);
        updateFooterEnabled();
    }

    // Emptying the selection set and firing a data change runs SelectionListener, which fires
    // SEL_ALMS with an empty list.
    public void clearSelectedAlarms() {
        rowModel.clear();
    }

    public int getChartResolution() {
        return this.chartResolution;
    }

    public void setChartResolution(int chartResolution) {
        this.chartResolution = chartResolution;
    }

    public boolean isShowManageShelf() {
        return this.showManageShelf;
    }

    public void setShowManageShelf(boolean showManageShelf) {
        this.showManageShelf = showManageShelf;
        footer.utilities.manageShelfButton.setVisible(showManageShelf);
        updateFooterEnabled();
    }

    public boolean isMultiSelect() {
        return this.multiSelect;
    }

    // Rebuilds the scroll pane to add or remove the checkbox column and select-all box. rowModel
    // and its selection are not rebuilt.
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        reInitScrollPane();
    }

    public int getMinPriority() {
        return this.minPriority.getIntValue();
    }

    // Converts the int to an AlarmPriority with AlarmPriority.fromIntValue. The poll reads it when
    // it builds the next filter.
    public void setMinPriority(int min) {
        AlarmPriority prio = AlarmPriority.fromIntValue(min);
        this.minPriority = prio;
    }

    // Builds a dataset from the rows currently held by the model, in model order.
    public Dataset getAlarms() {
        AlarmQueryResultImpl builder = new AlarmQueryResultImpl(false);
        for (AlarmEvent alarmEvent : model.alarms) {
            builder.add(alarmEvent);
        }
        return builder.getDataset();
    }

    // Filled in from the current selection.
    public Dataset getSelectedAlarms() {
        return selectedAlarms;
    }

    // Intentionally empty.
    @SuppressWarnings("unused")
    public void setSelectedAlarms(Dataset foo) {
    }

    public String getSourceFilter() {
        return this.pathFilter;
    }

    // Stored only. The next poll and the next shelf-manager load split it on commas.
    public void setSourceFilter(String sourceFilter) {
        this.pathFilter = sourceFilter;
    }

    public String getDisplayPathFilter() {
        return this.displayPathFilter;
    }

    public void setDisplayPathFilter(String displayPathFilter) {
        this.displayPathFilter = displayPathFilter;
    }

    public String getProviderFilter() {
        return this.providerFilter;
    }

    // In the poll, an entry of "." stands for the client's default tag provider. The shelf
    // manager's Loader passes the entries to the gateway as written.
    public void setProviderFilter(String providerFilter) {
        this.providerFilter = providerFilter;
    }

    public boolean isActiveAndUnacked() {
        return this.activeAndUnacked;
    }

    // Like the other three state flags, this takes effect at the next poll. With all four false,
    // the state condition gets an empty array.
    public void setActiveAndUnacked(boolean activeAndUnacked) {
        this.activeAndUnacked = activeAndUnacked;
    }


    public boolean isActiveAndAcked() {
        return activeAndAcked;
    }

    public void setActiveAndAcked(boolean activeAndAcked) {
        this.activeAndAcked = activeAndAcked;
    }

    public boolean isClearAndUnacked() {
        return clearAndUnacked;
    }

    public void setClearAndUnacked(boolean clearAndUnacked) {
        this.clearAndUnacked = clearAndUnacked;
    }

    public boolean isClearAndAcked() {
        return clearAndAcked;
    }

    public void setClearAndAcked(boolean clearAndAcked) {
        this.clearAndAcked = clearAndAcked;
    }

    public String getDefaultView() {
        return defaultView;
    }

    public void setDefaultView(String defaultView) {
        setDefaultView(defaultView, true);
    }

    // With update true, the string is applied to the table at once. The column listener passes
    // false to only record the table's own state.
    private void setDefaultView(String defaultView, boolean update) {
        this.defaultView = defaultView;
        if (update) {
            TableUtils.setTablePreferenceByName(table, defaultView);
        }
    }

    public void setShelvingTimes(Dataset shelvingTimes) {
        this.shelvingTimes = shelvingTimes;
    }

    public Dataset getShelvingTimes() {
        return this.shelvingTimes;
    }

    public int getNotesAreaLocation() {
        return this.notesAreaLocation;
    }

    // Runs initLayout, which rebuilds the model and table, so the shown rows come back only with
    // the next poll.
    public void setNotesAreaLocation(int notesAreaLocation) {
        this.notesAreaLocation = notesAreaLocation;
        initLayout();
    }

    public int getNotesAreaSize() {
        return this.notesAreaSize;
    }

    public void setNotesAreaSize(int notesAreaSize) {
        this.notesAreaSize = notesAreaSize;
        initLayout();
    }

    public Border getNotesAreaBorder() {
        return this.notesAreaBorder;
    }

    public void setNotesAreaBorder(Border notesAreaBorder) {
        this.notesAreaBorder = notesAreaBorder;
        initLayout();
    }

    public Font getNotesAreaFont() {
        return this.notesAreaFont;
    }

    // Updates the existing label's font without rebuilding the layout.
    public void setNotesAreaFont(Font notesAreaFont) {
        this.notesAreaFont = notesAreaFont;
        notesArea.setFont(notesAreaFont);
    }
    // Polls the gateway for alarm status using this component's filter properties and delivers the
    // filtered, sorted list to the model.
    private class AlarmStatusPoller extends GatewayFunctionPoller<List<AlarmEvent>> {

        AlarmStatusPoller(LoggerEx log) {
            super(log, 2500L);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected List<AlarmEvent> runFunction(GatewayConnection con) throws GatewayException {
            // Builds an AlarmFilter from the current properties at the time of each poll. It
            // queries status, drops events the filterAlarm extension function rejects, and sorts
            // what remains.
            AlarmFilter filter = new AlarmFilter();
            // Filter priority.
            if (minPriority != AlarmPriority.Diagnostic) {
                int max = AlarmPriority.Critical.getIntValue();
                int min = minPriority.getIntValue();
                // Lists every priority from the minimum up to Critical. For example, if the
                // minimum's int value is two below Critical's, the array holds three entries and
                // entry i - min is priority i.
                AlarmPriority[] validPrios = new AlarmPriority[max - min + 1];
                for (int i = min; i <= max; i++) {
                    validPrios[i - min] = AlarmPriority.fromIntValue(i);
                }
                filter.and(AlarmFilter.PRIORITY, new EnumCondition(validPrios));
            }

            // Filter source path.
            if (StringUtils.isNotBlank(pathFilter)) {
                // A pattern that fails to parse leaves the filter without a source condition and
                // marks the "pathFilter$PARSE" quality as a configuration error. A good parse or a
                // blank filter resets that quality to Good.
                try {
                    String[] rawPaths = StringUtils.split(pathFilter, ',');
                    AbstractAlarmUtilities.processPathCondition(rawPaths, filter, AlarmFilter.SOURCE);
                    updateQuality("pathFilter$PARSE", QualityCode.Good);
                } catch (Exception ex) {
                    // Problems auto-building the source condition.
                    updateQuality("pathFilter$PARSE", QualityCode.Error_Configuration);
                    log.errorf("pathFilter \"%s\" invalid.", pathFilter, ex);
                }
            } else {
                updateQuality("pathFilter$PARSE", QualityCode.Good);
            }

            // Filter display path, falling back to the source when the display path is blank.
            if (StringUtils.isNotBlank(displayPathFilter)) {
                // This call is not in a try block, so a failure here propagates out of
                // runFunction.
                AbstractAlarmUtilities.processPathCondition(StringUtils.split(displayPathFilter, ','),
                        filter, AlarmFilter.DISPPATH_THEN_SOURCE);
            }

            // Filter providers.
            if (StringUtils.isNotBlank(providerFilter)) {
                // Only entries that are exactly "." after trimming are replaced. For example, "a,
                // ." becomes "a" and the default provider's name, while other entries keep any
                // surrounding spaces.
                String[] paths = providerFilter.split(",");
                for (int i = 0; i < paths.length; i++) {
                    if (paths[i].trim().equals(".")) {
                        paths[i] = getAppContext().getDefaultTagProviderName();
                    }
                }
                filter.and(AlarmFilter.PROVIDER, new StringEnumCondition(paths));
            }

            // Filter states.
            List<AlarmState> states = new ArrayList<>();
            if (activeAndUnacked) states.add(AlarmState.ActiveUnacked);
            if (activeAndAcked) states.add(AlarmState.ActiveAcked);
            if (clearAndUnacked) states.add(AlarmState.ClearUnacked);
            if (clearAndAcked) states.add(AlarmState.ClearAcked);
            // Always added, even when empty. With only activeAndUnacked set, the condition lists
            // just ActiveUnacked.
            filter.and(AlarmFilter.STATE, new EnumCondition(states.toArray(new AlarmState[states.size()])));

            // Gateway call Alarming.queryStatus with the assembled filter. The result is cast to a
            // collection of AlarmEvents.
            Collection<AlarmEvent> events = (Collection<AlarmEvent>) GatewayConnectionManager.getInstance()
                    .getGatewayInterface()
                    .invoke("Alarming.queryStatus", filter);
            // filter events using the filterAlarm Extension Function
            // if the function is not implemented, default to true
            List<AlarmEvent> filteredEvents = new LinkedList<>(Collections2.filter(events, event -> {
                // Each event is wrapped for the extension function, and Boolean.TRUE is the
                // fallback. Copying the lazy Guava view into a LinkedList evaluates the predicate
                // once per event, and gives a list that can be sorted.
                PyAlarmEventImpl pyEvent = new PyAlarmEventImpl(event);
                return ExtensionFunction.invoke(
                        AlarmStatusTable.this,
                        log,
                        "filterAlarm",
                        Boolean.class,
                        Boolean.TRUE,
                        pyEvent).booleanValue();
            }));
            // Sort
            Collections.sort(filteredEvents, alarmSorter);
            return filteredEvents;
        }

        /**
         * A null value keeps the previously shown alarms, but the reported quality is still
         * recorded.
         */
        @Override
        protected void onValueReceived(List<AlarmEvent> value, QualityCode quality) {
            if (value != null) {
                model.setAlarms(value);
            }
            updateQuality("alarmEvents", quality);
        }

        @Override
        protected String verb() {
            return "query alarm status";
        }
    }

    // Reads sortOrder and isSortOldestFirst at every comparison, so their setters take effect at
    // the next poll.
    private Comparator<AlarmEvent> alarmSorter = (o1, o2) -> sortOrder.compare(o1, o2, isSortOldestFirst());

    // Popup holding the trend chart for the selected alarms. It loads data only while shown and
    // tracks that through the "isShowing" property, which the popup callbacks set.
    private class AlarmCharts extends AlarmTableTabbedPane implements AlarmPopup, LocaleListener {

        private List<AlarmEvent> alarms;
        private final TrendChart trend;
        private boolean isShowing = false;
        private final Font smallFont = new Font("Dialog", Font.PLAIN, 10);

        AlarmCharts() {
            trend = new TrendChart();
            addTab(TranslationUtils._t(this, "fpmi.Components.AlarmStatusTable.TrendChart.Title"), trend);
        }

        /**
         * Retitles the first tab and passes the locale to the trend chart, which reloads.
         */
        @Override
        public void localeChanged(Locale newLocale) {
            setTitleAt(0, TranslationUtils._t(this, "fpmi.Components.AlarmStatusTable.TrendChart.Title"));
            trend.localeChanged(newLocale);
        }

        /**
         * Trend chart with a time-range picker, refresh button and loading overlay. Reloads run
         * through updateChart, which clears the plot and schedules the background Loader.
         */
        class TrendChart extends JPanel implements LocaleListener {
            SimpleRangePicker range;
            JFreeChart chart;
            XYPlot plot;
            JLabel loadingIcon;
            String noDataMessage = TranslationUtils._t(AlarmStatusTable.this,
                    "fpmi.Components.AlarmStatusTable.Charts.NoHistory");

            TrendChart() {
                super(new MigLayout());

                range = new SimpleRangePicker();

                plot = new XYPlot();
                NumberAxis yAxis = new NumberAxis("Value");

                DateAxis xAxis = new AutoTickDisplayDateAxis();

                xAxis.setLabel("");

                plot.setRangeAxis(yAxis);
                plot.setDomainAxis(xAxis);

                plot.setRenderer(new StandardXYItemRenderer());
                plot.setNoDataMessagePaint(Color.GRAY);
                plot.setNoDataMessageFont(new Font("Dialog", Font.BOLD, 20));

                chart = new JFreeChart(plot);
                chart.getLegend().setPosition(RectangleEdge.RIGHT);
                ChartPanel chartPanel = new ChartPanel(chart);
                chartPanel.setMinimumDrawHeight(75);

                JideButton refreshButton = new JideButton(refresh);
                refreshButton.setText("");

                final LoadingLabel label = new LoadingLabel();
                label.setBackground(LoadingLabel.SEMI_TRANSPARENT);
                label.setFillBackground(true);
                label.setVisible(false);
                loadingIcon = label;
                loadingIcon.setText(TranslationUtils._t(this, "words.loading"));

                // The MigLayout "pos" constraint stretches the loading label over the chart panel
                // by referring to the panel's "chart" id.
                add(loadingIcon, "pos chart.x chart.y chart.x2 chart.y2");
                add(range);
                add(refreshButton, "pushx,ax 100%,wrap");

                add(chartPanel, "grow,push,id chart");

                // On each show or hide, the chart reloads with the unique selected alarms. The
                // SEL_ALMS listener is attached only while shown, so hidden charts do not react to
                // selection changes.
                AlarmCharts.this.addPropertyChangeListener("isShowing", evt -> {
                    alarms = selectedAlarmsUnique();
                    updateChart();

                    if (isShowing) {
                        AlarmStatusTable.this.addPropertyChangeListener(SEL_ALMS, selectionListener);
                    } else {
                        AlarmStatusTable.this.removePropertyChangeListener(SEL_ALMS, selectionListener);
                    }
                });

                // Picking a new time range reloads the chart.
                range.addPropertyChangeListener("range", evt -> updateChart());
            }

            /**
             * Ignores empty selections, so clearing the table selection leaves the last chart on
             * screen.
             */
            private final PropertyChangeListener selectionListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    List<AlarmEvent> selected = selectedAlarms();
                    if (!selected.isEmpty()) {
                        alarms = selectedAlarmsUnique();
                        updateChart();
                    }
                }
            };

            private final Action refresh = new AbstractAction(
                "refresh",
                new ImageIcon(getClass().getResource("/images/refresh.png"))
            ) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    updateChart();
                }
            };

            /**
             * While shown, clears the old renderers, datasets, markers and range axes first and
             * shows the loading label. The reload itself is scheduled through the shared updater.
             */
            private void updateChart() {

                if (isShowing) {
                    loadingIcon.setVisible(true);
                    loadingIcon.setText(TranslationUtils._t(this, "words.loading"));

                    plot.setNoDataMessage(null);
                    // Counts down so that i == 0 comes last. The plot then sends one change
                    // notification for the whole clear instead of one per renderer.
                    for (int i = plot.getRendererCount() - 1; i >= 0; i--) {
                        plot.setRenderer(i, null, i == 0);
                    }
                    for (int i = plot.getDatasetCount() - 1; i >= 0; i--) {
                        plot.setDataset(i, null);
                    }
                    plot.clearDomainMarkers();
                    plot.clearRangeAxes();
                }

                EDTUtil.coalescingInvokeLater(updater);
            }

            /**
             * While shown, starts a background Loader. Otherwise it drops the plot's primary
             * dataset.
             */
            private final Runnable updater = new Runnable() {
                @Override
                public void run() {
                    if (isShowing) {
                        log.trace("Updating chart");
                        new Loader().execute();
                    } else {
                        log.trace("Shutting down chart");
                        plot.setDataset(null);
                    }
                }
            };

            /**
             * Retranslates the range buttons, the no-data message and the date axis, then reloads
             * so tooltips and the no-data text use the new locale.
             */
            @Override
            public void localeChanged(Locale newLocale) {
                range.localeChanged(newLocale);
                noDataMessage = TranslationUtils._t(this, "fpmi.Components.AlarmStatusTable.Charts.NoHistory");
                plot.setNoDataMessage(noDataMessage);

                ValueAxis xAxis = plot.getDomainAxis();
                if (xAxis instanceof AutoTickDisplayDateAxis) {
                    ((AutoTickDisplayDateAxis) xAxis).localeChanged(newLocale);
                }

                updateChart();
            }

            /**
             * Builds TrendData off the event thread in doInBackground, then installs it on the
             * plot in done. get() rethrows any failure from the background step, and ErrorUtil
             * shows it.
             */
            private class Loader extends SwingWorker<TrendData, Object> {
                @Override
                protected TrendData doInBackground() throws Exception {
                    return new TrendData(alarms);
                }

                @Override
                protected void done() {
                    try {
                        TrendData data = get();

                        // Passes notify only for the last marker, so the plot redraws once for all
                        // of them.
                        for (int i = 0; i < data.markers.size(); i++) {
                            Marker m = data.markers.get(i);
                            plot.addDomainMarker(0, m, Layer.BACKGROUND, i == data.markers.size() - 1);
                        }

                        // Axes come from a HashMap, so their order is arbitrary. axisNames is
                        // filled in the same loop, which keeps each axis index paired with its
                        // name.
                        int i = 0;
                        List<String> axisNames = new ArrayList<String>();
                        for (Map.Entry<String, ValueAxis> entry : data.axes.entrySet()) {
                            plot.setRangeAxis(i++, entry.getValue());
                            axisNames.add(entry.getKey());
                        }

                        for (int j = 0; j < data.getSeries().size(); j++) {
                            TrendData.Series s = data.getSeries().get(j);
                            StandardXYItemRenderer renderer = new StandardXYItemRenderer();
                            // Colors cycle through red, blue and green. The fourth series (j = 3)
                            // is red again.
                            renderer.setSeriesPaint(0, data.seriesColors[j % data.seriesColors.length]);
                            for (int annotIndex = 0; annotIndex < s.annotations.size(); annotIndex++) {
                                XYAnnotation annot = s.annotations.get(annotIndex);
                                renderer.addAnnotation(annot, Layer.FOREGROUND);
                            }
                            plot.setDataset(j, s.createDataset());
                            plot.setRenderer(j, renderer);

                            // Looks up the index of the series' axis by name in axisNames, so each
                            // line is drawn against its own engineering-unit axis.
                            plot.mapDatasetToRangeAxis(j, axisNames.indexOf(s.axisName));
                        }

                        // The legend appears only when two or more lines are drawn.
                        chart.getLegend().setVisible(data.getSeries().size() > 1);

                        plot.getDomainAxis().setLabelFont(smallFont);
                        plot.getDomainAxis().setTickLabelFont(smallFont);

                        plot.setNoDataMessage(noDataMessage);

                        loadingIcon.setVisible(false);
                    } catch (Exception e) {
                        ErrorUtil.showError(e);
                    }
                }
            }

            /**
             * Collects everything one chart load needs, built on the worker thread: one Series per
             * charted alarm, a value axis per engineering unit, the history dataset, and
             * journal-based annotations and ack markers.
             */
            class TrendData {

                Color ackColor = TypeUtilities.toColor("#00008BAA");
                Color clearColor = TypeUtilities.toColor("#32CD32");
                Color[] seriesColors = {Color.RED, Color.BLUE, Color.GREEN};

                Map<String, ValueAxis> axes;
                List<Series> series = new ArrayList<>();
                List<Marker> markers = new ArrayList<>();
                Dataset dataset;

                /**
                 * Formats the time part of annotation tooltips in the default locale.
                 */
                private final DateFormat time = DateFormat.getTimeInstance();

                /**
                 * For each alarm, checks whether its source is a tag with history enabled. If so,
                 * it reads the tag's engineering range and adds a Series. After the loop, it runs
                 * one history query and one journal query for all series.
                 */
                TrendData(List<AlarmEvent> alarms) {
                    axes = new HashMap<>();
                    int index = 0;
                    for (AlarmEvent ev : alarms) {
                        QualifiedPath source = (QualifiedPath) ev.get(CommonAlarmProperties.Source);
                        // Only sources with a "tag" path component can be charted. Other alarms
                        // are skipped silently.
                        if (source.hasPathComponent("tag")) {
                            try {
                                TagPath path = QualifiedPathUtils.toTagPathNew(source);

                                // Find history properties of this tag.
                                QualifiedValue tagHistEnabled = null, tagHistProvider = null;
                                try {
                                    TagPath histEnabledPath = new PropertyAlteredTagPath(path, WellKnownTagProps.HistoryEnabled);
                                    TagPath histProviderPath = new PropertyAlteredTagPath(path,
                                        WellKnownTagProps.HistoryProvider);
                                    // Reads both history properties in one request and waits up to
                                    // 30 seconds. A failure or timeout logs an error and skips
                                    // just this alarm.
                                    List<QualifiedValue> results = context.getTagManager()
                                        .readAsync(Arrays.asList(histEnabledPath, histProviderPath))
                                        .get(30, TimeUnit.SECONDS);
                                    if (!results.isEmpty()) {
                                        tagHistEnabled = results.get(0);
                                        if (results.size() > 1) {
                                            tagHistProvider = results.get(1);
                                        }
                                    }
                                } catch (Exception e) {
                                    log.error("Error retrieving a tag's history enabled property from gateway", e);
                                    continue;
                                }

                                // Only tags with history enabled are charted, from their history provider.
                                if (tagHistEnabled != null && Boolean.TRUE.equals(tagHistEnabled.getValue())) {
                                    // A blank tag source falls back to the default tag provider.
                                    // The provider's properties then decide where history is read
                                    // from.
                                    String tagSource = StringUtils.defaultIfBlank(path.getSource(), getAppContext().getDefaultTagProviderName());
                                    TagProviderProps providerProps = context.getTagManager().getProviderProperties(tagSource);
                                    // When the provider's attributes have flag 64, history is read
                                    // from the tag's own provider. Otherwise it comes from the
                                    // tag's HistoryProvider property.
                                    String provider = providerProps.getAttributes().hasFlag(64) ? tagSource :
                                        (String) tagHistProvider.getValue();
                                    if (StringUtils.isNotBlank(provider)) {
                                        QualifiedValue tagEngUnit = null, tagEngLow = null, tagEngHigh = null;
                                        try {
                                            TagPath propEngUnit = new PropertyAlteredTagPath(path, WellKnownTagProps.EngUnit);
                                            TagPath propEngLow = new PropertyAlteredTagPath(path, WellKnownTagProps.EngLow);
                                            TagPath propEngHigh = new PropertyAlteredTagPath(path, WellKnownTagProps.EngHigh);
                                            List<QualifiedValue> results = context.getTagManager()
                                                .readAsync(Arrays.asList(propEngUnit, propEngLow, propEngHigh))
                                                .get(30, TimeUnit.SECONDS);
                                            if (!results.isEmpty()) {
                                                tagEngUnit = results.get(0);
                                                tagEngLow = results.get(1);
                                                tagEngHigh = results.get(2);
                                            }
                                        } catch (Exception e) {
                                            log.error("Error retrieving a tag\'s engineering properties from gateway", e);
                                            continue;
                                        }

                                        // Group lines by their engUnit string. Tags without an engUnit share the
                                        // "" axis; each distinct engUnit gets its own axis so lines don't step on
                                        // each other.
                                        String engUnits = (String) tagEngUnit.getValue();
                                        // A blank or null engineering unit maps to the "" axis
                                        // key, so all unitless tags share one axis.
                                        String axisKey = StringUtils.isBlank(engUnits) ? "" : engUnits;

                                        ValueAxis axis = axes.get(axisKey); // Find or create an axis for this engUnit.
                                        if (axis == null) {
                                            axes.put(axisKey, axis = new NumberAxis(axisKey));
                                        }

                                        // Every tag graphed on this axis will need to expand the axis' range to accommodate their engineering range.
                                        if (StringUtils.isNotBlank(engUnits)) {
                                            Double low = (Double) tagEngLow.getValue();
                                            Double high = (Double) tagEngHigh.getValue();
                                            // Add more space to the axis' range if we have an eng high and low.
                                            // If not, we rely on auto-range.
                                            if (low != null && high != null) {
                                                // Widens an already fixed range to cover both tags.
                                                // For example, a "psi" axis at 0..100 plus a tag
                                                // with range 50..200 becomes 0..200.
                                                if (!axis.isAutoRange()) {
                                                    low = Math.min(low, axis.getRange().getLowerBound());
                                                    high = Math.max(high, axis.getRange().getUpperBound());
                                                }
                                                axis.setAutoRange(false);
                                                axis.setRange(low, high);
                                            }
                                        } else {
                                            // Tags without units keep the shared "" axis on
                                            // auto-range.
                                            axis.setAutoRange(true);
                                        }

                                        // The tag path is pointed at the chosen history provider.
                                        TagPath historyPath = new SourceAlteredTagPath(path, provider);
                                        // index counts only series actually added, so series k
                                        // reads column k + 1 of the wide history result, and
                                        // column 0 holds the timestamps.
                                        series.add(new Series(index++, ev, historyPath, axisKey));
                                    }
                                }
                            } catch (Exception ex) {
                                log.debug("Failed parsing tag path for chart config for source: " + source, ex);
                            }
                        }
                    }

                    if (!series.isEmpty()) {
                        // Run the query.
                        Date startDate = range.getStartDate();
                        Date endDate = range.getEndDate();

                        BasicTagHistoryQueryParams params = new BasicTagHistoryQueryParams();
                        // Paths are passed in series order, which is what lines series index k up
                        // with result column k + 1.
                        params.setPaths(getSeriesPaths());
                        params.setStartDate(startDate);
                        params.setEndDate(endDate);
                        params.setReturnSize(chartResolution);
                        // MinMax aggregation with a wide return format gives one timestamp column
                        // plus one value column per path, at most chartResolution rows.
                        params.setAggregationMode(AggregationMode.MinMax);
                        params.setReturnFormat(ReturnFormat.Wide);
                        params.setQueryFlags(Flags.none());

                        TagHistoryQuery query = new TagHistoryQuery(params);
                        try {
                            // On failure, dataset stays null and every SeriesDataset reports zero
                            // items, so the chart shows its no-data message.
                            dataset = query.execute(GatewayConnectionManager.getInstance().getGatewayInterface());
                        } catch (GatewayException e) {
                            log.error("Error running history query for alarm table chart.", e);
                        }


                        // Add any alarm events and ack times to this dataset if applicable.
                        AlarmFilter filter = new AlarmFilterBuilder()
                                .betweenDates(startDate, endDate)
                                .includeData()
                                .includeSystem(false).build();
                        // Reads journal entries from alarmJournalName within the same time window,
                        // with data included and system events excluded. Each entry is matched to
                        // a charted series by source.
                        try {
                            List<AlarmEvent> journalResults = (List<AlarmEvent>) GatewayConnectionManager
                                    .getInstance()
                                    .getGatewayInterface()
                                    .invoke("Alarming.queryJournal", alarmJournalName, filter);

                            for (AlarmEvent je : journalResults) {
                                Series s = findSeries(series, (QualifiedPath) je.get(CommonAlarmProperties.Source));

                                if (s != null) {
                                // The journal entry has a source for a tag we're graphing.

                                // Draw an annotation at the active time.
                                    if (je.getActiveData() != null) {
                                        // Places a yellow triangle at the activation time and
                                        // value. If the event value is missing, no annotation is
                                        // drawn.
                                        double x = je.getActiveData().getTimestamp();
                                        Object yObj = je.getActiveData().get(CommonAlarmProperties.EventValue);
                                        if (yObj != null)
                                        {
                                            double y = TypeUtilities.toDouble(yObj);

                                            XYDrawableAnnotation a = new XYDrawableAnnotation(x, y, 8d, 6d, activeIcon);
                                            String formatter = TranslationUtils._t(AlarmStatusTable.this,
                                                    "fpmi.Components.AlarmStatusTable.Charts.ActiveTooltip");
                                            try {
                                                // The translated format receives display path, alarm
                                                // name, formatted time and value, in that order. A
                                                // format that does not fit these arguments only logs
                                                // a warning and leaves the tooltip unset.
                                                a.setToolTipText(String.format(formatter
                                                        , je.getDisplayPathOrSource()
                                                        , je.getOrDefault(CommonAlarmProperties.Name)
                                                        , time.format(new Date((long) x))
                                                        , y));

                                            } catch (IllegalArgumentException ex) {
                                                log.warn("Translation string is not correct format.", ex);
                                            }

                                            s.annotations.add(a);
                                        }
                                    }

                                    // Draw a marker for an ack time if the ack was manual.
                                    if (je.getAckData() != null && !(Boolean) je.getAckData().getNonNull(
                                        CommonAlarmProperties.SystemAck, false)) {
                                        // Acks flagged as system acks are skipped, and a missing
                                        // flag counts as a manual ack. Each manual ack becomes a
                                        // vertical "ACK" line on the time axis, added to markers.
                                        double x = je.getAckData().getTimestamp();
                                        Marker m = new ValueMarker(x, ackColor, DrawingUtilities.THIN_LINE);
                                        m.setAlpha(0.8f);
                                        m.setLabel("ACK");
                                        m.setLabelAnchor(RectangleAnchor.BOTTOM);
                                        markers.add(m);
                                    }

                                    // Draw a circle annotation at the clear time of an alarm so we can easily tell that it cleared.
                                    if (je.getClearedData() != null) {
                                        // Places a circle at the clear time and value. If the
                                        // event value is missing, no circle is drawn.
                                        double x = je.getClearedData().getTimestamp();
                                        Object yObj = je.getClearedData().get(CommonAlarmProperties.EventValue);
                                        if (yObj != null) {
                                            double y = TypeUtilities.toDouble(yObj);

                                            XYDrawableAnnotation a = new XYDrawableAnnotation(x, y, 6d, 6d, clearIcon);
                                            String formatter = TranslationUtils._t(AlarmStatusTable.this,
                                                    "fpmi.Components.AlarmStatusTable.Charts.ClearTooltip");
                                            try {
                                                a.setToolTipText(String.format(formatter
                                                        , je.getDisplayPathOrSource()
                                                        , je.getOrDefault(CommonAlarmProperties.Name)
                                                        , time.format(new Date((long) x))
                                                        , y));

                                            } catch (IllegalArgumentException ex) {
                                                log.warn("Translation string is not correct format.", ex);
                                            }

                                            s.annotations.add(a);
                                        }
                                    }
                                }

                            }
                        } catch (GatewayException e) {
                            log.error("Error running journal query for alarm table chart", e);
                        }
                    }
                }

                /**
                 * Returns the first series whose alarm has the same source, or null. Each source
                 * appears at most once because the chart is built from selectedAlarmsUnique.
                 */
                private Series findSeries(List<Series> series, QualifiedPath source) {
                    for (Series s : series) {
                        if (source.equals(s.event.get(CommonAlarmProperties.Source))) {
                            return s;
                        }
                    }
                    return null;
                }

                private List<TagPath> getSeriesPaths() {
                    List<TagPath> list = new ArrayList<>(series.size());
                    for (Series s : series) {
                        list.add(s.tagPath);
                    }
                    return list;
                }

                /**
                 * One charted line: its position among the query's value columns, its alarm, its
                 * history tag path, its axis key, and the annotations collected from the journal.
                 */
                private class Series {
                    int index;
                    AlarmEvent event;
                    TagPath tagPath;
                    String axisName;
                    List<XYAnnotation> annotations = new ArrayList<>();

                    public Series(int index, AlarmEvent event, TagPath tagPath, String axisName) {
                        this.index = index;
                        this.event = event;
                        this.tagPath = tagPath;
                        this.axisName = axisName;
                    }

                    public XYDataset createDataset() {
                        return new SeriesDataset(this);
                    }
                }

                public List<Series> getSeries() {
                    return series;
                }

                /**
                 * Exposes one value column of the shared wide dataset as a single-series
                 * XYDataset.
                 */
                private class SeriesDataset extends AbstractXYDataset {
                    Series series;

                    SeriesDataset(Series series) {
                        this.series = series;
                    }

                    @Override
                    public int getItemCount(int s) {
                        // A null dataset means the history query failed or never ran, which is
                        // reported as no items.
                        return dataset == null ? 0 : dataset.getRowCount();
                    }

                    @Override
                    public Number getX(int s, int item) {
                        // Column 0 holds the timestamp, which is coerced to a Long for the date
                        // axis.
                        return (Long) TypeUtilities.coerceNullSafe(dataset.getValueAt(item, 0), Long.class);
                    }

                    @Override
                    public Number getY(int s, int item) {
                        // Reads this series' own column. For example, series index 1 reads column
                        // 2.
                        return TypeUtilities.toNumber(dataset.getValueAt(item, series.index + 1));
                    }

                    @Override
                    public int getSeriesCount() {
                        return 1;
                    }

                    /**
                     * Appends the engineering unit in parentheses when there is one, such as
                     * "<display path> (psi)". Lines on the unitless axis show the display path
                     * alone.
                     */
                    @Override
                    public Comparable getSeriesKey(int i) {
                        AlarmEvent ev = series.event;
                        if (StringUtils.isNotBlank(series.axisName)) {
                            return String.format("%s (%s)", ev.getDisplayPathOrSource(), series.axisName);
                        } else {
                            return ev.getDisplayPathOrSource();
                        }
                    }
                }

                /**
                 * Triangle with its apex at the top center of the annotation box and its base
                 * along the bottom edge, filled yellow with a thin dark-gray outline.
                 */
                Drawable activeIcon = (g, rect) -> {
                    g.setColor(Color.YELLOW);
                    Path2D path = new Path2D.Double();
                    path.moveTo(rect.getX() + rect.getWidth() / 2, rect.getY());
                    path.lineTo(rect.getX(), rect.getY() + rect.getHeight());
                    path.lineTo(rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight());
                    path.closePath();
                    g.fill(path);
                    g.setStroke(DrawingUtilities.THIN_LINE);
                    g.setColor(Color.DARK_GRAY);
                    g.draw(path);
                };
                /**
                 * Circle filling the annotation box in the clear color, with a thin dark-gray
                 * outline.
                 */
                Drawable clearIcon = (g, rect) -> {
                    g.setColor(clearColor);
                    Ellipse2D.Double e = new Ellipse2D.Double(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
                    g.fill(e);
                    g.setStroke(DrawingUtilities.THIN_LINE);
                    g.setColor(Color.DARK_GRAY);
                    g.draw(e);
                };
            }
        }

        /**
         * Segmented buttons offering 5 and 30 minutes and 1, 8 and 24 hours. The selected unit and
         * amount define a window that ends now. The first segment is marked selected when the
         * buttons are built.
         */
        class SimpleRangePicker extends SegmentButtons implements LocaleListener {

            SelectableRange[] ranges = {
                    new SelectableRange(Calendar.MINUTE, 5, "min"),
                    new SelectableRange(Calendar.MINUTE, 30, "min"),
                    new SelectableRange(Calendar.HOUR, 1, "hour"),
                    new SelectableRange(Calendar.HOUR, 8, "hour"),
                    new SelectableRange(Calendar.HOUR, 24, "hour")
            };

            int unit = Calendar.HOUR;
            int amount = 1;

            SimpleRangePicker() {
                setShowText(true);
                setMargin(new Insets(1, 3, 1, 3));

                setFont(smallFont);

                int i = 0;
                for (SelectableRange range : ranges) {
                    if (i++ == 0)
                        range.setSelected(true);
                    addSegment(range);
                }
            }

            /**
             * Recomputed from the current clock on each call. For example, with HOUR and 8, a call
             * at 14:00 returns 06:00 of the same day.
             */
            public Date getStartDate() {
                Calendar c = Calendar.getInstance();
                c.add(unit, -amount);
                return c.getTime();
            }

            public Date getEndDate() {
                return new Date();
            }

            /**
             * The start dates before and after the change are fired as "range", and TrendChart
             * reloads when it receives it.
             */
            private void updateRange(int unit, int amount) {
                Date old = getStartDate();
                this.unit = unit;
                this.amount = amount;
                firePropertyChange("range", old, getStartDate());
            }

            @Override
            public void localeChanged(Locale newLocale) {
                for (SelectableRange range : ranges) {
                    range.localeChanged(newLocale);
                }
            }

            /**
             * One range button. It applies its unit and amount when selected, and relabels itself
             * when the locale changes.
             */
            private class SelectableRange extends StateChangeAction implements LocaleListener {

                int unit;
                int amount;

                SelectableRange(int unit, int amount, String rep) {
                    super(null);
                    this.unit = unit;
                    this.amount = amount;
                    putValue(Action.NAME, getActionString());
                }

                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED)
                        updateRange(unit, amount);
                }

                /**
                 * Picks the translation key from the unit and formats the amount into it. Units
                 * other than hour and minute give an empty label. Any other failure leaves the
                 * translated, unformatted string as the label.
                 */
                protected String getActionString() {
                    String rep;
                    switch (unit) {
                        case Calendar.HOUR:
                            rep = "hour";
                            break;
                        case Calendar.MINUTE:
                            rep = "min";
                            break;
                        default:
                            return "";
                    }
                    String actionName = TranslationUtils._t(AlarmStatusTable.this,
                            "fpmi.Components.AlarmStatusTable.Range." + rep);
                    try {
                        try {
                            actionName = String.format(actionName, amount);
                        } catch (NumberFormatException ex) {
                            // Fall back to the default bundle string.
                            AlarmStatusTable.this.log.warn("Bad format for time unit abbreviation.", ex);
                            actionName = String.format(BundleUtil.i18n("fpmi.Components.AlarmStatusTable.Range." + rep), amount);
                        }
                    } catch (Throwable e) {
                        // Keep the name as it is.
                    }
                    return actionName;
                }

                @Override
                public void localeChanged(Locale newLocale) {
                    putValue(Action.NAME, getActionString());
                }
            }
        }

        /**
         * Fires "isShowing" so TrendChart's listener can load or stop. The popup callbacks below
         * are the only callers.
         */
        private void setIsShowing(boolean b) {
            boolean old = isShowing;
            isShowing = b;
            firePropertyChange("isShowing", old, b);
        }

        @Override
        public void notifyShown() {
            setIsShowing(true);
        }

        @Override
        public void notifyHidden() {
            setIsShowing(false);
        }
    }

    // Popup listing shelved alarm paths, narrowed by the table's filters, with a live time-left
    // column and an unshelve button. The list reloads when the panel is built, on refresh, after
    // unshelving and on a locale change.
    private class ShelfManagementPanel extends AlarmTableTabbedPane implements AlarmPopup, LocaleListener {
        ShelfTableModel shelfTableModel;
        JTable table;
        JLabel loadingLabel;
        StatusLabel statusLabel;
        LinkButton unshelveButton;
        ShelfManagementPanel() {
            table = new JTable();
            loadingLabel = new LoadingLabel();
            statusLabel = new StatusLabel();
            unshelveButton = new LinkButton(unshelve);
            loadingLabel.setText(TranslationUtils._t(AlarmStatusTable.this, "words.loading"));

            // The shelved path list is only reloaded on demand, hence the refresh button.
            final JideButton refreshButton = new JideButton(refresh);
            refreshButton.setText("");

            JPanel panel = new JPanel(new MigLayout("fill"));
            panel.add(loadingLabel, "pos table.x table.y table.x2 table.y2");
            panel.add(new JScrollPane(table), "push,grow,spanx 2,id table");
            panel.add(refreshButton, "ay 0%, wrap");
            panel.add(statusLabel, "pushx, ax 50%");
            panel.add(unshelveButton, "ax 100%");

            loadingLabel.setVisible(false);
            addTab(TranslationUtils._t(AlarmStatusTable.this, "fpmi.Components.AlarmStatusTable.ShelfManagement.Title"),
                    panel);
            // Unshelve is enabled only while at least one row is selected.
            table.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
                unshelve.setEnabled(table.getSelectedRow() != -1);
            });
            table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

            // Initialize.
            new Loader().execute();
        }

        /**
         * Stops the previous model's timer before replacing the model, so only one timer keeps
         * updating the table.
         */
        private void setPaths(List<ShelvedPath> paths) {
            if (shelfTableModel != null) {
                shelfTableModel.timer.stop();
            }
            shelfTableModel = new ShelfTableModel(paths);
            table.setModel(shelfTableModel);
            TableUtils.autoResizeAllColumns(table, true);
        }

        /**
         * Stops the countdown timer when the popup closes. The rows stay on screen without further
         * updates.
         */
        @Override
        public void notifyHidden() {
            if (shelfTableModel != null) {
                shelfTableModel.timer.stop();
                shelfTableModel = null;
            }
        }

        @Override
        public void notifyShown() {}

        private final Action refresh = new AbstractAction(
                "refresh",
                new ImageIcon(getClass().getResource("/images/refresh.png"))
        ) {
            @Override
            public void actionPerformed(ActionEvent e) {
                new Loader().execute();
            }
        };

        /**
         * Disabled at first, until a row is selected. The table has no row sorter, so selected row
         * indexes index the paths list directly.
         */
        private final Action unshelve = new AbstractAction(
                TranslationUtils._t(AlarmStatusTable.this, "fpmi.Components.AlarmStatusTable.ShelfManagement.Unshelve")) {
            {
                setEnabled(false);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                ArrayList<Path> selected = new ArrayList<>();
                int[] selectedTableRows = table.getSelectedRows();
                for (int r = 0; r < selectedTableRows.length; r++) {
                    int selectedIndex = selectedTableRows[r];
                    selected.add(shelfTableModel.paths.get(selectedIndex).getPath());
                }
                new Unshelver(selected).execute();
            }
        };


        /**
         * Retitles the tab, loading text and unshelve labels, then reloads so column names use the
         * new locale.
         */
        @Override
        public void localeChanged(Locale newLocale) {
            setTitleAt(0, TranslationUtils._t(this, "fpmi.Components.AlarmStatusTable.ShelfManagement.Title"));
            loadingLabel.setText(TranslationUtils._t(this, "words.loading"));
            unshelve.putValue(Action.NAME,
                    TranslationUtils._t(this, "fpmi.Components.AlarmStatusTable.ShelfManagement.Unshelve"));
            unshelveButton.setText(TranslationUtils._t(this, "fpmi.Components.AlarmStatusTable.ShelfManagement.Unshelve"));
            refresh.actionPerformed(null);
        }

        /**
         * Table model over the shelved paths with three columns: path, user and time left. Its
         * one-second timer keeps the time-left column counting down.
         */
        private class ShelfTableModel extends AbstractTableModel implements ActionListener {

            List<ShelvedPath> paths;

            Timer timer; // Update the time-left field every second.

            public ShelfTableModel(List<ShelvedPath> paths) {
                this.paths = paths;
                timer = new Timer(1000, this);
                timer.start();
            }

            /**
             * Redraws only column 2, the time-left column.
             */
            @Override
            public void actionPerformed(ActionEvent e) {
                for (int row = 0; row < paths.size(); row++) {
                    fireTableCellUpdated(row, 2);
                }
            }

            @Override
            public int getRowCount() { return paths.size(); }

            @Override
            public int getColumnCount() { return 3; }

            @Override
            public String getColumnName(int column) {
                switch (column) {
                    case 0: return TranslationUtils._t(AlarmStatusTable.this,
                            "fpmi.Components.AlarmStatusTable.ShelfManagement.Path");
                    case 1: return TranslationUtils._t(AlarmStatusTable.this,
                            "fpmi.Components.AlarmStatusTable.ShelfManagement.ShelvedBy");
                    case 2: return TranslationUtils._t(AlarmStatusTable.this,
                            "fpmi.Components.AlarmStatusTable.ShelfManagement.Expiration");
                    default: return "?";
                }
            }

            /**
             * Column 2 is the expiration minus the current time. Once that reaches zero or less,
             * it shows the translated word for "now".
             */
            @Override
            public Object getValueAt(int row, int column) {
                ShelvedPath path = paths.get(row);
                switch (column) {
                    case 0: return path.getPath();
                    case 1: return userToString(path.getUser());
                    case 2:
                        long timeLeft = path.getExpiration().getTime() - System.currentTimeMillis();
                        if (timeLeft <= 0) {
                            return TranslationUtils._t(AlarmStatusTable.this, "words.now");
                        } else {
                            return getDurationString(timeLeft);
                        }
                    default: return null;
                }
            }

            /**
             * Splits the time into days, hours, minutes and seconds and picks the shortest
             * template whose leading unit is non-zero. For example, 3,723,000 ms is 3723 s, which
             * gives 0 days, 1 hour, 2 minutes and 3 seconds, so the hr_min_sec template is used.
             * Anything under 1000 ms uses the millis template.
             */
            protected String getDurationString(long millis) {

                String durationString = "";
                if (millis < TimeUnit.SECONDS.toMillis(1)) {
                    durationString = TranslationUtils._t(AlarmStatusTable.this, "duration.millis", Math.max(0,millis));
                } else {
                    long totalSec = millis / TimeUnit.SECONDS.toMillis(1);
                    long days = totalSec / TimeUnit.DAYS.toSeconds(1);
                    long hours = (totalSec - (days * TimeUnit.DAYS.toSeconds(1))) / TimeUnit.HOURS.toSeconds(1);
                    long minutes = (totalSec - (days * TimeUnit.DAYS.toSeconds(1)) - (hours * TimeUnit.HOURS.toSeconds(1))) / TimeUnit.MINUTES.toSeconds(1);
                    long seconds = (totalSec - (days * TimeUnit.DAYS.toSeconds(1)) - (hours * TimeUnit.HOURS.toSeconds(1))
                            - (minutes * TimeUnit.MINUTES.toSeconds(1)));

                    if (days > 0) {
                        durationString = TranslationUtils._t(AlarmStatusTable.this, "duration.day_hr_min_sec",
                                days, hours, minutes, seconds);
                    }
                    else if (hours > 0){
                        durationString = TranslationUtils._t(AlarmStatusTable.this, "duration.hr_min_sec",
                                hours, minutes, seconds);
                    } else if (minutes > 0) {
                        durationString = TranslationUtils._t(AlarmStatusTable.this, "duration.min_sec", minutes, seconds);
                    } else {
                        durationString = TranslationUtils._t(AlarmStatusTable.this, "duration.sec", seconds);
                    }
                }
                return durationString;
            }
        }

        /**
         * Unshelves the given paths on a worker thread, reports the result in statusLabel, then
         * reloads the list.
         */
        private class Unshelver extends SwingWorker<Object, Object> {

            ArrayList<Path> paths;
            boolean showSuccessMessage = true;

            public Unshelver(ArrayList<Path> paths) {
                this.paths = paths;
                // Runs on the event thread when the worker is created, so the pending status
                // appears before the gateway call starts.
                statusLabel.setStatus(StatusLabel.LOADING_ICON,
                                      TranslationUtils._t(AlarmStatusTable.this,
                                              "fpmi.Components.AlarmStatusTable.ShelfManagement.Unshelving"), 500);
            }

            @Override
            protected Object doInBackground() throws Exception {
                try {
                    // Calls the same gateway function as shelving, with an expiration of 0. A
                    // gateway error shows the message and suppresses the success text.
                    GatewayConnectionManager.getInstance().getGatewayInterface().invoke("Alarming.shelve", paths,
                        0);
                } catch (GatewayException ex) {
                    log.error("Error shelving alarm(s).", ex);
                    statusLabel.setStatus(StatusLabel.ERROR_ICON, ex.getMessage(), 2500);
                    showSuccessMessage = false;
                }
                return null;
            }

            /**
             * The finally block runs even after the early returns in the catch blocks. The list
             * therefore always reloads, and an empty formatted message falls back to the raw
             * format string.
             */
            @Override
            protected void done() {
                String unshelvedMsg = "";
                String unshelvedMsgFormat = TranslationUtils._t(AlarmStatusTable.this,
                        "fpmi.Components.AlarmStatusTable.ShelfManagement.Unshelved");
                try {
                    unshelvedMsg = String.format(unshelvedMsgFormat, paths.size());
                } catch (IllegalFormatException ex) {
                    log.warn("Error in format of Unshelved string", ex);
                    return;
                } catch (NullPointerException ex) {
                    log.warn("Unshelved string is not defined.", ex);
                    return;
                } finally {
                    if (StringUtils.isEmpty(unshelvedMsg)) {
                        unshelvedMsg = unshelvedMsgFormat;
                    }
                    if (showSuccessMessage) {
                        statusLabel.setStatus(StatusLabel.SUCCESS_ICON, unshelvedMsg, 1500);
                    }
                    new Loader().execute();
                }

            }
        }

        /**
         * Loads shelved paths in the background, keeping refresh disabled and the loading label
         * shown until done.
         */
        private class Loader extends SwingWorker<List<ShelvedPath>, Object> {
            Loader() {
                refresh.setEnabled(false);
                loadingLabel.setVisible(true);
            }

            @SuppressWarnings("unchecked")
            @Override
            protected List<ShelvedPath> doInBackground() throws Exception {
                // Fetches every shelved path, then runs one status query for each non-blank
                // filter, with shelved alarms allowed. The sources of all the returned events are
                // merged.
                List<ShelvedPath> paths = (List<ShelvedPath>) GatewayConnectionManager.getInstance()
                        .getGatewayInterface()
                        .invoke("Alarming.getShelvedPaths");

                // Narrow the shelved paths down to the sources matching the table's filters.
                Collection<AlarmEvent> events = new LinkedList<>();

                if (StringUtils.isNotBlank(pathFilter)) {
                    String[] rawPaths = StringUtils.split(pathFilter, ',');
                    AlarmFilter filter = new AlarmFilterBuilder().allowShelved().sourceFilter(rawPaths).build();
                    Collection<AlarmEvent> evts = (Collection<AlarmEvent>)
                        GatewayConnectionManager.getInstance().getGatewayInterface()
                            .invoke("Alarming.queryStatus", filter);
                    if (evts != null) events.addAll(evts);
                }
                if (StringUtils.isNotBlank(displayPathFilter)) {
                    String[] rawPaths = StringUtils.split(displayPathFilter, ',');
                    AlarmFilter filter = new AlarmFilterBuilder().allowShelved().displayPathThenSourceFilter(rawPaths).build();
                    Collection<AlarmEvent> evts = (Collection<AlarmEvent>)
                            GatewayConnectionManager.getInstance().getGatewayInterface()
                                    .invoke("Alarming.queryStatus", filter);
                    if (evts != null) events.addAll(evts);
                }
                if (StringUtils.isNotBlank(providerFilter)) {
                    String[] providers = StringUtils.split(providerFilter, ',');
                    AlarmFilter filter = new AlarmFilterBuilder().allowShelved().providerFilter(providers).build();
                    Collection<AlarmEvent> evts = (Collection<AlarmEvent>)
                            GatewayConnectionManager.getInstance().getGatewayInterface()
                                    .invoke("Alarming.queryStatus", filter);
                    if (evts != null) events.addAll(evts);
                }

                // Narrows the list only when the filter queries returned events. With no filters
                // set, or no matching events, every shelved path stays.
                if (!events.isEmpty()) {
                    Collection<String> sourcePaths = new HashSet<>(events.size());
                    for (AlarmEvent ev : events) {
                        sourcePaths.add(ev.getSource().toString());
                    }

                    // Removes entries through the iterator, comparing paths as strings against the
                    // collected sources. This requires the gateway to return a modifiable list.
                    Iterator<ShelvedPath> it = paths.iterator();
                    while (it.hasNext()) {
                        String shelvedPath = it.next().getPath().toString();
                        if (!sourcePaths.contains(shelvedPath)) {
                            it.remove();
                        }
                    }
                }

                return paths;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void done() {
                try {
                    setPaths(get());
                } catch (Exception e) {
                    ErrorUtil.showError(e);
                }
                refresh.setEnabled(true);
                loadingLabel.setVisible(false);
                statusLabel.clearStatus();
            }
        }
    }

    // Footer with the acknowledge and shelve buttons on the left and the utility toggles on the
    // right. It passes enabled state and locale changes to both.
    private class FooterPanel extends JPanel implements LocaleListener {
        ButtonPanel ackAndShelve;
        UtilityPanel utilities;

        public FooterPanel() {
            super(new BorderLayout());

            setBorder(new EmptyBorder(5, 0, 0, 0));
            setOpaque(false);

            ackAndShelve = new ButtonPanel();
            utilities = new UtilityPanel();

            add(ackAndShelve, BorderLayout.CENTER);
            add(utilities, BorderLayout.EAST);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            utilities.setEnabled(enabled);
            ackAndShelve.setEnabled(enabled);
        }

        @Override
        public void localeChanged(Locale newLocale) {
            ackAndShelve.localeChanged(newLocale);
            utilities.localeChanged(newLocale);
        }

        /**
         * Acknowledge and shelve buttons with their status label. It keeps their enabled state and
         * labels in step with the selection, and runs the gateway calls on background threads.
         */
        private class ButtonPanel extends JPanel implements LocaleListener {
            /**
             * Appended to a button label when the action covers several alarms. For example, 3
             * gives " [x3]".
             */
            static final String MULTIPLE_FORMATTER = " [x%d]";
            JButton ackButton, shelveButton;
            StatusLabel statusLabel;
            AckNotesPanel notesPanel;
            ShelvingPanel shelvingPanel;

            ButtonPanel() {
                super(new MigLayout("ins 0, fillx, hidemode 2"));

                this.notesPanel = new AckNotesPanel();
                setOpaque(false);

                ackButton = new JButton(ack);
                shelveButton = new JButton(shelve);

                ackButton.setOpaque(false);
                shelveButton.setOpaque(false);

                statusLabel = new StatusLabel();

                add(ackButton);
                add(shelveButton);
                add(statusLabel, "pushx");

                // Every selection change recomputes button state and clears any leftover status
                // message.
                AlarmStatusTable.this.addPropertyChangeListener(SEL_ALMS, (e) -> {
                    updateEnabled();
                    statusLabel.clearStatus();
                });

                // Opening the details, chart or shelf-management popup marks the ack-notes popup
                // as hidden but keeps its typed text.
                AlarmStatusTable.this.addPropertyChangeListener("popupComponent", (e) -> {
                    if (e.getNewValue() instanceof AlarmDetailsViewer ||
                            e.getNewValue() instanceof AlarmCharts ||
                            e.getNewValue() instanceof ShelfManagementPanel) {
                        notesPanel.notifyHidden(true);
                    }
                });

            }

            /**
             * Recomputes button state. When disabled, it also schedules any open popup to close.
             */
            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                updateEnabled();
                if (!enabled) {
                    EventQueue.invokeLater(hidePopupRunner);
                }
            }

            /**
             * Relabels both buttons in the new language, keeping the [xN] suffix when more than
             * one selected alarm is unacked or unshelved.
             */
            @Override
            public void localeChanged(Locale newLocale) {
                String ackText = TranslationUtils._t(AlarmStatusTable.this,
                        "fpmi.Components.AlarmStatusTable.Acknowledge.SingleButton");
                String shelveText = TranslationUtils._t(AlarmStatusTable.this,
                        "fpmi.Components.AlarmStatusTable.Shelve.SingleButton");
                int unacked = 0, unshelved = 0;
                List<AlarmEvent> alarms = selectedAlarms();
                for (AlarmEvent ev : alarms) {
                    unacked += (ev.isAcked()) ? 0 : 1;
                    unshelved += (ev.isShelved()) ? 0 : 1;
                }
                if (unacked > 1) {
                    try {
                        ack.putValue(Action.NAME, ackText + String.format(MULTIPLE_FORMATTER, unacked));
                    } catch (IllegalArgumentException ex) {
                        log.warn("Translation string is not correct format.", ex);
                    }
                } else {
                    ack.putValue(Action.NAME, ackText);
                }

                if (unshelved > 1) {
                    try {
                        shelve.putValue(Action.NAME, shelveText + String.format(MULTIPLE_FORMATTER, unshelved));
                    } catch (IllegalArgumentException ex) {
                        log.warn("Translation string is not correct format.", ex);
                    }
                } else {
                    shelve.putValue(Action.NAME, shelveText);
                }

                notesPanel.localeChanged(newLocale);
                if (shelvingPanel != null) {
                    shelvingPanel.localeChanged(newLocale);
                }
            }

            /**
             * Ack is enabled when the component is enabled, at least one selected alarm is
             * unacked, and isAcknowledgeEnabled gives true or is not implemented. Shelve also
             * requires every selected alarm to allow shelving and at least one to be unshelved.
             * Labels get [xN] suffixes; for example, 2 unacked out of 3 gives "<ack text> [x2]".
             */
            private void updateEnabled() {
                List<AlarmEvent> alarms = selectedAlarms();
                String ackText = TranslationUtils._t(AlarmStatusTable.this,
                        "fpmi.Components.AlarmStatusTable.Acknowledge.SingleButton");
                String shelveText = TranslationUtils._t(AlarmStatusTable.this,
                        "fpmi.Components.AlarmStatusTable.Shelve.SingleButton");
                boolean en = isEnabled(), isAcknowledgeEnabled, isShelveEnabled;
                int unacked = 0, unshelved = 0;
                boolean canShelve = true; // Can only shelve if all alarms are shelvable.
                List<PyAlarmEventImpl> pyAlarms = new LinkedList<>();
                for (AlarmEvent ev : alarms) {
                    unacked += (ev.isAcked()) ? 0 : 1;
                    unshelved += (ev.isShelved()) ? 0 : 1;
                    // A single selected alarm without shelving allowed turns canShelve false for
                    // the whole selection.
                    canShelve &= ev.getOrDefault(CommonAlarmProperties.ShelvingAllowed);
                    pyAlarms.add(new PyAlarmEventImpl(ev));
                }

                if(en && unacked > 0){
                    isAcknowledgeEnabled = ExtensionFunction.invoke(
                            AlarmStatusTable.this, log, "isAcknowledgeEnabled",
                            Boolean.class, Boolean.TRUE, pyAlarms).booleanValue();
                } else {
                    isAcknowledgeEnabled = false;
                }

                if(en && canShelve && unshelved > 0){
                    isShelveEnabled = ExtensionFunction.invoke(
                            AlarmStatusTable.this, log, "isShelveEnabled",
                            Boolean.class, Boolean.TRUE, pyAlarms).booleanValue();
                } else {
                    isShelveEnabled = false;
                }

                ack.setEnabled(isAcknowledgeEnabled);
                shelve.setEnabled(isShelveEnabled);

                if (unacked <= 1) {
                    ack.putValue(Action.NAME, ackText);
                } else if (unacked > 1) {
                    try {
                        ack.putValue(Action.NAME, ackText + String.format(MULTIPLE_FORMATTER, unacked));
                    } catch (IllegalArgumentException ex) {
                        log.warn("Translation string is not correct format.", ex);
                    }
                }

                if (unshelved <= 1) {
                    shelve.putValue(Action.NAME, shelveText);
                } else if (unshelved > 1) {
                    try {
                        shelve.putValue(Action.NAME, shelveText + String.format(MULTIPLE_FORMATTER, unshelved));
                    } catch (IllegalArgumentException ex) {
                        log.warn("Translation string is not correct format.", ex);
                    }
                }
            }

            /**
             * Shows a pending status, then runs the gateway call on its own "ack-runner" thread so
             * the event thread is not blocked.
             */
            private void acknowledge(List<AlarmEvent> alarms, String notes, boolean hidePopup) {
                statusLabel.setStatus(StatusLabel.LOADING_ICON, TranslationUtils._t(AlarmStatusTable.this,
                        "fpmi.Components.AlarmStatusTable.Acknowledge.Pending"), 500);
                new Thread(new RunAck(alarms, notes, hidePopup), "ack-runner").start();
            }

            /**
             * The status update and thread start sit in the finally block, so they run even after
             * the early returns in the catch blocks. In that case, the raw format string is shown.
             */
            private void shelve(List<AlarmEvent> alarms, int expiration) {
                String pendingMsg = "";
                String pendingMsgFormat = TranslationUtils._t(AlarmStatusTable.this,
                        "fpmi.Components.AlarmStatusTable.Shelve.Pending");
                try {
                    pendingMsg = String.format(pendingMsgFormat, alarms.size());
                } catch (IllegalFormatException ex) {
                    log.warn("Error in format of ShelvePending string: " + ex.getMessage());
                    return;
                } catch (NullPointerException ex) {
                    log.warn("ShelvePending string is not defined: " + ex.getMessage());
                    return;
                } finally {
                    if (StringUtils.isEmpty(pendingMsg)) {
                        pendingMsg = pendingMsgFormat;
                    }
                    statusLabel.setStatus(StatusLabel.LOADING_ICON, pendingMsg, 500);
                    new Thread(new RunShelve(alarms, expiration), "shelf-runner").start();
                }

            }

            /**
             * Asks the onAcknowledge extension function first. If any selected alarm requires ack
             * notes, the first click opens the notes popup, and a later click with non-blank notes
             * acknowledges and closes it. Without required notes, it acknowledges at once with
             * empty notes.
             */
            private final Action ack = new AbstractAction(
                    TranslationUtils._t(AlarmStatusTable.this,
                            "fpmi.Components.AlarmStatusTable.Acknowledge.SingleButton")) {

                {
                    setEnabled(false);
                }

                @Override
                public void actionPerformed(ActionEvent evt) {
                    List<AlarmEvent> alarms = selectedAlarms();
                        Boolean proceed = ExtensionFunction.invoke(
                                AlarmStatusTable.this, log, "onAcknowledge",
                                Boolean.class, Boolean.TRUE, alarms);
                        if (proceed != null && proceed) {
                        int reqd = 0;
                        for (AlarmEvent ev : alarms) {
                            reqd += ((Boolean)ev.getNonNull(CommonAlarmProperties.AckNotesReqd,
                                Boolean.valueOf(false))).booleanValue()
                                    ? 1
                                    : 0;
                        }

                        // A blank note while the notes popup is open shows the notes-required
                        // message and does not acknowledge.
                        if (reqd > 0) {
                            if (notesPanel.isPopupVisible()) {
                                if (StringUtils.isNotBlank(notesPanel.getAckNotes())) {
                                    acknowledge(alarms, notesPanel.getAckNotes(), true);
                                } else {
                                    statusLabel.setStatus(StatusLabel.ATTENTION_ICON, TranslationUtils._t(
                                            AlarmStatusTable.this,
                                            "fpmi.Components.AlarmStatusTable.AckNotesRequired"), 1500);
                                    statusLabel.clearStatus();
                                }
                            } else {
                                showPopup(notesPanel);
                            }
                        } else {
                            acknowledge(alarms, "", false);
                        }
                    }

                }
            };

            /**
             * Builds a new ShelvingPanel for the current selection each time. The ack-notes popup
             * is marked hidden with its text kept before the shelving popup opens.
             */
            private final Action shelve = new AbstractAction(
                    TranslationUtils._t(AlarmStatusTable.this, "fpmi.Components.AlarmStatusTable.Shelve.SingleButton")) {

                {
                    setEnabled(false);
                }

                @Override
                public void actionPerformed(ActionEvent evt) {
                    shelvingPanel = new ShelvingPanel(selectedAlarms());
                    notesPanel.notifyHidden(true);
                    showPopup(shelvingPanel, 100);
                }
            };

            /**
             * Acknowledges the given alarms through the gateway on a background thread, then
             * reports success or failure in the status label.
             */
            private class RunAck implements Runnable {
                private final List<AlarmEvent> alarms;
                private final String notes;
                private final boolean hidePopup;

                RunAck(List<AlarmEvent> alarms, String notes, boolean hidePopup) {
                    this.alarms = alarms;
                    this.notes = notes;
                    this.hidePopup = hidePopup;
                }

                @Override
                public void run() {
                    // Only alarms not yet acknowledged are sent, and the count of those ids is
                    // what the success message shows.
                    Set<UUID> set = new HashSet<>();
                    for (AlarmEvent ev : alarms) {
                        if (!ev.isAcked()) {
                            set.add(ev.getId());
                        }
                    }

                    try {
                        // Initiate the ack.
                        boolean ackSuccess   = (Boolean) GatewayConnectionManager.getInstance()
                                .getGatewayInterface()
                                .invoke("Alarming.acknowledge", (Serializable) set, System.currentTimeMillis(), notes);

                        // Display the notification of success or failure
                        if (ackSuccess) {
                            // Strip "%d " from the string so the translator doesn't have to worry about it.
                            String msgStr = BundleUtil.get().getStringLenient(
                                    "fpmi.Components.AlarmStatusTable.Acknowledge.Finished").replaceAll("%,?d *", "");
                            // The stripping pattern removes any "%d" or "%,d" and following spaces
                            // from the translation before "%d " is prepended. For example, "%d
                            // alarms acknowledged" with 3 ids becomes "3 alarms acknowledged".
                            String statusString = "%d " + msgStr;
                            statusLabel.setStatus(StatusLabel.SUCCESS_ICON,
                                    String.format(statusString, set.size()), 2500);

                        } else {
                            // A false result from the gateway shows the translated error text. The
                            // notes popup stays open in that case.
                            String msgStr = BundleUtil.get().getStringLenient(
                                    "fpmi.Components.AlarmStatusTable.Acknowledge.Error");
                            statusLabel.setStatus(StatusLabel.ERROR_ICON, msgStr , 2500);
                        }

                        // Housekeeping.
                        if (hidePopup) {
                            // Only the notes-popup path asks for the popup to close. That happens
                            // on the event thread.
                            EventQueue.invokeLater(hidePopupRunner);
                        }
                    } catch (GatewayException ex) {
                        ErrorUtil.showError(ex);
                        statusLabel.clearStatus();
                    }
                }
            }

            /**
             * Shelves the sources of all given alarms for expiration seconds on a background
             * thread. On success it reports the count and closes the popup.
             */
            private class RunShelve implements Runnable {
                List<AlarmEvent> alarms;
                int expiration;

                public RunShelve(List<AlarmEvent> alarms, int expiration) {
                    this.alarms = alarms;
                    this.expiration = expiration;
                }

                @Override
                public void run() {
                    ArrayList<Path> paths = new ArrayList<>();
                    for (AlarmEvent ev : alarms) {
                        paths.add((Path) ev.get(CommonAlarmProperties.Source));
                    }

                    try {
                        GatewayConnectionManager.getInstance().getGatewayInterface().invoke("Alarming.shelve", paths,
                            expiration);
                        statusLabel.setStatus(StatusLabel.SUCCESS_ICON, TranslationUtils._t(AlarmStatusTable.this,
                            "fpmi.Components.AlarmStatusTable.Shelve.Finished", alarms.size()), 2500);
                        EventQueue.invokeLater(hidePopupRunner);
                    } catch (GatewayException ex) {
                        log.error("Error shelving alarm(s).", ex);
                        statusLabel.setStatus(StatusLabel.ERROR_ICON, ex.getMessage(), 2500);
                    }
                }
            }

            /**
             * Popup tab with a text area for ack notes. popupVisible tells the ack action whether
             * a second click should submit the notes.
             */
            private class AckNotesPanel extends AlarmTableTabbedPane implements AlarmPopup, LocaleListener {
                PlaceholderTextArea field;
                boolean popupVisible = false;

                AckNotesPanel() {
                    field = new AckNotesTextArea(0, 0,
                                                 TranslationUtils._t(AlarmStatusTable.this,
                                                         "fpmi.Components.AlarmStatusTable.AckNotesPlaceholder"));
                    JPanel panel = new JPanel(new MigLayout());
                    panel.add(new JScrollPane(field), "grow,push,wrap");
                    addTab(TranslationUtils._t(AlarmStatusTable.this,
                            "fpmi.Components.AlarmStatusTable.Acknowledge.Title"), panel);
                    field.getTextArea().addMouseListener(new TouchscreenMouseListener(field));
                }

                public String getAckNotes() {
                    return field.getText();
                }

                public boolean isPopupVisible() {
                    return popupVisible;
                }

                @Override
                public void notifyShown() {
                    popupVisible = true;
                }

                @Override
                public void notifyHidden() {
                    notifyHidden(false);
                }

                /**
                 * Passing false clears the notes, which is what a normal popup close does. Passing
                 * true keeps them, for switching to another popup.
                 */
                public void notifyHidden(boolean keepText) {
                    popupVisible = false;
                    if (!keepText) {
                        field.setText("");
                    }
                }

                @Override
                public void localeChanged(Locale newLocale) {
                    field.setPlaceholderText(
                            TranslationUtils._t(AlarmStatusTable.this,
                                    "fpmi.Components.AlarmStatusTable.AckNotesPlaceholder"));
                    setTitleAt(0, TranslationUtils._t(AlarmStatusTable.this,
                            "fpmi.Components.AlarmStatusTable.Acknowledge.Title"));
                }
            }

            /**
             * Lets the notes field open a touchscreen keyboard. Editing is allowed only while the
             * inner text area is enabled and editable.
             */
            private class AckNotesTextArea extends PlaceholderTextArea implements TouchscreenMouseListener.TouchscreenEnabledComponent {

                public AckNotesTextArea(int rows, int columns, String placeholder) {
                    super(rows, columns, placeholder);
                }

                @Override
                public int getTouchscreenMode() {
                    return touchscreenMode;
                }

                @Override
                public String getTouchscreenPropertyName() {
                    return "text";
                }

                @Override
                public boolean isTouchscreenEditAllowed() {
                    return getTextArea().isEnabled() && getTextArea().isEditable();
                }

                @Override
                public com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle getTouchscreenStyle() {
                    return com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle.Auto;
                }
            }

            /**
             * Popup listing the configured shelving durations with an apply button that shelves
             * the alarms captured at creation.
             */
            private class ShelvingPanel extends AlarmTableTabbedPane implements LocaleListener {
                List<AlarmEvent> alarms;
                JComboBox howLong;
                JLabel shelveForLabel;

                ShelvingPanel(List<AlarmEvent> alarms) {
                    this.alarms = alarms;
                    shelveForLabel = new JLabel(TranslationUtils._t(AlarmStatusTable.this,
                            "fpmi.Components.AlarmStatusTable.Shelve.Subtitle"));
                    List<ShelfTime> times = new ArrayList<>();
                    // A null dataset, fewer than two columns, or no rows only logs a warning,
                    // leaving the list empty.
                    if (shelvingTimes == null || shelvingTimes.getColumnCount() < 2 || shelvingTimes.getRowCount() <= 0) {
                        log.warn("Shelf time dataset malformed.");
                    } else {
                        for (int r = 0; r < shelvingTimes.getRowCount(); r++) {
                            ShelfTime row = new ShelfTime(shelvingTimes, r);
                            if (row.valid()) {
                                times.add(row);
                            }
                        }
                    }

                    Object[] model = times.toArray();
                    howLong = new JComboBox(model);

                    // doShelve is a field initializer, so it already exists here. It is enabled
                    // only when at least one valid duration was parsed.
                    doShelve.setEnabled(model.length > 0);

                    final JPanel panel = new JPanel(new MigLayout());
                    panel.add(shelveForLabel, "spanx 2, wrap");
                    panel.add(howLong, "gapleft 1mm");
                    panel.add(new JButton(doShelve));
                    addTab(TranslationUtils._t(AlarmStatusTable.this, "fpmi.Components.AlarmStatusTable.Shelve.Title"),
                            panel);
                }

                /**
                 * Shelves for the chosen duration in seconds. It does nothing if no item is
                 * selected.
                 */
                private final Action doShelve = new AbstractAction(TranslationUtils._t(AlarmStatusTable.this,
                        "words.apply")) {
                        @Override
                        public void actionPerformed(ActionEvent evt) {
                            ShelfTime time = (ShelfTime) howLong.getSelectedItem();
                            if (time != null) {
                                shelve(alarms, time.seconds());
                            }
                        }
                    };

                @Override
                public void localeChanged(Locale newLocale) {
                    shelveForLabel.setText(
                            TranslationUtils._t(AlarmStatusTable.this, "fpmi.Components.AlarmStatusTable.Shelve.Subtitle"));
                    doShelve.putValue(Action.NAME, TranslationUtils._t(AlarmStatusTable.this, "words.apply"));
                    setTitleAt(0, TranslationUtils._t(AlarmStatusTable.this,
                            "fpmi.Components.AlarmStatusTable.Shelve.Title"));
                }

                // Internal class for parsing rows in the shelf times dataset.
                private class ShelfTime {
                    /**
                     * Prefix format for the amount, with grouping. For example, 1500 renders as
                     * "1,500 " in an English locale.
                     */
                    static final String NUMBER_FORMAT = "%,d ";

                    int amount;
                    String unitString;
                    int multiplier = 0;

                    /**
                     * Parses one dataset row. A unit other than second, minute, hour or day, a
                     * missing column, or a value of the wrong type leaves multiplier at 0, which
                     * makes the row invalid.
                     */
                    ShelfTime(Dataset ds, int row) {
                        try {
                            amount = (Integer) TypeUtilities.coerceGeneric(ds.getValueAt(row, "amount"), Integer.class);
                            String unitStr = (String) TypeUtilities.coerceGeneric(ds.getValueAt(row, "unit"), String.class);

                            if ("second".equalsIgnoreCase(unitStr)) {
                                multiplier = 1;
                                unitString = "seconds";
                            } else if ("minute".equalsIgnoreCase(unitStr)) {
                                multiplier = 60;
                                unitString = "minutes";
                            } else if ("hour".equalsIgnoreCase(unitStr)) {
                                multiplier = 3600;
                                unitString = "hours";
                            } else if ("day".equalsIgnoreCase(unitStr)) {
                                multiplier = 86400;
                                unitString = "days";
                            } else {
                                log.warnf("Shelf time unit \"%s\" unknown.", unitStr);
                            }

                        } catch (ArrayIndexOutOfBoundsException e) {
                            log.warn("Shelf time dataset missing column. Expected \"amount\" and \"unit\".");
                        } catch (ClassCastException e) {
                            log.warnf("Shelf time dataset row %d contained invalid value.", row, e);
                        }
                    }

                    /**
                     * For example, 15 minutes is 15 × 60 = 900 seconds, and 2 hours is 7200.
                     */
                    public int seconds() {
                        return amount * multiplier;
                    }

                    boolean valid() { return multiplier != 0; }

                    /**
                     * The amount followed by the translated plural unit name, such as "15 " plus
                     * the translation of "minutes".
                     */
                    @Override
                    public String toString() {
                        String format = NUMBER_FORMAT + TranslationUtils.t(AlarmStatusTable.this, unitString);
                        return String.format(format, amount);
                    }
                }
            }
        }

        /**
         * Toggle buttons for the details, chart and shelf-management popups. Only one popup shows
         * at a time; a toggle is deselected whenever a different popup appears.
         */
        private class UtilityPanel extends JPanel implements LocaleListener {
            JideToggleButton viewButton, chartButton, manageShelfButton;
            AlarmCharts charts;
            ShelfManagementPanel shelfManagementPanel;

            UtilityPanel() {
                super(new MigLayout("ins 0 5 0 0, hidemode 2"));

                this.charts = new AlarmCharts();
                setOpaque(false);
                setBorder(new PartialEtchedBorder(8));

                viewButton = new JideToggleButton(inspect);
                viewButton.setText("");

                chartButton = new JideToggleButton(chart);
                chartButton.setText("");

                manageShelfButton = new JideToggleButton(shelf);
                manageShelfButton.setText("");

                add(viewButton);
                add(chartButton);
                add(manageShelfButton);

                // We use a single property to manage changes to alarm selections (the _selectedAlarms property). We
                // just listen for that to update button enabled states.
                AlarmStatusTable.this.addPropertyChangeListener(SEL_ALMS, (e) -> updateEnabled());

                // Deselects each toggle whose popup is not the new one, including when the popup
                // is closed, so the toggles mirror what is shown.
                AlarmStatusTable.this.addPropertyChangeListener("popupComponent", (e) -> {

                    if (!(e.getNewValue() instanceof AlarmDetailsViewer)) {
                        viewButton.setSelected(false);
                    }

                    if (!(e.getNewValue() instanceof AlarmCharts)) {
                        chartButton.setSelected(false);
                    }

                    if (!(e.getNewValue() instanceof ShelfManagementPanel)) {
                        manageShelfButton.setSelected(false);
                    }

                    updateEnabled();
                });
            }

            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                updateEnabled();
                if (!enabled) {
                    EventQueue.invokeLater(hidePopupRunner);
                }
            }

            /**
             * Details needs exactly one selected alarm. The chart button also stays enabled while
             * its popup is open, and shelf management needs only the panel to be enabled.
             */
            private void updateEnabled() {
                boolean en = isEnabled();
                List<AlarmEvent> alarms = selectedAlarms();
                inspect.setEnabled(en && alarms.size() == 1);
                // Keep the chart button enabled while the chart is open, even with no selection.
                chart.setEnabled(en && (!alarms.isEmpty() || chartButton.isSelected()));
                shelf.setEnabled(en);
            }

            @Override
            public void localeChanged(Locale newLocale) {
                inspect.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(AlarmStatusTable.this,
                        "fpmi.Components.AlarmStatusTable.View.Tooltip"));
                chart.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(AlarmStatusTable.this,
                        "fpmi.Components.AlarmStatusTable.Charts.Tooltip"));
                shelf.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(AlarmStatusTable.this,
                        "fpmi.Components.AlarmStatusTable.ManageShelf.Tooltip"));
                if (shelfManagementPanel != null) {
                    shelfManagementPanel.localeChanged(newLocale);
                }
                charts.localeChanged(newLocale);
            }

            /**
             * Opens an AlarmDetailsViewer for the single selected alarm when toggled on, and
             * closes the popup when toggled off.
             */
            private final Action inspect = new AbstractAction(
                    "view",
                    new ImageIcon(getClass().getResource("/images/view.png"))
            ) {
                {
                    putValue(Action.SHORT_DESCRIPTION,
                             TranslationUtils._t(AlarmStatusTable.this, "fpmi.Components.AlarmStatusTable.View.Tooltip"));
                    setEnabled(false);
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (viewButton.isSelected()) {
                        showPopup(new AlarmDetailsViewer(selectedAlarms().get(0)));
                    } else {
                        showPopup(null);
                    }
                }
            };

            /**
             * Reuses the one AlarmCharts instance built with this panel. Closing it also refreshes
             * enabled states, which may disable the button if nothing is selected.
             */
            private final Action chart = new AbstractAction(
                    "chart",
                    new ImageIcon(getClass().getResource("/images/chart_line.png"))
            ) {
                {
                    putValue(Action.SHORT_DESCRIPTION,
                             TranslationUtils._t(AlarmStatusTable.this, "fpmi.Components.AlarmStatusTable.Charts.Tooltip"));
                    setEnabled(false);
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (chartButton.isSelected()) {
                        showPopup(charts);
                    } else {
                        showPopup(null);
                        updateEnabled();
                    }
                }
            };

            /**
             * Builds a new ShelfManagementPanel, which loads its list at once, each time the
             * toggle is switched on.
             */
            private final Action shelf = new AbstractAction(
                "shelf", new ImageIcon(getClass().getResource("/images/shelf_empty.png"))) {

                {
                    putValue(Action.SHORT_DESCRIPTION,
                             TranslationUtils._t(AlarmStatusTable.this,
                                     "fpmi.Components.AlarmStatusTable.ManageShelf.Tooltip"));
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (manageShelfButton.isSelected()) {
                        shelfManagementPanel = new ShelfManagementPanel();
                        showPopup(shelfManagementPanel);
                    } else {
                        showPopup(null);
                    }
                }
            };
        }
    }

    @Override
    public List<AlarmRowStyle> getRowStylesActual() {
        return rowStylesActual;
    }

    @Override
    public Dataset getRowStyles() {
        return rowStyles;
    }

    // Replaces the displayed rows directly. The next poll result overwrites them.
    public void setAlarms(List<AlarmEvent> alarms) {
        model.setAlarms(alarms);
    }

    // Read-only table model over the current alarm list, with one column per COLUMNS entry. Its
    // change events are what make RowHeaderModel trim the selection.
    private class AlarmStatusModel extends AbstractRowStyleTableModel {
        List<AlarmEvent> alarms = new ArrayList<>(0);

        AlarmStatusModel() {
            super();
        }

        /**
         * Copies the given list into the model's own list, so later changes to the caller's list
         * do not alter the rows, then fires a full data change.
         */
        public void setAlarms(List<AlarmEvent> alarms) {
            this.alarms.clear();
            this.alarms.addAll(alarms);
            fireTableDataChanged();
        }

        /**
         * Collects the ids of all current rows. The select-all action and the row model's trimming
         * use it.
         */
        public Set<UUID> getAllAlarmIds() {
            Set<UUID> all = new HashSet<>();
            for (AlarmEvent ev : alarms) {
                all.add(ev.getId());
            }
            return all;
        }

        /**
         * Fires an update for one model row so its selection rectangle is redrawn.
         */
        public void repaint(int row) {
            fireTableRowsUpdated(row, row);
        }

        /**
         * Linear search by alarm id, returning -1 when the id is not present.
         */
        public int indexOf(UUID id) {
            int index = 0;
            for (AlarmEvent alarm: alarms) {
                if (alarm.getId().equals(id)) {
                    return index;
                } else {
                    index++;
                }
            }
            return -1;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }

        @Override
        public AlarmEvent getAlarmAt(int row) {
            return alarms.get(row);
        }

        @Override
        public int getRowCount() {
            return alarms.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.size();
        }

        @Override
        public String getColumnName(int col) {
            return getHeaderDisplayValue(COLUMNS.get(col));
        }

        @Override
        public Class<?> getColumnClass(int col) {
            return COLUMNS.get(col).getType();
        }

        /**
         * The value shown in a cell comes from getDisplayValue for that alarm and that row's
         * COLUMNS property.
         */
        @Override
        public Object getValueAt(int row, int col) {
            AlarmEvent alarm = alarms.get(row);
            AlarmProperty<?> column = COLUMNS.get(col);
            return getDisplayValue(alarm, column);
        }

        @Override
        public void setValueAt(Object value, int row, int col) { }
    }

    /**
     * Implementation detail. This is a TableModel to give us nice inter-operation with JideTable for row header
     * functionality. The model intercepts the selection listener in the main Table so that implementation doesn't
     * need to know about the row header that is working underneath the covers.
     */
    private class RowHeaderModel extends AbstractTableModel {

        /**
         * Selected alarm ids. Keying by UUID keeps the selection correct across sorting and across
         * poll refreshes that rebuild the rows.
         */
        Set<UUID> selected = new HashSet<>();

        /**
         * Wires itself into the model, the table's sorting, the table's selection model and the
         * select-all box. This is why initLayout must build those before this object.
         */
        RowHeaderModel() {
            model.addTableModelListener(modelListener);
            getSortable().addSortListener(sortListener);
            table.setSelectionModel(capturingSelectionModel);
            tristate.addActionListener(tristateActionListener);
            addTableModelListener(tristateModelListener);
        }

        public void clear() {
            selected.clear();
            fireTableDataChanged();
        }

        @Override
        public int getColumnCount() { return 1; }

        @Override
        public int getRowCount() { return model.getRowCount(); }

        public int getSelectedCount() { return selected.size(); }

        public List<UUID> getSelected() { return new ArrayList<>(selected); }

        public boolean isEqualTo(List<UUID> ids) { return ids.equals(selected); }

        public boolean isAlarmSelected(AlarmEvent event) { return selected.contains(event.getId()); }

        /**
         * Column 0 is whether the alarm on this view row is in the selection set. Any other column
         * returns "Ack".
         */
        @Override
        public Object getValueAt(int row, int col) {
            if (col == 0) {
                return selected.contains(model.getAlarmAt(getActualRow(row)).getId());
            } else {
                return "Ack";
            }
        }

        /**
         * Adds or removes the row's id according to the checkbox value. It fires events and
         * repaints the main row only when the set actually changed.
         */
        @Override
        public void setValueAt(Object aValue, int row, int col) {
            UUID id = model.getAlarmAt(getActualRow(row)).getId();
            boolean value = (boolean) aValue;

            boolean changed;
            if (value) {
                changed = selected.add(id);
            } else {
                changed = selected.remove(id);
            }
            if (changed) {
                fireTableCellUpdated(row, col);
                model.repaint(getActualRow(row));
            }
        }

        /**
         * Maps a model row index to its view row through JIDE's wrapper utilities, the inverse of
         * getActualRow.
         */
        private int view(int row) {
            return TableModelWrapperUtils.getRowAt(table.getModel(), row);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int colIndex) {
            return colIndex == 0;
        }

        @Override
        public Class<?> getColumnClass(int col) {
            return col == 0 ? Boolean.class : String.class;
        }

        // Tristate states: 0 = unselected, 1 = selected, 2 = mixed.
        private final ActionListener tristateActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // If the box reports 0, or 2 while something is selected, everything is deselected
                // and the box set to 0. Otherwise, state 1 or 2 sets the box to 1 and selects
                // every alarm when not all are selected already.
                int state = tristate.getState();
                if (state == 0 ||
                    (state == 2 && !selected.isEmpty()))
                {
                    tristate.setState(0);
                    if (!selected.isEmpty()) {
                        selected.clear();
                        fireTableDataChanged();
                    }
                } else if (state == 1 || state == 2) {
                    tristate.setState(1);
                    if (selected.size() < model.getRowCount()) {
                        selected.clear();
                        selected.addAll(model.getAllAlarmIds());
                        fireTableDataChanged();
                    }
                }
            }
        };

        /**
         * After any change to the checkbox column, sets the box to 0 when nothing is selected, 1
         * when every row is selected, and 2 otherwise.
         */
        private final TableModelListener tristateModelListener = new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                if (e.getColumn() == 0 || e.getColumn() == TableModelEvent.ALL_COLUMNS) {
                    int state;
                    if (selected.isEmpty()) {
                        state = 0;
                    } else if (selected.size() == model.getRowCount()) {
                        state = 1;
                    } else {
                        state = 2;
                    }
                    // The action listener is detached around setState, so this programmatic change
                    // cannot reach tristateActionListener and alter the selection.
                    tristate.removeActionListener(tristateActionListener);
                    tristate.setState(state);
                    tristate.addActionListener(tristateActionListener);
                }
            }
        };

        /**
         * After the main table re-sorts, a full refresh redraws the checkboxes in the new row
         * order.
         */
        private final SortListener sortListener = new SortListener() {
            @Override
            public void sortChanging(SortEvent evt) { }

            @Override
            public void sortChanged(SortEvent evt) {
                fireTableDataChanged();
            }
        };

        /**
         * Drops ids of alarms no longer in the model before refiring. That keeps
         * SelectionListener's indexOf lookups from hitting -1.
         */
        private final TableModelListener modelListener = new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                selected.retainAll(model.getAllAlarmIds());
                fireTableDataChanged();
            }
        };

        /**
         * Replaces the main table's selection model. A click selects only the clicked alarm,
         * clearing any other checks; clicking an alarm that is already selected changes nothing.
         */
        private final ListSelectionModel capturingSelectionModel = new NoListSelectionModel() {
            @Override
            public void setSelectionInterval(int row0, int row1) {
                // A negative row index, as JTable can pass when clearing, is ignored.
                if (row1 < 0) return;

                int row = getActualRow(row1);

                AlarmEvent alarm = model.getAlarmAt(row);
                UUID alarmId = alarm.getId();

                // Repaints each previously selected row before clearing the set, so its rectangle
                // disappears.
                if (!selected.contains(alarmId)) {
                    for (UUID id : selected) {
                        int modelIndex = model.indexOf(id);
                        model.repaint(modelIndex);
                        fireTableCellUpdated(view(row), 0);
                    }

                    selected.clear();
                    selected.add(alarmId);

                    fireTableCellUpdated(view(model.indexOf(alarmId)), 0);
                    model.repaint(row);
                }
            }
        };
    }

    // Returns the "usr" component of the path, which is shown in the shelf manager's user column.
    private String userToString(QualifiedPath userPath) {
        return userPath.getPathComponent("usr");
    }

    // Display path and notes of one selected alarm, passed to setNotesAreaText.
    private class AlarmDisplayNote {
        private String display;
        private String notes;

        AlarmDisplayNote(String display, String note) {
            this.display = display;
            this.notes = note;
        }

    }

    // Renders only entries with non-blank notes. With none, it clears the text. With exactly one,
    // it shows a single paragraph. With two or more, each paragraph gets an underlined
    // display-path heading and extra margins.
    private void setNotesAreaText(List<AlarmDisplayNote> displayNotes) {
        if (displayNotes == null) {
            notesArea.setText("");
            return;
        }
        int count = 0;
        for (AlarmDisplayNote note: displayNotes) {
            if (StringUtils.isNotBlank(note.notes)) {
                count++;
            }
        }
        if ( count < 1 ) {
            notesArea.setText("");
            return;
        }

        StringBuilder html = new StringBuilder();

        html.append("<html>");

        // Multi-paragraph are used for having multiple rows of notes, the following three lines add
        // style parameters for each '<p>'
        html.append("<head><style>");
        // The margin rule is added only when several paragraphs must be kept apart.
        if (count > 1) {
            html.append("p{margin-bottom: 10px; margin-left: 5px;}");
        }
        html.append("</style></head>");

        html.append("<body>");

        for (AlarmDisplayNote displayNote: displayNotes) {
            if (StringUtils.isNotBlank(displayNote.notes)) {
                if (count > 1) {
                    // With a single note, the heading is left out and only the note text is shown.
                    html.append(String.format("<div><u>%s:</u></div>", displayNote.display));
                }
                html
                        .append(String.format("<p>%s</p>",
                                              displayNote.notes)
                        );
            }
        }

        html.append("</body></html>");
        notesArea.setText(html.toString());
    }

    public Font getTableHeaderFont() {
        return tableHeaderFont;
    }

    // Applies the font to every child of the column-header viewport. It needs tableHolder's first
    // component to be a JScrollPane and does nothing to the header when the viewport is null.
    public void setTableHeaderFont(Font tableHeaderFont) {
        this.tableHeaderFont = tableHeaderFont;

        JScrollPane jsp = (JScrollPane) tableHolder.getComponent(0);
        if (jsp.getColumnHeader() != null) {
            Component[] components = jsp.getColumnHeader().getComponents();
            for (Component component: components) {
                component.setFont(tableHeaderFont);
            }
        }
    }

}
