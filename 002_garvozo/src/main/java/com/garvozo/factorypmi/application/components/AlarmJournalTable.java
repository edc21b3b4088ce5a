/*
 * Shows alarm journal events fetched from the gateway in a sortable Swing table, with a footer of
 * focus, details and filter buttons, a filter popup and an optional HTML notes area. Property
 * setters either schedule `startFetch` directly or call `bindModel.update()`, which schedules it
 * after a 250 ms coalescing delay. `startQuery` then runs `QueryAlarmJournal`, which builds an
 * `AlarmFilter` from the current fields, queries "Alarming.queryJournal" off the event thread and
 * passes each event through the `filterAlarm` extension function. `done()` then hands the result
 * to `updateAlarms` and the reversed `AlarmJournalModel`. The `querying` and `requery` flags make
 * sure only one query runs at a time. Table selection is turned into the public `selectedAlarms`
 * dataset and the notes text through the internal "_selectedAlarms" property event.
 */
package com.garvozo.factorypmi.application.components;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.factorypmi.application.components.alarm.AbstractAlarmTable;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilities;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.LoadingLabel;
import com.garvozo.ignition.client.util.gui.SelfDescribingCheckBox;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmFilterBuilder;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.PyAlarmEventImpl;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResultImpl;
import com.garvozo.ignition.common.alarming.query.conditions.EnumCondition;
import com.garvozo.ignition.common.gui.border.FieldBorder;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;
import com.garvozo.vision.api.client.components.touchscreen.TouchscreenMouseListener;
import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableHeader;
import com.jidesoft.grid.TableColumnChooserPopupMenuCustomizer;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableStyleProvider;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.plaf.synthetica.SyntheticaSortableTableHeaderUI;
import com.jidesoft.swing.JideToggleButton;
import com.palantir.ptoss.cinch.core.BindableModel;
import com.palantir.ptoss.cinch.core.Binding;
import com.palantir.ptoss.cinch.core.Bindings;
import com.palantir.ptoss.cinch.core.DefaultBindableModel;
import com.palantir.ptoss.cinch.core.ModelUpdate;
import com.palantir.ptoss.cinch.swing.Bound;
import com.palantir.ptoss.cinch.swing.BoundSelection;
import com.palantir.ptoss.cinch.swing.VisibleIf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers the antialias property as removed from this component's property set, with no renamed
 * properties.
 */
@PropertyAmendments(removals = @PropRemoved("antialias"), renames = {})
public class AlarmJournalTable extends AbstractAlarmTable implements BindableModel, ExtensibleComponent, LocaleListener {

    // Column order of the table model: model column N shows the property at index N, so
    // `getValueAt`, `getColumnName` and `getColumnClass` all index this list. It holds 13 entries,
    // starting with EventId, and the static list is shared by every instance.
    static List<AlarmProperty> COLUMNS = new ArrayList<AlarmProperty>();

    static {
        COLUMNS.add(CommonAlarmProperties.EventId);
        COLUMNS.add(CommonAlarmProperties.Source);
        COLUMNS.add(CommonAlarmProperties.DisplayPath);
        COLUMNS.add(CommonAlarmProperties.Name);
        COLUMNS.add(CommonAlarmProperties.EventTime);
        COLUMNS.add(CommonAlarmProperties.EventState);
        COLUMNS.add(CommonAlarmProperties.EventValue);
        COLUMNS.add(CommonAlarmProperties.Priority);
        COLUMNS.add(CommonAlarmProperties.IsSystemEvent);
        COLUMNS.add(CommonAlarmProperties.AckUser);
        COLUMNS.add(CommonAlarmProperties.AckNotes);
        COLUMNS.add(CommonAlarmProperties.State);
        COLUMNS.add(CommonAlarmProperties.Label);
    }

    // Internal property event fired by the selection listener. The constructor's listener turns it
    // into the public "selectedAlarms" event. `SelectionListenerForRowStyling` fires the same name
    // as a literal string, so both spellings must stay equal.
    private static final String SEL_ALMS = "_selectedAlarms";

    // `HIDDEN` means no notes area is added. The other four values are mapped to `BorderLayout`
    // sides by `locationToDock`, which throws for any other value when `initLayout` runs.
    public static final int HIDDEN = -1;
    public static final int SOUTH = 5;
    public static final int WEST = 7;
    public static final int NORTH = 1;
    public static final int EAST = 3;

    private final LoggerEx log = VisionModule.getLogger("Components.AlarmJournalTable");

    private JScrollPane tableScrollPane;
    private JPanel tableHolder;
    private AlarmJournalModel model;
    private FooterPanel footer;

    // Recreated on every `initLayout` call, but placed in the layout only when `notesAreaLocation`
    // is not `HIDDEN`. Its text is always HTML built by `setNotesAreaText`, or empty.
    private JLabel notesArea;
    private JPopupMenu focusPopupMenu;

    // At most one focus target drives the query. When both this and `focusOnPath` are set, the
    // path takes precedence in `QueryAlarmJournal` and in `getFocusFilterMessage`.
    private UUID focusOnEventId = null;
    private QualifiedPath focusOnPath = null;

    // Default keeps the notes area out of the layout. Changing it through `setNotesAreaLocation`
    // rebuilds the whole component.
    private int notesAreaLocation = HIDDEN;
    // Used as both the preferred width and the preferred height of the notes scroll pane, so the
    // BorderLayout side it docks on decides which dimension actually applies.
    private int notesAreaSize = 100;
    // Cached so the height survives `initLayout`, which builds a new table and applies this value
    // in `initTable`.
    private int rowHeight = 22;
    private Border notesAreaBorder = new FieldBorder();
    private Font notesAreaFont = new Font("Dialog", Font.PLAIN, 12);
    // A null start or end date is replaced at query time: the start becomes eight hours before now
    // and the end becomes now.
    private Date startDate;
    private Date endDate;
    // Milliseconds passed to `invokeWithTimeout`. The default of 60000 gives a 60 second limit,
    // and a new value only takes effect on the next query.
    private int readTimeout = 60000;
    // The "<auto>" value is sent to the gateway as an empty string, while any other name is passed
    // through unchanged.
    private String journalName = "<auto>";
    // Dataset of the last successful fetch. It stays null until the first query completes and
    // keeps its old value when a query fails.
    private Dataset alarms = null;
    private Dataset selectedAlarms;
    private boolean includeSystemEvents = true;
    private boolean includeActiveEvents = true;
    private boolean includeClearedEvents = true;
    private boolean includeAckedEvents = true;
    private boolean showTableHeader = true;
    // The search, source, display path and provider filters are comma-separated lists that
    // `QueryAlarmJournal` splits. Blank values add no condition.
    private String searchString = "";
    private String sourceFilter = "";
    private String displayPathFilter = "";
    private String providerFilter = "";

    // When the range equals the full lowest..highest span, no priority condition is added to the
    // filter and `getIsFiltered` ignores it.
    private AlarmPriority minPriority = AlarmPriority.lowest();
    private AlarmPriority maxPriority = AlarmPriority.highest();
    // Table layout preference string applied through `TableUtils.setTablePreferenceByName` when
    // the table is built and by the header's reset-columns item. In preview mode, column changes
    // write the live layout back into this field.
    private String defaultView = "11\t624\tEvent Time\t0\t2147483647\t15\t151\t160\tDisplay Path\t1\t2147483647\t15\t113\t122\tEvent State\t2\t2147483647\t15\t82\t91\tPriority\t3\t2147483647\t15\t61\t70\tAck'ed By\t4\t2147483647\t15\t75\t84\tEvent Value\t5\t2147483647\t15\t88\t97\t\t\t8\t9\t0\teventId\tSource Path\tDisplay Path\tEvent Time\tEvent State\tPriority\tisSystemEvent\tAck'ed By\t8\t0\tSource Path\tDisplay Path\tEvent Time\tEvent State\tPriority\tisSystemEvent\tAck'ed By\t7\t0\tEvent Time\tDisplay Path\tEvent State\tPriority\tisSystemEvent\tAck'ed By\t6\t0\tEvent Time\tEvent State\tDisplay Path\tPriority\tisSystemEvent\t8\t0\tEvent Time\tEvent State\tEvent Value\tDisplay Path\tPriority\tAck'ed By\tAck Notes\t7\t0\tEvent Time\tEvent State\tEvent Value\tDisplay Path\tPriority\tAck Notes\t7\t0\tEvent Time\tEvent State\tEvent Value\tDisplay Path\tName\tPriority\t7\t1\tEvent Time\tDisplay Path\tEvent State\tPriority\tAck'ed By\tEvent Value";

