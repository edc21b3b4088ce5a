/*
 * Provides the shared behaviour of the Swing alarm-table panels. This covers a sortable inner
 * table whose rows are coloured by user-supplied conditional styles, a slide-over area for detail
 * popups, printing, and cell renderers that format numbers, dates and durations and translate
 * text. Row styles arrive as a dataset. applyRowStyles parses each condition against the shared
 * alarmRef, builds a CellStyle per row, and installs a TableFlashable for the blinking ones; the
 * table model's getCellStyleAt then returns the first style whose condition matches a row's alarm.
 * The table field is never assigned in this class, and slider and slidingContentHolder only exist
 * after initSliderUi, so both must be set up before popups, locale changes, enabling or shutdown
 * run.
 */
package com.garvozo.factorypmi.application.components.alarm;

import com.google.common.base.Objects;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.application.print.FPMIPrinterJob;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilities;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.client.util.gui.SlideOverPane;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.AbstractVisionPanel;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.DateConverter;
import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ContextSensitiveTableModel;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.FlashCellStyle;
import com.jidesoft.grid.PropertyPane;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.grid.TableFlashable;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PyObject;

/**
 * <p>
 * This is a utility base-class for all alarm status-table components. It handles common row styling, printing, details
 * popups.
 *
 */
public abstract class AbstractAlarmTable extends AbstractVisionPanel implements EnabledEx, LocaleListener {

    /**
     * getClass() is the runtime subclass, so each concrete table logs under its own name; a
     * subclass named X logs as "Components.X".
     */
    protected LoggerEx log = VisionModule.getLogger("Components." + getClass().getSimpleName());

    /**
     * The Popup property. This will be set to a non-null value when a popup is opened on the table, and set to null
     * when the popup is closed.
     */
    protected static final String POPUP = "popupComponent";

    //remember the last size used for each type of popup
    private final Map<Class<?>, Float> preferredSizes = new HashMap<>();

    /**
     * The inner table component that displays all of the actual alarm data.
     */
    protected SortableTable table;

    /**
     * This is that mechanism that allows popups to be displayed on the table.
     */
    protected SlideOverPane slider;

    /**
     * The SlideOverPane inset panel within which popups can be displayed.
     */
    protected PopupHolderPanel slidingContentHolder;

    /**
     * Stores the actual row styles to apply to the table. This is compiled from the user-selectable row styles.
     */
    protected List<AlarmRowStyle> rowStylesActual;

    /**
     * Row styles also hold flash data. This stores the length of time to leave a flashing style flashed on/flashed off
     * before switching.
     */
    protected int flashInterval = 500;

    /**
     * The object that drives the row style flashing.
     */
    protected TableFlashable flasher;

    //the background color of the inner table component
    protected Color tableBackground = Color.white;

    //the selection outline color
    protected Color selectionColor = Color.BLACK;

    //the selection outline thickness (in pixels)
    protected int selectionThickness = 2;

    //the format string to use to display numbers in the table
    protected String numberFormat = "#,##0.####";

    //the format string to use to display dates in the table
    protected String dateFormat = "";

    //the format to use when displaying active duration
    protected FormatUtil.DurationFormatStyle durationFormat = FormatUtil.DurationFormatStyle.LONG;

    /**
     * Only stored and returned by the accessors below; nothing else in this class reads it.
     */
    protected int touchscreenMode = 1;

    /**
     * This controls the base style of the table before any conditional row styles are applied.
     */
    public static final CellStyle STANDARD_STYLE = new CellStyle();

    static {
        //set up the standard style
        STANDARD_STYLE.setBorder(new EmptyBorder(1, 4, 1, 2));
        // These colours, plus the padding border above, are what a row shows when no conditional
        // style matches, because getCellStyleAt returns this shared instance as its fallback.
        STANDARD_STYLE.setBackground(Color.WHITE);
        STANDARD_STYLE.setForeground(Color.BLACK);
    }

    /**
     * One holder per table, shared by the parse context and every compiled AlarmRowStyle, so each
     * compiled condition reads whichever alarm is placed in it when the condition is evaluated.
     */
    protected final AlarmRef alarmRef = new AlarmRef();

    /**
     * Stores a dataset of conditional row styles, before being compile to {@link AlarmRowStyle} objects.
     */
    protected Dataset rowStyles;

    /**
     * Only this constructor registers the class's resource bundle, which holds the activeDuration
     * unit keys used by getDisplayValue.
     */
    protected AbstractAlarmTable() {
        super(null);
        setOpaque(false);
        BundleUtil.get().addBundle(AbstractAlarmTable.class);
    }

    protected AbstractAlarmTable(LayoutManager layout) {
        super(layout);
        setOpaque(false);
    }

    /**
     * User-set enabled flag; evaluateEnabled combines it with the permission client property to
     * get the effective state.
     */
    private boolean componentEnabled = true;

