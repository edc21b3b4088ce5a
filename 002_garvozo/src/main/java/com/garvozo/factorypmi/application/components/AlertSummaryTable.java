/*
 * Swing panel that polls alert events from the Gateway, shows them in a JTable, lets the user
 * acknowledge the selected alert or every unacknowledged one, and shows the selected alert's
 * notes. onStartup schedules QueryRunner on the context's execution manager. Each run builds
 * filter parameters from the query fields, calls Alert.queryStatus and sorts the result with
 * AlertSorter. It then posts an EdtRunner that swaps the list into AlertModel, publishes it as the
 * alerts Dataset and updates the quality. Every row holds a whole AlertEvent, and CustomRenderer
 * picks each cell's text from its Column identifier and its colours and font from the
 * per-AlertType RenderOpts. A one-shot Swing Timer flips blinkOn to alternate the two colour sets
 * while any shown alert's type blinks, and most setters rebuild the layout, the columns or the
 * sort after storing their field.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.util.EventDelegateDispatcher;
import com.garvozo.factorypmi.application.script.builtin.ClientAlertUtilities;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alert.AlertEvent;
import com.garvozo.ignition.common.alert.DefaultAlertEventFilterParams;
import com.garvozo.ignition.common.gui.border.FieldBorder;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.builtin.AbstractAlertUtilities;
import com.garvozo.ignition.common.sqltags.model.AlertSeverity;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Maps the property name enabled onto componentEnabled, so that property is handled by the
 * EnabledEx methods below rather than by the plain Swing enabled flag.
 */
@PropertyAmendments(
        removals = {},
        renames = {
        @PropRenamed(oldName = "enabled", newName = "componentEnabled")
}
)
public class AlertSummaryTable extends AbstractVisionPanel implements EnabledEx {
    // Key passed to updateQuality after each query, so the component's quality is tracked under
    // this name rather than under the public alerts property.
    private static final String _RAW_DATA_PROPERTY_NAME = "_rawData";

    // Placement codes for the acknowledge buttons and the notes area; the four edges use the same
    // numbers as SwingConstants, and HIDDEN leaves the part out of the layout. Any other value
    // makes locationToDock throw IllegalArgumentException when initLayout runs.
    public static final int HIDDEN = -1;
    public static final int SOUTH = 5;
    public static final int WEST = 7;
    public static final int NORTH = 1;
    public static final int EAST = 3;

    /**
     * Scroller for the table
     */
    private JScrollPane scroller;
    /**
     * A custom {@link javax.swing.JTable} that owns a {@link com.garvozo.factorypmi.application.components.AlertSummaryTable.AlertModel}
     */
    private JTable table;
    /**
     * The {@link javax.swing.table.TableModel} held by the {@link #table}
     */
    private AlertModel model;
    // Acknowledges only the selected row; ButtonHandler tells it apart from ackAllButton by
    // comparing the event source, since both buttons share one listener.
    private JButton ackButton;
    private JButton ackAllButton;
    // Rebuilt by initLayout each time: a FlowLayout row for NORTH or SOUTH, a single filled
    // MigLayout column for EAST or WEST.
    private JPanel ackButtonPanel;
    // Read-only area showing the selected alert's notes; selectionChanged fills it even while the
    // notes area is hidden.
    private JTextArea notesArea;
    // The JScrollPane around notesArea, created by initLayout only when notesAreaLocation is not
    // HIDDEN.
    private JComponent notesAreaPanel;

    //////////////////// Query properties ////////////////////
    private long refreshRate = 1000; //milliseconds
    // Filter fields are read by QueryRunner at the start of each run, so their setters do not
    // requery; a change shows up at the next scheduled run, and with a refresh rate of zero or
    // less only after something schedules a query again.
    private String systemFilter = "";
    private String itemPathFilter = "";
    private String pathFilter = "";
    // Minimum severity sent with the Gateway query; setSeverityFilter keeps it between the int
    // values of the first and last AlertSeverity constants.
    private int severityFilter = AlertSeverity.Low.getIntValue();
    // Sent as the second argument of Alert.queryStatus, next to the filter parameters.
    private boolean flatten = true;
    // The four state flags choose which combinations of active and acknowledged alerts the query
    // asks for; by default only active, unacknowledged ones.
    private boolean activeAndUnacked = true;
    private boolean activeAndAcked = false;
    private boolean clearAndUnacked = false;
    private boolean clearAndAcked = false;

    //////////////////// General properties ////////////////////
    private String dateFormat = "h:mm:ss a M/d/yyyy";
    // Patterns kept beside the compiled dateFormatActual and numberFormatActual; the setters store
    // a pattern only after it compiled.
    private String numberFormat = "#,##0.####";
    private boolean headerVisible = true;
    // Applied to the table's scroll pane in initLayout and directly by setScrollPaneBorder.
    private Border scrollPaneBorder = new FieldBorder();
    private Color tableBackground = Color.WHITE;
    private int rowHeight = 22;
    // Milliseconds each blink phase lasts: evaluateAnimation waits blinkOnTime while blinkOn is
    // true and blinkOffTime while it is false, so by default the first colours show for 1500 ms
    // and the second for 500 ms.
    private int blinkOnTime = 1500;
    private int blinkOffTime = 500;
    // Colour and width of the MatteBorder that CustomRenderer draws around the selected row; the
    // thickness is also the top and bottom padding of every unselected cell.
    private Color selectionColor = Color.BLACK;
    private int selectionThickness = 3;

    //////////////////// Button properties ////////////////////
    private String ackText = "Acknowledge";
    private String ackAllText = "Acknowledge All";
    private Font ackButtonFont = new Font("Dialog", Font.BOLD, 11);
    // With the defaults the buttons sit under the table and the notes area is hidden.
    private int ackButtonLocation = SOUTH;

    //////////////////// Notes area properties ////////////////////
    private Border notesAreaBorder = new FieldBorder();
    private Font notesAreaFont = new Font("Dialog", Font.PLAIN, 12);
    private int notesAreaLocation = HIDDEN;
    // Height in pixels when the notes area is docked NORTH or SOUTH, width when docked EAST or
    // WEST; initLayout fixes it with MigLayout's ! suffix so it does not stretch.
    private int notesAreaSize = 100;

    //////////////////// Sort properties ////////////////////
    private int sortByActive = 1; //active first
    // Sort codes: 0 leaves the key out, the absolute value sets its priority with 1 compared
    // first, and a negative value reverses the key's direction. AlertSorter reads these fields
    // only when it is built, which resetSort does after every sort setter. The defaults put active
    // alerts first, then unacknowledged ones, then the newest activation.
    private int sortByAcked = 2; //unacked first
    private int sortByActiveTime = 3; //newest first
    private int sortBySeverity = 0; //none
    private int sortByClearTime = 0; //none
    private int sortByAckedTime = 0; //none
    private int sortByPath = 0; //none
    private int sortBySystem = 0; //none
    private int sortByStateName = 0; //none

    //////////////////// Table data - mutated from EDT ////////////////////
    private Map<Column, ColumnOpts> columnOptions = new EnumMap<Column, ColumnOpts>(Column.class);
    // Per-type colours, fonts and blink flags, seeded lazily from the AlertType defaults by
    // getRenderOpts; like columnOptions, property edits change this component's copy and not the
    // enum constants.
    private Map<AlertType, RenderOpts> renderOptions = new EnumMap<AlertType, RenderOpts>(AlertType.class);

    // Guards stopping and starting the query schedule in onStartup and onShutdown.
    private final Object scheduleLock = new Object();
    // Handle of the repeating query; scheduleQuery cancels it before scheduling, so a new schedule
    // replaces the previous repeating one.
    private transient ScheduledFuture<?> queryFuture;
    private LoggerEx log = VisionModule.getLogger("Components.AlertSummaryTable");

    //////////////////// Formatters - mutated from EDT ////////////////////
    private DateFormat dateFormatActual = new SimpleDateFormat(this.dateFormat);
    // Formatters read by CustomRenderer on the EDT; the pattern setters replace them with new
    // instances rather than changing them.
    private NumberFormat numberFormatActual = new DecimalFormat(this.numberFormat);

    //////////////////// The actual table data ////////////////////
    private Dataset alerts;

    private Timer timer;
    // Current blink phase: true selects foreground1 and background1 in the renderer, false selects
    // the second pair for types whose blink flag is set.
    private boolean blinkOn = true;
    // The same Runnable instance is scheduled every time; it keeps no state of its own between
    // runs.
    private Runnable queryRunner = new QueryRunner();
    private ActionListener buttonHandler = new ButtonHandler();
    // Built from the sort fields at construction; resetSort replaces it whenever a sort property
    // changes.
    private AlertSorter sorter = new AlertSorter();

