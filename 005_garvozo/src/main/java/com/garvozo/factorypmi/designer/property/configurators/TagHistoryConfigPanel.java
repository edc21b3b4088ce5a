/*
 * Builds the designer panel that configures a tag history query: historical tags are dragged from
 * a browser tree, or typed into a dialog, into an editable two-column table of path nodes and
 * column aliases, alongside controls for date range, aggregation, return format, sample mode,
 * query flags and polling. The constructor lays out every component and then wires listeners and
 * actions onto them. init(adapter) loads the controls from an adapter, or from fixed defaults when
 * it is null. onBeforeCommit flushes any open cell edit so the getters read settled values. Every
 * change to the path list goes through the inner table model, which pushes the node arrays to the
 * indirection reference table so the two stay in sync.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.application.binding.IndirectTagBindingAdapter;
import com.garvozo.factorypmi.application.binding.TagHistoryAdapter;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.util.ClientQualifiedPathUtils;
import com.garvozo.ignition.client.util.gui.BalloonTipLabel;
import com.garvozo.ignition.client.util.gui.ExpandCollapsePanel;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.client.util.gui.i18n.LocalizedEnumListCellRenderer;
import com.garvozo.ignition.client.util.gui.table.FormattedCellEditor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.designer.gui.AbstractCopyPasteableTableModel;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.RateOptionsPanel;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.dialog.HistoricalTagTreeBrowserPanel;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"serial", "java:S2160"})
public class TagHistoryConfigPanel extends JPanel {

    // Tree of available historical tags; it only exports selections by drag, and its handler never
    // accepts drops.
    private HistoricalTagTreeBrowserPanel browserPanel;

    private JTable selectedTable;

    // Model behind selectedTable; it is kept in this field so the drop handler and the toolbar
    // actions can call its add, delete and shift methods directly.
    @SuppressWarnings("java:S1948")
    private transient TagPathListModel tableModel;

    // Editor for indirection references; filled from the adapter in init and refreshed by the
    // table model whenever the path nodes change.
    private IndirectTagBindingConfigurator.RefTable refTable;


    private JComboBox rangeMode;

    private RateOptionsPanel rateOptionsPanel;
    // Holds exactly one of historicalPanel or realtimePanel at a time, swapped by the rangeMode
    // listener.
    private JPanel dateRangeOptionHolder;
    private JPanel historicalPanel;
    private JPanel realtimePanel;
    // Date editors are created with literals turned off, and init never turns them back on, so
    // start and end dates can only be bindings.
    private BoundFieldEditor<Date> startDate;
    private BoundFieldEditor<Date> endDate;
    private BoundFieldEditor<Number> realtimeDuration;
    private JComboBox durationUnits;

    private JPanel indirectionPanel;
    private BoundFieldEditor<Number> fixedSampleSize;
    private JComboBox sampleMode;

    private BoundFieldEditor<Number> intervalTime;
    private JComboBox intervalUnits;

    private JComboBox returnFormat;

    private JCheckBox preventInterpolation;
    private JCheckBox ignoreBadData;
    private JCheckBox ignoreSce;

    // Package-visible designer handles; the context is taken from fpmi in the constructor and
    // passed on to the tag browser and to path parsing in the add dialog.
    transient VisionDesignerImpl fpmi;
    transient DesignerContext context;
    private JScrollPane tagListScrollPane;
    private JComboBox aggMode;

    public TagHistoryConfigPanel(VisionDesignerImpl fpmi) {
        this.fpmi = fpmi;
        context = fpmi.getDesignerContext();

        // initComponents must run first, because initEvents installs handlers on components it
        // creates and adds the toolbar to the scroll pane's parent.
        initComponents();
        initEvents();
    }

    /**
     * Initialize from the current adapter property values.
     *
     * @param adapter the current adapter.
     */
    public void init(TagHistoryAdapter adapter) {
        // Clears the previous state of every editor before the adapter values, or the defaults,
        // are applied.
        refTable.reset();

        startDate.init();
        endDate.init();
        realtimeDuration.init();
        intervalTime.init();
        fixedSampleSize.init();

        // The three numeric editors accept either a binding or a literal, so literal support is
        // switched on again after each init.
        realtimeDuration.setSupportsLiterals(true);
        intervalTime.setSupportsLiterals(true);
        fixedSampleSize.setSupportsLiterals(true);

        final List<TagHistoryAdapter.HistoricalTagPath> selectedNodes;
        if (adapter != null) {
            selectedNodes = adapter.getPathList();
            // The stored references are loaded here, before tableModel.init at the end of this
            // method calls refTable.update with the path node arrays.
            refTable.init(adapter.getReferences());

            rangeMode.setSelectedItem(adapter.getRangeMode());

            startDate.setPLD(adapter.getStartDateListener());
            endDate.setPLD(adapter.getEndDateListener());

            // For each numeric setting, a bound listener wins; only when it is null does the
            // editor fall back to the adapter's literal value.
            if (adapter.getRangeLengthListener() != null) {
                realtimeDuration.setPLD(adapter.getRangeLengthListener());
            } else {
                realtimeDuration.setLiteralValue(adapter.getRangeLengthLiteral());
            }

            if (adapter.getIntervalLengthListener() != null) {
                intervalTime.setPLD(adapter.getIntervalLengthListener());
            } else {
                intervalTime.setLiteralValue(adapter.getIntervalLengthLiteral());
            }

            if (adapter.getReturnSizeListener() != null) {
                fixedSampleSize.setPLD(adapter.getReturnSizeListener());
            } else {
                fixedSampleSize.setLiteralValue(adapter.getReturnSizeLiteral());
            }

            // A null range unit falls back to minutes, the same unit the combo box is built with.
            durationUnits.setSelectedItem(adapter.getRangeUnit() == null ? TimeUnits.MIN : adapter.getRangeUnit());
            aggMode.setSelectedItem(adapter.getAggregationMode());

            TagHistoryAdapter.ReturnMode retMode = adapter.getReturnMode();
            sampleMode.setSelectedItem(retMode);

            // Interval units are only read back from the adapter in Interval mode; in any other
            // mode the combo keeps its current selection.
            if (retMode == TagHistoryAdapter.ReturnMode.Interval) {
                intervalUnits.setSelectedItem(adapter.getIntervalUnits() == null ? TimeUnits.MIN : adapter.getIntervalUnits());
            }

            returnFormat.setSelectedItem(adapter.getReturnFormat());
            rateOptionsPanel.setPollingMode(adapter.getPollingMode());
            rateOptionsPanel.setRate(adapter.getUpdateRate());
            rateOptionsPanel.setSerializableDataset(adapter.isSerializableDataset());

            // Sets the three advanced checkboxes from the adapter's stored query flags.
            updateComponentsFromFlags(adapter.getQueryFlags());
        } else {

            // With no adapter, both date bindings are cleared and the defaults are 1000 fixed
            // samples, a 15-minute interval, MinMax aggregation, Wide format and polling mode 2 at
            // rate 0.
            startDate.setPLD(null);
            endDate.setPLD(null);

            rangeMode.setSelectedItem(TagHistoryAdapter.RangeMode.Historical);
            sampleMode.setSelectedItem(TagHistoryAdapter.ReturnMode.Natural);
            fixedSampleSize.setLiteralValue(1_000);
            intervalTime.setLiteralValue(15);
            intervalUnits.setSelectedItem(TimeUnits.MIN);
            aggMode.setSelectedItem(AggregationMode.MinMax);
            returnFormat.setSelectedItem(ReturnFormat.Wide);
            selectedNodes = new ArrayList<>();

            rateOptionsPanel.setPollingMode(2);
            rateOptionsPanel.setRate(0);
            rateOptionsPanel.setSerializableDataset(false);

            updateComponentsFromFlags(null);
        }

        // Runs last so that updateRefTable, called from inside init, sees the references already
        // loaded above.
        tableModel.init(selectedNodes);

        // Preferred widths of 100 and 50 give the path column about twice the share of the alias
        // column.
        selectedTable.getColumnModel().getColumn(0).setPreferredWidth(100);
        selectedTable.getColumnModel().getColumn(1).setPreferredWidth(50);
    }

    // Inverse of getQueryFlags: a null argument is replaced with a new Flags so each checkbox
    // still gets set.
    protected void updateComponentsFromFlags(Flags queryFlags) {
        Flags actingFlags = queryFlags == null ? new Flags() : queryFlags;

        // Bit 8 drives preventInterpolation, bit 64 ignoreBadData and bit 4 ignoreSce;
        // getQueryFlags must use the same three values for the settings to round-trip.
        preventInterpolation.setSelected(actingFlags.hasFlag(8));
        ignoreBadData.setSelected(actingFlags.hasFlag(64));
        ignoreSce.setSelected(actingFlags.hasFlag(4));
    }

    // Builds a new Flags from the three checkboxes each time, so a bit not shown by these
    // checkboxes is never carried over from the adapter.
    public Flags getQueryFlags() {
        Flags ret = new Flags();
        ret.setFlag(8, preventInterpolation.isSelected());
        ret.setFlag(64, ignoreBadData.isSelected());
        ret.setFlag(4, ignoreSce.isSelected());

        return ret;
    }

    public void onDisplayed() {
        // no-op
    }

    // Called before the configuration is read, so a half-typed cell is committed to the model or
    // dropped.
    public void onBeforeCommit() {
        // stop any table editing currently in progress
        if (selectedTable.isEditing()) {
            // stopCellEditing returns false when the editor rejects its value, such as an
            // unparseable indirect path; the edit is then cancelled so the table leaves editing
            // mode anyway.
            if (!selectedTable.getCellEditor().stopCellEditing()) {
                selectedTable.getCellEditor().cancelCellEditing();
            }
        }

        refTable.stopTableEditing(); //stop table editing that may be in progress from configurator
    }

    /**
     * Returns a list of the configured tag paths.
     */
    public List<String> getSelectedTagPaths() {
        // Reads the paths through the table's model, which is the same TagPathListModel instance
        // as tableModel.
        return ((TagPathListModel)selectedTable.getModel()).getPaths();
    }

    /**
     * Returns a list of the configured column aliases.
     */
    public List<String> getSelectedColumnAliases() {
        return ((TagPathListModel)selectedTable.getModel()).getAliases();
    }


    // Falls back to MinMax when the combo has no selection.
    public AggregationMode getAggregationMode() {
        return aggMode.getSelectedIndex() >= 0 ? (AggregationMode) aggMode.getSelectedItem() : AggregationMode.MinMax;
    }

    public ReturnFormat getReturnFormat() {
        // Falls back to Wide when the combo has no selection; Calculations is never offered
        // because initComponents removes it.
        return returnFormat.getSelectedIndex() < 0 ? ReturnFormat.Wide : (ReturnFormat) returnFormat.getSelectedItem();
    }

    public Map<Integer, String> getIndirectionReferences() {
        return refTable.getReferences();
    }

    public TagHistoryAdapter.RangeMode getRangeMode() {
        return (TagHistoryAdapter.RangeMode) rangeMode.getSelectedItem();
    }

    public String getStartDate() {
        return startDate.getText();
    }

    public String getEndDate() {
        return endDate.getText();
    }

    public BoundFieldEditor<Number> getDurationEditor() {
        return realtimeDuration;
    }

    public BoundFieldEditor<Number> getIntervalEditor() {
        return intervalTime;
    }

    public BoundFieldEditor<Number> getFixedEditor() {
        return fixedSampleSize;
    }

    public int getPollingMode() {
        return rateOptionsPanel.getPollingMode();
    }

    public int getPollingRate() {
        return rateOptionsPanel.getRate();
    }

    public boolean isSerializableDataset() {
        return rateOptionsPanel.isSerializableDataset();
    }

    public TimeUnits getDurationUnits() {
        return (TimeUnits) durationUnits.getSelectedItem();
    }

    public TimeUnits getIntervalUnits() {
        return (TimeUnits) intervalUnits.getSelectedItem();
    }

    // With no selection, OnChange is returned instead of null.
    public TagHistoryAdapter.ReturnMode getReturnMode() {
        return sampleMode.getSelectedIndex() < 0 ? TagHistoryAdapter.ReturnMode.OnChange : (TagHistoryAdapter.ReturnMode) sampleMode.getSelectedItem();
    }

    // Maps the return mode to a sample count: Natural gives 0, Fixed gives the literal from the
    // fixed editor, and any other mode, for example Interval or OnChange, gives -1.
    public int getSampleSize() {
        switch (getReturnMode()) {
            case Natural:
                return 0;
            case Fixed:
                // The literal is cast to Integer, so this branch relies on the fixed editor
                // holding an Integer literal such as the default 1_000.
                return (Integer)fixedSampleSize.getLiteralValue();
            default:
                return -1;
        }
    }

    private void initEvents() {
        // A JComboBox fires DESELECTED for the old item and then SELECTED for the new one, so the
        // SELECTED event sets the final panel shown.
        rangeMode.addItemListener(e -> {
            TagHistoryAdapter.RangeMode mode = (TagHistoryAdapter.RangeMode) e.getItem();

            // h is true only when Historical is being selected; every other event, including
            // Historical being deselected, shows the realtime panel.
            boolean h = mode == TagHistoryAdapter.RangeMode.Historical && e.getStateChange() == ItemEvent.SELECTED;

            JComponent add = h ? historicalPanel : realtimePanel;
            JComponent remove = h ? realtimePanel : historicalPanel;

            // Each panel is removed or added only when its parent check requires it, so repeated
            // events never add the same panel twice.
            if (remove.getParent() == dateRangeOptionHolder)
                dateRangeOptionHolder.remove(remove);

            if (add.getParent() != dateRangeOptionHolder) {
                dateRangeOptionHolder.add(add, BorderLayout.CENTER);
            }

            // The holder's contents change at runtime, so it must be laid out and painted again
            // for the swap to appear.
            dateRangeOptionHolder.revalidate();
            dateRangeOptionHolder.repaint();
        });

        // The editor shown next to the sample mode combo follows the selected mode; the final
        // SELECTED event decides, after the preceding DESELECTED event for the old mode.
        sampleMode.addItemListener(e -> {
            TagHistoryAdapter.ReturnMode mode = (TagHistoryAdapter.ReturnMode) e.getItem();

            // Fixed shows only the sample size editor, Interval shows the interval editor with its
            // units, and other modes hide all three.
            fixedSampleSize.setVisible(mode == TagHistoryAdapter.ReturnMode.Fixed);
            intervalTime.setVisible(mode == TagHistoryAdapter.ReturnMode.Interval);
            intervalUnits.setVisible(mode == TagHistoryAdapter.ReturnMode.Interval);
        });

        // Accepts drops only, and only of the FLAVOR_RESULTS flavor produced by the tag browser
        // tree.
        TransferHandler tagListHandler = new TransferHandler() {

            // Flavors are compared by identity, which works because producer and consumer share
            // the single static FLAVOR_RESULTS instance.
            @Override
            public boolean canImport(JComponent comp, DataFlavor[] flavors) {
                for (DataFlavor f : flavors) {
                    if (f == QualifiedPathTransferable.FLAVOR_RESULTS)
                        return true;
                }

                return false;
            }

            // NONE means rows cannot be dragged out of the selected-tags table.
            @Override
            public int getSourceActions(JComponent c) {
                return NONE;
            }

            // Appends the dropped paths to the end of the table; any failure reading the transfer
            // data rejects the drop by returning false.
            @Override
            public boolean importData(JComponent comp, Transferable t) {
                try {
                    @SuppressWarnings("unchecked")
                    List<QualifiedPath> paths = (List) t.getTransferData(QualifiedPathTransferable.FLAVOR_RESULTS);
                    // An empty list is skipped because add fires a row insertion from the current
                    // size to size minus one.
                    if (paths.size() > 0)
                        tableModel.add(paths);

                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        };

        // The handler is installed on both the table and its viewport, so drops land whether they
        // hit a row or the empty area of the scroll pane.
        selectedTable.setTransferHandler(tagListHandler);
        tagListScrollPane.getViewport().setTransferHandler(tagListHandler);

        // Opens a dialog where a provider and tag path are typed, then adds the resulting path as
        // a single new row.
        Action addAction = new AbstractAction("add") {
            public void actionPerformed(ActionEvent e) {
                // Custom buttons set the option pane's value to themselves, so showOptionDialog
                // returns the index of the pressed button in the buttons array.
                final JButton okButton = new JButton("OK");
                okButton.addActionListener(okEvent -> ((JOptionPane) IgnitionSwingUtilities.getAncestorOfClass(JOptionPane.class, (JComponent) okEvent.getSource())).setValue(okButton));
                // OK stays disabled until the path field holds at least one character; the
                // provider field may stay empty.
                okButton.setEnabled(false);

                final JButton cancelButton = new JButton("Cancel");
                cancelButton.addActionListener(cancelEvent -> ((JOptionPane) IgnitionSwingUtilities.getAncestorOfClass(JOptionPane.class, (JComponent) cancelEvent.getSource())).setValue(cancelButton));

                JTextField providerTextField = new JTextField();
                JTextField pathTextField = new JTextField();

                // Every kind of document change re-evaluates the path length, so deleting all text
                // disables OK again.
                pathTextField.getDocument().addDocumentListener(new DocumentListener() {
                    private void enableOkButton(DocumentEvent e) {
                        okButton.setEnabled(e.getDocument().getLength() > 0);
                    }

                    public void insertUpdate(DocumentEvent e) {
                        enableOkButton(e);
                    }

                    public void removeUpdate(DocumentEvent e) {
                        enableOkButton(e);

                    }

                    public void changedUpdate(DocumentEvent e) {
                        enableOkButton(e);
                    }
                });

                Object[] fields = {
                    "Historical Provider:", providerTextField,
                    "Tag Path:", pathTextField,
                };
                Object[] buttons = {okButton, cancelButton};
                // OK sits at index 0 of buttons, which equals JOptionPane.OK_OPTION; Cancel
                // returns 1 and closing the dialog returns CLOSED_OPTION, and neither adds a row.
                int option = JOptionPane.showOptionDialog(selectedTable, fields, "Historical Tag Path", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, buttons, buttons[0]);
                if (option == JOptionPane.OK_OPTION) {
                    // An empty provider becomes "~"; for example provider "" and path "Line/Speed"
                    // give "[~]Line/Speed".
                    String path = String.format("[%s]%s",
                        providerTextField.getText().isEmpty() ? "~" : providerTextField.getText(),
                        pathTextField.getText());

                    // The text is turned into a QualifiedPath through the designer context and
                    // then follows the same add path as a dropped tag.
                    tableModel.add(Collections.singletonList(ClientQualifiedPathUtils.toPathFromHistoricalString(context, path)));
                }
            }
        };

        addAction.putValue(Action.SHORT_DESCRIPTION, BundleUtil.get().getString("words.add"));
        addAction.putValue(Action.SMALL_ICON, IconUtil.getIcon("add2"));

        // Removes every selected row; it is also bound to the Delete key below.
        Action deleteAction = new AbstractAction("delete") {
            public void actionPerformed(ActionEvent e) {
                // stop any table editing currently in progress
                if (selectedTable.isEditing()) {
                    // Ending or cancelling the edit first stops an open editor from writing its
                    // value into a row that the deletion removes or shifts.
                    if (!selectedTable.getCellEditor().stopCellEditing()) {
                        selectedTable.getCellEditor().cancelCellEditing();
                    }
                }

                // With SINGLE_INTERVAL_SELECTION these indices form one contiguous ascending
                // block.
                int[] rows = selectedTable.getSelectedRows();
                tableModel.delete(rows);
            }
        };

        deleteAction.putValue(Action.SHORT_DESCRIPTION, BundleUtil.get().getString("words.delete"));
        deleteAction.putValue(Action.SMALL_ICON, IconUtil.getIcon("delete2"));

        // Moves the selected block one row up and keeps it selected.
        Action upAction = new AbstractAction("shift-up") {
            public void actionPerformed(ActionEvent e) {
                int[] rows = selectedTable.getSelectedRows();
                tableModel.shiftUp(rows);
            }
        };

        upAction.putValue(Action.SHORT_DESCRIPTION, BundleUtil.get().getString("words.up"));
        upAction.putValue(Action.SMALL_ICON, IconUtil.getIcon("arrow_up_green"));

        // Moves the selected block one row down and keeps it selected.
        Action downAction = new AbstractAction("shift-down") {
            public void actionPerformed(ActionEvent e) {
                int[] rows = selectedTable.getSelectedRows();
                tableModel.shiftDown(rows);
            }
        };

        downAction.putValue(Action.SHORT_DESCRIPTION, BundleUtil.get().getString("words.down"));
        downAction.putValue(Action.SMALL_ICON, IconUtil.getIcon("arrow_down_green"));

        // Vertical, non-floating toolbar holding, in order, up, down, add, delete and the model's
        // copy and paste actions.
        JToolBar tbar = new JToolBar(SwingConstants.VERTICAL);
        tbar.setFloatable(false);
        tbar.setRollover(true);
        tbar.add(CommonUI.createAccessoryButton(upAction));
        tbar.add(CommonUI.createAccessoryButton(downAction));
        tbar.add(CommonUI.createAccessoryButton(addAction));
        tbar.add(CommonUI.createAccessoryButton(deleteAction));
        // Copy and paste actions come from the copy-paste table model base class and end in doCopy
        // and doPaste below.
        AbstractCopyPasteableTableModel model = (AbstractCopyPasteableTableModel) selectedTable.getModel();
        tbar.add(CommonUI.createAccessoryButton(model.getCopyAction()));
        tbar.add(CommonUI.createAccessoryButton(model.getPasteAction()));

        // The scroll pane's parent is the BorderLayout tableHolder from initComponents, so the
        // toolbar sits on its east side.
        tagListScrollPane.getParent().add(tbar, BorderLayout.EAST);

        // Binds the Delete key to the same action as the toolbar button in the table's focused
        // input map.
        selectedTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
        selectedTable.getActionMap().put("delete", deleteAction);
    }

    // Creates and lays out every component; initEvents depends on all of them existing, so this
    // must run first.
    private void initComponents() {
        rangeMode = new JComboBox<>(TagHistoryAdapter.RangeMode.values());

        // The 2px fixed columns act as indents under the header labels, which span both the indent
        // and the field column.
        historicalPanel = new JPanel(new MigLayout("ins 0",
            "[2px!][grow,fill,shrink 10,35:pref:max]10px[2px!][grow,fill,shrink 10,35:pref:max]",
            "[][sg r]"));
        historicalPanel.add(new HeaderLabel("Start Date Binding"), "cell 0 0 2 1");
        startDate = new BoundFieldEditor<>(fpmi, Date.class);
        // Start and end dates accept bindings only; init turns literals back on for the numeric
        // editors but not for these two.
        startDate.setSupportsLiterals(false);
        historicalPanel.add(startDate, "cell 1 1, sg r");

        historicalPanel.add(new HeaderLabel("End Date Binding"), "cell 2 0 2 1");
        endDate = new BoundFieldEditor<>(fpmi, Date.class);
        endDate.setSupportsLiterals(false);
        historicalPanel.add(endDate, "cell 3 1, sg r");

        realtimePanel = new JPanel(new MigLayout("ins 0",
            "[2px!][grow,fill]rel[]",
            "[][]"));
        JLabel lblMostRecent = new HeaderLabel("Most Recent");
        realtimePanel.add(lblMostRecent, "cell 0 0 3 1");
        realtimeDuration = new BoundFieldEditor<>(fpmi, Number.class);
        realtimePanel.add(realtimeDuration, "cell 1 1");
        durationUnits = new JComboBox<>();
        // The realtime duration offers six units from seconds to months, while intervalUnits below
        // offers only seconds, minutes and hours.
        TimeUnits[] timeOptions = {TimeUnits.SEC, TimeUnits.MIN, TimeUnits.HOUR, TimeUnits.DAY, TimeUnits.WEEK, TimeUnits.MONTH};
        durationUnits.setModel(new DefaultComboBoxModel<>(timeOptions));
        durationUnits.setRenderer(new LocalizedEnumListCellRenderer("enums.TimeUnits"));
        durationUnits.setSelectedItem(TimeUnits.MIN);
        realtimePanel.add(durationUnits, "cell 2 1");

        // Starts with the historical panel; the rangeMode listener swaps it for the realtime panel
        // when Realtime is selected.
        dateRangeOptionHolder = new JPanel(new BorderLayout());
        dateRangeOptionHolder.add(historicalPanel, BorderLayout.CENTER);

        // The three editors below share one layout cell with this combo and start hidden; only the
        // sampleMode listener makes them visible.
        sampleMode = new JComboBox<>(TagHistoryAdapter.ReturnMode.values());
        sampleMode.setRenderer(new LocalizedEnumListCellRenderer("history.enums.ReturnMode"));

        // Hidden until Fixed is selected; hidemode 3 in the layout makes a hidden editor take no
        // space.
        fixedSampleSize = new BoundFieldEditor<>(fpmi, Number.class);
        fixedSampleSize.setVisible(false);

        intervalTime = new BoundFieldEditor<>(fpmi, Number.class);
        intervalTime.setVisible(false);

        intervalUnits = new JComboBox<>();
        // The renderer is set before the model, and the MIN selection is made after setModel so
        // the new model keeps it.
        TimeUnits[] intervalOptions = {TimeUnits.SEC, TimeUnits.MIN, TimeUnits.HOUR};
        intervalUnits.setRenderer(new LocalizedEnumListCellRenderer("enums.TimeUnits"));
        intervalUnits.setModel(new DefaultComboBoxModel<>(intervalOptions));
        intervalUnits.setVisible(false);
        intervalUnits.setSelectedItem(TimeUnits.MIN);

        aggMode = new JComboBox<>(AggregationMode.values());
        aggMode.setRenderer(new LocalizedEnumListCellRenderer("history.enums.AggregationMode"));
        aggMode.setSelectedIndex(0);

        // Calculations is taken out of the choices, so getReturnFormat can only return one of the
        // remaining formats.
        ReturnFormat[] returnFormatValues = ArrayUtils.removeElement(ReturnFormat.values(), ReturnFormat.Calculations);
        returnFormat = new JComboBox<>(returnFormatValues);
        returnFormat.setRenderer(new LocalizedEnumListCellRenderer("enums.ReturnFormat"));
        returnFormat.setSelectedIndex(0);

        rateOptionsPanel = new RateOptionsPanel();
        rateOptionsPanel.setPollingMode(2);

        // Equal resize weight splits extra width evenly between the tag browser on the left and
        // the selected list on the right.
        JSplitPane topPanel = new JSplitPane();
        topPanel.setResizeWeight(0.5);
        topPanel.setOneTouchExpandable(true);

        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new MigLayout("insets 0 5 0 5"));
        topPanel.setLeftComponent(leftPanel);
        JLabel lblAvailableHistoricalTags = new JLabel("Available Historical Tags");
        lblAvailableHistoricalTags.setFont(new Font("Dialog", Font.BOLD, 11));
        leftPanel.add(lblAvailableHistoricalTags, "ax left, wrap");

        browserPanel = new HistoricalTagTreeBrowserPanel(context);

        // Export-only handler on the browser tree: it refuses drops and turns the current tree
        // selection into a QualifiedPathTransferable.
        browserPanel.getBrowserTree().setTransferHandler(new TransferHandler() {
            public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
                return false;
            }

            public int getSourceActions(JComponent c) {
                return COPY_OR_MOVE;
            }

            // Returning null here means no drag starts, which happens with no tree selection or
            // when the browser yields no qualified paths.
            protected Transferable createTransferable(JComponent c) {
                TreePath[] paths = browserPanel.getBrowserTree().getSelectionPaths();
                if (paths == null || paths.length == 0) {
                    return null;
                } else {
                    List<QualifiedPath> qpaths = browserPanel.getSelectedPaths();
                    return qpaths == null || qpaths.size() == 0 ? null : new QualifiedPathTransferable(qpaths);
                }
            }
        });

        // Loads the tree contents before the browser is placed in the left panel.
        browserPanel.refresh();
        leftPanel.add(browserPanel, "grow, push,wrap");

        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new MigLayout("insets 0 5 0 0", "[2px!][grow]", "[][grow 5,top][]"));
        topPanel.setRightComponent(rightPanel);

        JLabel lblSelectedHistoricalTags = new JLabel("Selected Historical Tags");
        lblSelectedHistoricalTags.setFont(new Font("Dialog", Font.BOLD, 11));
        rightPanel.add(lblSelectedHistoricalTags, "cell 0 0 2 1");
        tableModel = new TagPathListModel();
        selectedTable = newTable(tableModel);
        // Single-interval selection keeps the selected rows contiguous, which the shiftUp and
        // shiftDown block moves rely on.
        selectedTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        // The popup menu and action map come from the copy-paste model, linking its copy and paste
        // actions to this table.
        selectedTable.setComponentPopupMenu(((TagPathListModel) selectedTable.getModel()).getPopupMenu());
        tableModel.updateActionMap(selectedTable);

        // This class matches getColumnClass for column 0, so the path column uses the node
        // renderer and the formatted editor.
        selectedTable.setDefaultRenderer(IndirectTagBindingAdapter.IndirectTagPathNode[].class, new IndirectNodeRenderer());
        // The editor field converts between typed text and node arrays through
        // IndirectNodeFormatter, and uses the table font so editing looks like the rendered cell.
        JFormattedTextField jtf = new JFormattedTextField(new IndirectNodeFormatter());
        jtf.setFont(selectedTable.getFont());
        selectedTable.setDefaultEditor(IndirectTagBindingAdapter.IndirectTagPathNode[].class, new FormattedCellEditor(jtf));

        // String is the class of the alias column, so this centers the alias text; the instanceof
        // check skips renderers of other kinds.
        TableCellRenderer stringRenderer = selectedTable.getDefaultRenderer(String.class);
        if (stringRenderer instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer) stringRenderer).setHorizontalAlignment(SwingConstants.CENTER);
        }

        // The alias editor's text field gets the table font and centering to match the rendered
        // cell; other editor types are left alone.
        TableCellEditor stringEditor = selectedTable.getDefaultEditor(String.class);

        if (stringEditor instanceof DefaultCellEditor &&
            ((DefaultCellEditor) stringEditor).getComponent() instanceof JTextField) {
            JTextField editorComponent = (JTextField) ((DefaultCellEditor) stringEditor).getComponent();
            editorComponent.setFont(selectedTable.getFont());
            editorComponent.setHorizontalAlignment(SwingConstants.CENTER);
        }
        tagListScrollPane = new JScrollPane(selectedTable);
        JPanel tableHolder = new JPanel(new BorderLayout());
        tableHolder.add(tagListScrollPane, BorderLayout.CENTER);
        rightPanel.add(tableHolder, "cell 1 1,grow 100");

        // The reference table lives in a collapsible "Indirection" section that updateRefTable
        // expands once the path list is not empty.
        refTable = new IndirectTagBindingConfigurator.RefTable(fpmi);
        indirectionPanel = new ExpandCollapsePanel(refTable, "Indirection");
        rightPanel.add(indirectionPanel, "cell 0 2 2 1,grow 50");

        // The range mode combo sits under its header, and the option holder spans both rows to its
        // right.
        JPanel dateRangePanel = new JPanel(new MigLayout("ins 0",
            "[2px!][][grow]",
            "[][]"));
        dateRangePanel.add(new HeaderLabel("Date Range"), "cell 0 0 2 1");
        dateRangePanel.add(rangeMode, "cell 1 1");
        dateRangePanel.add(dateRangeOptionHolder, "cell 2 0 1 2,growx,gapleft 15px");

        JPanel samplePanel = new JPanel(new MigLayout("ins 0",
            "[2px!][]10px[2px!][]10px[2px!][grow]",
            "[][]"));
        samplePanel.add(new HeaderLabel("Aggregation Mode"),"cell 0 0 2 1");
        samplePanel.add(new HeaderLabel("Return Format"),"cell 2 0 2 1");
        samplePanel.add(new HeaderLabel("Sample Size"),"cell 4 0 2 1");
        samplePanel.add(aggMode,"cell 1 1");
        samplePanel.add(returnFormat,"cell 3 1");
        samplePanel.add(sampleMode,"cell 5 1");
        // Width 45px min, 80px preferred, growing at half weight; hidemode 3 lets whichever editor
        // is visible take the cell.
        samplePanel.add(fixedSampleSize,"cell 5 1,width 45px:80px:max,growx 50,hidemode 3");
        samplePanel.add(intervalTime, "cell 5 1,width 45px:80px:max,growx 50,hidemode 3");
        samplePanel.add(intervalUnits,"cell 5 1,hidemode 3");

        // The three advanced checkboxes map to query flag bits through getQueryFlags and
        // updateComponentsFromFlags.
        JPanel advancedPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        ignoreBadData = new JCheckBox(BundleUtil.i18n("fpmi.Configurators.TagHistoryConfigurator.Advanced.IgnoreBadQual"));
        preventInterpolation = new JCheckBox(BundleUtil.i18n("fpmi.Configurators.TagHistoryConfigurator.Advanced.PreventInterpolation"));
        ignoreSce = new JCheckBox(BundleUtil.i18n("fpmi.Configurators.TagHistoryConfigurator.Advanced.NoExecValidation"));
        advancedPanel.add(ignoreBadData);
        advancedPanel.add(preventInterpolation);
        advancedPanel.add(ignoreSce);
        ExpandCollapsePanel advancedExpander = new ExpandCollapsePanel(advancedPanel, BundleUtil.i18n("fpmi.Configurators.TagHistoryConfigurator.AdvancedSettingsTitle"));

        String text = "<html>Drag and drop historical tags into the selected tag list. You can edit the " +
            "selected tag paths and insert indirection parameters like \"<b>{1}</b>\"";

        BalloonTipLabel tip = new BalloonTipLabel(text, 3);

        // One full-width column with wrap 1, so each add below starts a new row.
        setLayout(new MigLayout("ins 0,wrap 1", "[grow,fill]"));
        add(tip, "hidemode 3,width 100%,growx");
        add(topPanel);
        add(dateRangePanel, "gapleft 7");
        add(samplePanel, "gapleft 7");
        add(advancedExpander,"gapleft 7");
        add(rateOptionsPanel, "gapleft 7,gapbottom 5");
    }

    // Table model over a private list of HistoricalTagPath rows with two columns: the path node
    // array and the column alias. Every change to the list, whether by cell edit, drop, add
    // dialog, paste, delete or init, calls updateRefTable so the indirection references follow the
    // paths. It depends on the outer class's selectedTable, refTable and indirectionPanel, so it
    // is only used after initComponents has created them.
    @SuppressWarnings("serial")
    private class TagPathListModel extends AbstractCopyPasteableTableModel {
        /**
         * Null until init runs; getRowCount and the other list methods assume init was called
         * first.
         */
        List<TagHistoryAdapter.HistoricalTagPath> pathList;

        public int getColumnCount() {
            return 2;
        }

        public int getRowCount() {
            return pathList.size();
        }

        /**
         * Column 0 returns the node array and any other column index returns the alias.
         */
        public Object getValueAt(int row, int col) {
            if (col == 0) {
                return pathList.get(row).getNodes();
            } else {
                return pathList.get(row).getAlias();
            }
        }

        /**
         * Column 0 takes a node array from the formatted editor; any other column takes the alias
         * string.
         */
        public void setValueAt(Object value, int row, int col) {
            if (col == 0) {
                pathList.get(row).setNodes((IndirectTagBindingAdapter.IndirectTagPathNode[]) value);
            } else {
                pathList.get(row).setAlias((String) value);
            }

            // A path edit can add or remove indirection references, so the reference table is
            // refreshed after every cell change.
            updateRefTable();
        }

        /**
         * Collects each row's node array in row order and hands the list to refTable.update.
         */
        private void updateRefTable() {
            // update the table of references in the indirection panel
            List<IndirectTagBindingAdapter.IndirectTagPathNode[]> list = new ArrayList<>(pathList.size());

            for (TagHistoryAdapter.HistoricalTagPath path : pathList) {
                list.add(path.getNodes());
            }

            refTable.update(list);
            // The panel is expanded when there are paths but never collapsed here, even when the
            // list becomes empty.
            if (!list.isEmpty())
                ((ExpandCollapsePanel) indirectionPanel).setExpanded(true);
        }

        /**
         * Every cell in both columns is editable.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        public Class<?> getColumnClass(int col) {
            if (col == 0)
                return IndirectTagBindingAdapter.IndirectTagPathNode[].class;
            else
                return String.class;
        }

        public String getColumnName(int col) {
            if (col == 0)
                return "Tag Path";
            else
                return "Column Name";
        }

        /**
         * Get a list of the tag paths.
         *
         * @return the list of tag paths.
         */
        public List<String> getPaths() {
            // Joins each row's nodes with no separator into one path string, in row order.
            List<String> ret = new ArrayList<>(pathList.size());

            for (TagHistoryAdapter.HistoricalTagPath htp : pathList) {
                // StringUtils.join with no separator concatenates each node's toString.
                ret.add(StringUtils.join(htp.getNodes()));
            }

            return ret;
        }

        /**
         * Get a list of column aliases.
         *
         * @return the list of column aliases.
         */
        public List<String> getAliases() {
            List<String> ret = new ArrayList<>(pathList.size());

            for (TagHistoryAdapter.HistoricalTagPath htp : pathList) {
                ret.add(htp.getAlias());
            }

            return ret;
        }

        /**
         * Replaces the whole list and clears the selection so no stale row index stays selected.
         */
        void init(List<TagHistoryAdapter.HistoricalTagPath> newList) {
            pathList = new ArrayList<>();
            selectedTable.clearSelection();

            if (newList != null) {
                for (TagHistoryAdapter.HistoricalTagPath p : newList) {
                    // Each entry gets a new HistoricalTagPath, so edits made through setValueAt
                    // change the panel's copies and not the objects in the list passed in.
                    pathList.add(new TagHistoryAdapter.HistoricalTagPath(p.getNodes(), p.getAlias()));
                }
            }

            // Data changed rather than rows inserted, because the old rows are all replaced.
            fireTableDataChanged();
            updateRefTable();
        }

        /**
         * Appends one row per path, after any existing rows.
         */
        void add(List<QualifiedPath> paths) {
            int start = pathList.size();

            for (QualifiedPath path : paths) {
                IndirectTagBindingAdapter.IndirectTagPathNode[] nodeArray = IndirectTagBindingAdapter.createBasic(path);
                pathList.add(new TagHistoryAdapter.HistoricalTagPath(nodeArray, path.getLastPathComponent()));
            }

            // Rows run from the old size to the new last index; for 3 rows plus 2 added, rows 3 to
            // 4 are reported.
            fireTableRowsInserted(start, pathList.size() - 1);
            updateRefTable();
        }

        /**
         * Copies every row, not just the selection, as a two-column string Dataset.
         */
        public Dataset doCopy() {
            DatasetBuilder builder = DatasetBuilder.newBuilder();
            builder.colTypes(String.class, String.class).colNames("Tag Path", "Column Name");

            for (int i = 0; i < getRowCount(); i++) {
                // Joining the nodes with an empty separator gives the same text that doPaste
                // parses back through parseIndirect.
                String tagPath = StringUtils.join((IndirectTagBindingAdapter.IndirectTagPathNode[]) getValueAt(i, 0), "");
                builder.addRow(tagPath, getValueAt(i, 1));
            }

            return builder.build();
        }

        /**
         * Paste replaces the whole list instead of appending; a ParseException from any row stops
         * it before init runs, leaving the list unchanged.
         */
        public void doPaste(Dataset ds) throws ParseException {
            ArrayList<TagHistoryAdapter.HistoricalTagPath> paths = new ArrayList<>();

            for (int i = 0; i < ds.getRowCount(); i++) {
                String path = (String) ds.getValueAt(i, 0);
                // The text may hold indirection markers such as {1}, which parseIndirect turns
                // into reference nodes.
                IndirectTagBindingAdapter.IndirectTagPathNode[] nodeArray = IndirectTagBindingAdapter.parseIndirect(path);
                paths.add(new TagHistoryAdapter.HistoricalTagPath(nodeArray, (String) ds.getValueAt(i, 1)));
            }

            // init copies the rows again and refreshes both the table and the reference table.
            init(paths);
        }


        /**
         * Empties the list in place and refreshes the table and reference table.
         */
        void clear() {
            pathList.clear();
            fireTableDataChanged();
            updateRefTable();
        }

        /**
         * Removes rows from the highest index down; for rows {1, 3}, index 3 goes first, so
         * removing index 1 cannot shift the row that is still to be deleted.
         */
        void delete(int[] rows) {
            // Sorts the caller's array in place, so the array passed in is left in ascending
            // order.
            Arrays.sort(rows);
            for (int i = rows.length - 1; i >= 0; i--) {
                pathList.remove(rows[i]);
            }

            fireTableDataChanged();
            updateRefTable();
        }

        /**
         * Each selected row swaps with the one above in ascending order, so a contiguous block
         * moves up by one and the row above ends up below it.
         */
        void shiftUp(final int[] rows) {
            // Does nothing when the block already starts at row 0.
            if (rows == null || rows.length == 0 || rows[0] == 0) {
                return;
            }

            // Example: list A,B,C,D with rows {2,3} becomes A,C,B,D after the first swap and
            // A,C,D,B after the second.
            for (int row : rows) {
                if (row > 0) {
                    TagHistoryAdapter.HistoricalTagPath tmp = pathList.get(row - 1);
                    pathList.set(row - 1, pathList.get(row));
                    pathList.set(row, tmp);
                }
            }

            // Reports the range from one above the first row to the last row, rows 1 to 3 in the
            // example.
            fireTableRowsUpdated(Math.max(0, rows[0] - 1), Math.min(pathList.size() - 1, rows[rows.length - 1]));
            // Reselects the moved rows at their new indices, rows 1 and 2 in the example.
            select(rows, -1);
        }

        /**
         * Mirror of shiftUp: rows are swapped with the row below, going from the last selected row
         * back to the first.
         */
        void shiftDown(final int[] rows) {
            // Does nothing when the block already ends at the last row.
            if (rows == null || rows.length == 0 || rows[rows.length - 1] + 1 == pathList.size()) {
                return;
            }

            // Example: list A,B,C,D with rows {1,2} becomes A,B,D,C after moving row 2 and A,D,B,C
            // after moving row 1.
            for (int i = rows.length - 1; i >= 0; i--) {
                int row = rows[i];

                if (row < pathList.size() - 1) {
                    TagHistoryAdapter.HistoricalTagPath tmp = pathList.get(row + 1);
                    pathList.set(row + 1, pathList.get(row));
                    pathList.set(row, tmp);
                }
            }

            // Reports rows from the first selected row to one past the last, rows 1 to 3 in the
            // example.
            fireTableRowsUpdated(Math.max(0, rows[0]), Math.min(pathList.size() - 1, rows[rows.length - 1] + 1));
            select(rows, +1);
        }

        /**
         * Selects each row shifted by delta; the first call replaces the selection and the later
         * calls extend it.
         */
        private void select(final int[] rows, final int delta) {
            // Deferred to a later event-queue pass, after the current action and the table update
            // events it fired have been handled.
            EventQueue.invokeLater(() -> {
                boolean first = true;

                for (int row : rows) {
                    if (first) {
                        // setSelectionInterval clears any previous selection, so the old positions
                        // do not stay selected.
                        selectedTable.getSelectionModel().setSelectionInterval(row + delta, row + delta);
                        first = false;
                    } else {
                        selectedTable.getSelectionModel().addSelectionInterval(row + delta, row + delta);
                    }
                }
            });
        }
    }

    // Shows a node array as one HTML line: literal nodes as their text and reference nodes as red
    // {n} markers, so "Line", reference 1 and "/Speed" render as Line{1}/Speed with {1} in red.
    @SuppressWarnings("serial")
    private static class IndirectNodeRenderer extends DefaultTableCellRenderer {
        /**
         * A null value renders as an empty cell.
         */
        protected void setValue(Object value) {
            if (value != null) {
                IndirectTagBindingAdapter.IndirectTagPathNode[] path = (IndirectTagBindingAdapter.IndirectTagPathNode[]) value;
                StringBuilder sb = new StringBuilder();
                sb.append("<html><nobr>");
                for (IndirectTagBindingAdapter.IndirectTagPathNode n : path) {
                    if (n.getString() != null) {
                        sb.append(n.getString());
                    } else {
                        // A node without a string is treated as a reference and shown by its
                        // index.
                        sb.append("<span style=\"color: red;\">{").append(n.getRefIdx()).append("}</span>");
                    }
                }
                setText(sb.toString());
            } else {
                setText("");
            }
        }
    }

    // Converts between the text typed in the path cell and a node array; it backs the editor for
    // column 0.
    private class IndirectNodeFormatter extends JFormattedTextField.AbstractFormatter {
        /**
         * A ParseException from parseIndirect propagates to the formatted field, so text that
         * cannot be parsed is not committed.
         */
        public Object stringToValue(String text) throws ParseException {
            return IndirectTagBindingAdapter.parseIndirect(text);
        }

        /**
         * Concatenates each node's toString with no separator, the same shape that doCopy
         * produces.
         */
        public String valueToString(Object value) {
            if (value == null)
                return null;

            StringBuilder sb = new StringBuilder();
            for (IndirectTagBindingAdapter.IndirectTagPathNode n : (IndirectTagBindingAdapter.IndirectTagPathNode[])value)
                sb.append(n.toString());

            return sb.toString();
        }
    }

    // Monospaced font and fixed row height; fillsViewportHeight stretches the table over the whole
    // viewport, so clicks and drops below the last row still reach the table.
    private static JTable newTable(TableModel model) {
        JTable table = new JTable(model);
        table.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        table.setRowHeight(20);
        table.setShowHorizontalLines(false);
        table.setFillsViewportHeight(true);
        return table;
    }

    // Carries a list of QualifiedPath objects from the browser tree to the selected-tags table, in
    // the single FLAVOR_RESULTS flavor.
    @SuppressWarnings("serial")
    protected static class QualifiedPathTransferable implements Transferable {

        /**
         * A single static instance, because every flavor check in this file compares with ==
         * rather than equals.
         */
        public static final DataFlavor FLAVOR_RESULTS = new DataFlavor(QualifiedPath.class, "Historical Tag Data");
        protected static final DataFlavor[] _FLAVORS = {FLAVOR_RESULTS};

        static final String SEP = System.getProperty("line.separator", "\n");

        List<QualifiedPath> objects;
        String str;

        public QualifiedPathTransferable(List<QualifiedPath> objects) {
            this.objects = objects;
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            // Returns the list it was built with, the same object the tree handler passed in; any
            // other flavor throws.
            if (flavor == FLAVOR_RESULTS) {
                return objects;
            } else {
                throw new UnsupportedFlavorException(flavor);
            }
        }

        public DataFlavor[] getTransferDataFlavors() {
            return _FLAVORS;
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return flavor == FLAVOR_RESULTS;
        }
    }
}