    @Override
    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    @Override
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        // Recomputes at once so the inner table follows the new flag without waiting for another
        // trigger.
        evaluateEnabled();
    }

    public int getTouchscreenMode() {
        return touchscreenMode;
    }

    public void setTouchscreenMode(int touchscreenMode) {
        this.touchscreenMode = touchscreenMode;
    }

    @Override
    public void evaluateEnabled() {
        // Treats a missing or null client property as not disabled. For example, componentEnabled
        // true with "vision-disabled-permissions" set to TRUE gives false, and with the property
        // absent gives true.
        boolean en = isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions"));
        // Swing does not pass the enabled state down to children, so the inner table is set
        // explicitly as well as the panel itself.
        table.setEnabled(en);
        setEnabled(en);
    }

    /**
     * Replaces the panel's layout with a BorderLayout and stacks the slide-over pane above the
     * footer. tableHolder is the base view the popup slides over. This must run before showPopup,
     * hidePopup, localeChanged or onShutdown, which all use slider or slidingContentHolder.
     */
    public void initSliderUi(JPanel tableHolder, JPanel footer) {
        setLayout(new BorderLayout());

        slidingContentHolder = new PopupHolderPanel();
        slider = new SlideOverPane(tableHolder, slidingContentHolder, 3);

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(slider, BorderLayout.CENTER);
        panel.add(footer, BorderLayout.SOUTH);

        add(panel, BorderLayout.CENTER);
    }

    /* **************************************************************
     * PRINTING METHODS
     ****************************************************************/

    @ScriptFunction
    @KeywordArgs(
            names = {"fitWidth", "headerFormat", "footerFormat", "showDialog", "landscape"},
            types = {Boolean.class, String.class, String.class, Boolean.class, Boolean.class}
    )
    public boolean print(PyObject[] pyArgs, String[] keywords) {
        // Maps the Python positional and keyword arguments onto the names and types declared in
        // @KeywordArgs, so callers can pass any subset by keyword.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, AbstractAlarmTable.class, "print");

        boolean fitWidth = args.getBooleanArg("fitWidth", true);
        String headerFormat = args.getStringArg("headerFormat");
        // headerFormat has no default, so a missing value leads to a null MessageFormat and no
        // page header. The footer defaults to "Page {0}", where JTable's printable fills {0} with
        // the page number.
        String footerFormat = args.getStringArg("footerFormat", "Page {0}");
        boolean showDialog = args.getBooleanArg("showDialog", true);
        boolean landscape = args.getBooleanArg("landscape", false);

        // The popup context brackets the whole print, including any dialog; the finally block ends
        // it on success, on cancel and on any exception.
        WindowUtilities.PopupContext context = WindowUtilities.createPopupContext();

        try {
            context.startPopup();

            JTable.PrintMode printMode = fitWidth ? JTable.PrintMode.FIT_WIDTH : JTable.PrintMode.NORMAL;
            MessageFormat headerFormatArg = headerFormat == null ? null : new MessageFormat(headerFormat);
            MessageFormat footerFormatArg = footerFormat == null ? null : new MessageFormat(footerFormat);

            // Returns true when the job was sent and false when the user cancelled the print
            // dialog.
            return printImpl(printMode, headerFormatArg, footerFormatArg, showDialog, landscape);
        } catch (PrinterException e) {
            // Only PrinterException is shown to the user here; a HeadlessException from printImpl
            // is a runtime exception and propagates after endPopup runs.
            ErrorUtil.showError("Error printing.", e);
            return false;
        } finally {
            context.endPopup();
        }
    }

    private boolean printImpl(
            JTable.PrintMode printMode, MessageFormat headerFormat, MessageFormat footerFormat,
            boolean showPrintDialog, boolean landscape)
            throws PrinterException, HeadlessException {

        // Headless mode only blocks the dialog. With showDialog false, a headless print still goes
        // straight to the job.
        boolean isHeadless = GraphicsEnvironment.isHeadless();

        if (isHeadless && showPrintDialog) {
            throw new HeadlessException("Can't show print dialog.");
        }

        // Commits or cancels any open cell editor first, so the printed rows reflect stored values
        // rather than a live editor component.
        stopTableEditing();

        PrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
        PrinterJob job = FPMIPrinterJob.getPrinterJob();

        // The table's own printable paginates the rows and applies the fit-width or normal mode
        // and the header and footer formats.
        Printable printable = table.getPrintable(printMode, headerFormat, footerFormat);
        job.setPrintable(printable);

        if (landscape) {
            attr.add(OrientationRequested.LANDSCAPE);
        } else {
            attr.add(OrientationRequested.PORTRAIT);
        }

        // printDialog is only called when a dialog was requested, thanks to the short-circuit; it
        // returns false on cancel and writes the user's choices back into attr.
        boolean userCanceled = (showPrintDialog && !job.printDialog(attr));

        if (userCanceled) {
            return false;
        } else {
            // Prints with attr, which holds the requested orientation plus any settings the user
            // changed in the dialog.
            job.print(attr);
            return true;
        }
    }

    /**
     * Returns the target row in the table.
     *
     * @param viewRow the view row to convert
     * @return the actual row in the table
     */
    protected int getActualRow(int viewRow) {
        // Maps a view index through the wrapping sort and filter models to the row index of the
        // innermost model. For example, after a descending sort, view row 0 may map to model row
        // 9.
        return TableModelWrapperUtils.getActualRowAt(table.getModel(), viewRow);
    }

    private void stopTableEditing() {
        if (table.isEditing()) {
            // stopCellEditing returns false when the editor's value cannot be accepted; the edit
            // is then discarded so editing still ends.
            if (!table.getCellEditor().stopCellEditing()) {
                table.getCellEditor().cancelCellEditing();
            }
        }
    }

    /* **************************************************************
     * UTILITY METHODS FOR SUB-CLASSES
     ****************************************************************/

    /**
     * Returns the AlarmEvent at the given view row.
     */
    protected AlarmEvent viewRowToAlarm(int row) {
        // Converts to the underlying row first, because getAlarmAt indexes the innermost model,
        // not the sorted view.
        int actual = getActualRow(row);
        // Finds the AbstractRowStyleTableModel beneath any wrappers; the cast relies on the
        // table's model chain containing one.
        AbstractRowStyleTableModel model = (AbstractRowStyleTableModel) TableModelWrapperUtils.getActualTableModel(table.getModel(), AbstractRowStyleTableModel.class);
        return model.getAlarmAt(actual);
    }

    protected SortableTableModel getSortable() {
        // Returns the sorting layer of the model chain, for subclasses that need sort state or
        // view-to-model mapping.
        return (SortableTableModel) TableModelWrapperUtils.getActualTableModel(table.getModel(), SortableTableModel.class);
    }

    /**
     * Retrieves the value of a cell, potentially altered for display. This looks up the column to determine if a
     * special translation method is needed.
     *
     * @param alarm  the alarm to display
     * @param column the column to display
     * @return the value to display in the cell
     */
    protected @Nullable
    Object getDisplayValue(@Nonnull AlarmEvent alarm, @Nonnull AlarmProperty<?> column) {
        // Durations are derived from timestamps, all other columns start from the raw property
        // value, and then a few columns are overridden and durations are localized.
        Object ret;
        if (column.equals(CommonAlarmProperties.ActiveDuration)) {
            Date activeTime = (Date) alarm.getOrDefault(CommonAlarmProperties.ActiveTime);
            Date clearTime = (Date) alarm.getOrDefault(CommonAlarmProperties.ClearTime);
            // An uncleared alarm's duration runs up to now, so it grows on each repaint. For
            // example, active at 10:00 with no clear time, painted at 10:05, shows a 5-minute
            // duration.
            if (clearTime == null) {
                clearTime = new Date();
            }
            ret = CommonAlarmProperties.formatDuration(activeTime, clearTime, durationFormat);
        } else if (column.equals(CommonAlarmProperties.AckDuration)) {
            Date activeTime = (Date) alarm.getOrDefault(CommonAlarmProperties.ActiveTime);
            Date ackTime = (Date) alarm.getOrDefault(CommonAlarmProperties.AckTime);
            // Acknowledgement time is passed as stored, so the result for an unacknowledged alarm
            // depends on how formatDuration treats a null end time.
            ret = CommonAlarmProperties.formatDuration(activeTime, ackTime, durationFormat);
        } else {
            ret = alarm.getOrDefault(column);
        }

        // DisplayPath and Label replace the raw value fetched above with the alarm's own helpers,
        // which fall back to the source when there is no display path.
        if (column.equals(CommonAlarmProperties.DisplayPath)) {
            ret = alarm.getDisplayPathOrSource();
        }
        if (column.equals(CommonAlarmProperties.Label)) {
            ret = alarm.getLabel();
        }
        if (column.equals(CommonAlarmProperties.AckUser)) {
            // An acknowledging user stored as a Path shows only its last component; any other
            // value type is left unchanged.
            if (ret instanceof Path) {
                ret = ((Path) ret).getLastPathComponent();
            }
        }

        /* For active and ack duration, translate into the user's locale */

        if (column.equals(CommonAlarmProperties.ActiveDuration) || column.equals(CommonAlarmProperties.AckDuration)) {
            // Replaces the unit words in the formatted duration with the four keys from this
            // class's bundle; the cast assumes formatDuration produced a String.
            ret = TranslationUtils.translateTimeString(this, (String) ret, "AbstractAlarmTable.activeDuration.day",
                    "AbstractAlarmTable.activeDuration.hour", "AbstractAlarmTable.activeDuration.minute",
                    "AbstractAlarmTable.activeDuration.second");
        }

        return ret;
    }

    /**
     * Translates a string before being used as the table header column name
     *
     * @param column the table header column
     * @return translated header name of the column
     */
    protected String getHeaderDisplayValue(AlarmProperty<?> column) {
        // The display name is used when it is not null, otherwise the property name. A null
        // display name leaves s null, so the fallback is used.
        LocalizedString displayName = column.getDisplayName();
        String s = displayName == null ? null : displayName.toString();
        return StringUtils.defaultString(s, column.getName());
    }

    /* **************************************************************
     * LIFECYCLE CALLBACKS
     ****************************************************************/

    @Override
    protected void onStartup() {
        // Compiles row styles here because expression parsing needs getAppContext(), which
        // setRowStyles may not have had yet.
        applyRowStyles();
    }

    @Override
    protected void onShutdown() {
        // Collapses any open popup first, so its size is remembered and notifyHidden fires. The
        // flasher is then stopped, uninstalled and dropped so its timer no longer drives the
        // table.
        hidePopup();

        if (flasher != null) {
            flasher.stopFlashing();
            flasher.uninstall();
            flasher = null;
        }
    }

    /* **************************************************************
     * POPUP METHODS
     ****************************************************************/

    /**
     * Displays a JComponent widget inside a sliding popup frame. The window will be half the height of the alarm component.
     *
     * @param popup a JComponent to display
     */
    protected void showPopup(JComponent popup) {
        // Asks for half the panel height. For example, a 400-pixel panel requests 200, which
        // becomes a slider position of 0.5 unless a size was remembered for this popup class.
        showPopup(popup, getHeight() / 2);
    }

    /**
     * A null popup closes instead. Otherwise the position is the size remembered for this popup's
     * class, or preferredHeight over the panel height on first use. For example, 100 of 400 pixels
     * gives 0.25; if the user dragged it to 0.6 before closing, the next popup of that class opens
     * at 0.6.
     */
    protected void showPopup(JComponent popup, int preferredHeight) {
        if (popup == null) {
            hidePopup();
        } else {
            Float f = preferredSizes.get(popup.getClass());
            if (f == null) {
                // The float cast comes before the division, so 100/400 yields 0.25 rather than
                // integer 0.
                f = (float) preferredHeight / getHeight();
            }

            // Swaps in the new contents before positioning and expanding, so the slide reveals the
            // right component.
            slidingContentHolder.setContents(popup);
            slider.setPosition(f);

            // Expands only when collapsed; showing a popup while another is open just replaces the
            // contents and position.
            if (!slider.isExpanded()) {
                slider.expand();
            }

            // notifyShown is called after the slider is expanded and positioned.
            if (popup instanceof AlarmPopup) {
                ((AlarmPopup) popup).notifyShown();
            }

            //notify any listeners we've opened a popup
            firePropertyChange(POPUP, null, popup);
        }
    }

    /**
     * A Runnable implementation that hides the popup window.
     */
    protected final Runnable hidePopupRunner = new Runnable() {
        // Wraps showPopup(null), which closes the popup, in a Runnable that can be passed to
        // listeners or queued for later.
        @Override
        public void run() {
            showPopup(null);
        }
    };

    /**
     * Does nothing when already collapsed. Otherwise it stores the current slider position under
     * the class of the displayed content, which is why showPopup can reopen that class of popup at
     * the size the user left it.
     */
    protected void hidePopup() {
        if (slider.isExpanded()) {
            JComponent comp = slidingContentHolder.comp;
            preferredSizes.put(comp.getClass(), slider.getPosition());

            if (comp instanceof AlarmPopup) {
                ((AlarmPopup) comp).notifyHidden();
            }
            // Collapses after notifyHidden, and the property change reports the closed component
            // as the old value.
            slider.collapse();

            //notify any listeners we've closed the popup
            firePropertyChange(POPUP, comp, null);
        }
    }

    /**
     * A kind of JComponent that can be embedded in the popup sliding window. If the component
     * implements this interface, then the callbacks will be invoked when the  component is
     * shown and hidden.
     */
    protected static interface AlarmPopup {
        /**
         * Called by showPopup each time the component is displayed, after the slider has expanded.
         */
        void notifyShown();

        /**
         * Called by hidePopup just before the slider collapses.
         */
        void notifyHidden();
    }

    /**
     * Common look for tabbed popups: transparent, bold active tab and compact tab insets.
     */
    protected static class AlarmTableTabbedPane extends JideTabbedPane {
        protected AlarmTableTabbedPane() {
            super();
            setOpaque(false);
            setBoldActiveTab(true);
            setTabInsets(new Insets(1, 4, 1, 8));
        }
    }

    /**
     * Tab 0 always holds the detail properties, and tab 1 holds notes when one is added;
     * localeChanged relies on these positions.
     */
    protected class AlarmDetailsViewer extends AlarmTableTabbedPane implements LocaleListener {
        AlarmEvent alarm;

        public AlarmDetailsViewer(AlarmEvent alarm) {
            this.alarm = alarm;
            addTab(TranslationUtils._t(AbstractAlarmTable.this, "fpmi.Components.AlarmStatusTable.Details.Tab"), new DetailsPanel());

            if (alarm.contains(CommonAlarmProperties.Notes)) {
                // Passing null makes NotesPanel read the alarm's Notes property itself.
                addTab(TranslationUtils._t(AbstractAlarmTable.this, "fpmi.Components.AlarmStatusTable.Notes.Tab"), new NotesPanel(null));
            }
        }

        public AlarmDetailsViewer(AlarmEvent alarm, String notes) {
            this.alarm = alarm;
            addTab(TranslationUtils._t(AbstractAlarmTable.this, "fpmi.Components.AlarmStatusTable.Details.Tab"), new DetailsPanel());

            // A non-empty notes argument always produces a notes tab with that text. With empty
            // notes, a tab is added only when the alarm has a Notes property, filled from
            // alarm.getNotes(). With neither, there is no notes tab.
            if (alarm.contains(CommonAlarmProperties.Notes) && TypeUtilities.isNullOrEmpty(notes)) {
                addTab(TranslationUtils._t(AbstractAlarmTable.this, "fpmi.Components.AlarmStatusTable.Notes.Tab"),
                        new NotesPanel(alarm.getNotes()));
            } else if (!TypeUtilities.isNullOrEmpty(notes)) {
                addTab(TranslationUtils._t(AbstractAlarmTable.this, "fpmi.Components.AlarmStatusTable.Notes.Tab"), new NotesPanel(notes));
            }
        }

        @Override
        public void localeChanged(Locale newLocale) {
            // Retitles by position, and retitles tab 1 only when the alarm has a Notes property.
            setTitleAt(0, TranslationUtils._t(AbstractAlarmTable.this, "fpmi.Components.AlarmStatusTable.Details.Tab"));
            if (alarm.contains(CommonAlarmProperties.Notes)) {
                setTitleAt(1, TranslationUtils._t(AbstractAlarmTable.this, "fpmi.Components.AlarmStatusTable.Notes.Tab"));
            }
        }

        private class NotesPanel extends JPanel {
            JTextArea area;

            NotesPanel(String notes) {
                super(new MigLayout("ins 5 5 5 5, fill"));

                // Null or empty text falls back to the alarm's stored Notes property.
                if (TypeUtilities.isNullOrEmpty(notes)) {
                    area = new JTextArea(alarm.get(CommonAlarmProperties.Notes));
                } else {
                    area = new JTextArea(notes);
                }
                // Read-only with a white background, in a scroll pane that fills the panel.
                area.setEditable(false);
                area.setBackground(Color.WHITE);
                add(new JScrollPane(area), "push,grow");
            }
        }


        private class DetailsPanel extends JPanel {
            PropertyTable table;
            PropertyPane pane;

            /**
             * Builds a read-only JIDE property grid: fixed standard properties under one category,
             * then one category each for active, clear and acknowledgement event data.
             */
            DetailsPanel() {
                super(new BorderLayout());

                // Registers JIDE's default object converters, which the property table uses to
                // turn values into text.
                ObjectConverterManager.initDefaultConverter();

                List<JideAlarmProperty> properties = new ArrayList<>();
                // Shows these properties in this order; Mode is cast to a raw AlarmProperty so it
                // fits the varargs element type.
                addAlarmProperties(properties,
                        CommonAlarmProperties.Source,
                        CommonAlarmProperties.DisplayPath,
                        CommonAlarmProperties.Label,
                        CommonAlarmProperties.Name,
                        (AlarmProperty) AlarmModeProperties.Mode,
                        CommonAlarmProperties.Priority,
                        CommonAlarmProperties.State,
                        CommonAlarmProperties.AckUser,
                        CommonAlarmProperties.ActivePipeline,
                        CommonAlarmProperties.ClearPipeline,
                        CommonAlarmProperties.Deadband,
                        CommonAlarmProperties.TimeOnDelaySeconds,
                        CommonAlarmProperties.TimeOffDelaySeconds,
                        CommonAlarmProperties.TimestampSource,
                        CommonAlarmProperties.AckMode,
                        CommonAlarmProperties.Notes,
                        CommonAlarmProperties.IsShelved,
                        CommonAlarmProperties.ShelfExpiration,
                        CommonAlarmProperties.EventId);

                // Active data is listed whenever present, but cleared and ack data also require
                // the alarm to actually be cleared or acknowledged.
                if (alarm.getActiveData() != null) {
                    addEventData(properties, alarm.getActiveData(), TranslationUtils._t(AbstractAlarmTable.this, "fpmi.Components.AlarmStatusTable.ActiveDataCategory"));
                }

                if (alarm.getClearedData() != null && alarm.isCleared()) {
                    addEventData(properties, alarm.getClearedData(), TranslationUtils._t(AbstractAlarmTable.this, "fpmi.Components.AlarmStatusTable.ClearDataCategory"));
                }

                if (alarm.getAckData() != null && alarm.isAcked()) {
                    addEventData(properties, alarm.getAckData(), TranslationUtils._t(AbstractAlarmTable.this, "fpmi.Components.AlarmStatusTable.AckDataCategory"));
                }

                // The model groups the properties by their category strings, giving one expandable
                // section per category.
                table = new PropertyTable(new PropertyTableModel(properties));
                table.setPreferredScrollableViewportSize(new Dimension(200, 100));
                table.setTableStyleProvider(new RowStripeTableStyleProvider());
                table.setShowNonEditable(0);
                // The second column holds the property values; this renderer translates text and
                // applies the table's number and date formats.
                table.getColumnModel().getColumn(1).setCellRenderer(new TranslatableCellRenderer());
                // Opens every category section so all properties are visible without clicking.
                table.expandAll();

                pane = new PropertyPane(table);
                pane.setShowToolBar(false);
                pane.setShowDescription(false);
                table.setBorder(null);
                pane.setBorder(null);
                pane.setBorderColor(Color.RED);
                add(pane, BorderLayout.CENTER);

                // The outer 3-pixel margin replaces the pane and table borders cleared above.
                setBorder(new EmptyBorder(3, 3, 3, 3));

                //clear the scroll pane borders again once the pane has been rendered
                EventQueue.invokeLater(clearBorders);
            }

            /**
             * Field initializers run before the constructor body, so this is set when the
             * constructor queues it. It runs later on the event thread, after the PropertyPane has
             * set up its scroll pane, and clears the borders that pane installs.
             */
            private final Runnable clearBorders = new Runnable() {
                @Override
                public void run() {
                    pane.getScrollPane().setBorder(null);
                    pane.getScrollPane().getViewport().setBorder(null);
                }
            };

            /**
             * Wraps each alarm property and places all of them under the translated standard
             * category.
             */
            private void addAlarmProperties(List<JideAlarmProperty> list, AlarmProperty<?>... properties) {
                for (AlarmProperty<?> property : properties) {
                    JideAlarmProperty p = new JideAlarmProperty(alarm, property);
                    p.setCategory(TranslationUtils._t(AbstractAlarmTable.this, "fpmi.Components.AlarmStatusTable.StandardCategory"));
                    list.add(p);
                }
            }

            /**
             * Event data properties are read from the EventData set, not the alarm, under the
             * category label given by the caller.
             */
            private void addEventData(List<JideAlarmProperty> properties, EventData ed, String category) {
                for (Property<?> prop : ed.getProperties()) {
                    JideAlarmProperty p = new JideAlarmProperty(ed, prop);
                    p.setCategory(category);
                    properties.add(p);
                }
            }

            /**
             * Adapts an Ignition property to a JIDE grid property; values are read live from the
             * property set on each getValue.
             */
            private class JideAlarmProperty extends com.jidesoft.grid.Property {
                PropertySet ps;
                Property<?> property;

                public JideAlarmProperty(PropertySet propSet, Property<?> property) {
                    this.ps = propSet;
                    this.property = property;

                    // Uses the property's display name when it is non-blank and otherwise its raw
                    // name, then translates the result. For example, a blank display name sends
                    // the raw name to translation.
                    String m_orig = property.getName();

                    if (property instanceof AlarmProperty) {
                        LocalizedString loc = ((AlarmProperty) property).getDisplayName();
                        if (loc != null && StringUtils.isNotBlank(loc.toString())) {
                            m_orig = loc.toString();
                        }
                    }

                    m_orig = TranslationUtils.t(AbstractAlarmTable.this, m_orig);
                    setName(m_orig);
                    setEditable(false);
                }

                public @Nullable
                Object getValue() {
                    // Falls back to the property's default when the set has no value for it.
                    return ps.getOrDefault(property);
                }

                /**
                 * Ignores writes; together with setEditable(false), this keeps the grid read-only.
                 */
                public void setValue(Object nope) {
                }
            }
        }
    }

    /* **************************************************************
     * CUSTOM CELL RENDERERS
     ****************************************************************/

    /**
     * This is a TableCellRenderer implementation that respects the table's {@link #numberFormat}
     * when displaying values.
     */
    protected class NumberCellRenderer extends DefaultTableCellRenderer {
        /**
         * Renders numbers with the outer table's numberFormat pattern. With the default
         * "#,##0.####" and an English locale, 1234.56789 shows as "1,234.5679".
         */
        private String formatString;
        NumberFormat format;

        public NumberCellRenderer() {
            // Numbers are right-aligned so their digits line up.
            setHorizontalAlignment(SwingConstants.RIGHT);
        }

        @Override
        @SuppressWarnings("unused")
        protected void setValue(Object value) {
            // Null shows blank and non-numbers use TypeUtilities.toString. A pattern that
            // DecimalFormat rejects is logged and replaced by the locale's default number format.
            if (value == null) {
                setText("");
            } else if (value instanceof Number) {
                if (format == null || !Objects.equal(formatString, numberFormat)) {
                    try {
                        format = new DecimalFormat(numberFormat);
                    } catch (Exception ex) {
                        log.warn("Bad number format string", ex);
                        format = DecimalFormat.getNumberInstance();
                    }
                }

                setText(format.format(value));
            } else {
                setText(TypeUtilities.toString(value));
            }
        }
    }

    protected class DateCellRenderer extends DefaultTableCellRenderer {
        /**
         * Starts with the default locale pattern, which is kept while the table's dateFormat is
         * blank.
         */
        public SimpleDateFormat formatter = new SimpleDateFormat();

        public DateCellRenderer() {
        }

        @Override
        @SuppressWarnings("unused")
        protected void setValue(Object value) {
            if (value == null) {
                setText("");
            } else if (value instanceof Date) {
                if (StringUtils.isNotBlank(dateFormat)) {
                    String pattern = formatter.toPattern();
                    // Reapplies the pattern only when it differs from the one in use, instead of
                    // on every cell. A rejected pattern restores the previous one, and if even
                    // that fails a fresh default formatter is used.
                    if (!pattern.equals(dateFormat)) {
                        try {
                            formatter.applyPattern(dateFormat);
                        } catch (RuntimeException exception) {
                            try {
                                formatter.applyPattern(pattern);
                            } catch (RuntimeException ex) {
                                formatter = new SimpleDateFormat();
                            }
                        }
                    }
                }

                setText(formatter.format(value));
            } else {
                setText(TypeUtilities.toString(value));
            }
        }
    }

    /**
     * A TableCellRenderer implementation that translates all non-null values before rendering
     *
     */
    protected class TranslatableCellRenderer extends DefaultTableCellRenderer {
        /**
         * Boolean, Date and Number values get dedicated handling; any other value's text is passed
         * through translation.
         */
        SimpleDateFormat formatter = new SimpleDateFormat();
        private String numberFormatString;
        NumberFormat numberFormatter;

        public TranslatableCellRenderer() {
        }

        @Override
        @SuppressWarnings("unused")
        protected void setValue(Object value) {
            if (value == null) {
                setText("");
            } else if (value instanceof Boolean) {
                Boolean valueBool = (Boolean) value;
                if (valueBool) {
                    // Booleans are shown as the translated words for true and false rather than
                    // their raw text.
                    setText(TranslationUtils._t(AbstractAlarmTable.this, "words.true"));
                } else {
                    setText(TranslationUtils._t(AbstractAlarmTable.this, "words.false"));
                }
            } else if (value instanceof Date) {
                if (StringUtils.isNotBlank(dateFormat)) {
                    String pattern = formatter.toPattern();
                    if (!pattern.equals(dateFormat)) {
                        try {
                            formatter.applyPattern(dateFormat);
                        } catch (RuntimeException exception) {
                            try {
                                formatter.applyPattern(pattern);
                            } catch (RuntimeException ex) {
                                // Logged only when both the new pattern and the previous one fail,
                                // just before falling back to a fresh default formatter.
                                log.info(String.format("Bad date format %s in alarm table.", pattern));
                                formatter = new SimpleDateFormat();
                            }
                        }
                    }
                }

                setText(formatter.format(value));
            } else if (value instanceof Number) {
                if (numberFormatter == null || !Objects.equal(numberFormatString, numberFormat)) {
                    try {
                        // The pattern is recorded before the format is built, so a pattern
                        // DecimalFormat rejects is not retried on every cell. The fallback
                        // formatter stays until numberFormat changes.
                        numberFormatString = numberFormat;
                        numberFormatter = new DecimalFormat(numberFormat);
                    } catch (Exception ex) {
                        log.warnf("Bad number format string %s in alarm table", numberFormat, ex);
                        numberFormatter = DecimalFormat.getNumberInstance();
                    }
                }
                setText(numberFormatter.format(value));
            } else {
                // Empty text is shown blank without a translation lookup.
                String valueStr = value.toString();
                if (!StringUtils.isEmpty(valueStr)) {
                    setText(TranslationUtils.t(AbstractAlarmTable.this, valueStr));
                } else {
                    setText("");
                }
            }
        }
    }

    /**
     * A listCellRenderer that will translate based on selected locale before rendering the text
     *
     */
    public class TranslatableListCellRenderer extends JLabel implements ListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Copies the list's selection or normal colours according to the cell's state before
            // the text is set.
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            String listText = value.toString();
            // Each item's text is translated; the item's toString is used as the lookup text.
            setText(TranslationUtils.t(AbstractAlarmTable.this, listText));
            return this;
        }
    }

    /**
     * A TableCellRenderer implementation that translates all non-null values in the header
     *
     */
    public class TranslatableHeaderRenderer extends DefaultTableCellRenderer {
        /**
         * Delegates to the header renderer passed in, so the header keeps its original look and
         * only its text is translated.
         */
        TableCellRenderer renderer;

        public TranslatableHeaderRenderer(TableCellRenderer defaultRenderer) {
            renderer = defaultRenderer;
        }

        @Override
        @SuppressWarnings("unused")
        protected void setValue(Object value) {
            if (value == null) {
                // Used only when this renderer's own DefaultTableCellRenderer path renders a
                // value; null and empty text show blank.
                setText("");
            } else {
                String valueStr = value.toString();
                if (!StringUtils.isEmpty(valueStr)) {
                    setText(TranslationUtils.t(AbstractAlarmTable.this, valueStr));
                } else {
                    setText("");
                }
            }
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            Component component = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Only a JLabel result with a non-null value has its text replaced; other components
            // are returned as the delegate produced them.
            if (component instanceof JLabel && value != null) {
                String valueStr = value.toString();
                ((JLabel) component).setText(TranslationUtils.t(AbstractAlarmTable.this, valueStr));
            }
            return component;
        }

    }

    /**
     * Holds at most one popup component, with a collapse icon overlaid at the top-right corner.
     * comp tracks the displayed component, which hidePopup reads to remember sizes.
     */
    protected class PopupHolderPanel extends DefaultOverlayable implements LocaleListener {
        JComponent comp;
        JPanel holder;
        JLabel closeBtn;

        PopupHolderPanel() {
            setOpaque(false);

            holder = new JPanel(new BorderLayout());
            holder.setOpaque(false);
            holder.setBorder(new EmptyBorder(0, 2, 2, 2));
            setActualComponent(holder);

            // Loads the icon from the classpath root because of the leading slash.
            closeBtn = new JLabel(new ImageIcon(getClass().getResource("/images/collapse.png")));
            closeBtn.setToolTipText(TranslationUtils._t(AbstractAlarmTable.this, "words.collapse"));
            CloseBtnMouseAdapter adapter = new CloseBtnMouseAdapter();
            closeBtn.addMouseListener(adapter);
            closeBtn.setBorder(adapter.normal);
            addOverlayComponent(closeBtn, SwingConstants.NORTH_EAST);
        }

        public void setContents(JComponent comp) {
            // Removes the old component first so the holder never contains more than the current
            // popup.
            if (this.comp != null) {
                holder.remove(this.comp);
            }

            holder.add(comp, BorderLayout.CENTER);
            // revalidate and repaint are both needed after a structural change so the new child is
            // laid out and drawn.
            holder.revalidate();
            holder.repaint();
            this.comp = comp;
        }

        @Override
        public void localeChanged(Locale newLocale) {
            closeBtn.setToolTipText(TranslationUtils._t(AbstractAlarmTable.this, "words.collapse"));
        }

        private class CloseBtnMouseAdapter extends MouseAdapter {
            /**
             * The hover border's insets add up to the plain border's: 3+1+1 = 5 at the top and
             * right, and 0+1+1 = 2 at the left and bottom, matching EmptyBorder(5, 2, 2, 5). The
             * icon therefore does not shift when the outline appears.
             */
            Border over = IgnitionSwingUtilities.compoundBorder(
                    new EmptyBorder(3, 0, 0, 3),
                    new LineBorder(Color.GRAY, 1),
                    new EmptyBorder(1, 1, 1, 1));

            Border normal = new EmptyBorder(5, 2, 2, 5);

            @Override
            public void mousePressed(MouseEvent e) {
                // Pressing the icon closes the popup through hidePopup, so the current size is
                // saved.
                hidePopup();
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                ((JComponent) e.getSource()).setBorder(over);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                ((JComponent) e.getSource()).setBorder(normal);
            }
        }
    }

    /* ****************************************************************************
	 * Table Look and Feel Properties
	 ****************************************************************************/

    protected abstract class AbstractRowStyleTableModel extends AbstractTableModel implements StyleModel, ContextSensitiveTableModel {
        /**
         * Takes an index in this model's own rows, not a view row; use viewRowToAlarm to convert
         * from the view.
         */
        public abstract AlarmEvent getAlarmAt(int row);

        @Override
        public CellStyle getCellStyleAt(int row, int col) {
            // Styles are tried in dataset order and the first match wins, for every column of the
            // row. For example, if dataset rows 0 and 2 both match an alarm, row 0's style is
            // used. Rows that failed to compile are absent from this list. Before the first
            // compile the list is null and every row is standard.
            if (rowStylesActual != null) {
                for (AlarmRowStyle rowStyle : rowStylesActual) {
                    if (rowStyle.applies(getAlarmAt(row))) {
                        return rowStyle.getStyle();
                    }
                }
            }

            return STANDARD_STYLE;
        }

        @Override
        public boolean isCellStyleOn() {
            // Always on, so JIDE consults getCellStyleAt for every cell.
            return true;
        }

        @Override
        public Class<?> getCellClassAt(int row, int col) {
            return getColumnClass(col);
        }

        @Override
        public ConverterContext getConverterContextAt(int row, int col) {
            Class<?> cls = getColumnClass(col);
            // Date columns get the date-time converter context so JIDE shows both date and time;
            // all other columns use the default context.
            if (Date.class.isAssignableFrom(cls)) {
                return DateConverter.DATETIME_CONTEXT;
            }

            return null;
        }

        @Override
        public EditorContext getEditorContextAt(int row, int col) {
            return null;
        }
    }

    /**
     * Compiles and attaches the row styles set into the table
     */
    protected void applyRowStyles() {
        // Builds a new style list and flasher from the dataset. rowStylesActual is replaced in one
        // assignment after every row is processed rather than filled in place.
        ELParserHarness parser = new ELParserHarness();
        // Needs getAppContext() for the expression function factory, which is why setRowStyles
        // compiles only when a context exists.
        AlarmEventParseContext context = new AlarmEventParseContext(getAppContext().getExpressionFunctionFactory(), alarmRef);
        List<FlashCellStyle> flashStyles = new ArrayList<FlashCellStyle>();
        List<AlarmRowStyle> newList = new ArrayList<AlarmRowStyle>();

        if (rowStyles != null) {
            try {
                for (int r = 0; r < rowStyles.getRowCount(); r++) {
                    // Reads the required condition column by name; if it is absent, the exception
                    // reaches the outer catch and compiling stops.
                    final String conditionStr = (String) rowStyles.getValueAt(r, "condition");
                    try {
                        // Any failure from here to the end of the row is logged with its row
                        // index, and only that row is skipped.
                        Expression expr = parser.parse(conditionStr, context);

                        // Optional columns use extract, so a missing column or a null cell gives
                        // the default. For example, a dataset with only a condition column yields
                        // black on white, no blinking and the table's font.
                        Color foreground = extract(rowStyles, r, "foreground", Color.class, Color.BLACK);
                        Color background = extract(rowStyles, r, "background", Color.class, Color.WHITE);
                        Boolean blink = extract(rowStyles, r, "blink", Boolean.class, Boolean.FALSE);
                        Font font = extract(rowStyles, r, "font", Font.class, null);

                        // Only blinking rows get a FlashCellStyle; the padding border comes from
                        // merging the standard style.
                        CellStyle style = blink ? new FlashCellStyle() : new CellStyle();
                        CellStyle.mergeCellStyle(style, AbstractAlarmTable.STANDARD_STYLE);

                        style.setForeground(foreground);
                        // Selection colours match the normal colours, so a selected row keeps its
                        // conditional colours.
                        style.setSelectionForeground(foreground);

                        style.setBackground(background);
                        style.setSelectionBackground(background);

                        if (font != null) {
                            style.setFont(font);
                        }

                        if (blink) {
                            // The flash phase defaults to white on black. It copies the base
                            // style, so attributes not set here stay the same between phases.
                            Color blinkFore = extract(rowStyles, r, "blinkForeground", Color.class, Color.WHITE);
                            Color blinkBack = extract(rowStyles, r, "blinkBackground", Color.class, Color.BLACK);
                            Font blinkFont = extract(rowStyles, r, "blinkFont", Font.class, null);

                            CellStyle flash = new CellStyle(style);
                            if (blinkFore != null) {
                                flash.setForeground(blinkFore);
                            }
                            if (blinkBack != null) {
                                flash.setBackground(blinkBack);
                            }
                            if (blinkFont != null) {
                                flash.setFont(blinkFont);
                            }

                            ((FlashCellStyle) style).setFlashCellStyle(flash);
                            // Blinking styles are collected so that one TableFlashable drives all
                            // of them on a single interval.
                            flashStyles.add((FlashCellStyle) style);
                        }

                        // Each compiled style gets the same alarmRef used by the parse context, so
                        // its expression and the reference it fills stay bound together.
                        newList.add(new AlarmRowStyle(conditionStr, expr, style, alarmRef, log));
                    } catch (Exception e) {
                        log.errorf("Error parsing row style condition expression. Row=%d", r, e);
                    }
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                log.warn("Row styles dataset missing required column.", ex);
            }
        }

        //get rid of the old flasher
        if (flasher != null) {
            // The previous flasher is stopped and uninstalled before any new one is made, so only
            // one flasher acts on the table.
            flasher.stopFlashing();
            flasher.uninstall();
            flasher = null;
        }

        // With no blinking styles, no flasher is created at all.
        if (flashStyles.size() > 0) {
            flasher = new TableFlashable(table, flashStyles.toArray(new FlashCellStyle[flashStyles.size()]));
            flasher.setInterval(flashInterval);
            flasher.startFlashing();
        }

        rowStylesActual = newList;
    }

    /**
     * Returns the compiled list itself; it is null until the first compile.
     */
    public List<AlarmRowStyle> getRowStylesActual() {
        return rowStylesActual;
    }

    public Dataset getRowStyles() {
        return rowStyles;
    }

    @SuppressWarnings("unchecked")
    private <T> T extract(Dataset ds, int row, String col, Class<T> type, T defaultValue) {
        try {
            Object value = ds.getValueAt(row, col);
            return value == null ? defaultValue : (T) TypeUtilities.coerce(value, type);
        } catch (ArrayIndexOutOfBoundsException e) {
            return defaultValue;
        }
    }

    public void setRowStyles(Dataset rowStyles) {
        Dataset old = this.rowStyles;
        this.rowStyles = rowStyles;

        // Compiles at once only when an application context exists; otherwise onStartup compiles
        // later from the stored dataset.
        if (getAppContext() != null) {
            applyRowStyles();
        }

        firePropertyChange("rowStyles", old, rowStyles);
    }

    public int getFlashInterval() {
        return flashInterval;
    }

    public void setFlashInterval(int flashInterval) {
        this.flashInterval = flashInterval;
        // Applies the new interval to a running flasher immediately; otherwise it is used the next
        // time a flasher is built.
        if (flasher != null) {
            flasher.setInterval(flashInterval);
        }
    }

    public int getRowHeight() {
        return table.getRowHeight();
    }

    public void setRowHeight(int newHeight) {
        // Row height belongs to the inner table, so both accessors delegate to it.
        table.setRowHeight(newHeight);
    }

    public Color getSelectionColor() {
        return selectionColor;
    }

    public void setSelectionColor(Color selectionColor) {
        this.selectionColor = selectionColor;
    }

    public int getSelectionThickness() {
        return selectionThickness;
    }

    public void setSelectionThickness(int selectionThickness) {
        this.selectionThickness = selectionThickness;
    }

    public String getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(String numberFormat) {
        try {
            // Constructing a DecimalFormat serves as a validity check. A rejected pattern, or
            // null, throws a runtime exception that is ignored, leaving the previous format in
            // place. The table repaints only on a real change, which makes the renderers rebuild
            // their cached formatters.
            boolean changed = !this.numberFormat.equals(numberFormat);
            new DecimalFormat(numberFormat);
            this.numberFormat = numberFormat;
            if (changed) {
                table.repaint();
            }
        } catch (RuntimeException ignored) {
        }
    }

    public int getDurationFormat() {
        // Exposes the duration style as its enum ordinal.
        return durationFormat.ordinal();
    }

    public void setDurationFormat(int durationFormat) {
        FormatUtil.DurationFormatStyle[] values = FormatUtil.DurationFormatStyle.values();
        // Out-of-range indices fall back to the first style; for example, -1 or values.length both
        // become index 0.
        if (durationFormat < 0 || durationFormat >= values.length) {
            durationFormat = 0;
        }

        this.durationFormat = values[durationFormat];
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        try {
            // A pattern that SimpleDateFormat rejects is logged and the old one kept. An empty
            // string is accepted and makes the renderers keep their default date pattern.
            boolean changed = !this.dateFormat.equals(dateFormat);
            new SimpleDateFormat(dateFormat);
            this.dateFormat = dateFormat;
            if (changed) {
                table.repaint();
            }
        } catch (Exception ex) {
            log.warnf("Invalid date format \"%s\"", dateFormat, ex);
        }
    }

    public Color getTableBackground() {
        return tableBackground;
    }

    public void setTableBackground(Color tableBackground) {
        this.tableBackground = tableBackground;
    }

    @Override
    public void localeChanged(Locale newLocale) {
        // Forwards the locale to the popup holder so the collapse tooltip is retranslated; this
        // needs initSliderUi to have run.
        super.localeChanged(newLocale);
        slidingContentHolder.localeChanged(newLocale);
    }

    @Override
    protected void paintChildren(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        // Turns on antialiasing on the Graphics used to paint every child before they are drawn.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        super.paintChildren(g);
    }

    protected void syncTableFont() {
        if (table != null) {
            // Copies the panel's current font onto the inner table once it exists.
            table.setFont(getFont());
        }
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        // The table may still be null when the font is set before it is created, so the panel font
        // is applied and the table is skipped.
        if (table != null) {
            table.setFont(font);
        }
    }
}