    // Creates the table, buttons and notes area before initLayout places them, so initLayout only
    // arranges existing components. Both buttons start disabled until a selection or an
    // unacknowledged alert enables them.
    public AlertSummaryTable() {
        super(null);

        setOpaque(false);

        this.model = new AlertModel();

        this.table = new CustomTable();
        // Must come before setModel, otherwise setting the model would create default columns;
        // createColumns builds them from the Column options instead.
        this.table.setAutoCreateColumnsFromModel(false);
        this.table.setModel(model);
        createColumns();
        this.table.setShowGrid(false);
        this.table.getColumnModel().setColumnMargin(0);
        this.table.setBackground(tableBackground);
        this.table.setRowHeight(rowHeight);
        // Every column's class is AlertEvent, so this renderer draws every cell.
        this.table.setDefaultRenderer(AlertEvent.class, new CustomRenderer());
        this.table.getTableHeader().setReorderingAllowed(false);
        this.table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.table.getSelectionModel().addListSelectionListener(new SelectionListener());
        // Escape clears the selection, which through SelectionListener empties the notes and
        // disables the Acknowledge button.
        this.table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "doClearSelection");
        this.table.getActionMap().put("doClearSelection", new AbstractAction("doClearSelection") {
            public void actionPerformed(ActionEvent e) {
                table.clearSelection();
            }
        });

        this.ackButton = new JButton(ackText);
        this.ackAllButton = new JButton(ackAllText);
        this.ackButton.setEnabled(false);
        this.ackAllButton.setEnabled(false);
        this.ackButton.setOpaque(false);
        this.ackAllButton.setOpaque(false);
        this.ackButton.setFont(ackButtonFont);
        this.ackAllButton.setFont(ackButtonFont);
        this.ackButton.addActionListener(buttonHandler);
        this.ackAllButton.addActionListener(buttonHandler);

        this.notesArea = new JTextArea(1, 1);
        this.notesArea.setEditable(false);
        this.notesArea.setBackground(Color.WHITE);
        this.notesArea.setFont(this.notesAreaFont);

        initLayout();

        this.setPreferredSize(new Dimension(575, 150));