    // `initLayout` runs first because it creates the table, model and footer that later code and
    // listeners rely on. The instance field initializers declared further down, such as
    // `startFetch`, `bindModel` and `relatedEventListener`, have already run by this point.
    public AlarmJournalTable() {
        initLayout();

        // Default row styles keyed on expressions over the `isSystemEvent` and `eventState`
        // columns. System events get a white background, and Active, Clear and Ack events each get
        // their own background tint with black text and no blinking.
        setRowStyles(DatasetBuilder.newBuilder().colNames("condition", "foreground", "background", "font", "blink", "blinkForeground", "blinkBackground", "blinkFont")
                .colTypes(String.class, Color.class, Color.class, Font.class, Boolean.class, Color.class, Color.class, Font.class)
                .addRow("{isSystemEvent}", Color.BLACK, Color.WHITE, null, false, null, null, null)
                .addRow("{eventState}='Active'", Color.BLACK, TypeUtilities.toColor("#FFE8E8"), null, false, null, null, null)
                .addRow("{eventState}='Clear'", Color.BLACK, TypeUtilities.toColor("#E8E8FF"), null, false, null, null, null)
                .addRow("{eventState}='Ack'", Color.BLACK, TypeUtilities.toColor("#E8FFE8"), null, false, null, null, null)
                .build());

        // Rebuilds the public selection state whenever the internal selection event fires. The
        // selected events go into a dataset, and their notes go to the notes area when it is
        // shown.
        addPropertyChangeListener(SEL_ALMS, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Single selection mode means this list holds zero or one event.
                List<AlarmEvent> alarms = selectedAlarms();


                // Used only as a dataset builder. With no selection it yields an empty dataset
                // rather than null.
                AlarmQueryResultImpl dsBuilder = new AlarmQueryResultImpl(false);
                // Stays null when nothing is selected, which makes `setNotesAreaText` clear the
                // label. When the notes area is hidden the list stays empty, which also clears it.
                ArrayList<AlarmDisplayNote> display = null;

                if (alarms.size() > 0) {
                    display = new ArrayList<AlarmDisplayNote>();
                    for (AlarmEvent event : alarms) {
                        dsBuilder.add(event);

                        if (notesAreaLocation != HIDDEN) {
                            String n = getEventDataNote(event);

                            String displayPathOrSource = event.getDisplayPathOrSource();

                            display.add(new AlarmDisplayNote(displayPathOrSource, n));
                        }
                    }

                }

                setNotesAreaText(display);

                // `old` is captured before reassignment so listeners receive the previous dataset
                // alongside the new one.
                Dataset old = selectedAlarms;
                selectedAlarms = dsBuilder.getDataset();
                firePropertyChange("selectedAlarms", old, selectedAlarms);

            }
        });
    }

    // Returns the note from the event's latest stage. Acknowledged events use `AckNotes` from the
    // ack data, cleared events use `Notes` from the cleared data, and other events use `Notes`
    // from the active data. For example, an event that is both cleared and acknowledged yields its
    // ack notes. A missing data object yields "".
    public String getEventDataNote(AlarmEvent event) {
        EventData eData;
        CommonAlarmProperties<String> noteType;
        if (event.isAcked()) {
            eData = event.getAckData();
            noteType = CommonAlarmProperties.AckNotes;
        }
        else if (event.isCleared()) {
            eData = event.getClearedData();
            noteType = CommonAlarmProperties.Notes;
        }
        else {
            eData = event.getActiveData();
            noteType = CommonAlarmProperties.Notes;
        }

        return eData == null ? "" : eData.get(noteType);
    }

    // Rebuilds every child from scratch: a new model, table, scroll pane, footer and notes label.
    // It is called from the constructor and from the notes-area setters. The selection state is
    // reset and a fetch is scheduled, because the new model starts empty.
    private void initLayout() {
        // Without this, repeated calls would stack a second table and notes panel inside the
        // component.
        removeAll();

        // The model must exist before `initTable` wraps it and before `FooterPanel` registers its
        // count listener on it.
        model = new AlarmJournalModel();
        initTable();

        tableScrollPane = new JScrollPane(this.table);
        tableScrollPane.getViewport().setBackground(tableBackground);

        tableHolder = new JPanel(new BorderLayout());
        tableHolder.add(tableScrollPane, "Center");

        // Built after `initTable` because its constructor registers listeners on
        // `table.getSelectionModel()` and on `model`.
        footer = new FooterPanel();

        initSliderUi(tableHolder, footer);
        setPreferredSize(new Dimension(500,400));

        notesArea = new NotesTextLabel();
        notesArea.setBackground(Color.WHITE);
        notesArea.setFont(notesAreaFont);

        // `locationToDock` throws `IllegalArgumentException` here for any value other than
        // `HIDDEN` or the four side constants.
        if (notesAreaLocation != HIDDEN) {
            JComponent notesAreaPanel = new JScrollPane(notesArea);
            notesAreaPanel.setBorder(notesAreaBorder);

            if (!isHorizontal(notesAreaLocation)) {
                notesAreaPanel.setPreferredSize(new Dimension(notesAreaSize, notesAreaSize));
            }
            else {
                notesAreaPanel.setPreferredSize(new Dimension(notesAreaSize, notesAreaSize));
            }

            add(notesAreaPanel, locationToDock(notesAreaLocation));
            revalidate();
            repaint();
        }

        // Cleared because the new table has no selection. No property event is fired for this
        // reset.
        selectedAlarms = null;

        // The coalescing helper merges this request with any other pending `startFetch` calls, so
        // a constructor followed by several setters produces one fetch.
        EDTUtil.coalescingInvokeLater(startFetch);
    }

    // Scrollable label that tracks the viewport width but not its height. HTML text therefore
    // wraps to the visible width and scrolls vertically, 1 pixel per unit step and 25 pixels per
    // block step.
    private class NotesTextLabel extends JLabel implements Scrollable {
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 1;
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 25;
        }

        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

    // Translates the public location constants into `BorderLayout` constraint strings, for example
    // `EAST` (3) becomes `BorderLayout.EAST`.
    private static String locationToDock(int loc) {
        switch (loc) {
            case NORTH:
                return BorderLayout.NORTH;
            case EAST:
                return BorderLayout.EAST;
            case SOUTH:
                return BorderLayout.SOUTH;
            case WEST:
                return BorderLayout.WEST;
            default:
                throw new IllegalArgumentException("illegal location: " + loc);
        }
    }

    private static boolean isHorizontal(int loc) {
        return loc == SOUTH || loc == NORTH;
    }

    // Returns a new empty list or a fixed-size single-element list, so callers must not add to the
    // result.
    protected List<AlarmEvent> selectedAlarms() {
        AlarmEvent selEvent = getSelectedEvent();
        return selEvent == null ? new ArrayList<AlarmEvent>() : Arrays.asList(selEvent);
    }

    // The footer recomputes its action enablement, so disabling the component also disables the
    // focus, details and filter controls.
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        footer.setEnabled(enabled);
    }

    // Installing a fresh renderer is what makes the grid repaint its cells with the new language,
    // as the existing comment notes. The footer and any open filter panel retranslate their own
    // texts.
    @Override
    public void localeChanged(Locale newLocale) {
        super.localeChanged(newLocale);
        footer.localeChanged(newLocale);
        //Replacing the renderer forces the JIDE grid to refresh
        table.setDefaultCellRenderer(new TranslatableCellRenderer());
    }

    // BIND
    private final DefaultBindableModel bindModel = new DefaultBindableModel() {
        @Override
        public void update() {
            super.update();
            EDTUtil.coalescingInvokeLater(startFetch, 250); // schedule a new fetch
        }
    };

    // The three `BindableModel` methods delegate to `bindModel`, letting the `FilterPanel`
    // bindings treat the component itself as their model.
    public void bind(Binding toBind) { bindModel.bind(toBind); }
    public void unbind(Binding toUnbind) { bindModel.unbind(toUnbind); }
    public <T extends Enum<T> & ModelUpdate> void modelUpdated(T... changed) { bindModel.modelUpdated(changed); }

    // Builds the JIDE sortable table. The header's `updateUI` is overridden so it always installs
    // the Synthetica header UI, even when the look and feel is updated later.
    private void initTable() {
        table = new SortableTable(model) {
            @Override
            protected JTableHeader createDefaultTableHeader() {
                return new SortableTableHeader(this) {
                    @Override
                    public void updateUI() {
                        setUI(new SyntheticaSortableTableHeaderUI());
                    }
                };
            }
        };

        // Draws an outline around the selected row, since the grid lines are turned off on the
        // next lines.
        table.setTableStyleProvider(new SelectionRectangleStyleProvider());
        table.setShowGrid(false);
        table.setIntercellSpacing(new Dimension(0,0));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setRowHeight(rowHeight);
        table.setDefaultCellRenderer(new TranslatableCellRenderer());
        // The library's default header renderer is wrapped rather than replaced, so header look
        // stays the same and only the text is translated.
        TableCellRenderer defaultHeaderRenderer = table.getTableHeader().getDefaultRenderer();
        table.getTableHeader().setDefaultRenderer(new TranslatableHeaderRenderer(defaultHeaderRenderer));

        // Feeds the selection chain: row change, then "_selectedAlarms", then the public
        // `selectedAlarms` dataset and the notes text.
        this.table.getSelectionModel().addListSelectionListener(relatedEventListener);

        // The popup check runs on both press and release because platforms differ on which of the
        // two reports `isPopupTrigger()`.
        table.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            public void mouseClicked(MouseEvent e) {
                maybeDoClicked(e);
            }

            private void maybeShowPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {

                    Point whereClicked = e.getPoint();

                    int rowClicked = table.rowAtPoint(whereClicked);
                    // The view row under the pointer is converted with the inherited
                    // `getActualRow` before indexing the model, because sorting reorders view
                    // rows.
                    int whichRow = getActualRow(rowClicked);

                    List<PyAlarmEventImpl> pyEventList = new LinkedList<PyAlarmEventImpl>();
                    pyEventList.add(new PyAlarmEventImpl(model.getAlarmAt(whichRow)));

                    // Calls the `createPopupMenu` extension function with a one-element event list
                    // and a default of null. A menu is shown only when the function returns one.
                    WindowUtilities.JyPopupMenu popupMenu = ExtensionFunction.invoke(AlarmJournalTable.this, log,
                            "createPopupMenu", WindowUtilities.JyPopupMenu.class, null, pyEventList);

                    if (popupMenu != null) {
                        popupMenu.show(e, e.getX(), e.getY());
                    }

                }
            }

            private void maybeDoClicked(MouseEvent e) {
                // Only double clicks that land on a row invoke `onDoubleClicked`. Clicks below the
                // last row give `rowAtPoint` -1 and are ignored.
                if (e.getClickCount() == 2 && table.rowAtPoint(e.getPoint()) >= 0) {
                    Point whereClicked = e.getPoint();

                    int whichRow = getActualRow(table.rowAtPoint(whereClicked));

                    PyAlarmEventImpl pyAlarmEvent = new PyAlarmEventImpl(model.getAlarmAt(whichRow));

                    ExtensionFunction.invoke(AlarmJournalTable.this, log, "onDoubleClicked", Void.class, null, pyAlarmEvent);
                }

            }

        });

        // Applies the configured column layout to the new table, which `initLayout` rebuilds on
        // every call.
        TableUtils.setTablePreferenceByName(table, defaultView);

        // Adds the library's auto-resize and column-chooser items to the header popup. The
        // chooser's reset item is swapped so that it restores `defaultView` instead of the
        // library's own reset.
        TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(table);
        installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());
        installer.addTableHeaderPopupMenuCustomizer(new TableColumnChooserPopupMenuCustomizer() {
            @Override
            public void customizePopupMenu(JTableHeader header, final JPopupMenu popup, int clickingColumn) {
                super.customizePopupMenu(header, popup, clickingColumn);
                for (Component comp : popup.getComponents()) {
                    // The reset item is found by its component name. Its original label text is
                    // kept for the replacement action.
                    if (comp instanceof JMenuItem && "TableColumnChooser.resetColumns".equals(comp.getName())) {
                        Object actionName = ((JMenuItem) comp).getAction().getValue(Action.NAME);
                        ((JMenuItem) comp).setAction(new AbstractAction("" + actionName) {
                            private static final long serialVersionUID = -5281242831413083180L;

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // Logs the current layout string at debug level before it is
                                // overwritten by the default.
                                log.debug(TableUtils.getTablePreferenceByName(table));
                                TableUtils.setTablePreferenceByName(table, defaultView);
                            }
                        });
                    }
                }
            }
        });

        // In preview mode, any column add, remove, move or width change copies the live layout
        // into `defaultView`. Calls are coalesced, so dragging a column produces one update.
        table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            public void columnSelectionChanged(ListSelectionEvent e) {
            }
            public void columnRemoved(TableColumnModelEvent e) {
                update();
            }
            public void columnMoved(TableColumnModelEvent e) {
                update();
            }
            public void columnMarginChanged(ChangeEvent e) {
                update();
            }
            public void columnAdded(TableColumnModelEvent e) {
                update();
            }
            private void update() {
                if (FPMISystem.getMode() == FPMISystem.Mode.PREVIEW) {
                    EDTUtil.coalescingInvokeLater(updateDefaultView);
                }
            }
            private final Runnable updateDefaultView = new Runnable() {
                public void run() {
                    // Passes false so the layout is stored but not reapplied. Reapplying would
                    // fire more column-model events and schedule this runnable again.
                    setDefaultView(TableUtils.getTablePreferenceByName(table), false);
                }
            };
        });

        // have to be sure this gets done no matter who calls to set the scroll pane in
        // what order
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (tableHolder != null && tableHolder.getComponentCount() > 0
                    && tableHolder.getComponent(0) instanceof JScrollPane) {
                    JScrollPane scrollPane = (JScrollPane) tableHolder.getComponent(0);
                    if (scrollPane.getColumnHeader() != null) {
                        scrollPane.getColumnHeader().setVisible(showTableHeader);
                    }
                }

                syncTableFont();
            }
        });
    }

    public void setTableBackground(Color tableBackground) {
        super.setTableBackground(tableBackground);
        this.tableScrollPane.getViewport().setBackground(tableBackground);
    }

    // Created by an instance field initializer, which runs before the constructor body calls
    // `initTable`, so it is non-null when registered.
    private SelectionListenerForRowStyling relatedEventListener = new SelectionListenerForRowStyling();

    // Remembers the previously selected view row so the "_selectedAlarms" event can carry both the
    // old and the new event. Intermediate adjusting events are skipped, so one user selection
    // fires one event.
    private class SelectionListenerForRowStyling implements ListSelectionListener {
        int oldRow = -1;

        public void valueChanged(ListSelectionEvent e) {
            // Read before the adjusting check, but only used and stored once adjustment has
            // finished.
            int newRow = table.getSelectedRow();
            if (!e.getValueIsAdjusting()) {
                // -1 stands for no selection and maps to a null event instead of a row lookup.
                AlarmEvent oldRowEvent = (oldRow == -1) ? null : viewRowToAlarm(oldRow);
                AlarmEvent newRowEvent = (newRow == -1) ? null : viewRowToAlarm(newRow);

                oldRow = newRow;

                firePropertyChange("_selectedAlarms", oldRowEvent, newRowEvent);
            }
        }
    }

    private AlarmEvent getSelectedEvent() {
        int selected = table.getSelectedRow();
        if (selected != -1) {
            return viewRowToAlarm(selected);
        }
        else {
            return null;
        }
    }

    // Draws the selection outline as three cell pieces: the first column gets top, bottom and left
    // edges, middle columns get top and bottom, and the last column gets top, bottom and right.
    // Together they read as one rectangle around the row.
    private class SelectionRectangleStyleProvider implements TableStyleProvider {
        CellStyle[] selected = new CellStyle[3];
        CellStyle[] related = new CellStyle[3];

        Color color;
        int size;

        /**
         * Styles are cached and rebuilt only when `selectionColor` or `selectionThickness` has
         * changed since the last build. For example, a thickness of 2 gives the first cell
         * `MatteBorder(2, 2, 2, 0)`.
         */
        private void initStyle() {
            if (!TypeUtilities.equals(color, selectionColor) || !TypeUtilities.equals(size, selectionThickness)) {
                color = selectionColor;
                size = selectionThickness;

                selected[0] = new CellStyle();
                selected[0].setOverlayBorder(new MatteBorder(size, size, size, 0, selectionColor));

                selected[1] = new CellStyle();
                selected[1].setOverlayBorder(new MatteBorder(size, 0, size, 0, selectionColor));

                selected[2] = new CellStyle();
                selected[2].setOverlayBorder(new MatteBorder(size, 0, size, size, selectionColor));

                related[0] = new CellStyle();
                related[0].setOverlayBorder(new MatteBorder(size, size, size, 0, Color.GRAY));

                related[1] = new CellStyle();
                related[1].setOverlayBorder(new MatteBorder(size, 0, size, 0, Color.GRAY));

                related[2] = new CellStyle();
                related[2].setOverlayBorder(new MatteBorder(size, 0, size, size, Color.GRAY));
            }
        }

        /**
         * Selected rows get the selection pieces. Every other path ends by returning null, which
         * leaves the table's normal cell styling.
         */
        public CellStyle getCellStyleAt(JTable t, int row, int col) {
            initStyle();

            if (table.isRowSelected(row)) {
                return pick(selected, col);
            }

            int selected = table.getSelectedRow();
            if (selected != -1) {
                AlarmEvent selectedEvent = viewRowToAlarm(selected);
                UUID id = selectedEvent.get(CommonAlarmProperties.EventId);
                AlarmEvent thisEvent = viewRowToAlarm(row);
                if (id != null && id.equals(thisEvent.get(CommonAlarmProperties.EventId))) {
                }
            }

            return null;
        }

        /**
         * Chooses a piece by column position. With 5 columns, col 0 gives the left piece, col 4
         * the right piece and cols 1 to 3 the middle piece. In a one-column table, col 0 always
         * gets the left piece.
         */
        private CellStyle pick(CellStyle[] style, int col) {
            if (col == 0) return style[0];
            else if (col == table.getColumnCount() - 1) return style[2];
            else return style[1];
        }
    }

    public Date getStartDate() {
        return startDate;
    }

    // The date setters schedule a fetch straight away rather than through `bindModel`, so there is
    // no 250 ms delay.
    public void setStartDate(Date startDate) {
        Date old = this.startDate;
        this.startDate = startDate;
        firePropertyChange("startDate", old, startDate);
        EDTUtil.coalescingInvokeLater(startFetch);
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        Date old = this.endDate;
        this.endDate = endDate;
        firePropertyChange("endDate", old, endDate);
        EDTUtil.coalescingInvokeLater(startFetch);
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    // Stored only. The value is read by the next `doInBackground` and does not trigger a refetch.
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    // True when any of these differs from its default: non-blank search, any include flag off,
    // non-blank source or display path filter, or a narrowed priority range. The provider filter,
    // date range and focus are not part of this check.
    public boolean getIsFiltered() { // have to expose the getter
        boolean isFiltered = StringUtils.isNotBlank(getSearchString());
        isFiltered = isFiltered || !isIncludeSystemEvents();
        isFiltered = isFiltered || !isIncludeAckedEvents();
        isFiltered = isFiltered || !isIncludeActiveEvents();
        isFiltered = isFiltered || !isIncludeClearedEvents();
        isFiltered = isFiltered || StringUtils.isNotBlank(getSourceFilter());
        isFiltered = isFiltered || StringUtils.isNotBlank(getDisplayPathFilter());
        isFiltered = isFiltered || !getMinPriority().equals(AlarmPriority.lowest());
        isFiltered = isFiltered || !getMaxPriority().equals(AlarmPriority.highest());
        return isFiltered;
    }

    // No-op setter: `isFiltered` is derived from the other filter properties, and the value passed
    // in is ignored.
    public void setIsFiltered(boolean isFiltered) {
        // don't worry about it; we have to have it for the
        // binding to editor to render, but we shouldn't be editable
    }


    public String getJournalName() {
        return journalName;
    }

    // Fires "journalName" and schedules an immediate fetch against the newly named journal.
    public void setJournalName(String journalName) {
        String old = this.journalName;
        this.journalName = journalName;
        firePropertyChange("journalName", old, journalName);
        EDTUtil.coalescingInvokeLater(startFetch);
    }

    public String getDefaultView() {
        return defaultView;
    }

    // The public setter applies the layout to the table at once. The private overload with
    // `update` false only stores it, which the preview column listener relies on.
    public void setDefaultView(String defaultView) {
        setDefaultView(defaultView, true);
    }

    private void setDefaultView(String defaultView, boolean update) {
        this.defaultView = defaultView;
        if (update) {
            TableUtils.setTablePreferenceByName(table, defaultView);
        }
    }

    public boolean isIncludeSystemEvents() {
        return includeSystemEvents;
    }

    // Every filter setter follows the same order. It captures `isFiltered` before the change,
    // stores the value, schedules a delayed fetch through `bindModel`, fires the property, then
    // fires "isFiltered" with the before and after values. For example, turning system events off
    // with no other filters fires isFiltered false→true.
    public void setIncludeSystemEvents(boolean includeSystemEvents) {
        boolean oldValue = this.includeSystemEvents;

        boolean wasFiltered = getIsFiltered();
        this.includeSystemEvents = includeSystemEvents;
        bindModel.update();
        firePropertyChange("includeSystemEvents", oldValue, this.includeSystemEvents);

        firePropertyChange("isFiltered", wasFiltered, getIsFiltered());
    }

    public boolean isIncludeActiveEvents() {
        return includeActiveEvents;
    }

    public void setIncludeActiveEvents(boolean includeActiveEvents) {
        boolean oldValue = this.includeActiveEvents;

        boolean wasFiltered = getIsFiltered();
        this.includeActiveEvents = includeActiveEvents;
        bindModel.update();
        firePropertyChange("includeActiveEvents", oldValue, this.includeActiveEvents);

        firePropertyChange("isFiltered", wasFiltered, getIsFiltered());
    }

    public boolean isIncludeClearedEvents() {
        return includeClearedEvents;
    }


    public void setIncludeClearedEvents(boolean includeClearEvents) {
        boolean oldValue = this.includeClearedEvents;

        boolean wasFiltered = getIsFiltered();
        this.includeClearedEvents = includeClearEvents;
        bindModel.update();
        firePropertyChange("includeClearedEvents", oldValue, this.includeClearedEvents);

        firePropertyChange("isFiltered", wasFiltered, getIsFiltered());
    }

    public boolean isIncludeAckedEvents() {
        return includeAckedEvents;
    }

    public void setIncludeAckedEvents(boolean includeAckedEvents) {
        boolean oldValue = this.includeAckedEvents;

        boolean wasFiltered = getIsFiltered();
        this.includeAckedEvents = includeAckedEvents;
        bindModel.update();
        firePropertyChange("includeAckedEvents", oldValue, this.includeAckedEvents);

        firePropertyChange("isFiltered", wasFiltered, getIsFiltered());
    }

    public boolean isShowTableHeader() {
        return showTableHeader;
    }

    // Assumes the scroll pane built by `initLayout` is the holder's first child. The column header
    // can still be null before the table is attached to it.
    public void setShowTableHeader(boolean showTableHeader) {
        this.showTableHeader = showTableHeader;

        JScrollPane jsp = (JScrollPane) tableHolder.getComponent(0);
        if (jsp.getColumnHeader() != null) {
            jsp.getColumnHeader().setVisible(showTableHeader);
        }
    }

    public String getSourceFilter() {
        return sourceFilter;
    }

    public void setSourceFilter(String sourceFilter) {
        String oldValue = this.sourceFilter;

        boolean wasFiltered = getIsFiltered();
        this.sourceFilter = sourceFilter;
        bindModel.update();
        firePropertyChange("sourceFilter", oldValue, this.sourceFilter);

        firePropertyChange("isFiltered", wasFiltered, getIsFiltered());
    }

    public String getProviderFilter() {
        return providerFilter;
    }

    // Entries equal to "." are resolved to the default tag provider when the query is built.
    // Changing this value does not change `isFiltered`.
    public void setProviderFilter(String providerFilter) {
        String oldValue = this.providerFilter;

        boolean wasFiltered = getIsFiltered();
        this.providerFilter = providerFilter;
        bindModel.update();
        firePropertyChange("providerFilter", oldValue, this.providerFilter);

        firePropertyChange("isFiltered", wasFiltered, getIsFiltered());
    }

    public String getDisplayPathFilter() {
        return displayPathFilter;
    }

    public void setDisplayPathFilter(String displayPathFilter) {
        String oldValue = this.displayPathFilter;

        boolean wasFiltered = getIsFiltered();
        this.displayPathFilter = displayPathFilter;
        bindModel.update();
        firePropertyChange("displayPathFilter", oldValue, this.displayPathFilter);

        firePropertyChange("isFiltered", wasFiltered, getIsFiltered());
    }

    public AlarmPriority getMinPriority() {
        return minPriority;
    }

    // Integer views of the priority bounds, for bindings that work with numbers rather than
    // `AlarmPriority` values.
    public int getMinimumPriority() {
        return minPriority.getIntValue();
    }

    public void setMinPriority(AlarmPriority minPriority) {
        AlarmPriority oldValue = this.minPriority;

        boolean wasFiltered = getIsFiltered();
        this.minPriority = minPriority;
        bindModel.update();
        firePropertyChange("minPriority", oldValue, this.minPriority);

        firePropertyChange("isFiltered", wasFiltered, getIsFiltered());
    }
    // Values outside the lowest..highest integer range are silently ignored: no field change and
    // no property event. The same rule holds for `setMaximumPriority`.
    public void setMinimumPriority(int val) {
        if (val >= AlarmPriority.lowest().getIntValue() && val <= AlarmPriority.highest().getIntValue()) {
        setMinPriority(AlarmPriority.fromIntValue(val));
        }
    }

    public AlarmPriority getMaxPriority() {
        return maxPriority;
    }

    public int getMaximumPriority() {
        return maxPriority.getIntValue();
    }

    public void setMaxPriority(AlarmPriority maxPriority) {
        AlarmPriority oldValue = this.maxPriority;

        boolean wasFiltered = getIsFiltered();
        this.maxPriority = maxPriority;
        bindModel.update();
        firePropertyChange("maxPriority", oldValue, this.maxPriority);

        firePropertyChange("isFiltered", wasFiltered, getIsFiltered());
    }
    public void setMaximumPriority(int val) {
        if (val >= AlarmPriority.lowest().getIntValue() && val <= AlarmPriority.highest().getIntValue()) {
        setMaxPriority(AlarmPriority.fromIntValue(val));
        }
    }

    public String getSearchString() {
        return searchString;
    }

    // Comma-separated terms, each matched as a substring of the source or display path when the
    // query is built.
    public void setSearchString(String search) {
        String oldValue = searchString;

        boolean wasFiltered = getIsFiltered();
        this.searchString = search;
        bindModel.update();
        firePropertyChange("searchString", oldValue, this.searchString);

        firePropertyChange("isFiltered", wasFiltered, getIsFiltered());
    }

    @Override
    public int getRowHeight() {
        return this.rowHeight;
    }

    // The cached value is stored before calling the parent setter, so `getRowHeight` and the
    // rebuilt table after `initLayout` agree.
    @Override
    public void setRowHeight(int newHeight) {
        this.rowHeight = newHeight;
        super.setRowHeight(newHeight);
    }

    public Dataset getAlarms() {
        return alarms;
    }

    // Assigns without firing an event. The next completed fetch replaces the value in
    // `updateAlarms`.
    public void setAlarms(Dataset alarms) {
        this.alarms = alarms;
    }

    public Dataset getSelectedAlarms() {
        return selectedAlarms;
    }

    // Ignores writes because the value is always derived from the table selection.
    public void setSelectedAlarms(Dataset value) {
        /*no-op*/
    }

    public int getNotesAreaLocation() {
        return notesAreaLocation;
    }

    // The notes location, size and border setters rebuild the whole layout. That means a new table
    // with no selection, an empty model and a fresh fetch.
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

    public Border getNotesAreaBorder() {
        return notesAreaBorder;
    }

    public void setNotesAreaBorder(Border notesAreaBorder) {
        this.notesAreaBorder = notesAreaBorder;
        initLayout();
    }

    public Font getNotesAreaFont() {
        return notesAreaFont;
    }

    // Only restyles the current label. The stored font is also applied to the label that the next
    // `initLayout` creates.
    public void setNotesAreaFont(Font notesAreaFont) {
        this.notesAreaFont = notesAreaFont;
        notesArea.setFont(notesAreaFont);
    }

    // The selected event is captured before the model swap because view row indices point at
    // different events once the new data is installed.
    private void updateAlarms(AlarmQueryResult result) {
        int selectedRow = table.getSelectedRow();
        AlarmEvent alarm = null;
        if (selectedRow != -1) {
            alarm = viewRowToAlarm(selectedRow);
        }

        Dataset old = alarms;
        alarms = result.getDataset();
        model.update(result);
        firePropertyChange("alarms", old, alarms);

        if (alarm != null) {
            // Queued so reselection runs after the current event finishes processing the model's
            // data-changed notification.
            EventQueue.invokeLater(new ReSelect(alarm));
        }
    }

    // Restores selection of an event after a reload. `findAlarm` locates it with `indexOf`, which
    // relies on `AlarmEvent` equality. The model row is converted to a visual row through the
    // inherited sortable wrapper. If the event is gone, nothing is selected.
    private class ReSelect implements Runnable {
        AlarmEvent alarm;

        ReSelect(AlarmEvent alarm) {
            this.alarm = alarm;
        }

        public void run() {
            int modelRow = model.findAlarm(alarm);
            if (modelRow != -1) {
                int row = getSortable().getVisualRowAt(modelRow);
                table.getSelectionModel().setSelectionInterval(row, row);
            }
        }
    }

    protected void onStartup() {
        super.onStartup();
    }

    // do fetch
    private final Runnable startFetch = new Runnable() {
        public void run() {
            if (context != null) {
                table.clearSelection();
                startQuery();
            }
        }
    };

    // task is running
    boolean querying = false;

    // a fetch was requested while the previous one was still running
    boolean requery = false;

    // Runs at most one query at a time. Requests made while a query runs only set `requery`, so
    // three filter changes during one query lead to a single follow-up query. That follow-up uses
    // the latest settings, because the filter is built when the worker is constructed.
    private void startQuery() {
        if (querying) {
            requery = true;
        }
        else {
            querying = true;
            requery = false;
            footer.loading.setVisible(true);
            new QueryAlarmJournal().execute();
        }
    }

    private boolean isAlarmFocused = false;

    public boolean isAlarmFocused(){
        return isAlarmFocused;
    }

    // Prefers the path focus and shows its "tag" component when the path has one, otherwise the
    // whole path. With only an event-ID focus it shows the ID. Without any focus it returns "",
    // which is what the filter panel's bound label shows.
    public String getFocusFilterMessage() {
        if (focusOnPath != null) {
            String tagPath;
            if (focusOnPath.hasPathComponent("tag")) {
                tagPath = focusOnPath.getPathComponent("tag");
            }
            else {
                tagPath = focusOnPath.toString();
            }
            return BundleUtil.i18n("fpmi.Components.AlarmJournalTable.FocusedOn", tagPath);
        }
        else if (focusOnEventId != null) {
            String eventId = focusOnEventId.toString();
            return BundleUtil.i18n("fpmi.Components.AlarmJournalTable.FocusedOn", eventId);
        }
        return "";
    }

    // The constructor runs inside `startQuery` and fixes the journal name and the complete filter
    // from the component's current fields. Later changes therefore only affect the next query.
    private class QueryAlarmJournal extends SwingWorker<AlarmQueryResult,Void> {

        String journal;
        AlarmFilter filter;

        public QueryAlarmJournal() {
            journal = journalName;
            if ("<auto>".equals(journal)) {
                journal = "";
            }

            Date startDate = AlarmJournalTable.this.startDate;
            Date endDate = AlarmJournalTable.this.endDate;

            AlarmFilterBuilder builder = new AlarmFilterBuilder();
            // Default window: at 14:00 with no dates set, the query covers 06:00 to 14:00. The end
            // is computed anew for every query, so refreshes move the window forward.
            if (startDate == null) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.HOUR_OF_DAY, -8);
                startDate = cal.getTime();
            }
            if (endDate == null) {
                endDate = new Date();
            }

            builder.betweenDates(startDate, endDate);
            builder.includeSystem(includeSystemEvents);

            // A path focus outranks an event-ID focus, and either one replaces the source, display
            // path and provider filters. Search text, priority range, system-event and state
            // conditions still apply while focused.
            if (focusOnPath != null) {
                builder.sourceFilter(Collections.singletonList(focusOnPath));
            }
            else if (focusOnEventId != null) {
                builder.eventIdFilter(focusOnEventId.toString(), ComparisonOperator.Equal);
            }
            else { // apply these filters only when focused is off
                if (StringUtils.isNotBlank(sourceFilter)) {
                    // Splitting on a char drops empty tokens but does not trim them, so "a,,b"
                    // becomes ["a", "b"] and " a" keeps its leading space.
                    String[] filterStrings = StringUtils.split(sourceFilter, ',');
                    builder.sourceFilter(filterStrings);
                }

                if (StringUtils.isNotBlank(displayPathFilter)) {
                    String[] filterStrings = StringUtils.split(displayPathFilter, ',');
                    builder.displayPathThenSourceFilter(filterStrings);
                }

                if (StringUtils.isNotBlank(providerFilter)) {
                   // Only the "." comparison is trimmed; other entries keep their whitespace. For
                   // example, "., north" becomes [default provider name, " north"].
                   String[] filterStrings = StringUtils.split(providerFilter,",");
                   if (filterStrings != null) {
                       for (int i = 0; i < filterStrings.length; i++) {
                           if (".".equals(filterStrings[i].trim())) {
                               filterStrings[i] = getAppContext().getDefaultTagProviderName();
                           }
                       }
                   }

                   builder.providerFilter(filterStrings);
                }
            }

            // Each term is trimmed and wrapped in wildcards, matched against source or display
            // path. For example, "pump, tank" becomes the patterns "*pump*" and "*tank*".
            if (StringUtils.isNotBlank(searchString)) {
                String[] filterStrings = StringUtils.split(searchString, ',');
                List<Path> paths = new ArrayList<Path>(filterStrings.length);
                for (String s : filterStrings) {
                    StringPath path = StringPath.parse(String.format("*%s*", StringUtils.trim(s)));
                    paths.add(path);
                }
                builder.sourceOrDisplayPath(paths);
            }

            // A priority condition is added only when at least one bound is narrower than the full
            // range.
            if (minPriority.compareTo(AlarmPriority.lowest()) > 0
                    || maxPriority.compareTo(AlarmPriority.highest()) < 0) {
                builder.priority_between(minPriority, maxPriority);
            }

            builder.allowShelved();
            builder.includeData();
            filter = builder.build();

            // The state condition is ANDed onto the built filter, so it limits results together
            // with every condition above.
            List<AlarmState> states = getAlarmStates(includeActiveEvents, includeClearedEvents, includeAckedEvents);
            filter.and(AlarmFilter.STATE, new EnumCondition<AlarmState>(states.toArray(new AlarmState[states.size()])));
        }

        /**
         * Maps the checkboxes onto alarm states. "Acked" covers both active-acked and clear-acked,
         * "cleared" covers only clear-unacked, and "active" covers only active-unacked. With only
         * cleared and acked checked, the list is [ActiveAcked, ClearAcked, ClearUnacked].
         */
        private List<AlarmState> getAlarmStates(boolean includeActive, boolean includeCleared, boolean includeAcked) {
            List<AlarmState> states = new ArrayList<AlarmState>();
            if (includeAcked) {
                states.add(AlarmState.ActiveAcked);
                states.add(AlarmState.ClearAcked);
            }
            if (includeCleared) {
                states.add(AlarmState.ClearUnacked);
            }
            if (includeActive) {
                states.add(AlarmState.ActiveUnacked);
            }
            return states;
        }

        /**
         * Runs off the event thread. It sends the journal name and filter to
         * "Alarming.queryJournal" with `readTimeout` in milliseconds. A timeout or remote failure
         * surfaces as an exception that `done()` handles.
         */
        @Override
        protected AlarmQueryResult doInBackground() throws Exception {
            AlarmQueryResult result = (AlarmQueryResult)GatewayConnectionManager.getInstance().getGatewayInterface()
                .invokeWithTimeout("Alarming.queryJournal", readTimeout, new Serializable[] {journal, filter});

            // keep only the events accepted by the filterAlarm extension function:
            List<AlarmEvent> temp = new LinkedList<AlarmEvent>(result);
            // The events are copied out and the same result object is refilled, so it keeps its
            // own type and dataset handling while holding only the accepted events.
            result.clear();

            // `Collections2.filter` returns a lazy view, so the `filterAlarm` script runs once per
            // event during `addAll`, still on the background thread. Without an extension function
            // the default `TRUE` keeps every event.
            Collection<AlarmEvent> filteredEvents = Collections2.filter(temp, new Predicate<AlarmEvent>() {
                public boolean apply(AlarmEvent anEvent) {
                    PyAlarmEventImpl pyEvent = new PyAlarmEventImpl(anEvent);
                    boolean show = ExtensionFunction.invoke(AlarmJournalTable.this, log,
                            "filterAlarm", Boolean.class, Boolean.TRUE, pyEvent);
                    return show ;
                }
            });

            result.addAll(filteredEvents);

            return result;
        }

        /**
         * Runs on the event thread. `get()` rethrows any background failure. In that case the
         * table keeps its previous rows and the quality becomes `Error_IO`. The finally block
         * always releases `querying`, hides the loading label and starts the pending requery if
         * one was requested.
         */
        @Override
        protected void done() {
            try {
                AlarmQueryResult result = get();
                updateAlarms(result);
                updateQuality("alarms$FETCH", QualityCode.Good);
            }
            catch (Exception ex) {
                log.warn("Error fetching alarms.", ex);
                updateQuality("alarms$FETCH", QualityCode.Error_IO);
            }
            finally {
                querying = false;
                footer.loading.setVisible(false);
                if (requery) {
                    startQuery();
                }
            }
        }
    }

    // Table model over an `AlarmQueryResult` stored oldest first. Rows are read in reverse so row
    // 0 is the newest event: with 5 events, row 0 reads index 4 and row 4 reads index 0.
    private class AlarmJournalModel extends AbstractRowStyleTableModel {

        AlarmQueryResult data;

        /**
         * Starts with an empty result so row and column queries work before the first fetch
         * completes.
         */
        public AlarmJournalModel() {
            super();

            // blank by default
            // initially, old entries are at the beginning of the list
            data = new AlarmQueryResultImpl(true);
        }

        /**
         * Replaces the data reference rather than copying, then notifies the table, the footer's
         * count label and the sort wrapper.
         */
        public void update(AlarmQueryResult newData) {
            data = newData;
            // events are reversed so that new entries appear at the top
            fireTableDataChanged();
        }

        @Override
        public AlarmEvent getAlarmAt(int row) {
            // use the modelRow here in case of sorting
            return data.get((data.size()-1) - row);
        }

        /**
         * Inverse of `getAlarmAt`: an event at data index 1 of 5 is at model row 3. Absent events
         * return -1.
         */
        public int findAlarm(AlarmEvent event) {
            int valueIndex = data.indexOf(event);
            if (valueIndex != -1) {
                valueIndex = (data.size() - 1) - valueIndex;
            }
            return valueIndex;
        }

        public int getRowCount() {
            return data.size();
        }

        public int getColumnCount() {
            return COLUMNS.size();
        }

        public Object getValueAt(int row, int col) {
            AlarmEvent alarm = getAlarmAt(row);
            AlarmProperty<?> column = COLUMNS.get(col);
            return getDisplayValue(alarm, column);
        }

        @Override
        public String getColumnName(int col) {
            return getHeaderDisplayValue(COLUMNS.get(col));
        }

        @Override
        public Class<?> getColumnClass(int col) {
            // The column class comes from the property's declared type, which the table uses when
            // choosing renderers and comparing values for sorting.
            return COLUMNS.get(col).getType();
        }
    }

    // Footer row with the event count, a loading indicator and toggle buttons for focus, details
    // and filter. It also owns the focus state changes and the `Action`s behind the buttons.
    private class FooterPanel extends JPanel implements LocaleListener {

        JLabel countLabel;
        LoadingLabel loading;
        JideToggleButton focusButton;
        JideToggleButton viewButton;
        JideToggleButton filterButton;
        ButtonGroup focusButtonGroup;
        FilterPanel filterPanel;

        public FooterPanel() {
            super(new MigLayout("fill, ins 0 5 0 0"));
            setBorder(new EmptyBorder(5,0,0,0));
            setOpaque(false);

            countLabel = new JLabel();
            loading = new LoadingLabel();
            loading.setFillBackground(false);
            loading.setIcon(LoadingLabel.LOADING_GIF);
            // Shown by `startQuery` and hidden again in `done()`.
            loading.setVisible(false);
            loading.setText(TranslationUtils._t(AlarmJournalTable.this,"words.loading"));

            focusButton = new JideToggleButton(showIcon);
            // The focus button reacts to mouse release rather than to its action. When no alarm is
            // focused, it opens the Source Path / EventId menu if enabled; when one is focused, a
            // click clears all focus.
            focusButton.addMouseListener(new MouseAdapter() {
                public void mouseReleased(MouseEvent e) {
                    maybeShowPopup(e);
                }

                private void maybeShowPopup(MouseEvent e) {
                    if(!isAlarmFocused()) {
                        if (focusButton.isEnabled()) {
                            focusPopupMenu.show(e.getComponent(), e.getX(), e.getY());
                        }
                    }
                    else {
                        unfocusAll();
                    }
                }
            });
            focusButton.setText("");
            focusButton.setFocusable(false);

            viewButton = new JideToggleButton(inspect);
            viewButton.setText("");
            viewButton.setFocusable(false);

            filterButton = new JideToggleButton(filter);
            filterButton.setText("");
            filterButton.setFocusable(false);

            add(countLabel);
            // "grow,push" lets the loading label take the spare width, which pushes the three
            // buttons to the right edge.
            add(loading, "grow,push");
            add(focusButton);
            add(viewButton);
            add(filterButton);

            // Recounts on every model change, including the data-changed event fired by
            // `AlarmJournalModel.update`.
            model.addTableModelListener(new TableModelListener() {
                public void tableChanged(TableModelEvent e) {
                    countLabel.setText(
                        TranslationUtils._t(AlarmJournalTable.this,
                            "fpmi.Components.AlarmStatusTable.EventCountFormat",
                            model.getRowCount()));
                }
            });

            table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    updateEnabled();
                }
            });

            // When the component's popup is replaced by something else, the matching toggle button
            // is released. The buttons then reflect which popup is actually showing.
            AlarmJournalTable.this.addPropertyChangeListener("popupComponent",new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    // turn off the button if the component changes and it's
                    // not of the right type
                    if (!(evt.getNewValue() instanceof AlarmDetailsViewer)) {
                        viewButton.setSelected(false);
                    }
                    if (!(evt.getNewValue() instanceof FilterPanel)) {
                        filterButton.setSelected(false);
                    }
                }
            });

            // Assigns the outer component's field, which the focus button's mouse listener shows.
            focusPopupMenu = createFocusActionMenu();
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            updateEnabled();
        }

        /**
         * The focus and details actions need both an enabled component and a selected row. The
         * filter button needs only the enabled state. The focus button is built from `showIcon`,
         * so disabling that action disables the button.
         */
        private void updateEnabled() {
            boolean en = isEnabled();
            boolean selected = table.getSelectedRow() != -1;
            showIcon.setEnabled(en && selected);
            inspect.setEnabled(en && selected);
            filterButton.setEnabled(en);
        }

        /**
         * Both items are in one `ButtonGroup`, so the chosen focus mode shows as a marked radio
         * item. `setAction` replaces the constructor text with the translated action name.
         */
        private JPopupMenu createFocusActionMenu() {
            JPopupMenu popup = new JPopupMenu();
            JMenuItem sourceItem = new JRadioButtonMenuItem("Source Path");
            sourceItem.setAction(focusSource);
            JMenuItem eventIdItem = new JRadioButtonMenuItem("EventId");
            eventIdItem.setAction(focusEventId);
            popup.add(sourceItem);
            popup.add(eventIdItem);
            focusButtonGroup = new ButtonGroup();
            focusButtonGroup.add(sourceItem);
            focusButtonGroup.add(eventIdItem);

            return popup;
        }

        /**
         * Focusing on an event ID leaves `focusOnPath` untouched; a null ID clears the focused
         * flag. `bindModel.update()` refreshes the filter panel's bound focus label and schedules
         * a new query.
         */
        private void setFocus(UUID eventId) {
            isAlarmFocused = eventId != null;
            focusButton.setSelected(isAlarmFocused);
            focusOnEventId = eventId;
            bindModel.update();
        }

        private void setFocus(QualifiedPath path) {
            isAlarmFocused = path != null;
            focusButton.setSelected(isAlarmFocused);
            focusOnPath = path;
            bindModel.update();
        }

        /**
         * Clears both targets and the radio group's marked item, so the next menu opens with
         * nothing chosen.
         */
        private void unfocusAll() {
            isAlarmFocused = false;
            focusOnPath = null;
            focusOnEventId = null;
            focusButton.setSelected(false);
            bindModel.update();
            focusButtonGroup.clearSelection();
        }

        /**
         * Carries only the icon, tooltip and enabled state for the focus button. Its
         * `actionPerformed` does nothing because clicks are handled by the mouse listener above.
         * It starts disabled until a row is selected.
         */
        private final Action showIcon =
            new AbstractAction("showIcon", new ImageIcon(getClass()
                .getResource("/images/target.png"))) {
            {
                putValue(SHORT_DESCRIPTION, TranslationUtils._t(AlarmJournalTable.this,"fpmi.Components.AlarmJournalTable.Focus.Tooltip"));
                setEnabled(false);
            }

            public void actionPerformed(ActionEvent e) {
            }
        };

        /**
         * Focuses the query on the selected event's EventId. A null ID from the event would clear
         * the focus instead.
         */
        private final Action focusEventId =
            new AbstractAction(TranslationUtils._t(AlarmJournalTable.this,"fpmi.Components.AlarmStatusTable.TargetEventId")) {
            public void actionPerformed(ActionEvent e) {
                AlarmEvent event = getSelectedEvent();
                if (event != null) {
                    UUID source = event.get(CommonAlarmProperties.EventId);
                    setFocus(source);
                }
            }
        };

        /**
         * Focuses the query on the selected event's source path.
         */
        private final Action focusSource =
            new AbstractAction(TranslationUtils._t(AlarmJournalTable.this,"fpmi.Components.AlarmStatusTable.TargetAlarmSource")) {
            public void actionPerformed(ActionEvent e) {
                AlarmEvent event = getSelectedEvent();
                if (event != null) {
                    QualifiedPath source = event.get(CommonAlarmProperties.Source);
                    setFocus(source);
                }
            }
        };

        /**
         * The toggle state decides whether to open or close the details popup. Events with notes
         * open the viewer with their note text passed in, and events without notes use the
         * one-argument viewer.
         */
        private final Action inspect =
            new AbstractAction("view", new ImageIcon(getClass().getResource("/images/view.png"))) {
                {
                    putValue(SHORT_DESCRIPTION, TranslationUtils._t(AlarmJournalTable.this,"fpmi.Components.AlarmStatusTable.View.Tooltip"));
                    setEnabled(false);
                }

                public void actionPerformed(ActionEvent e) {
                    if (viewButton.isSelected()) {
                        AlarmEvent ae = getSelectedEvent();
                        if (ae != null) {
                            String alarmNotes = getEventDataNote(ae);
                            if (!TypeUtilities.isNullOrEmpty(alarmNotes)) {
                                showPopup(new AlarmDetailsViewer(ae, alarmNotes));
                            }
                            else {
                                showPopup(new AlarmDetailsViewer(ae));
                            }
                        }
                    }
                    else {
                        showPopup(null);
                    }
                }
            };

        /**
         * Builds a new filter panel each time it is opened and keeps a reference, so that locale
         * changes reach the panel currently open.
         */
        private final Action filter =
            new AbstractAction("filter", new ImageIcon(getClass().getResource("/images/funnel.png"))) {
                {
                    putValue(SHORT_DESCRIPTION, TranslationUtils._t(AlarmJournalTable.this,"fpmi.Components.AlarmJournalTable.Filter.Tooltip"));
                }
                public void actionPerformed(ActionEvent e) {
                    if (filterButton.isSelected()) {
                        showPopup(filterPanel = new FilterPanel(), 200);
                    }
                    else {
                        showPopup(null);
                    }
                }
            };

        /**
         * Retranslates every footer text, tooltip and menu label, and forwards the change to the
         * open filter panel if there is one.
         */
        public void localeChanged(Locale newLocale) {
            countLabel.setText(TranslationUtils._t(this, "fpmi.Components.AlarmStatusTable.EventCountFormat", model.getRowCount()));
            showIcon.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(this,"fpmi.Components.AlarmJournalTable.Focus.Tooltip"));
            inspect.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(this,"fpmi.Components.AlarmStatusTable.View.Tooltip"));
            filter.putValue(Action.SHORT_DESCRIPTION, TranslationUtils._t(this,"fpmi.Components.AlarmJournalTable.Filter.Tooltip"));
            focusSource.putValue(Action.NAME, TranslationUtils._t(this,"fpmi.Components.AlarmStatusTable.TargetAlarmSource"));
            focusEventId.putValue(Action.NAME, TranslationUtils._t(this, "fpmi.Components.AlarmStatusTable.TargetEventId"));
            loading.setText(TranslationUtils._t(this, "words.loading"));
            if (filterPanel != null) {
                filterPanel.localeChanged(newLocale);
            }
        }

        /**
         * Popup tab whose annotated widgets are bound to this component's properties by name. The
         * bindings are live only between `notifyShown` and `notifyHidden`. The field named `model`
         * holds the outer component, not the table model.
         */
        private class FilterPanel extends AlarmTableTabbedPane implements AlarmPopup, LocaleListener {

            private final AlarmJournalTable model = AlarmJournalTable.this;

            // bound
            @Bound(to = "searchString", events = {"focusLost", "actionPerformed"})
            private final JTextField search = new SearchTextField();
            @Bound(to = "includeSystemEvents")
            private final SelfDescribingCheckBox systemEvents = new SelfDescribingCheckBox(true);
            @Bound(to = "includeActiveEvents")
            private final SelfDescribingCheckBox activeEvents = new SelfDescribingCheckBox(true);
            @Bound(to = "includeClearedEvents")
            private final SelfDescribingCheckBox clearedEvents = new SelfDescribingCheckBox(true);
            @Bound(to = "includeAckedEvents")
            private final SelfDescribingCheckBox ackedEvents = new SelfDescribingCheckBox(true);
            /**
             * The priority combos list every `AlarmPriority` value and write the chosen one
             * through the min/max priority setters.
             */
            @BoundSelection(to = "minPriority")
            private final JComboBox minPrio;
            @BoundSelection(to = "maxPriority")
            private final JComboBox maxPrio;
            /**
             * Visibility follows `isAlarmFocused()`, and the text follows
             * `getFocusFilterMessage()`. Both refresh when `bindModel.update()` runs after a focus
             * change.
             */
            @VisibleIf(to = "alarmFocused")
            @Bound(to = "focusFilterMessage")
            private final JLabel focusWarningLabel = new JLabel();
            @VisibleIf(to = "alarmFocused")
            private final LinkButton clearFocus;

            // tab labels
            private final Bindings bindings = Bindings.standard();
            private HeaderLabel searchLabel = new HeaderLabel(TranslationUtils._t(AlarmJournalTable.this,"words.search"));
            private HeaderLabel priorityLabel = new HeaderLabel(TranslationUtils._t(AlarmJournalTable.this,"fpmi.Components.AlarmJournalTable.Priority"));
            private JLabel toLabel = new JLabel(TranslationUtils._t(AlarmJournalTable.this,"fpmi.Components.AlarmJournalTable.PriorityTo"));
            private HeaderLabel systemEventsLabel = new HeaderLabel(TranslationUtils._t(AlarmJournalTable.this,"fpmi.Components.AlarmJournalTable.SystemEvents"));
            private HeaderLabel activeEventsLabel = new HeaderLabel(TranslationUtils._t(AlarmJournalTable.this,"fpmi.Components.AlarmJournalTable.ActiveEvents"));
            private HeaderLabel clearedEventsLabel = new HeaderLabel(TranslationUtils._t(AlarmJournalTable.this,"fpmi.Components.AlarmJournalTable.ClearedEvents"));
            private HeaderLabel ackedEventsLabel = new HeaderLabel(TranslationUtils._t(AlarmJournalTable.this,"fpmi.Components.AlarmJournalTable.AckedEvents"));


            FilterPanel() {
                TranslatableListCellRenderer renderer = new TranslatableListCellRenderer();

                minPrio = new JComboBox(AlarmPriority.values());
                maxPrio = new JComboBox(AlarmPriority.values());

                minPrio.setRenderer(renderer);
                maxPrio.setRenderer(renderer);

                focusWarningLabel.setFont(new Font("Dialog", Font.ITALIC, 12));
                // `clearFocusAction` is declared below, but as an instance field initializer it
                // has already run by the time this constructor body executes.
                clearFocus = new LinkButton(clearFocusAction);

                // search tab
                JPanel panel1 = new JPanel(new MigLayout("fillx"));

                // Sets the checkbox true/false texts and label captions before the widgets are
                // added to the panel.
                updateLabels();
                panel1.add(searchLabel);
                panel1.add(focusWarningLabel, "spanx 3,split");
                panel1.add(clearFocus, "wrap r");
                panel1.add(search, "gapleft 1mm,spanx 4, growx, wrap u");
                panel1.add(priorityLabel, "wrap r");
                panel1.add(minPrio, "gapleft 1mm");
                panel1.add(toLabel);
                panel1.add(maxPrio, "wrap r");
                panel1.add(systemEventsLabel, "gapleft 1mm");
                panel1.add(activeEventsLabel, "gapleft 1mm");
                panel1.add(clearedEventsLabel, "gapleft 1mm");
                panel1.add(ackedEventsLabel, "wrap r");
                panel1.add(systemEvents, "gapleft 1mm, pushx");
                panel1.add(activeEvents, "gapleft 1mm, pushx");
                panel1.add(clearedEvents, "gapleft 1mm, pushx");
                panel1.add(ackedEvents, "gapleft 1mm, pushx");
                // The single tab is at index 0, which `localeChanged` relies on when it retitles
                // it.
                addTab(TranslationUtils._t(AlarmJournalTable.this,"fpmi.Components.AlarmJournalTable.Filter.TabTitle"), panel1);

                //make the text field touchscreen-friendly
                search.addMouseListener(new TouchscreenMouseListener(search));
            }

            /**
             * Binds while the popup is visible and releases when it is hidden, so a closed panel
             * no longer receives or pushes property changes.
             */
            public void notifyShown() {
                bindings.bind(this);
            }

            public void notifyHidden() {
                bindings.release(model);
            }

            private final Action clearFocusAction = new AbstractAction(TranslationUtils._t(AlarmJournalTable.this,"words.clear").toLowerCase()) {
                public void actionPerformed(ActionEvent e) {
                    unfocusAll();
                }
            };

            public void localeChanged(Locale newLocale) {
                setTitleAt(0, TranslationUtils._t(AlarmJournalTable.this,"fpmi.Components.AlarmJournalTable.Filter.TabTitle"));
                updateLabels();
            }

            /**
             * Refreshes every caption in the current locale, including the true/false texts shown
             * by the four include checkboxes.
             */
            protected void updateLabels() {
                String trueText = TranslationUtils.t(AlarmJournalTable.this,"true");
                String falseText = TranslationUtils.t(AlarmJournalTable.this,"false");
                systemEvents.setText(trueText, falseText);
                activeEvents.setText(trueText, falseText);
                clearedEvents.setText(trueText, falseText);
                ackedEvents.setText(trueText, falseText);
                searchLabel.setText(TranslationUtils._t(AlarmJournalTable.this,"words.search"));
                priorityLabel.setText(TranslationUtils._t(AlarmJournalTable.this,"fpmi.Components.AlarmJournalTable.Priority"));
                toLabel.setText(TranslationUtils._t(AlarmJournalTable.this,"fpmi.Components.AlarmJournalTable.PriorityTo"));
                systemEventsLabel.setText(TranslationUtils._t(AlarmJournalTable.this,"fpmi.Components.AlarmJournalTable.SystemEvents"));
                activeEventsLabel.setText(TranslationUtils._t(AlarmJournalTable.this,"fpmi.Components.AlarmJournalTable.ActiveEvents"));
                clearedEventsLabel.setText(TranslationUtils._t(AlarmJournalTable.this,"fpmi.Components.AlarmJournalTable.ClearedEvents"));
                ackedEventsLabel.setText(TranslationUtils._t(AlarmJournalTable.this,"fpmi.Components.AlarmJournalTable.AckedEvents"));
            }
        }

        /**
         * Lets the touchscreen listener edit the search text. The mode comes from the outer
         * component's `touchscreenMode`, edits target the "text" property, and editing is allowed
         * only while the field is enabled and editable. The keyboard style type comes from the
         * util package's listener class, not the imported one.
         */
        private class SearchTextField extends JTextField implements TouchscreenMouseListener.TouchscreenEnabledComponent {
            public int getTouchscreenMode() {
                return touchscreenMode;
            }

            public String getTouchscreenPropertyName() {
                return "text";
            }

            public boolean isTouchscreenEditAllowed() {
                return isEnabled() && isEditable();
            }

            public com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle getTouchscreenStyle() {
                return com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle.Auto;
            }
        }
    }

    // Extension function map supplied by the host through `setExtensionFunctions`. It is exposed
    // through the `ExtensibleComponent` getter and setter.
    Map<String, ExtensionFunction> extensionFunctions = null;

    public Map<String, ExtensionFunction> getExtensionFunctions() {
        return extensionFunctions;
    }

    public void setExtensionFunctions(Map<String, ExtensionFunction> map) {
        extensionFunctions = map;
    }

    // Pairs the label shown above a note (the event's display path, or its source) with the note
    // text.
    private static class AlarmDisplayNote {
        public String display;
        public String notes;

        public AlarmDisplayNote(String display, String note) {
            this.display = display;
            this.notes = note;
        }
    }

    // Clears the label for a null list or when no entry has a non-blank note. With exactly one
    // note, only the paragraph is shown. With several, each note gets an underlined "path:"
    // heading and paragraph margins. For example, notes "A" and "" produce just <p>A</p>.
    public void setNotesAreaText(List<AlarmDisplayNote> displayNotes) {
        if (displayNotes == null) {
            notesArea.setText("");
            return;
        }

        int count = 0;
        for (AlarmDisplayNote note : displayNotes) {
            if (StringUtils.isNotBlank(note.notes)) {
                count++;
            }
        }

        if (count < 1) {
            notesArea.setText("");
            return;
        }

        StringBuilder html = new StringBuilder();
        html.append("<html>");
        html.append("<head><style>");
        if (count > 1) {
            html.append("p{margin-bottom: 10px; margin-left: 5px;}");
        }
        html.append("</style></head>");
        html.append("<body>");
        for (AlarmDisplayNote displayNote : displayNotes) {
            if (StringUtils.isNotBlank(displayNote.notes)) {
                if (count > 1) {
                    html.append(String.format("<div><u>%s:</u></div>", displayNote.display));
                }

                html.append(String.format("<p>%s</p>", displayNote.notes));
            }
        }
        html.append("</body></html>");
        notesArea.setText(html.toString());
    }
}