        // Hooks the inner table, its header, both buttons and the notes area into
        // EventDelegateDispatcher together with this panel.
        EventDelegateDispatcher.initializeDispatchers(this.table, this);
        EventDelegateDispatcher.initializeDispatchers(this.table.getTableHeader(), this);
        EventDelegateDispatcher.initializeDispatchers(this.ackButton, this);
        EventDelegateDispatcher.initializeDispatchers(this.ackAllButton, this);
        EventDelegateDispatcher.initializeDispatchers(this.notesArea, this);
    }

    /**
     * Rebuilds the layout; called whenever a property that affects the layout changes.
     */
    protected void initLayout() {
        // Starts from an empty panel and a new scroll pane on each call; CustomTable installs the
        // header on the new scroll pane only if headerVisible is true.
        removeAll();
        setLayout(new MigLayout("ins 0, fill"));

        this.scroller = new JScrollPane(this.table);
        this.scroller.getViewport().setBackground(tableBackground);
        this.scroller.setBorder(this.scrollPaneBorder);
        add(this.scroller, "cell 0 0, grow");

        // Example: SOUTH gives a FlowLayout row docked south; EAST gives a MigLayout column where
        // [fill] makes both buttons the same width, docked east.
        if (this.ackButtonLocation != HIDDEN) {
            if (isHorizontal(ackButtonLocation)) {
                this.ackButtonPanel = new JPanel(new FlowLayout());
                this.ackButtonPanel.add(this.ackButton);
                this.ackButtonPanel.add(this.ackAllButton);
            } else {
                this.ackButtonPanel = new JPanel(new MigLayout("ins 0", "[fill]", ""));
                this.ackButtonPanel.add(this.ackButton, "wrap");
                this.ackButtonPanel.add(this.ackAllButton);
            }
            this.ackButtonPanel.setOpaque(false);
            add(this.ackButtonPanel, "dock " + locationToDock(ackButtonLocation));
        }

        if (this.notesAreaLocation != HIDDEN) {
            this.notesAreaPanel = new JScrollPane(this.notesArea);
            ((JScrollPane)this.notesAreaPanel).setBorder(this.notesAreaBorder);
            // For SOUTH with the default size this builds gaptop 5, dock south, height 100px!,
            // which leaves a 5 pixel gap between the table and the notes.
            add(this.notesAreaPanel, toGap(notesAreaLocation, 5) + ", dock " + locationToDock(notesAreaLocation) + ", " +
                    (isHorizontal(notesAreaLocation) ? "height " : "width ") + notesAreaSize + "px!");
        }

        // Needed because children were swapped while the panel may already be showing.
        revalidate();
        repaint();
    }

    // Returns the MigLayout gap on the side of a docked part that faces the table, or an empty
    // string for a code without an edge.
    private String toGap(int location, int amount) {
        switch (location) {
            case NORTH:
                return "gapbottom " + amount;
            case EAST:
                return "gapleft " + amount;
            case SOUTH:
                return "gaptop " + amount;
            case WEST:
                return "gapright " + amount;
            default:
                return "";
        }
    }

    // True for the top and bottom edges, where parts are laid out in a row and sized by height.
    private static boolean isHorizontal(int loc) {
        return loc == SOUTH || loc == NORTH;
    }

    // Converts an edge code to a MigLayout dock side; both callers check for HIDDEN first.
    private static String locationToDock(int loc) {
        switch (loc) {
            case NORTH:
                return "north";
            case EAST:
                return "east";
            case SOUTH:
                return "south";
            case WEST:
                return "west";
            default:
                throw new IllegalArgumentException("illegal location: " + loc);
        }
    }

    // Forwards every selection change, including the clearing that fireTableDataChanged causes
    // when new rows arrive.
    private class SelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            selectionChanged();
        }
    }

    // Reads the alert from the selected view row, which equals the model row since the table has
    // no row sorter. The row is published as selectedRow with an old value of -2, which never
    // equals a row index or -1, so the property change always fires.
    protected void selectionChanged() {
        int selRow = this.table.getSelectedRow();
        AlertEvent event = null;
        if (selRow != -1) {
            event = (AlertEvent)model.getValueAt(selRow, 0);
        }
        boolean isAcked = event != null && event.getAcknowledgedTimestamp() != null;

        String notes = event == null ? "" : event.getNotes() == null ? "" : event.getNotes();
        this.notesArea.setText(notes);
        if (notesAreaLocation != HIDDEN) {
            // The caret is moved after pending events so the notes scroll back to the top once the
            // new text is laid out.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    notesArea.setCaretPosition(0);
                }
            });
        }

        // Enabled only when the component is enabled, a row is selected and that alert has no
        // acknowledgement time.
        this.ackButton.setEnabled(isEnabled() && event != null && !isAcked);
        firePropertyChange("selectedRow", -2, selRow);
    }

    // Both button states depend on isEnabled, so they are recomputed after every change of the
    // enabled flag.
    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        selectionChanged();
        this.model.checkNeedsAckAll();
    }

    //////////////////// EnabledEx ////////////////////

    private boolean componentEnabled = true;

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        evaluateEnabled();
    }

    @Override
    public void evaluateEnabled() {
        // Enabled only when componentEnabled is true and the vision-disabled-permissions client
        // property is not Boolean.TRUE; a missing property counts as allowed.
        setEnabled(isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions")));
    }

    //////////////////// Implementation ////////////////////

    void createColumns() {
        // Removes every existing column first, so calling this again after any column property
        // change rebuilds the columns from scratch.
        TableColumnModel cm = table.getColumnModel();
        while (cm.getColumnCount() > 0) {
            cm.removeColumn(cm.getColumn(0));
        }

        List<TableColumn> columns = new ArrayList<TableColumn>();
        for (Column col : Column.values()) {
            ColumnOpts opts = getOpts(col);
            if (opts.visible) {
                // The model index is the Column's ordinal; it only has to be in range, since
                // AlertModel returns the whole AlertEvent for any column and the renderer picks
                // the text by the identifier set below.
                TableColumn newColumn = new TableColumn(col.ordinal());
                newColumn.setIdentifier(col);
                newColumn.setHeaderValue(opts.headerText);
                newColumn.setPreferredWidth(opts.width);
                columns.add(newColumn);
            }
        }

        // Orders the visible columns by position, ties broken by enum order. Example: if Path's
        // position is set to 0, the same as Timestamp, Timestamp (ordinal 0) still comes before
        // Path (ordinal 3).
        Collections.sort(columns, new Comparator<TableColumn>() {
            public int compare(TableColumn o1, TableColumn o2) {
                ColumnOpts opts1 = getOpts((Column)o1.getIdentifier());
                ColumnOpts opts2 = getOpts((Column)o2.getIdentifier());
                int ret = new Integer(opts1.position).compareTo(opts2.position);
                if (ret == 0) {
                    return ((Column)o1.getIdentifier()).compareTo((Column)o2.getIdentifier());
                } else {
                    return ret;
                }
            }
        });

        for (TableColumn column : columns) {
            this.table.addColumn(column);
        }
    }

    /**
     * Gets the ColumnOpts for the argument column. Note that these should only be accessed on the EDT.
     * @param column The column
     * @return ColumnOpts for the argument column
     */
    private ColumnOpts getOpts(Column column) {
        // Creates the options from the enum defaults on first use, so every Column has an entry
        // once it has been asked for.
        ColumnOpts o = columnOptions.get(column);
        if (o == null) {
            o = new ColumnOpts(column);
            columnOptions.put(column, o);
        }
        return o;
    }

    /**
     * Enumeration that lists all the columns that can be shown in the table.
     */
    public static enum Column {
        /**
         * Declaration order is the default column position and the tie-breaker in createColumns;
         * only Timestamp, Path, State and Severity are visible by default.
         */
        Timestamp(true, 150),
        System,
        ItemPath,
        Path(true, 250),
        Value,
        State(true),
        Severity(true),
        Cleared,
        Clear_Value,
        Acked,
        Acked_By
        ;

        boolean visible;
        int width;

        /**
         * Default: hidden and 100 pixels wide.
         */
        private Column() {
            this(false, 100);
        }

        private Column(boolean visible) {
            this(visible, 100);
        }

        private Column(boolean visible, int width) {
            this.visible = visible;
            this.width = width;
        }

        @Override
        public String toString() {
            // Default header text: underscores become spaces, so Clear_Value shows as Clear Value
            // and Acked_By as Acked By.
            return name().replace('_', ' ');
        }
    }

    /**
     * The options for a particular column
     */
    class ColumnOpts {
        /**
         * Mutable copy of one Column's defaults for this component; position only matters relative
         * to the other columns' positions.
         */
        boolean visible;
        int width;
        String headerText;
        int position;

        ColumnOpts(Column col) {
            this.visible = col.visible;
            this.width = col.width;
            this.headerText = col.toString();
            this.position = col.ordinal();
        }
    }

    /**
     * The enumeration that determines the type of an alert for display purposes.
     */
    public static enum AlertType {
        /**
         * Five-argument constants blink between two colour pairs, three-argument ones use one pair
         * in both phases. Active unacknowledged rows alternate white on red with red on white;
         * cleared unacknowledged rows alternate black on cyan with black on white.
         */
        ActiveAndUnacked(Color.WHITE, Color.RED, Color.RED, Color.WHITE, true),
        ActiveAndAcked(Color.RED, Color.WHITE, true),
        ClearAndUnacked(Color.BLACK, Color.CYAN, Color.BLACK, Color.WHITE, false),
        ClearAndAcked(Color.BLACK, Color.WHITE, false);

        Color fg1;
        Color fg2;
        Color bg1;
        Color bg2;
        boolean bold;
        boolean blink;

        /**
         * Sets both colour phases to the same pair and turns blink off.
         */
        AlertType(Color fg1, Color bg1, boolean bold) {
            this.fg1 = fg1;
            this.fg2 = fg1;
            this.bg1 = bg1;
            this.bg2 = bg1;
            this.bold = bold;
            this.blink = false;
        }

        /**
         * Distinct colour pairs with blink on.
         */
        AlertType(Color fg1, Color bg1, Color fg2, Color bg2, boolean bold) {
            this.fg1 = fg1;
            this.fg2 = fg2;
            this.bg1 = bg1;
            this.bg2 = bg2;
            this.bold = bold;
            this.blink = true;
        }

        /**
         * Maps the active and acknowledged flags onto the four types; each combination has exactly
         * one type.
         */
        public static AlertType typeFor(AlertEvent event) {
            boolean active = event.isActive();
            boolean acked = event.isAcked();
            if (active && !acked) {
                return ActiveAndUnacked;
            } else if (active && acked) {
                return ActiveAndAcked;
            } else if (!active && !acked) {
                return ClearAndUnacked;
            } else {
                return ClearAndAcked;
            }
        }
    }

    /**
     * Options for how an alert for a particular type is drawn.
     */
    class RenderOpts {
        /**
         * Seeded from the AlertType defaults; the colour, font and blink setters edit these fields
         * directly.
         */
        Color foreground1;
        Color foreground2;
        Color background1;
        Color background2;
        boolean blink;
        Font font;

        RenderOpts(AlertType type) {
            this.foreground1 = type.fg1;
            this.foreground2 = type.fg2;
            this.background1 = type.bg1;
            this.background2 = type.bg2;
            this.blink = type.blink;
            // 12-point Dialog, bold or plain by type; setting a font replaces it outright.
            this.font = new Font("Dialog", type.bold ? Font.BOLD : Font.PLAIN, 12);
        }
    }

    /**
     * Gets the RenderOpts for the argument alertType. Note that these should only be accessed on the EDT.
     * @param type The alert type
     * @return RenderOpts for the argument alertType
     */
    private RenderOpts getRenderOpts(AlertType type) {
        // Seeds the options for a type on first use, so the colour getters return the defaults
        // until a setter changes them.
        RenderOpts o = renderOptions.get(type);
        if (o == null) {
            o = new RenderOpts(type);
            renderOptions.put(type, o);
        }
        return o;
    }

    // Prefers the display path and falls back to the raw path when the display path is null, empty
    // or only whitespace; the Path column and ByPath both use it, so the path sort matches what is
    // shown.
    private static String calcDisplayPath(AlertEvent alert) {
        String value = alert.getDisplayPath();
        if (StringUtils.isBlank(value)) {
            value = alert.getPath();
        }
        return value;
    }

    /**
     * Custom renderer that can understand AlertEvents.
     */
    class CustomRenderer extends DefaultTableCellRenderer {
        /**
         * Opaque so the per-type background fills the whole cell.
         */
        CustomRenderer() {
            setOpaque(true);
        }

        /**
         * Every cell receives the row's AlertEvent; the column's identifier, not its index,
         * decides which field becomes the text, so moving columns by position needs no change
         * here.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int colIdx) {
            AlertEvent alert = (AlertEvent)value;
            TableColumn tColumn = table.getColumnModel().getColumn(colIdx);
            Column column = (Column)tColumn.getIdentifier();

            switch (column) {
                case Timestamp:
                    value = format(alert.getActiveTimestamp());
                    break;
                case Acked:
                    value = format(alert.getAcknowledgedTimestamp());
                    break;
                case Cleared:
                    value = format(alert.getClearedTimestamp());
                    break;
                case ItemPath:
                    value = alert.getPath();
                    break;
                case Path:
                    value = calcDisplayPath(alert);
                    break;
                case Acked_By:
                    // A missing user shows as an empty cell.
                    value = alert.getUser() == null ? "" : alert.getUser();
                    break;
                case Value:
                    value = format(alert.getActiveValue());
                    break;
                case Clear_Value:
                    value = format(alert.getClearedValue());
                    break;
                case Severity:
                    value = alert.getStateSeverity().toString();
                    break;
                case State:
                    value = alert.getStateName();
                    break;
                case System:
                    value = alert.getSystem();
                    break;
                default:
                    value = "";
            }

            setText(TypeUtilities.toString(value));

            AlertType type = AlertType.typeFor(alert);
            RenderOpts opts = getRenderOpts(type);

            // Example: an active, unacknowledged row with default options shows white on red while
            // blinkOn is true and red on white while it is false; types whose blink flag is off
            // always use the first pair.
            Color fg = opts.foreground1;
            Color bg = opts.background1;
            if (opts.blink && !blinkOn) {
                fg = opts.foreground2;
                bg = opts.background2;
            }

            setForeground(fg);
            setBackground(bg);
            setFont(opts.font);

            // Only the first and last view columns get side edges, so the borders of a selected
            // row's cells join into one rectangle. With thickness 3 the first cell of a selected
            // row gets MatteBorder(3, 3, 3, 0).
            int left = colIdx == 0 ? selectionThickness : 0;
            int right = colIdx == table.getColumnModel().getColumnCount() - 1 ? selectionThickness : 0;
            if (isSelected) {
                MatteBorder border = new MatteBorder(selectionThickness, left, selectionThickness, right, selectionColor);
                setBorder(border);
            } else {
                // Unselected cells get the same insets as an empty border, so the text does not
                // shift when a row becomes selected.
                EmptyBorder border = new EmptyBorder(selectionThickness, left, selectionThickness, right);
                setBorder(border);
            }

            // This one renderer instance is reused for every cell, which is why text, colours,
            // font and border are all set on each call.
            return this;
        }

        /**
         * A null date renders as an empty cell, as for an alert with no clear or acknowledgement
         * time.
         */
        private String format(Date date) {
            return date == null ? "" : dateFormatActual.format(date);
        }

        /**
         * Formats through the double value; with the default pattern 1234.56789 shows as
         * 1,234.5679.
         */
        private String format(Number number) {
            return number == null ? "" : numberFormatActual.format(number.doubleValue());
        }
    }

    /**
     * Extend table to allow us to control whether headers are visible.
     */
    private class CustomTable extends JTable {
        /**
         * Called when the table is added to a parent container.
         */
        protected void configureEnclosingScrollPane() {
            // Checks that this table is the view of an enclosing scroll pane, then installs the
            // header only when headerVisible is true; with it false the scroll pane gets no column
            // header.
            Container p = getParent();
            if (p instanceof JViewport) {
                Container gp = p.getParent();
                if (gp instanceof JScrollPane) {
                    JScrollPane scrollPane = (JScrollPane)gp;
                    JViewport viewport = scrollPane.getViewport();
                    if (viewport == null || viewport.getView() != this) {
                        return;
                    }

                    if (headerVisible) {
                        scrollPane.setColumnHeaderView(getTableHeader());
                    }
                }
            }
        }
    }

    // Shared by both buttons; the action is chosen by comparing the event source.
    class ButtonHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == ackButton) {
                int selRow = table.getSelectedRow();
                if (selRow != -1) {
                    AlertEvent event = (AlertEvent)model.getValueAt(selRow, 0);
                    // Skips an alert that already has an acknowledgement time.
                    if (event.getAcknowledgedTimestamp() == null) {
                        acknowledge(event);
                    }
                }
            } else if (e.getSource() == ackAllButton) {
                // Sends one acknowledgement per unacknowledged alert in the current list; the rows
                // only change when a later query returns the new states.
                for (AlertEvent event : model.alerts) {
                    if (event.getAcknowledgedTimestamp() == null) {
                        acknowledge(event);
                    }
                }
            }
        }
    }

    // Each failure shows its own error dialog and returns normally, so Acknowledge All keeps
    // trying the remaining alerts after one fails.
    private void acknowledge(AlertEvent event) {
        try {
            log.info("Acknowledging: ["+event+"]");
            ClientAlertUtilities.acknowledgeAlert(event.getSystem(), event.getPath(), event.getStateName());
        } catch (GatewayException e1) {
            ErrorUtil.showError("Error acknowledging alert.", e1);
        }
    }

    // Restarts from a clean state: onShutdown cancels any schedule and empties the table before a
    // new query is scheduled. Both methods hold this object's monitor and scheduleLock.
    protected synchronized void onStartup() {
        synchronized (scheduleLock) {
            onShutdown();
            scheduleQuery();
        }
    }

    // Cancels the repeating query without interrupting a run in progress, stops the blink timer
    // and clears the rows.
    protected synchronized void onShutdown() {
        synchronized (scheduleLock) {
            if (queryFuture != null) {
                queryFuture.cancel(false);
                queryFuture = null;
            }
            if (timer != null && timer.isRunning()) {
                timer.stop();
                timer = null;
            }
            if (model != null) {
                // Setting an empty list also clears the blink need and disables Acknowledge All.
                List<AlertEvent> emptyList = Collections.emptyList();
                model.setAlerts(emptyList);
            }
        }
    }

    // Cancels the previous repeating query first. A positive rate runs QueryRunner after 250 ms
    // and then repeats with refreshRate ms as the fixed delay; zero or less runs it once after 250
    // ms. Without a context nothing is scheduled, so polling starts only once a context is
    // present.
    private void scheduleQuery() {
        if (queryFuture != null) {
            queryFuture.cancel(false);
            queryFuture = null;
        }
        if (context != null) {
            if (refreshRate > 0) {
                queryFuture = context.getExecutionManager().scheduleWithFixedDelay(queryRunner, 250, refreshRate, TimeUnit.MILLISECONDS);
            } else {
                context.getExecutionManager().executeOnce(queryRunner, 250, TimeUnit.MILLISECONDS);
            }
        }
    }

    public long getRefreshRate() {
        return refreshRate;
    }

    public void setRefreshRate(long refreshRate) {
        // Only a changed rate reschedules; setting the same value keeps the current schedule.
        if (this.refreshRate != refreshRate) {
            this.refreshRate = refreshRate;
            scheduleQuery();
        }
    }

    // Runs on the execution manager's thread rather than the EDT; it hands the new rows and
    // quality to EdtRunner instead of touching Swing state itself.
    class QueryRunner implements Runnable {
        public void run() {
            GatewayConnection con = GatewayConnectionManager.getInstance();
            List<AlertEvent> events = null;
            QualityCode nextQuality;
            // A down connection, or connection mode 1, skips the query; events stays null, so
            // EdtRunner keeps the old rows and only changes the quality.
            if (!con.isConnectionUp()) {
                log.debug("Unable query alerts, connection to Gateway is not up.");
                nextQuality = QualityCode.Error_IO;
            } else if (con.getConnectionMode() == 1) {
                log.debug("Unable query alerts, Gateway traffic is disconnected.");
                nextQuality = QualityCode.Bad_GatewayCommOff;
            } else {
                //construct the query
                log.trace("Querying alerts from gateway...");
                // Built fresh on each run from the current filter fields, which is where the
                // filter setters take effect.
                DefaultAlertEventFilterParams params = new DefaultAlertEventFilterParams(
                        systemFilter,
                        itemPathFilter,
                        pathFilter,
                        null,
                        severityFilter,
                        null,
                        activeAndUnacked,
                        activeAndAcked,
                        clearAndUnacked,
                        clearAndAcked);

                try {
                    events = (List<AlertEvent>)GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                            "Alert.queryStatus", new Serializable[]{params, flatten});
                    // A null reply is treated the same as an I/O error.
                    if (events == null) {
                        log.warn("Gateway returned null list from Alert.queryStatus");
                        nextQuality = QualityCode.Error_IO;
                    } else {
                        log.trace("Received "+events.size()+"alerts.");
                        // Sorted here, before the comparison below, so an unchanged result in the
                        // same order compares equal to the shown list.
                        if (sorter.needsSort()) {
                            Collections.sort(events, sorter);
                        }

                        nextQuality = QualityCode.Good;
                        // Skips posting to the EDT when both the rows and the quality are
                        // unchanged, so a steady alert list causes no repaint or property change.
                        if (events.equals(model.alerts) && nextQuality == getQuality()) {
                            return; //don't update the UI if there hasn't been a change
                        }
                    }
                } catch (GatewayException e) {
                    log.error("Error querying alert status.", e);
                    nextQuality = QualityCode.Error_IO;
                }
            }

            // Reached on every other path, errors included, with events null when no valid list
            // came back.
            EventQueue.invokeLater(new EdtRunner(nextQuality, events));
        }
    }

    // Applies one result on the EDT; resetSort also uses it to show a reordered list.
    private class EdtRunner implements Runnable {
        QualityCode quality;
        List<AlertEvent> events;

        public EdtRunner(QualityCode quality, List<AlertEvent> events) {
            this.quality = quality;
            this.events = events;
        }

        public void run() {
            if (events != null) {
                // The selected index is read before setAlerts because fireTableDataChanged clears
                // the selection. It is restored by index, not by alert, so after a reorder the
                // same row position stays selected; an index past the new end leaves nothing
                // selected.
                int selRow = table.getSelectedRow();
                model.setAlerts(events);
                // Publishes the rows as the alerts Dataset property, which fires a property change
                // from this component.
                AlertSummaryTable.this.setAlerts(AbstractAlertUtilities.toDataset(events));
                if (selRow != -1 && selRow < events.size()) {
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            table.getSelectionModel().setSelectionInterval(selRow, selRow);
                        }
                    });
                }
                // Restarts or stops blinking to suit the new rows.
                evaluateAnimation();
            }
            // Quality is updated even when events is null, so a failed query shows up without
            // touching the rows.
            updateQuality(_RAW_DATA_PROPERTY_NAME, quality);
        }
    }

    // Keeps one one-shot Timer: any running countdown is stopped, and a new one starts only with a
    // context and at least one blinking alert. The delay is the length of the phase now showing;
    // when it fires, TimerHandler flips the phase and calls back here, so the lengths alternate.
    // With defaults that is 1500 ms of first colours, then 500 ms of second colours, repeating.
    void evaluateAnimation() {
        if (timer == null) {
            timer = new Timer(0, new TimerHandler());
            timer.setRepeats(false);
        }
        if (timer.isRunning()) {
            timer.stop();
        }
        if (context != null && model.isNeedsAnimation()) {
            timer.setInitialDelay(blinkOn ? blinkOnTime : blinkOffTime);
            timer.start();
        }
    }

    // Repaints the whole panel so every blinking cell changes phase at once.
    class TimerHandler implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            blinkOn = !blinkOn;
            repaint();
            evaluateAnimation();
        }
    }

    public int getBlinkOnTime() {
        return blinkOnTime;
    }

    public void setBlinkOnTime(int blinkOnTime) {
        // Clamped to at least 10 ms, so 0 or a negative value becomes 10; the same holds for
        // blinkOffTime.
        this.blinkOnTime = Math.max(10, blinkOnTime);
        evaluateAnimation();
    }

    public int getBlinkOffTime() {
        return blinkOffTime;
    }

    public void setBlinkOffTime(int blinkOffTime) {
        this.blinkOffTime = Math.max(10, blinkOffTime);
        evaluateAnimation();
    }

    // One row per AlertEvent and one column per Column constant whether shown or not, so each
    // TableColumn's ordinal model index stays in range.
    private class AlertModel extends AbstractTableModel {
        /**
         * Replaced as a whole by setAlerts rather than edited in place; ButtonHandler and
         * QueryRunner read this reference directly.
         */
        List<AlertEvent> alerts = new ArrayList<AlertEvent>(0);
        boolean needsAnimation = false;

        public int getColumnCount() {
            return Column.values().length;
        }

        public int getRowCount() {
            return alerts.size();
        }

        public Object getValueAt(int row, int col) {
            // Ignores the column: the renderer takes what it needs from the alert.
            return alerts.get(row);
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return AlertEvent.class;
        }

        /**
         * Recomputes the blink and Acknowledge All flags before firing, so the repaint that
         * follows sees current flags.
         */
        public void setAlerts(List<AlertEvent> alerts) {
            this.alerts = alerts;
            checkNeedsAnimation();
            checkNeedsAckAll();
            fireTableDataChanged();
        }

        /**
         * True as soon as one alert's type has blink set in its RenderOpts, so changing a blink
         * flag requires calling this again, as the blink setters do.
         */
        void checkNeedsAnimation() {
            for (AlertEvent evt : alerts) {
                if (getRenderOpts(AlertType.typeFor(evt)).blink) {
                    needsAnimation = true;
                    return;
                }
            }
            needsAnimation = false;
        }

        /**
         * Acknowledge All is enabled only while the component is enabled and at least one alert
         * has no acknowledgement time; an empty list disables it.
         */
        void checkNeedsAckAll() {
            if (!isEnabled()) {
                ackAllButton.setEnabled(false);
                return;
            }

            for (AlertEvent evt : alerts) {
                if (evt.getAcknowledgedTimestamp() == null) {
                    ackAllButton.setEnabled(true);
                    return;
                }
            }
            ackAllButton.setEnabled(false);
        }

        public boolean isNeedsAnimation() {
            return needsAnimation;
        }
    }

    // Delegates to the inner JTable; the value is not stored on this component.
    public int getAutoResizeMode() {
        return table.getAutoResizeMode();
    }

    public void setAutoResizeMode(int i) {
        table.setAutoResizeMode(i);
    }

    public int getAckButtonLocation() {
        return ackButtonLocation;
    }

    // Setters for placement and size rebuild the whole layout through initLayout.
    public void setAckButtonLocation(int ackButtonLocation) {
        this.ackButtonLocation = ackButtonLocation;
        initLayout();
    }

    public int getNotesAreaLocation() {
        return notesAreaLocation;
    }

    public void setNotesAreaLocation(int notesAreaLocation) {
        this.notesAreaLocation = notesAreaLocation;
        initLayout();
    }

    public int getNotesAreaSize() {
        return notesAreaSize;
    }

    public void setNotesAreaSize(int notesAreaSize) {
        this.notesAreaSize = notesAreaSize;
        initLayout();
    }

    public String getPathFilter() {
        return pathFilter;
    }

    public void setPathFilter(String pathFilter) {
        this.pathFilter = pathFilter;
    }

    public String getItemPathFilter() {
        return itemPathFilter;
    }

    public void setItemPathFilter(String itemPathFilter) {
        this.itemPathFilter = itemPathFilter;
    }

    public int getSeverityFilter() {
        return severityFilter;
    }

    public void setSeverityFilter(int severityFilter) {
        // Accepts only values between the int values of the first and last AlertSeverity
        // constants; anything else is ignored and the previous filter stays.
        AlertSeverity[] values = AlertSeverity.values();
        if (severityFilter >= values[0].getIntValue() && severityFilter <= values[values.length-1].getIntValue()) {
            this.severityFilter = severityFilter;
        }
    }

    public boolean isFlatten() {
        return flatten;
    }

    public void setFlatten(boolean flatten) {
        this.flatten = flatten;
    }

    public boolean isActiveAndUnacked() {
        return activeAndUnacked;
    }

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

    public String getSystemFilter() {
        return systemFilter;
    }

    public void setSystemFilter(String systemFilter) {
        this.systemFilter = systemFilter;
    }

    public Dataset getAlerts() {
        return alerts;
    }

    public void setAlerts(Dataset alerts) {
        // Fires alerts with the old and new Dataset; EdtRunner calls this after each changed
        // result.
        Dataset old = this.alerts;
        this.alerts = alerts;
        this.firePropertyChange("alerts", old, alerts);
    }

    // Each column has visibility, width, header text and position stored in its ColumnOpts; every
    // setter rebuilds the columns, so for example a new position moves the column at once.
    public boolean isShowTimestamp() {return getOpts(Column.Timestamp).visible;}
    public void setShowTimestamp(boolean b) {getOpts(Column.Timestamp).visible = b; createColumns();}
    public int getColumnTimestampWidth() {return getOpts(Column.Timestamp).width;}
    public void setColumnTimestampWidth(int w) {getOpts(Column.Timestamp).width = w; createColumns();}
    public String getColumnTimestampText() {return getOpts(Column.Timestamp).headerText;}
    public void setColumnTimestampText(String s) {getOpts(Column.Timestamp).headerText = s; createColumns();}
    public int getColumnTimestampPosition() {return getOpts(Column.Timestamp).position;}
    public void setColumnTimestampPosition(int p) {getOpts(Column.Timestamp).position = p; createColumns();}
    public boolean isShowValue() {return getOpts(Column.Value).visible;}
    public void setShowValue(boolean b) {getOpts(Column.Value).visible = b; createColumns();}
    public int getColumnValueWidth() {return getOpts(Column.Value).width;}
    public void setColumnValueWidth(int w) {getOpts(Column.Value).width = w; createColumns();}
    public String getColumnValueText() {return getOpts(Column.Value).headerText;}
    public void setColumnValueText(String s) {getOpts(Column.Value).headerText = s; createColumns();}
    public int getColumnValuePosition() {return getOpts(Column.Value).position;}
    public void setColumnValuePosition(int p) {getOpts(Column.Value).position = p; createColumns();}
    public boolean isShowSystem() {return getOpts(Column.System).visible;}
    public void setShowSystem(boolean b) {getOpts(Column.System).visible = b; createColumns();}
    public int getColumnSystemWidth() {return getOpts(Column.System).width;}
    public void setColumnSystemWidth(int w) {getOpts(Column.System).width = w; createColumns();}
    public String getColumnSystemText() {return getOpts(Column.System).headerText;}
    public void setColumnSystemText(String s) {getOpts(Column.System).headerText = s; createColumns();}
    public int getColumnSystemPosition() {return getOpts(Column.System).position;}
    public void setColumnSystemPosition(int p) {getOpts(Column.System).position = p; createColumns();}
    public boolean isShowItemPath() {return getOpts(Column.ItemPath).visible;}
    public void setShowItemPath(boolean b) {getOpts(Column.ItemPath).visible = b; createColumns();}
    public int getColumnItemPathWidth() {return getOpts(Column.ItemPath).width;}
    public void setColumnItemPathWidth(int w) {getOpts(Column.ItemPath).width = w; createColumns();}
    public String getColumnItemPathText() {return getOpts(Column.ItemPath).headerText;}
    public void setColumnItemPathText(String s) {getOpts(Column.ItemPath).headerText = s; createColumns();}
    public int getColumnItemPathPosition() {return getOpts(Column.ItemPath).position;}
    public void setColumnItemPathPosition(int p) {getOpts(Column.ItemPath).position = p; createColumns();}
    public boolean isShowPath() {return getOpts(Column.Path).visible;}
    public void setShowPath(boolean b) {getOpts(Column.Path).visible = b; createColumns();}
    public int getColumnPathWidth() {return getOpts(Column.Path).width;}
    public void setColumnPathWidth(int w) {getOpts(Column.Path).width = w; createColumns();}
    public String getColumnPathText() {return getOpts(Column.Path).headerText;}
    public void setColumnPathText(String s) {getOpts(Column.Path).headerText = s; createColumns();}
    public int getColumnPathPosition() {return getOpts(Column.Path).position;}
    public void setColumnPathPosition(int p) {getOpts(Column.Path).position = p; createColumns();}
    public boolean isShowState() {return getOpts(Column.State).visible;}
    public void setShowState(boolean b) {getOpts(Column.State).visible = b; createColumns();}
    public int getColumnStateWidth() {return getOpts(Column.State).width;}
    public void setColumnStateWidth(int w) {getOpts(Column.State).width = w; createColumns();}
    public String getColumnStateText() {return getOpts(Column.State).headerText;}
    public void setColumnStateText(String s) {getOpts(Column.State).headerText = s; createColumns();}
    public int getColumnStatePosition() {return getOpts(Column.State).position;}
    public void setColumnStatePosition(int p) {getOpts(Column.State).position = p; createColumns();}
    public boolean isShowSeverity() {return getOpts(Column.Severity).visible;}
    public void setShowSeverity(boolean b) {getOpts(Column.Severity).visible = b; createColumns();}
    public int getColumnSeverityWidth() {return getOpts(Column.Severity).width;}
    public void setColumnSeverityWidth(int w) {getOpts(Column.Severity).width = w; createColumns();}
    public String getColumnSeverityText() {return getOpts(Column.Severity).headerText;}
    public void setColumnSeverityText(String s) {getOpts(Column.Severity).headerText = s; createColumns();}
    public int getColumnSeverityPosition() {return getOpts(Column.Severity).position;}
    public void setColumnSeverityPosition(int p) {getOpts(Column.Severity).position = p; createColumns();}
    public boolean isShowCleared() {return getOpts(Column.Cleared).visible;}
    public void setShowCleared(boolean b) {getOpts(Column.Cleared).visible = b; createColumns();}
    public int getColumnClearedWidth() {return getOpts(Column.Cleared).width;}
    public void setColumnClearedWidth(int w) {getOpts(Column.Cleared).width = w; createColumns();}
    public String getColumnClearedText() {return getOpts(Column.Cleared).headerText;}
    public void setColumnClearedText(String s) {getOpts(Column.Cleared).headerText = s; createColumns();}
    public int getColumnClearedPosition() {return getOpts(Column.Cleared).position;}
    public void setColumnClearedPosition(int p) {getOpts(Column.Cleared).position = p; createColumns();}
    public boolean isShowClearValue() {return getOpts(Column.Clear_Value).visible;}
    public void setShowClearValue(boolean b) {getOpts(Column.Clear_Value).visible = b; createColumns();}
    public int getColumnClearValueWidth() {return getOpts(Column.Clear_Value).width;}
    public void setColumnClearValueWidth(int w) {getOpts(Column.Clear_Value).width = w; createColumns();}
    public String getColumnClearValueText() {return getOpts(Column.Clear_Value).headerText;}
    public void setColumnClearValueText(String s) {getOpts(Column.Clear_Value).headerText = s; createColumns();}
    public int getColumnClearValuePosition() {return getOpts(Column.Clear_Value).position;}
    public void setColumnClearValuePosition(int p) {getOpts(Column.Clear_Value).position = p; createColumns();}
    public boolean isShowAcked() {return getOpts(Column.Acked).visible;}
    public void setShowAcked(boolean b) {getOpts(Column.Acked).visible = b; createColumns();}
    public int getColumnAckedWidth() {return getOpts(Column.Acked).width;}
    public void setColumnAckedWidth(int w) {getOpts(Column.Acked).width = w; createColumns();}
    public String getColumnAckedText() {return getOpts(Column.Acked).headerText;}
    public void setColumnAckedText(String s) {getOpts(Column.Acked).headerText = s; createColumns();}
    public int getColumnAckedPosition() {return getOpts(Column.Acked).position;}
    public void setColumnAckedPosition(int p) {getOpts(Column.Acked).position = p; createColumns();}
    public boolean isShowAckedBy() {return getOpts(Column.Acked_By).visible;}
    public void setShowAckedBy(boolean b) {getOpts(Column.Acked_By).visible = b; createColumns();}
    public int getColumnAckedByWidth() {return getOpts(Column.Acked_By).width;}
    public void setColumnAckedByWidth(int w) {getOpts(Column.Acked_By).width = w; createColumns();}
    public String getColumnAckedByText() {return getOpts(Column.Acked_By).headerText;}
    public void setColumnAckedByText(String s) {getOpts(Column.Acked_By).headerText = s; createColumns();}
    public int getColumnAckedByPosition() {return getOpts(Column.Acked_By).position;}
    public void setColumnAckedByPosition(int p) {getOpts(Column.Acked_By).position = p; createColumns();}
    // Colour and font setters only repaint, because the renderer reads RenderOpts for every cell.
    public Color getActiveAndUnackedForeground1() {return getRenderOpts(AlertType.ActiveAndUnacked).foreground1;}
    public void setActiveAndUnackedForeground1(Color c) {getRenderOpts(AlertType.ActiveAndUnacked).foreground1 = c; repaint();}
    public Color getActiveAndUnackedForeground2() {return getRenderOpts(AlertType.ActiveAndUnacked).foreground2;}
    public void setActiveAndUnackedForeground2(Color c) {getRenderOpts(AlertType.ActiveAndUnacked).foreground2 = c; repaint();}
    public Color getActiveAndUnackedBackground1() {return getRenderOpts(AlertType.ActiveAndUnacked).background1;}
    public void setActiveAndUnackedBackground1(Color c) {getRenderOpts(AlertType.ActiveAndUnacked).background1 = c; repaint();}
    public Color getActiveAndUnackedBackground2() {return getRenderOpts(AlertType.ActiveAndUnacked).background2;}
    public void setActiveAndUnackedBackground2(Color c) {getRenderOpts(AlertType.ActiveAndUnacked).background2 = c; repaint();}
    public Color getActiveAndAckedForeground1() {return getRenderOpts(AlertType.ActiveAndAcked).foreground1;}
    public void setActiveAndAckedForeground1(Color c) {getRenderOpts(AlertType.ActiveAndAcked).foreground1 = c; repaint();}
    public Color getActiveAndAckedForeground2() {return getRenderOpts(AlertType.ActiveAndAcked).foreground2;}
    public void setActiveAndAckedForeground2(Color c) {getRenderOpts(AlertType.ActiveAndAcked).foreground2 = c; repaint();}
    public Color getActiveAndAckedBackground1() {return getRenderOpts(AlertType.ActiveAndAcked).background1;}
    public void setActiveAndAckedBackground1(Color c) {getRenderOpts(AlertType.ActiveAndAcked).background1 = c; repaint();}
    public Color getActiveAndAckedBackground2() {return getRenderOpts(AlertType.ActiveAndAcked).background2;}
    public void setActiveAndAckedBackground2(Color c) {getRenderOpts(AlertType.ActiveAndAcked).background2 = c; repaint();}
    public Color getClearAndUnackedForeground1() {return getRenderOpts(AlertType.ClearAndUnacked).foreground1;}
    public void setClearAndUnackedForeground1(Color c) {getRenderOpts(AlertType.ClearAndUnacked).foreground1 = c; repaint();}
    public Color getClearAndUnackedForeground2() {return getRenderOpts(AlertType.ClearAndUnacked).foreground2;}
    public void setClearAndUnackedForeground2(Color c) {getRenderOpts(AlertType.ClearAndUnacked).foreground2 = c; repaint();}
    public Color getClearAndUnackedBackground1() {return getRenderOpts(AlertType.ClearAndUnacked).background1;}
    public void setClearAndUnackedBackground1(Color c) {getRenderOpts(AlertType.ClearAndUnacked).background1 = c; repaint();}
    public Color getClearAndUnackedBackground2() {return getRenderOpts(AlertType.ClearAndUnacked).background2;}
    public void setClearAndUnackedBackground2(Color c) {getRenderOpts(AlertType.ClearAndUnacked).background2 = c; repaint();}
    public Color getClearAndAckedForeground1() {return getRenderOpts(AlertType.ClearAndAcked).foreground1;}
    public void setClearAndAckedForeground1(Color c) {getRenderOpts(AlertType.ClearAndAcked).foreground1 = c; repaint();}
    public Color getClearAndAckedForeground2() {return getRenderOpts(AlertType.ClearAndAcked).foreground2;}
    public void setClearAndAckedForeground2(Color c) {getRenderOpts(AlertType.ClearAndAcked).foreground2 = c; repaint();}
    public Color getClearAndAckedBackground1() {return getRenderOpts(AlertType.ClearAndAcked).background1;}
    public void setClearAndAckedBackground1(Color c) {getRenderOpts(AlertType.ClearAndAcked).background1 = c; repaint();}
    public Color getClearAndAckedBackground2() {return getRenderOpts(AlertType.ClearAndAcked).background2;}
    public void setClearAndAckedBackground2(Color c) {getRenderOpts(AlertType.ClearAndAcked).background2 = c; repaint();}
    public Font getActiveAndUnackedFont() {return getRenderOpts(AlertType.ActiveAndUnacked).font;}
    public void setActiveAndUnackedFont(Font f) {getRenderOpts(AlertType.ActiveAndUnacked).font = f; repaint();}
    public Font getActiveAndAckedFont() {return getRenderOpts(AlertType.ActiveAndAcked).font;}
    public void setActiveAndAckedFont(Font f) {getRenderOpts(AlertType.ActiveAndAcked).font = f; repaint();}
    public Font getClearAndUnackedFont() {return getRenderOpts(AlertType.ClearAndUnacked).font;}
    public void setClearAndUnackedFont(Font f) {getRenderOpts(AlertType.ClearAndUnacked).font = f; repaint();}
    public Font getClearAndAckedFont() {return getRenderOpts(AlertType.ClearAndAcked).font;}
    public void setClearAndAckedFont(Font f) {getRenderOpts(AlertType.ClearAndAcked).font = f; repaint();}
    public boolean isActiveAndUnackedBlink() {return getRenderOpts(AlertType.ActiveAndUnacked).blink;}
    // Blink setters recheck whether any shown alert now blinks, then restart or stop the timer to
    // match.
    public void setActiveAndUnackedBlink(boolean b) {getRenderOpts(AlertType.ActiveAndUnacked).blink = b; this.model.checkNeedsAnimation(); evaluateAnimation();}
    public boolean isActiveAndAckedBlink() {return getRenderOpts(AlertType.ActiveAndAcked).blink;}
    public void setActiveAndAckedBlink(boolean b) {getRenderOpts(AlertType.ActiveAndAcked).blink = b; this.model.checkNeedsAnimation(); evaluateAnimation();}
    public boolean isClearAndUnackedBlink() {return getRenderOpts(AlertType.ClearAndUnacked).blink;}
    public void setClearAndUnackedBlink(boolean b) {getRenderOpts(AlertType.ClearAndUnacked).blink = b; this.model.checkNeedsAnimation(); evaluateAnimation();}
    public boolean isClearAndAckedBlink() {return getRenderOpts(AlertType.ClearAndAcked).blink;}
    public void setClearAndAckedBlink(boolean b) {getRenderOpts(AlertType.ClearAndAcked).blink = b; this.model.checkNeedsAnimation(); evaluateAnimation();}
    public String getDateFormat() {
        return dateFormat;
    }
    public void setDateFormat(String dateFormat) {
        // Compiles the pattern first and stores it only on success; an invalid pattern is logged
        // and the old one stays, and null is ignored. Cells use the new format when next painted.
        if (dateFormat != null) {
            try {
                dateFormatActual = new SimpleDateFormat(dateFormat);
                this.dateFormat = dateFormat;
            } catch (IllegalArgumentException ex) {
                log.warn("Invalid date format pattern: " + dateFormat, ex);
            }
        }
    }
    public String getNumberFormat() {
        return numberFormat;
    }
    public void setNumberFormat(String format) {
        // Same rule as setDateFormat: the pattern is kept only if DecimalFormat accepts it.
        if (format != null) {
            try {
                numberFormatActual = new DecimalFormat(format);
                numberFormat = format;
            } catch (IllegalArgumentException ex) {
                log.warn("Invalid number format pattern: " + format, ex);
            }
        }
    }
    public boolean isHeaderVisible() {
        return headerVisible;
    }
    public void setHeaderVisible(boolean headerVisible) {
        // Rebuilds the layout so the table is attached to a new scroll pane, where CustomTable
        // adds or leaves out the header.
        this.headerVisible = headerVisible;
        initLayout();
    }
    public Border getScrollPaneBorder() {
        return scrollPaneBorder;
    }
    public void setScrollPaneBorder(Border scrollPaneBorder) {
        // Applies at once to the current scroll pane; later rebuilds read the field again.
        this.scrollPaneBorder = scrollPaneBorder;
        this.scroller.setBorder(scrollPaneBorder);
    }
    public Color getTableBackground() {
        return tableBackground;
    }
    public void setTableBackground(Color tableBackground) {
        this.tableBackground = tableBackground;
        // The viewport gets the same colour, since it shows below the last row when the rows do
        // not fill the view.
        this.table.setBackground(tableBackground);
        this.scroller.getViewport().setBackground(tableBackground);
    }
    public int getRowHeight() {
        return rowHeight;
    }
    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
        this.table.setRowHeight(rowHeight);
    }
    public Color getSelectionColor() {
        return selectionColor;
    }
    public void setSelectionColor(Color selectionColor) {
        // Takes effect on the next repaint, since the renderer builds the selection border per
        // cell; the same holds for the thickness.
        this.selectionColor = selectionColor;
        repaint();
    }
    public int getSelectionThickness() {
        return selectionThickness;
    }
    public void setSelectionThickness(int selectionThickness) {
        this.selectionThickness = selectionThickness;
        repaint();
    }
    public String getAckText() {
        return ackText;
    }
    public void setAckText(String ackText) {
        this.ackText = ackText;
        this.ackButton.setText(ackText);
    }
    public String getAckAllText() {
        return ackAllText;
    }
    public void setAckAllText(String ackAllText) {
        this.ackAllText = ackAllText;
        this.ackAllButton.setText(ackAllText);
    }
    public Border getNotesAreaBorder() {
        return notesAreaBorder;
    }
    public void setNotesAreaBorder(Border notesAreaBorder) {
        // Rebuilds the layout because the border is only applied when the notes scroll pane is
        // created.
        this.notesAreaBorder = notesAreaBorder;
        initLayout();
    }
    public Font getNotesAreaFont() {
        return notesAreaFont;
    }
    public void setNotesAreaFont(Font notesAreaFont) {
        this.notesAreaFont = notesAreaFont;
        this.notesArea.setFont(notesAreaFont);
    }
    public Font getAckButtonFont() {
        return ackButtonFont;
    }
    public void setAckButtonFont(Font ackButtonFont) {
        this.ackButtonFont = ackButtonFont;
        this.ackButton.setFont(ackButtonFont);
        this.ackAllButton.setFont(ackButtonFont);
    }

    public int getSelectedRow() {
        // Returns the view row, which equals the model row since the table has no row sorter.
        return this.table.getSelectedRow();
    }

    public void setSelectedRow(int row) {
        // Out-of-range values, including -1, clear the selection instead of failing.
        if (row >= 0 && row < this.table.getRowCount()) {
            this.table.getSelectionModel().setSelectionInterval(row, row);
        } else {
            this.table.clearSelection();
        }
    }

    // Rebuilds the sorter from the current sort fields, sorts a copy of the shown list and posts
    // it through EdtRunner with the current quality, so the order changes without waiting for the
    // next query. With no rows only the sorter is replaced, and the next query result is sorted by
    // it.
    public void resetSort() {
        sorter = new AlertSorter();
        List<AlertEvent> alerts = model.alerts;
        if (alerts != null && alerts.size() > 0) {
            alerts = new ArrayList<AlertEvent>(alerts);
            if (sorter.needsSort()) {
                Collections.sort(alerts, sorter);
            }

            QualityCode quality = getQuality();
            EdtRunner runner = new EdtRunner(quality, alerts);
            EventQueue.invokeLater(runner);
        }
    }

    public int getSortByActive() {
        return sortByActive;
    }

    public void setSortByActive(int sortByActive) {
        // Each sort setter rebuilds the sorter and reorders the rows at once through resetSort.
        this.sortByActive = sortByActive;
        resetSort();
    }

    public int getSortByAcked() {
        return sortByAcked;
    }

    public void setSortByAcked(int sortByAcked) {
        this.sortByAcked = sortByAcked;
        resetSort();
    }

    public int getSortByActiveTime() {
        return sortByActiveTime;
    }

    public void setSortByActiveTime(int sortByActiveTime) {
        this.sortByActiveTime = sortByActiveTime;
        resetSort();
    }

    public int getSortBySeverity() {
        return sortBySeverity;
    }

    public void setSortBySeverity(int sortBySeverity) {
        this.sortBySeverity = sortBySeverity;
        resetSort();
    }

    public int getSortByClearTime() {
        return sortByClearTime;
    }

    public void setSortByClearTime(int sortByClearTime) {
        this.sortByClearTime = sortByClearTime;
        resetSort();
    }

    public int getSortByAckedTime() {
        return sortByAckedTime;
    }

    public void setSortByAckedTime(int sortByAckedTime) {
        this.sortByAckedTime = sortByAckedTime;
        resetSort();
    }

    public int getSortByPath() {
        return sortByPath;
    }

    public void setSortByPath(int sortByPath) {
        this.sortByPath = sortByPath;
        resetSort();
    }

    public int getSortBySystem() {
        return sortBySystem;
    }

    public void setSortBySystem(int sortBySystem) {
        this.sortBySystem = sortBySystem;
        resetSort();
    }

    public int getSortByStateName() {
        return sortByStateName;
    }

    public void setSortByStateName(int sortByStateName) {
        this.sortByStateName = sortByStateName;
        resetSort();
    }

    //////////////////// sort business ////////////////////

    private class AlertSorter implements Comparator<AlertEvent> {
        /**
         * Active keys, ordered by priority once construction finishes.
         */
        List<SortWrapper> sorters = new ArrayList<SortWrapper>();

        /**
         * Adds a wrapper for each non-zero code in a fixed order, then sorts by priority;
         * Collections.sort is stable, so keys with equal priority keep this order. With the
         * defaults active 1, acked 2, active time 3, rows compare on activity first, then
         * acknowledgement, then activation time.
         */
        AlertSorter() {
            if (sortByActive != 0) {sorters.add(new SortWrapper(new ByActive(), sortByActive));}
            if (sortByAcked != 0) {sorters.add(new SortWrapper(new ByAcked(), sortByAcked));}
            if (sortByActiveTime != 0) {sorters.add(new SortWrapper(new ByActiveTime(), sortByActiveTime));}
            if (sortBySeverity != 0) {sorters.add(new SortWrapper(new BySeverity(), sortBySeverity));}
            if (sortByClearTime != 0) {sorters.add(new SortWrapper(new ByClearTime(), sortByClearTime));}
            if (sortByAckedTime != 0) {sorters.add(new SortWrapper(new ByAckedTime(), sortByAckedTime));}
            if (sortByPath != 0) {sorters.add(new SortWrapper(new ByPath(), sortByPath));}
            if (sortBySystem != 0) {sorters.add(new SortWrapper(new BySystem(), sortBySystem));}
            if (sortByStateName != 0) {sorters.add(new SortWrapper(new ByStateName(), sortByStateName));}
            Collections.sort(sorters);
        }

        /**
         * False when every code is 0, so callers skip sorting and keep the Gateway's order.
         */
        public boolean needsSort() {return sorters.size() > 0;}

        /**
         * Returns the first non-zero result in priority order, or 0 only when every key ties.
         */
        public int compare(AlertEvent foo, AlertEvent bar) {
            for (SortWrapper sorter : sorters) {
                int cmp = sorter.compare(foo, bar);
                if (cmp != 0) {
                    return cmp;
                }
            }
            return 0;
        }

        /**
         * Newer dates come first: for 10:00 and 11:00, d2.compareTo(d1) is positive, so the 11:00
         * alert sorts ahead. A missing date sorts before any present date, and two missing dates
         * are equal.
         */
        private int cmp(Date d1, Date d2) {
            if (d1 != null && d2 != null) {return d2.compareTo(d1);}
            if (d1 == d2) {return 0;}
            if (d1 == null) {return -1;}
            else {return 1;}
        }

        /**
         * Active alerts before inactive ones.
         */
        private class ByActive implements Comparator<AlertEvent> {public int compare(AlertEvent foo, AlertEvent bar) {
            boolean b1 = foo.isActive();
            boolean b2 = bar.isActive();
            return b1 == b2 ? 0 : b1 ? -1 : 1;
        }}

        /**
         * Unacknowledged alerts before acknowledged ones.
         */
        private class ByAcked implements Comparator<AlertEvent> {public int compare(AlertEvent foo, AlertEvent bar) {
            boolean b1 = foo.isAcked();
            boolean b2 = bar.isAcked();
            return b1 == b2 ? 0 : b1 ? 1 : -1;
        }}

        private class ByActiveTime implements Comparator<AlertEvent> {public int compare(AlertEvent foo, AlertEvent bar) {
            return cmp(foo.getActiveTimestamp(), bar.getActiveTimestamp());
        }}

        private class ByClearTime implements Comparator<AlertEvent> {public int compare(AlertEvent foo, AlertEvent bar) {
            return cmp(foo.getClearedTimestamp(), bar.getClearedTimestamp());
        }}

        private class ByAckedTime implements Comparator<AlertEvent> {public int compare(AlertEvent foo, AlertEvent bar) {
            return cmp(foo.getAcknowledgedTimestamp(), bar.getAcknowledgedTimestamp());
        }}

        /**
         * Reverses AlertSeverity's natural order, so the severity that compares greater comes
         * first.
         */
        private class BySeverity implements Comparator<AlertEvent> {public int compare(AlertEvent foo, AlertEvent bar) {
            return bar.getStateSeverity().compareTo(foo.getStateSeverity());
        }}

        /**
         * Case-insensitive order through TypeUtilities' null-safe comparator, as with BySystem.
         */
        private class ByStateName implements Comparator<AlertEvent> {
            public int compare(AlertEvent foo, AlertEvent bar) {
                return TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER.compare(foo.getStateName(), bar.getStateName());
            }
        }

        private class BySystem implements Comparator<AlertEvent> {
            public int compare(AlertEvent foo, AlertEvent bar) {
                return TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER.compare(foo.getSystem(), bar.getSystem());
            }
        }

        /**
         * Compares the same path text the Path column shows.
         */
        private class ByPath implements Comparator<AlertEvent> {
            public int compare(AlertEvent foo, AlertEvent bar) {
                return TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER.compare(calcDisplayPath(foo), calcDisplayPath(bar));
            }
        }

        /**
         * Wraps one key with its priority and direction: the code's sign sets reverse and its
         * absolute value the priority. Example: -3 gives priority 3 with the key's order reversed.
         */
        private class SortWrapper implements Comparator<AlertEvent>, Comparable<SortWrapper> {

            Comparator<AlertEvent> delegate;
            int order;
            boolean reverse;

            private SortWrapper(Comparator<AlertEvent> delegate, int order) {
                this.delegate = delegate;
                this.reverse = order < 0;
                this.order = Math.abs(order);
            }

            public int compare(AlertEvent foo, AlertEvent bar) {
                int ret = delegate.compare(foo, bar);
                if (reverse) {
                    // Flips only the sign, mapping any negative to 1 and any positive to -1, so it
                    // works for comparators that return values other than -1, 0 and 1.
                    ret = ret < 0 ? 1 : ret > 0 ? -1 : 0;
                }
                return ret;
            }

            public int compareTo(SortWrapper o) {
                // Orders wrappers by priority alone, lower numbers first.
                return TypeUtilities.compareInts(order, o.order);
            }
        }
    } //end AlertSorter

    enum BlinkMode {
        Solid,
        Blink,
        Glow
    }

}
