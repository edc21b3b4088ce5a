/*
 * Provides a tabbed designer customizer that edits one easy chart's pens, axes, subplots and
 * dynamic group names. setObjects loads a single chart through init, which turns each of the
 * chart's datasets into an editable list of pen, axis or plot objects, turns the group map into
 * plain names, and hands each list to its own tab panel. The panels change those lists in place
 * through table or list models and modal editor dialogs; the dialogs and pen panels reach back to
 * the customizer for the chart, its owner window and its auto colors. tryCommit first ends any
 * open cell edits and checks that groups being dropped can be removed, then rebuilds datasets from
 * the lists and writes them all to the chart. The dynamic group tab refreshes its choices from the
 * pens' group names each time that tab is selected.
 */
package com.garvozo.factorypmi.designer.property.customizers;

import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.application.components.PMIEasyChart;
import com.garvozo.factorypmi.application.components.chart.easychart.CalcFunction;
import com.garvozo.factorypmi.application.components.chart.easychart.CalcPen;
import com.garvozo.factorypmi.application.components.chart.easychart.DBPen;
import com.garvozo.factorypmi.application.components.chart.easychart.Pen;
import com.garvozo.factorypmi.application.components.chart.easychart.PenAttribute;
import com.garvozo.factorypmi.application.components.chart.easychart.PenType;
import com.garvozo.factorypmi.application.components.chart.easychart.PlotAttribute;
import com.garvozo.factorypmi.application.components.chart.easychart.TagPen;
import com.garvozo.factorypmi.designer.property.customizers.easychart.DBPenBrowser;
import com.garvozo.factorypmi.designer.property.customizers.easychart.PenEditPanel;
import com.garvozo.factorypmi.designer.property.customizers.easychart.PenStyleRenderer;
import com.garvozo.factorypmi.designer.property.customizers.easychart.Plot;
import com.garvozo.factorypmi.designer.property.customizers.easychart.TagPenBrowser;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.BalloonTipLabel;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.client.util.gui.i18n.LocalizedLabel;
import com.garvozo.ignition.client.util.gui.table.NumberRenderer;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.gui.chart.Axis;
import com.garvozo.ignition.common.gui.chart.AxisAttribute;
import com.garvozo.ignition.common.util.ScientificNumberFormat;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.HeaderLabelBorder;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.chart.AxisEditPanel;
import com.garvozo.ignition.designer.gui.table.ArbitraryEditorTableCellRenderer;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.designer.beans.AbstractTabbedCustomizer;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;
import com.garvozo.vision.api.designer.beans.VisionCustomizer;
import com.jidesoft.swing.JideSplitPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Edits one chart at a time, held in chart. The four panel fields are created together in init and
 * stay null until a single chart is loaded; tryCommit relies on this by returning at once when
 * chart is null, before it touches any panel.
 */
public class EasyChartCustomizer extends AbstractTabbedCustomizer implements VisionCustomizer {

    public static final String VALUE_NAME = "Easy Chart Customizer";
    public static final String VALUE_COMMAND = "customizer-easychart-command";
    public static final Integer VALUE_MNEMONIC = null;
    public static final String VALUE_SHORT_DESCRIPTION = "Shows the easy chart customizer for selected components";
    public static final String VALUE_ACCEL_KEYSTROKE = null;

    /**
     * Bundles this class with the name, command, short description and the null mnemonic and
     * keystroke above into the descriptor that identifies this customizer.
     */
    public static final CustomizerDescriptor VALUE_DESCRIPTOR =
            new CustomizerDescriptor(
                    EasyChartCustomizer.class, VALUE_NAME, VALUE_COMMAND,
                    VALUE_MNEMONIC, VALUE_SHORT_DESCRIPTION, VALUE_ACCEL_KEYSTROKE);

    /**
     * Set by init and reset to null at the start of every setObjects call. A null value means no
     * single chart is being edited, and tryCommit then writes nothing.
     */
    PMIEasyChart chart;

    AllPens penPanel;
    AxisPanel axisPanel;
    PlotPanel plotPanel;
    DynamicGroupPanel dynamicGroupPanel;

    public EasyChartCustomizer() {
        setPreferredSize(new Dimension(650, 450));

        // Refreshes the group choices whenever the dynamic group tab becomes the selected tab, so
        // group names entered on pens in the pen tab show up in its combo box without reopening
        // the customizer.
        getModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (getSelectedComponent() == dynamicGroupPanel) {
                    dynamicGroupPanel.displayed();
                }
            }
        });
    }

    /**
     * Nothing needs undoing here: all edits live only in the panels' own lists until tryCommit
     * writes them to the chart, so the chart keeps its old values when the customizer is
     * cancelled.
     */
    public void cancel() {
    }

    public boolean externalScroll() {
        return true;
    }

    @Override
    protected String getTitleKey() {
        return "fpmi.Customizers.EasyChart.Title";
    }

    public JDialog getOwner() {
        return owner;
    }

    /**
     * Returns false, leaving the chart unchanged, only when a dynamic group being dropped fails
     * the removal check; otherwise it writes every dataset and returns true. With no chart loaded
     * it returns true at once without reading any panel.
     */
    public boolean tryCommit() {
        if (chart == null) {
            return true;
        }

        // Force stop editing on any panels that are being edited to
        // retrieve their most recent values.
        penPanel.stopEditing();
        axisPanel.stopEditing();
        plotPanel.stopEditing();

        // getGroups hands back a copy, so adding the prefix below does not change the list shown
        // in the group tab. Example: North and South become group_North and group_South, the key
        // form stored in the chart's group map.
        List<String> groups = dynamicGroupPanel.getGroups();

        for (int i = 0; i < groups.size(); i++) {
            String g = groups.get(i);
            groups.set(i, "group_" + g);
        }

        Map<String, String> existingGroups = chart.getGroupWheres();

        // Any existing key that is missing from the new list is being dropped. Example: existing
        // keys group_A and group_C with a new list of group_A gives removedProps = [group_C].
        if (existingGroups != null && existingGroups.size() > 0) {
            List<String> removedProps = new ArrayList<String>();
            for (String g : existingGroups.keySet()) {
                if (!groups.contains(g)) {
                    removedProps.add(g);
                }
            }

            for (String g : removedProps) {
                // Each dropped key is checked together with the whole dropped list; the first
                // failure shows its message and returns false before any chart setter has run.
                try {
                    DynamicPropertyUtil.checkRemovalLegality(chart, g, removedProps);
                }
                catch (IllegalArgumentException e) {
                    ErrorUtil.showError(e.getMessage());
                    return false;
                }
            }

            // If the chart sits inside an interaction controller, the property adapters for
            // dropped group keys are removed from it; with no such ancestor this step is skipped.
            InteractionController ic = (InteractionController) SwingUtilities.getAncestorOfClass(
                    InteractionController.class, chart);
            if (ic != null) {
                for (String g : removedProps) {
                    ic.removePropertyAdapter(chart, g);
                }
            }
        }

        // A kept group keeps its existing where value, a new group starts with an empty string,
        // and an empty group list stores null rather than an empty map.
        Map<String, String> newGroupMap;
        if (groups.size() == 0) {
            newGroupMap = null;
        }
        else {
            newGroupMap = new HashMap<String, String>();
            for (String g : groups) {
                String val = "";
                if (existingGroups != null && existingGroups.containsKey(g)) {
                    val = existingGroups.get(g);
                }
                newGroupMap.put(g, val);
            }
        }

        // Each pen kind becomes its own dataset with a column for every pen attribute, built from
        // that panel's live list in its current row order and tagged with its pen type.
        PenAttribute[] attrs = PenAttribute.values();
        Dataset dbPenDS = Pen.toDataset(penPanel.getDbPens().getPens(), attrs, PenType.DB);
        Dataset tagPenDS = Pen.toDataset(penPanel.getTagPens().getPens(), attrs, PenType.Tag);
        Dataset calcPenDS = Pen.toDataset(penPanel.getCalcPens().getPens(), attrs, PenType.Calculated);

        // The axis dataset gets one column per axis attribute, named by the attribute's text and
        // typed by its type, and one row per axis in the table's sorted order.
        List<Axis> axes = axisPanel.getAxes();
        List<String> colNames = new ArrayList<String>();
        List<Class<?>> colTypes = new ArrayList<Class<?>>();
        AxisAttribute[] axisAttributes = AxisAttribute.values();
        for (AxisAttribute attr : axisAttributes) {
            colNames.add(attr.toString());
            colTypes.add(attr.getType());
        }

        // The array is indexed column first, so data[c] holds one attribute across all axes.
        // Example: two axes give inner arrays of length 2, one slot per axis row.
        Object[][] data = new Object[colNames.size()][axes.size()];
        for (int c = 0; c < axisAttributes.length; c++) {
            for (int r = 0; r < axes.size(); r++) {
                data[c][r] = axes.get(r).get(axisAttributes[c]);
            }
        }
        Dataset axisDS = new BasicDataset(colNames, colTypes, data);

        // Plots are written the same way, one row per plot in list order, which is also the order
        // the subplot tab numbers them from 1.
        List<Plot> plots = plotPanel.getPlots();
        colNames = new ArrayList<String>();
        colTypes = new ArrayList<Class<?>>();
        PlotAttribute[] plotAttributes = PlotAttribute.values();
        for (PlotAttribute attr : plotAttributes) {
            colNames.add(attr.toString());
            colTypes.add(attr.getType());
        }

        data = new Object[colNames.size()][plots.size()];
        for (int c = 0; c < plotAttributes.length; c++) {
            for (int r = 0; r < plots.size(); r++) {
                data[c][r] = plots.get(r).get(plotAttributes[c]);
            }
        }
        Dataset plotDS = new BasicDataset(colNames, colTypes, data);

        // Subplots are cleared before the other setters run and set again last, so none of the
        // group, pen or axis setters runs while the old subplot dataset is still on the chart.
        chart.setSubplots(null);

        chart.setGroupWheres(newGroupMap);
        chart.setPens(dbPenDS);
        chart.setTagPens(tagPenDS);
        chart.setCalcPens(calcPenDS);
        chart.setAxes(axisDS);
        chart.setSubplots(plotDS);

        return true;
    }

    /**
     * Rebuilds the editing state from the chart: each dataset row becomes one pen, axis or plot
     * object, and a null dataset gives an empty list. The lists are then handed to the panels,
     * which keep and change them from then on.
     */
    protected void init(PMIEasyChart chart) {
        this.chart = chart;
        setOpaque(false);

        List<Pen> dbPens = new ArrayList<Pen>();
        Dataset penDS = chart.getPens();
        if (penDS != null) {
            for (int i = 0; i < penDS.getRowCount(); i++) {
                dbPens.add(new DBPen(penDS, i));
            }
        }

        List<Pen> tagPens = new ArrayList<Pen>();
        Dataset tagPenDS = chart.getTagPens();
        if (tagPenDS != null) {
            for (int i = 0; i < tagPenDS.getRowCount(); i++) {
                tagPens.add(new TagPen(tagPenDS, i));
            }
        }

        List<Pen> calcPens = new ArrayList<Pen>();
        Dataset calcPenDS = chart.getCalcPens();
        if (calcPenDS != null) {
            for (int i = 0; i < calcPenDS.getRowCount(); i++) {
                calcPens.add(new CalcPen(calcPenDS, i));
            }
        }

        List<Axis> axes = new ArrayList<Axis>();
        Dataset axisDS = chart.getAxes();
        if (axisDS != null) {
            for (int i = 0; i < axisDS.getRowCount(); i++) {
                axes.add(new Axis(axisDS, i));
            }
        }
        // A missing or empty axis dataset still yields one default axis, so the axis table never
        // opens empty.
        if (axes.size() == 0) {
            axes.add(new Axis());
        }

        List<Plot> plots = new ArrayList<Plot>();
        Dataset plotDS = chart.getSubplots();
        if (plotDS != null) {
            for (int i = 0; i < plotDS.getRowCount(); i++) {
                plots.add(new Plot(plotDS, i));
            }
        }
        // Plots get the same treatment: at least one default plot is present after loading.
        if (plots.size() == 0) {
            plots.add(new Plot());
        }

        Map<String, String> groupWhereMap = chart.getGroupWheres();

        List<String> dynamicGroups;
        // A null group map is treated the same as having no dynamic groups.
        if (groupWhereMap == null) {
            dynamicGroups = new ArrayList<String>();
        }
        else {
            dynamicGroups = new ArrayList<String>(groupWhereMap.keySet());
        }

        // strip the property prefix to get the plain group names
        for (int i = 0; i < dynamicGroups.size(); i++) {
            String g = dynamicGroups.get(i);
            // Drops the first six characters, the length of the prefix that tryCommit adds back on
            // commit. Example: group_North becomes North.
            dynamicGroups.set(i, g.substring(
                    "group_".length(), g.length()));
        }

        // The axis panel keeps the chart so its dialog can read the auto-position setting; pen
        // panels reach the chart through the customizer instead.
        axisPanel = new AxisPanel(this, axes, chart);
        penPanel = new AllPens(this, dbPens, tagPens, calcPens);
        plotPanel = new PlotPanel(this, plots, chart);

        dynamicGroupPanel = new DynamicGroupPanel(this, dynamicGroups);

        // Tabs appear as pens, axes, subplots and dynamic groups, in that order; only the dynamic
        // group tab has no icon.
        addTab(BundleUtil.get().getStringLenient("fpmi.Customizers.EasyChart.Tabs.Pens"),
                IconUtil.getRootIcon(getClass(), "chart_pens_16.png"), penPanel);

        addTab(BundleUtil.get().getStringLenient("fpmi.Customizers.EasyChart.Tabs.Axes"),
                IconUtil.getRootIcon(getClass(), "chart_axes_16.png"), axisPanel);

        addTab(BundleUtil.get().getStringLenient("fpmi.Customizers.EasyChart.Tabs.Subplots"),
                IconUtil.getRootIcon(getClass(), "chart_subplots_16.png"), plotPanel);

        addTab(BundleUtil.get().getStringLenient("fpmi.Customizers.EasyChart.Tabs.DynamicGroups"),
                dynamicGroupPanel);
    }

    /**
     * Clears the chart first, so a call with anything other than exactly one easy chart leaves
     * tryCommit with nothing to write; in that case a label explaining the limit is added instead
     * of the tabs.
     */
    @SuppressWarnings("unchecked")
    public void setObjects(List beans) {
        chart = null;

        if (beans.size() == 1 && beans.get(0) instanceof PMIEasyChart) {
            init((PMIEasyChart) beans.get(0));
        }
        else {
            add(CommonUI.createLabel("Cannot edit chart properties " +
                    "for more (or less) than one chart at a time."));
        }
    }

    /**
     * Shows the axes in a sorted, editable table with add, edit and delete buttons. Simple fields
     * are edited in the cells, while add and edit open a modal axis dialog; the list behind the
     * table is the same one tryCommit reads.
     */
    private static class AxisPanel extends JPanel {
        JButton editButton;
        JButton addButton;
        JButton deleteButton;

        JTable table;
        AxisTableModel model;

        PMIEasyChart chart;
        EasyChartCustomizer customizer;

        EventHandler handler;

        AxisPanel(EasyChartCustomizer customizer, List<Axis> axes, PMIEasyChart chart) {
            super(new BorderLayout());

            this.customizer = customizer;
            this.chart = chart;

            model = new AxisTableModel(axes);
            handler = new EventHandler();

            initComponents();
        }

        protected void initComponents() {
            setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            // Double columns, the two bounds, are drawn with the shared scientific number format.
            table = new JTable(model);
            table.setRowHeight(20);
            table.getSelectionModel().addListSelectionListener(handler);
            table.setDefaultRenderer(Double.class, new NumberRenderer(ScientificNumberFormat.getShared()));

            JScrollPane jsp = new JScrollPane(table);

            editButton = newToolbarButton("words.edit", IconUtil.getIcon("edit"), handler);
            addButton = newToolbarButton("words.add", IconUtil.getIcon("add2"), handler);
            deleteButton = newToolbarButton("words.delete", IconUtil.getIcon("delete2"), handler);

            JToolBar tbar = newToolbar();
            tbar.add(addButton);
            tbar.add(editButton);
            tbar.add(deleteButton);

            add(jsp, BorderLayout.CENTER);
            add(tbar, BorderLayout.EAST);
        }

        public List<Axis> getAxes() {
            return model.getAxes();
        }

        /**
         * Tries to commit a pending cell edit; if the editor rejects the value, the edit is
         * cancelled, so the table is never left editing when tryCommit reads the list.
         */
        public void stopEditing() {
            if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
                table.getCellEditor().cancelCellEditing();
            }
        }

        /**
         * One entry per axis, in the table's current sorted order.
         */
        public String[] getAxesNames() {
            List<Axis> axes = model.getAxes();
            String[] names = new String[axes.size()];

            for (int i = 0; i < axes.size(); i++) {
                names[i] = (String) axes.get(i).getString(AxisAttribute.NAME);
            }
            return names;
        }

        private class EventHandler implements ActionListener, ListSelectionListener {
            public void actionPerformed(ActionEvent e) {
                Object src = e.getSource();
                // The dialog edits a copy; on OK the copy replaces the row, and because the list
                // is then re-sorted the selection moves to wherever the edited axis landed.
                if (src == editButton) {
                    int row = table.getSelectedRow();
                    if (row != -1) {
                        Axis axis = model.getAxis(row);
                        Axis newAxis = AxisEditor.editAxis(customizer, chart, axis);
                        if (newAxis != null) {
                            int idx = model.setAxis(row, newAxis);
                            table.getSelectionModel().setSelectionInterval(idx, idx);
                        }
                    }
                }
                else if (src == deleteButton) {
                    int row = table.getSelectedRow();
                    if (row != -1) {
                        // The axis is deleted only when the confirm dialog returns TRUE; a null or
                        // FALSE answer keeps it.
                        if (Boolean.TRUE.equals(ErrorUtil.showConfirm(customizer.owner,
                                "Are you sure you want to delete this axis?", "Confirm Delete"))) {
                            model.deleteAxis(row);
                        }
                    }
                }
                else if (src == addButton) {
                    // createAxis returns null on cancel, and addAxis returns -1 when the name is
                    // already used by another axis.
                    Axis axis = AxisEditor.createAxis(customizer, chart);
                    if (axis != null) {
                        int nextIdx = model.addAxis(axis);
                        table.getSelectionModel().setSelectionInterval(nextIdx, nextIdx);
                    }
                }
            }

            /**
             * Edit and delete are enabled only while a row is selected.
             */
            public void valueChanged(ListSelectionEvent e) {
                deleteButton.setEnabled(table.getSelectedRow() != -1);
                editButton.setEnabled(table.getSelectedRow() != -1);
            }
        }

        /**
         * Table model over the live axis list. The constructor sorts the caller's list in place,
         * and every add, rename or replace sorts it again, so row indexes can shift after those
         * calls.
         */
        private static class AxisTableModel extends AbstractTableModel {
            List<Axis> axes;

            static String[] COLUMNS = {
                    "Name", "Label", "AutoRange", "LowerBound", "UpperBound"
            };

            static Class[] CLASSES = {
                    String.class, String.class, Boolean.class, Double.class, Double.class
            };

            AxisTableModel(List<Axis> axes) {
                Collections.sort(axes);
                this.axes = axes;
            }

            public int getColumnCount() {
                return COLUMNS.length;
            }

            public int getRowCount() {
                return axes.size();
            }

            @Override
            public Class<?> getColumnClass(int col) {
                return CLASSES[col];
            }

            @Override
            public String getColumnName(int col) {
                return BundleUtil.get().getStringLenient("fpmi.Customizers.EasyChart.AxisTable.Columns." + COLUMNS[col]);
            }
            
            @Override
            public boolean isCellEditable(int row, int col) {
                return true;
            }

            /**
             * Only a name change re-sorts and redraws the whole table, since the row may move; the
             * other columns update just their own cell.
             */
            @Override
            public void setValueAt(Object aValue, int row, int col) {
                switch (col) {
                    case 0:
                        // check name uniqueness before set 
                        if (isUnique(row, AxisAttribute.NAME, aValue)) {
                            axes.get(row).set(AxisAttribute.NAME, aValue);
                            Collections.sort(axes); // re-sort
                            fireTableDataChanged();
                        }
                        else {
                            // A duplicate name shows the name-in-use error and leaves the axis
                            // unchanged.
                            ErrorUtil.showError(BundleUtil.get().getStringLenient("fpmi.Customizers.EasyChart.AxisTable.Error.NameInUse", aValue));
                        }
                        break;
                    case 1:
                        axes.get(row).set(AxisAttribute.LABEL, aValue);
                        fireTableCellUpdated(row, col);
                        break;
                    case 2:
                        axes.get(row).set(AxisAttribute.AUTO_RANGE, aValue);
                        fireTableCellUpdated(row, col);
                        break;
                    case 3:
                        axes.get(row).set(AxisAttribute.LOWER_BOUND, aValue);
                        fireTableCellUpdated(row, col);
                        break;
                    case 4:
                        axes.get(row).set(AxisAttribute.UPPER_BOUND, aValue);
                        fireTableCellUpdated(row, col);
                        break;
                }
            }

            /**
             * Compares aValue with the attribute on every row except row, using equals, so the
             * check is case-sensitive; passing -1 compares against all rows. Example: with axes
             * Temp and Flow, renaming row 1 to Temp matches row 0 and returns false.
             */
            private boolean isUnique(int row, AxisAttribute attr, Object aValue) {
                boolean found = false;
                for (int r = 0; r < axes.size(); r++) {
                    if (r != row) {
                        Object rVal = axes.get(r).get(attr);
                        found = rVal.equals(aValue);
                        if (found) {
                            break;
                        }
                    }
                }
                return !found;
            }

            /**
             * Columns follow COLUMNS in order: name, label, auto-range flag, lower bound and upper
             * bound.
             */
            public Object getValueAt(int row, int col) {
                switch (col) {
                    case 0:
                        return axes.get(row).getString(AxisAttribute.NAME);
                    case 1:
                        return axes.get(row).getString(AxisAttribute.LABEL);
                    case 2:
                        return axes.get(row).getBoolean(AxisAttribute.AUTO_RANGE);
                    case 3:
                        return axes.get(row).getDouble(AxisAttribute.LOWER_BOUND);
                    case 4:
                        return axes.get(row).getDouble(AxisAttribute.UPPER_BOUND);
                    default:
                        return null;
                }
            }

            public List<Axis> getAxes() {
                return axes;
            }

            public Axis getAxis(int index) {
                return axes.get(index);
            }

            /**
             * Returns the row the axis ends up in after sorting, found with indexOf.
             */
            public int setAxis(int index, Axis axis) {
                axes.set(index, axis);
                // re-sort
                Collections.sort(axes);
                fireTableDataChanged();
                return axes.indexOf(axis); // return the row
            }

            public void deleteAxis(int index) {
                axes.remove(index);
                fireTableDataChanged();
            }

            /**
             * Checks the new name against all rows; on success it returns the sorted position of
             * the new axis, otherwise it shows the name-in-use error and returns -1 without
             * adding.
             */
            public int addAxis(Axis axis) {
                if (isUnique(-1, AxisAttribute.NAME, axis.getString(AxisAttribute.NAME))) {
                    axes.add(axis);
                    Collections.sort(axes);
                    fireTableDataChanged();
                    return axes.indexOf(axis);
                }
                else {
                    ErrorUtil.showError(BundleUtil.get().getStringLenient("fpmi.Customizers.EasyChart.AxisTable.Error.NameInUse", axis.getString(AxisAttribute.NAME)));
                    return -1;
                }
            }
        }

        /**
         * Modal dialog around an axis edit panel. commit stays null unless OK is pressed, so
         * Cancel and closing the window both give null to the static helpers.
         */
        private static class AxisEditor extends JDialog {
            AxisEditPanel editPanel;
            JButton ok;
            JButton cancel;

            Axis commit;

            /**
             * Passes a copy of the axis, so Cancel leaves the table's axis untouched; setVisible
             * blocks until the modal dialog closes, and only then is commit read.
             */
            static Axis editAxis(EasyChartCustomizer customizer, PMIEasyChart chart, Axis axis) {
                AxisEditor editor = new AxisEditor(customizer, chart, new Axis(axis));
                editor.setVisible(true);
                return editor.commit;
            }

            /**
             * Starts from a default axis whose name is set to an empty string for the dialog to
             * fill in.
             */
            static Axis createAxis(EasyChartCustomizer customizer, PMIEasyChart chart) {
                Axis axis = new Axis();
                axis.set(AxisAttribute.NAME, "");
                AxisEditor editor = new AxisEditor(customizer, chart, axis);
                editor.setVisible(true);
                return editor.commit;
            }

            private AxisEditor(EasyChartCustomizer customizer, PMIEasyChart chart, Axis pen) {
                super(customizer.owner, BundleUtil.get().getStringLenient("fpmi.Customizers.EasyChart.AxisEditor.Title"), true);

                editPanel = new AxisEditPanel(pen);
                // Position fields are editable only when the chart does not place axes
                // automatically.
                editPanel.setPositionEnabled(!chart.isAutoPositionAxes());
                editPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

                JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
                BaseAction okAction = new BaseAction("Actions.OK") {
                    public void actionPerformed(ActionEvent e) {
                        commit = editPanel.getAxis();
                        AxisEditor.this.setVisible(false);
                        AxisEditor.this.dispose();
                    }
                };
                ok = new JButton(okAction);
                BaseAction cancelAction = new BaseAction("Actions.Cancel") {
                    public void actionPerformed(ActionEvent e) {
                        commit = null;
                        AxisEditor.this.setVisible(false);
                        AxisEditor.this.dispose();
                    }
                };
                cancel = new JButton(cancelAction);
                buttonPanel.add(ok);
                buttonPanel.add(cancel);

                getContentPane().add(editPanel, BorderLayout.CENTER);
                getContentPane().add(buttonPanel, BorderLayout.SOUTH);

                setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                getRootPane().setDefaultButton(ok);
                pack();
                CommonUI.centerComponent(this, customizer.owner);
            }
        }
    }

    /**
     * Vertical split pane stacking the tag, database and calculated pen panels from top to bottom.
     * It is the parent of each panel and holds the checks that span all pen kinds: name uniqueness
     * and the set of group names.
     */
    private static class AllPens extends JideSplitPane {
        PenPanel dbPens;
        PenPanel tagPens;
        PenPanel calcPens;

        /**
         * Holds the same three panels in database, tag, calculated order so the loops below can
         * visit each of them.
         */
        Iterable<PenPanel> panels; // hack to iterate through all pen panels
        
        EasyChartCustomizer customizer;

        AllPens(EasyChartCustomizer customizer,
                List<Pen> dbPens, List<Pen> tagPens, List<Pen> calcPens) {
            super(JSplitPane.VERTICAL_SPLIT);

            this.customizer = customizer;

            setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            // Tag pens show name, tag path and color; a new pen starts with an empty tag path, and
            // browsing opens the tag browser.
            add(this.tagPens = new PenPanel(this, "TagPenPanel", tagPens) {
                @Override
                protected List<PenAttribute> getColumns() {
                    return Arrays.asList(PenAttribute.NAME, PenAttribute.TAG_PATH, PenAttribute.COLOR);
                }

                @Override
                protected Pen newPen() {
                    TagPen pen = new TagPen();
                    pen.set(PenAttribute.TAG_PATH, "");
                    return pen;
                }

                // Copy used for editing, so the row keeps its old pen until the dialog's OK
                // returns the changed one.
                protected Pen newPen(Pen pen) {
                    return new TagPen((TagPen) pen);
                }

                @Override
                protected List<Pen> browseForPens() {
                    return TagPenBrowser.browseForPens(parent.getCustomizer());
                }
            });
            // Database pens show name, column, table and color; a new pen starts with an empty
            // column and table name, and browsing opens the database browser.
            add(this.dbPens = new PenPanel(this, "DBPenPanel", dbPens) {
                @Override
                protected List<PenAttribute> getColumns() {
                    return Arrays.asList(PenAttribute.NAME, PenAttribute.COL_NAME, PenAttribute.TABLE_NAME, PenAttribute.COLOR);
                }

                @Override
                protected Pen newPen() {
                    DBPen pen = new DBPen();
                    pen.set(PenAttribute.COL_NAME, "");
                    pen.set(PenAttribute.TABLE_NAME, "");
                    return pen;
                }

                protected Pen newPen(Pen pen) {
                    return new DBPen((DBPen) pen);
                }

                @Override
                protected List<Pen> browseForPens() {
                    return DBPenBrowser.browseForPens(parent.getCustomizer());
                }
            });
            // Calculated pens cannot be browsed, so their panel gets no browse button; a new pen
            // starts with an empty function, driving pen and parameter.
            add(this.calcPens = new PenPanel(this, "CalcPenPanel", calcPens) {
                @Override
                protected List<PenAttribute> getColumns() {
                    return Arrays.asList(PenAttribute.NAME, PenAttribute.FUNCTION, PenAttribute.DRIVING_PEN,
                            PenAttribute.FUNCTION_PARAM, PenAttribute.COLOR);
                }

                @Override
                protected Pen newPen() {
                    CalcPen pen = new CalcPen();
                    pen.set(PenAttribute.FUNCTION, "");
                    pen.set(PenAttribute.DRIVING_PEN, "");
                    pen.set(PenAttribute.FUNCTION_PARAM, "");
                    return pen;
                }

                protected Pen newPen(Pen pen) {
                    return new CalcPen((CalcPen) pen);
                }

                @Override
                protected boolean supportsBrowsing() {
                    return false;
                }
            });
            setOneTouchExpandable(true);
            panels = Arrays.asList(this.dbPens, this.tagPens, this.calcPens);
        }

        void stopEditing() {
            dbPens.stopEditing();
            tagPens.stopEditing();
            calcPens.stopEditing();
        }

        /**
         * Collects each distinct non-empty group name from every pen in the three panels and
         * returns them sorted. Example: pens grouped Flow, blank, Temp and Flow again give [Flow,
         * Temp].
         */
        public String[] getGroupNames() {
            Set<String> names = new HashSet<String>();

            for (PenPanel panel : panels) {
                for (Pen pen : panel.getPens()) {
                    String name = (String) pen.getString(PenAttribute.GROUP_NAME);
                    if (name != null && name.length() > 0) {
                        names.add(name);
                    }
                }
            }

            String[] arr = new String[names.size()];
            int i = 0;
            for (String name : names) {
                arr[i++] = name;
            }
            Arrays.sort(arr);
            return arr;
        }

        public PenPanel getDbPens() {
            return dbPens;
        }

        public PenPanel getTagPens() {
            return tagPens;
        }

        public EasyChartCustomizer getCustomizer() {
            return customizer;
        }

        /**
         * Compares the given group-and-name text, ignoring case, with every pen's group-and-name
         * text in all three panels, skipping just one row of one panel; pass -1 to skip nothing.
         * Example: while renaming tag row 0, a database pen named flow still makes Flow not
         * unique.
         */
        public boolean isUniqueName(PenPanel excludedPanel, int excludedRow, String groupAndName) {
            // search through all the tables with search criteria excluding a specific table, and a row.
            boolean found = false;
            for (PenPanel panel : panels) {
                for (int r = 0; r < panel.getPens().size(); r++) {
                    // A match in any panel ends the search at once.
                    if (panel != excludedPanel || r != excludedRow) {
                        String comparison = panel.getPens().get(r).getGroupAndName();
                        found = comparison.equalsIgnoreCase(groupAndName);
                        if (found) {
                            return false;
                        }
                    }
                }
            }
            return !found;
        }

        public PenPanel getCalcPens() {
            return calcPens;
        }
    }

    /**
     * Shared table panel for one kind of pen. Subclasses choose the visible columns, how a blank
     * pen or a copy is made, and whether and how pens are browsed; each panel owns its pen list,
     * and its parent checks names across all panels.
     */
    private abstract static class PenPanel extends JPanel {
        JButton editButton;
        JButton addButton;
        JButton browseButton;
        JButton deleteButton;

        JTable table;
        PenTableModel penModel;

        EventHandler handler;

        String panelType;
        AllPens parent;

        PenPanel(AllPens parent, String panelType, List<Pen> dbPens) {
            super(new BorderLayout());
            this.parent = parent;
            this.panelType = panelType;

            // The column list is fixed once here; the model adds one extra preview column after
            // it.
            penModel = new PenTableModel(dbPens, getColumns());
            handler = new EventHandler();

            initComponents();
        }

        protected abstract List<PenAttribute> getColumns();

        protected void initComponents() {
            setLayout(new BorderLayout());

            table = new JTable(penModel);
            // Pen.class is the preview column's type, so this renderer draws each pen's line
            // style; color cells both render and edit through the color editor.
            table.setDefaultRenderer(Pen.class,
                    new PenStyleRenderer(parent.getCustomizer().getChart(), 15));
            table.setDefaultRenderer(Color.class,
                    new ArbitraryEditorTableCellRenderer(ColorEditor.createTableCellEditor()));
            table.setDefaultEditor(Color.class, ColorEditor.createTableCellEditor());
            table.setRowHeight(20);
            table.addMouseListener(handler);
            table.getSelectionModel().addListSelectionListener(handler);

            JScrollPane jsp = new JScrollPane(table);

            editButton = newToolbarButton("fpmi.Customizers.EasyChart." + panelType + ".Edit", IconUtil.getIcon("edit"), handler);
            addButton = newToolbarButton("fpmi.Customizers.EasyChart." + panelType + ".AddManual", IconUtil.getIcon("add2"), handler);
            // The browse button is built for every panel but added to the toolbar only when
            // supportsBrowsing is true.
            browseButton = newToolbarButton("fpmi.Customizers.EasyChart." + panelType + ".AddBrowse", getBrowsingIcon(), handler);
            deleteButton = newToolbarButton("fpmi.Customizers.EasyChart." + panelType + ".Delete", IconUtil.getIcon("delete2"), handler);

            JToolBar tbar = newToolbar();
            if (supportsBrowsing()) {
                tbar.add(browseButton);
            }
            tbar.add(addButton);
            tbar.add(editButton);
            tbar.add(deleteButton);

            add(jsp, BorderLayout.CENTER);
            add(tbar, BorderLayout.EAST);

            setBorder(new HeaderLabelBorder(BundleUtil.get().getStringLenient("fpmi.Customizers.EasyChart." + panelType + ".Title")));
        }

        protected boolean supportsBrowsing() {
            return true;
        }

        protected Icon getBrowsingIcon() {
            return IconUtil.getIcon("view");
        }

        public List<Pen> getPens() {
            return penModel.getPens();
        }

        public void stopEditing() {
            if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
                table.getCellEditor().cancelCellEditing();
            }
        }

        /**
         * The default returns an empty list; the calculated panel keeps this default and turns
         * browsing off.
         */
        protected List<Pen> browseForPens() {
            return Collections.emptyList(); // nothing here
        }

        protected abstract Pen newPen();

        protected abstract Pen newPen(Pen copy);

        private class EventHandler extends MouseAdapter implements ActionListener, ListSelectionListener {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A left double-click on the table acts as pressing Edit.
                if (e.getSource() == table) {
                    if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                        editButton.doClick();
                    }
                }
            }

            public void actionPerformed(ActionEvent e) {
                Object src = e.getSource();
                // Ends any open cell edit first, so each action sees the committed value and the
                // row list does not change under an active editor.
                stopEditing();

                if (src == editButton) {
                    int row = table.getSelectedRow();
                    if (row != -1) {
                        Pen pen = penModel.getPen(row);
                        // The dialog gets a copy made by the subclass; on OK the result replaces
                        // the row and the selection stays on its index.
                        Pen newPen = PenEditor.editPen(
                                parent.getCustomizer(), PenPanel.this.newPen(pen));
                        if (newPen != null) {
                            int idx = penModel.setPen(row, newPen);
                            table.getSelectionModel().setSelectionInterval(idx, idx);
                        }
                    }
                }
                else if (src == deleteButton) {
                    // All selected rows are deleted after one confirmation; the message key picks
                    // singular or plural text by the number of rows.
                    int[] rows = table.getSelectedRows();
                    if (rows.length > 0 &&
                            Boolean.TRUE.equals(ErrorUtil.showConfirm(parent.getCustomizer().owner,
                                    BundleUtil.get().getStringLenient("fpmi.Customizers.EasyChart.TagPenPanel.ConfirmDelete.Message." + (rows.length == 1 ? "Singular" : "Plural")),
                                    BundleUtil.get().getStringLenient("fpmi.Customizers.EasyChart.TagPenPanel.ConfirmDelete.Title")))) {
                        // Rows are removed from highest to lowest so each removal leaves the lower
                        // indexes still pointing at the right pens. Example: selected rows 1 and 4
                        // remove row 4 first, then row 1.
                        Arrays.sort(rows);
                        for (int i = rows.length - 1; i >= 0; i--) {
                            penModel.deletePen(rows[i]);
                        }
                    }
                }
                else if (src == addButton) {
                    // The color index is the row count plus one. Example: with 3 pens and 8 auto
                    // colors the new pen gets color 4 % 8 = 4.
                    int nextIdx = penModel.getRowCount() + 1;
                    Pen pen = PenEditor.createPen(parent.getCustomizer(), newPen(), nextIdx);
                    if (pen != null) {
                        nextIdx = penModel.addPen(pen);
                        table.getSelectionModel().setSelectionInterval(nextIdx, nextIdx);
                    }
                }
                else if (src == browseButton) {
                    // A null result means nothing was chosen. Browsed pens take auto colors
                    // continuing from the current row count and wrapping around the color list.
                    // Example: 10 pens and 8 colors give the first new pen color 10 % 8 = 2, the
                    // next color 3.
                    List<Pen> newPens = browseForPens();
                    if (newPens != null) {
                        int idx = penModel.getRowCount(); // assign auto colors
                        Color[] colors = parent.getCustomizer().getChart().getAutoColorList();

                        for (Pen pen : newPens) {
                            pen.set(PenAttribute.COLOR, colors[idx % colors.length]);
                            idx++;
                        }
                        penModel.addPens(newPens);
                    }
                }
            }

            public void valueChanged(ListSelectionEvent e) {
                deleteButton.setEnabled(table.getSelectedRow() != -1);
                editButton.setEnabled(table.getSelectedRow() != -1);
            }
        }

        /**
         * Table model over the panel's live pen list, with one column per chosen attribute plus a
         * trailing, read-only preview column that holds the pen itself. Unlike the axis model it
         * never sorts, so rows keep the order they were added in.
         */
        private class PenTableModel extends AbstractTableModel {
            List<Pen> pens;
            List<PenAttribute> columns;
            NumberFormat doubleFormat = NumberFormat.getNumberInstance();

            PenTableModel(List<Pen> pens, List<PenAttribute> columns) {
                this.pens = pens;
                this.columns = columns;
            }

            public int getColumnCount() {
                // last column for pen style
                return columns.size() + 1;
            }

            public int getRowCount() {
                return pens.size();
            }

            @Override
            public Class<?> getColumnClass(int col) {
                return col < columns.size() ? columns.get(col).getType() : Pen.class;
            }

            @Override
            public String getColumnName(int col) {
                String attr = col < columns.size() ? columns.get(col).name() : "PREVIEW";
                return BundleUtil.get().getStringLenient("fpmi.Customizers.EasyChart.TableHeader." + attr);
            }
            
            @Override
            public boolean isCellEditable(int row, int col) {
                return col < columns.size();
            }

            /**
             * Only these three functions take a parameter; null, which callers get from an unknown
             * function name, returns false.
             */
            public boolean takesParamater(CalcFunction func) {
                // add functions as needed
                return (func == CalcFunction.MovingAvg ||
                        func == CalcFunction.Constant ||
                        func == CalcFunction.Multiply);
            }

            @Override
            public void setValueAt(Object aValue, int row, int col) {
                PenAttribute attr = columns.get(col);

                switch (attr) {
                    // The full typed text is checked for uniqueness across all panels, then split
                    // at its first slash into group and name. Example: Flow/Tank 1 sets group Flow
                    // and name Tank 1, while text with no slash clears the group.
                    case NAME:
                        String newName = (String) aValue;
                        if (PenPanel.this.parent.isUniqueName(PenPanel.this, row, newName)) {
                            String group = "";
                            int slash = newName.indexOf("/");
                            if (slash != -1) {
                                group = newName.substring(0, slash);
                                newName = newName.substring(slash + 1);
                            }
                            pens.get(row).set(PenAttribute.GROUP_NAME, group);
                            pens.get(row).set(PenAttribute.NAME, newName);
                            fireTableDataChanged();
                        }
                        else {
                            // A duplicate leaves the pen unchanged and shows an error.
                            ErrorUtil.showError(BundleUtil.get().getString("fpmi.Customizers.EasyChart.PenNameNotUnique", aValue));
                        }
                        break;
                    case COL_NAME:
                    case TABLE_NAME:
                    case TAG_PATH:
                    case DRIVING_PEN:
                        pens.get(row).set(attr, aValue);
                        fireTableDataChanged();
                        break;
                    // valueOf throws for any name that is not a function constant, null included,
                    // so only known names are stored; the table is redrawn either way so the cell
                    // shows the stored value again.
                    case FUNCTION:
                        try {
                            CalcFunction.valueOf((String) aValue);
                            pens.get(row).set(attr, aValue);
                        } catch (Exception ex) {
                            // invalid function, don't commit to the table
                            ErrorUtil.showError(BundleUtil.get().getString("fpmi.Customizers.EasyChart.InvalidFunction", aValue));
                        }
                        fireTableDataChanged(); // reset format of cell
                        break;
                    // An edit is accepted only when the pen's current function takes a parameter;
                    // otherwise, or when the text does not parse, the value is dropped without a
                    // message.
                    case FUNCTION_PARAM:
                        String funcName = (String) pens.get(row).getString(PenAttribute.FUNCTION);
                        CalcFunction func = null;
                        try {
                            func = CalcFunction.valueOf(funcName);
                        }
                        catch (Exception e) {
                            // unknown function; leave it null
                        }
                        if (takesParamater(func)) {
                            try {
                                // Parsed with the default locale's number format and stored with
                                // Double.toString, so the stored text does not depend on locale.
                                // Example: in a comma-decimal locale 0,5 is stored as 0.5. parse
                                // reads a leading number, so trailing text after it is ignored.
                                double d = doubleFormat.parse((String) aValue).doubleValue();
                                // Example: for a moving average, 1.5 is stored as 1.0 and -0.2 as
                                // 0.0; the other two functions keep any number.
                                if (func == CalcFunction.MovingAvg) {
                                    // moving average must be between 0 and 1
                                    d = Math.max(0d, Math.min(1d, d));
                                }
                                pens.get(row).set(attr, Double.toString(d));
                                fireTableDataChanged(); // reset format of cell
                            } catch (Exception e) {
                                // not a real number; don't set
                            }
                        }
                        break;
                    case COLOR:
                        pens.get(row).set(PenAttribute.COLOR, aValue);
                        fireTableCellUpdated(row, col);
                        fireTableCellUpdated(row, columns.size()); // tell pen style to update
                        break;
                }
            }

            // first we get the function, then find the paramater and check to see if
            // it is a double; if it is format it
            private boolean isFuncParamDouble(int row) {
                String funcName = (String) pens.get(row).getString(PenAttribute.FUNCTION);
                CalcFunction func = null;
                try {
                    func = CalcFunction.valueOf(funcName);
                }
                catch (Exception e) {
                    // unknown function; leave it null
                }

                return takesParamater(func);
            }

            /**
             * The name column shows group and name together, the form the name setter splits apart
             * again; a numeric parameter is reformatted for the locale, and the last column
             * returns the pen for the preview renderer.
             */
            public Object getValueAt(int row, int col) {
                if (col < columns.size()) {
                    PenAttribute attr = columns.get(col);
                    if (attr == PenAttribute.NAME) {
                        return pens.get(row).getGroupAndName();
                    }
                    else if (isFuncParamDouble(row) && attr == PenAttribute.FUNCTION_PARAM) {
                        String dStr = (String) pens.get(row).get(attr);
                        // A blank parameter is shown as stored; a non-blank one is parsed with
                        // Double.parseDouble, matching the text the setter writes.
                        if (StringUtils.isBlank(dStr)) {
                            return dStr;
                        }
                        double d = Double.parseDouble(dStr);
                        return doubleFormat.format(d);
                    }
                    return pens.get(row).get(attr);
                }
                else if (col == columns.size()) {
                    return pens.get(row);
                }
                return null;
            }

            public List<Pen> getPens() {
                return pens;
            }

            public Pen getPen(int index) {
                return pens.get(index);
            }

            /**
             * Since this model never sorts, the returned row is normally the same index that was
             * passed in.
             */
            public int setPen(int index, Pen pen) {
                pens.set(index, pen);
                fireTableDataChanged();
                return pens.indexOf(pen); // return the row
            }

            public void deletePen(int index) {
                pens.remove(index);
                fireTableDataChanged();
            }

            /**
             * Checks the new pen's group and name against every pen in every panel; a duplicate
             * shows an error and returns -1 without adding.
             */
            public int addPen(Pen pen) {
                if (PenPanel.this.parent.isUniqueName(PenPanel.this, -1, pen.getGroupAndName())) {
                    pens.add(pen);
                    fireTableDataChanged();
                    return pens.indexOf(pen);
                }
                else {
                    ErrorUtil.showError(BundleUtil.get().getString("fpmi.Customizers.EasyChart.PenNameNotUnique", pen.getName()));
                    return -1;
                }
            }

            /**
             * Browsed pens never hit the duplicate error: each is renamed to the next free name
             * and appended, and the table redraws once at the end. Because each pen is added
             * before the next one is named, two browsed pens with the same name still end up with
             * distinct names.
             */
            public void addPens(List<Pen> newPens) {
                for (Pen pen : newPens) {
                    String group = (String) pen.getString(PenAttribute.GROUP_NAME);
                    pen.set(PenAttribute.NAME, nextName(group,
                            (String) pen.getString(PenAttribute.NAME)));
                    pens.add(pen);
                }
                fireTableDataChanged();
            }

            /**
             * Keeps the name when group/name is free, otherwise tries name (2), name (3) and so on
             * until one is free across all panels. Example: with Flow and Flow (2) taken, the
             * result is Flow (3). A blank group adds no prefix.
             */
            private String nextName(String group, String name) {
                String prefix = StringUtils.isBlank(group) ? "" : group + "/";

                String newName = name;
                if (!PenPanel.this.parent.isUniqueName(PenPanel.this, -1, prefix + newName)) {
                    int idx = 2;
                    do {
                        newName = name + " (" + idx + ")";
                        idx++;
                    } while (!PenPanel.this.parent.isUniqueName(PenPanel.this, -1, prefix + newName));
                }
                return newName;
            }
        }

        /**
         * Modal pen dialog; commit stays null unless OK succeeds, so Cancel and closing the window
         * both return null to the static helpers.
         */
        private static class PenEditor extends JDialog {
            PenEditPanel editPanel;
            JButton ok;
            JButton cancel;

            Pen commit;

            static Pen editPen(EasyChartCustomizer customizer, Pen pen) {
                PenEditor editor = new PenEditor(customizer, pen);
                editor.setVisible(true);
                return editor.commit;
            }

            /**
             * Clears the name and picks an auto color by idx, wrapping with modulo, before opening
             * the dialog.
             */
            static Pen createPen(EasyChartCustomizer customizer, Pen newPen, int idx) {
                PMIEasyChart chart = customizer.getChart();

                newPen.set(PenAttribute.NAME, "");
                newPen.set(PenAttribute.COLOR, chart.getAutoColorList()[idx % chart.getAutoColorList().length]);
                PenEditor editor = new PenEditor(customizer, newPen);
                editor.setVisible(true);
                return editor.commit;
            }

            private PenEditor(EasyChartCustomizer customizer, Pen pen) {
                super(customizer.owner, "Edit Pen", true);

                editPanel = new PenEditPanel(this, customizer, pen);
                editPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 3));

                JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

                ok = new JButton(new BaseAction("Actions.OK") {
                    public void actionPerformed(ActionEvent e) {
                        doOk();
                    }
                });

                cancel = new JButton(new BaseAction("Actions.Cancel") {
                    public void actionPerformed(ActionEvent e) {
                        doCancel();
                    }
                });

                buttonPanel.add(ok);
                buttonPanel.add(cancel);

                getContentPane().add(editPanel, BorderLayout.CENTER);
                getContentPane().add(buttonPanel, BorderLayout.SOUTH);

                setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                getRootPane().setDefaultButton(ok);

                pack();
                CommonUI.centerComponent(this, customizer.owner);
            }

            /**
             * If reading the pen from the panel throws, the error is shown and the dialog stays
             * open with commit unchanged.
             */
            void doOk() {
                try {
                    commit = editPanel.getPen();
                    setVisible(false);
                    dispose();

                } catch (Exception e) {
                    ErrorUtil.showError(e);
                }
            }

            void doCancel() {
                commit = null;
                setVisible(false);
                dispose();
            }
        }
    }

    /**
     * Builds the list of dynamic group names: the user picks or types a name in the editable combo
     * and adds it, or deletes the selected entry. The list model owns a sorted list that tryCommit
     * reads through getGroups.
     */
    private static class DynamicGroupPanel extends JPanel implements ActionListener, ListSelectionListener {
        EasyChartCustomizer customizer;

        JComboBox toAdd;
        JButton addButton;
        JButton deleteButton;
        JList list;
        GroupListModel model;

        DynamicGroupPanel(EasyChartCustomizer customizer, List<String> groups) {
            this.customizer = customizer;

            toAdd = new JComboBox();
            toAdd.setEditable(true);
            addButton = new JButton(BundleUtil.get().getStringLenient("words.add"), IconUtil.getIcon("add2", IconUtil.S_16));
            deleteButton = new JButton(BundleUtil.get().getStringLenient("words.delete"), IconUtil.getIcon("delete2", IconUtil.S_16));
            // Delete starts disabled until an entry in the list is selected.
            deleteButton.setEnabled(false);

            model = new GroupListModel(groups);
            list = new JList(model);

            JScrollPane jsp = new JScrollPane(list);

            JPanel listPanel = new JPanel(new BorderLayout());
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));

            buttons.add(deleteButton);

            listPanel.add(jsp, BorderLayout.CENTER);
            listPanel.add(buttons, BorderLayout.SOUTH);

            BalloonTipLabel tip = new BalloonTipLabel(BundleUtil.get().getStringLenient("fpmi.Customizers.EasyChart.DynamicGroup.BalloonTip"), 0);

            // Two columns, a fixed 2-pixel indent and a growing content column, over five rows:
            // tip, add header, add controls, list header, and the list, which takes any extra
            // height.
            setLayout(new MigLayout("", "[2px!][grow]", "[][][][][grow]"));
            add(tip, "cell 0 0 2 1,hidemode 3,width 100%");
            add(header("fpmi.Customizers.EasyChart.DynamicGroup.AddDynamicGroupTitle"), "cell 0 1 2 1");
            add(toAdd, "cell 1 2");
            add(addButton, "cell 1 2");
            add(header("fpmi.Customizers.EasyChart.DynamicGroup.DynamicGroupsTitle"), "cell 0 3 2 1");
            add(listPanel, "cell 1 4,grow");

            addButton.addActionListener(this);
            deleteButton.addActionListener(this);
            list.addListSelectionListener(this);
        }

        private JLabel header(String key) {
            JLabel l = new LocalizedLabel(key);
            l.setFont(new Font("Dialog", Font.BOLD, 11));
            return l;
        }

        /**
         * Replaces the combo's choices with the pen group names current at this moment and
         * preselects the first; with no groups the combo is empty but still accepts typed text.
         */
        public void displayed() {
            toAdd.setModel(new DefaultComboBoxModel(customizer.penPanel.getGroupNames()));
            if (toAdd.getItemCount() > 0) {
                toAdd.setSelectedIndex(0);
            }
        }

        /**
         * Returns a copy, so callers can change it without affecting the list shown.
         */
        public List<String> getGroups() {
            return new ArrayList<String>(model.groups);
        }

        /**
         * Sorts the given list in place and keeps it sorted on every add.
         */
        static class GroupListModel extends AbstractListModel {
            List<String> groups;

            GroupListModel(List<String> groups) {
                Collections.sort(groups);
                this.groups = groups;
            }

            public Object getElementAt(int index) {
                return groups.get(index);
            }

            public int getSize() {
                return groups.size();
            }

            /**
             * Ignores null, empty and already-listed names; a new name goes into its sorted place
             * and only that index is reported. Example: adding B to [A, C] reports index 1.
             */
            public void add(String group) {
                if (group != null && group.length() > 0 && !groups.contains(group)) {
                    groups.add(group);
                    Collections.sort(groups);
                    int idx = groups.indexOf(group);
                    fireIntervalAdded(this, idx, idx);
                }
            }

            /**
             * An index outside the list is ignored.
             */
            public void delete(int idx) {
                if (idx >= 0 && idx < groups.size()) {
                    groups.remove(idx);
                    fireIntervalRemoved(this, idx, idx);
                }
            }
        }

        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == addButton) {
                // For an editable combo the selected item can be text the user typed, not only one
                // of the pen group names.
                Object obj = toAdd.getSelectedItem();
                if (obj != null) {
                    model.add((String) obj);
                }
            }
            else if (e.getSource() == deleteButton) {
                int sel = list.getSelectedIndex();
                if (sel != -1) {
                    model.delete(sel);
                }
            }
        }

        public void valueChanged(ListSelectionEvent e) {
            deleteButton.setEnabled(list.getSelectedIndex() != -1);
        }
    }

    /**
     * Table of subplots with add and delete buttons. Rows are numbered by position, so deleting a
     * plot renumbers every plot below it.
     */
    private static class PlotPanel extends JPanel {
        JButton addButton;
        JButton deleteButton;

        JTable table;
        PlotTableModel model;

        PMIEasyChart chart;
        EasyChartCustomizer customizer;

        EventHandler handler;

        PlotPanel(EasyChartCustomizer customizer, List<Plot> plots, PMIEasyChart chart) {
            super(new BorderLayout());

            this.customizer = customizer;
            this.chart = chart;

            model = new PlotTableModel(plots);
            handler = new EventHandler();

            initComponents();
        }

        protected void initComponents() {
            setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            table = new JTable(model);
            table.getSelectionModel().addListSelectionListener(handler);
            table.setDefaultRenderer(Color.class,
                    new ArbitraryEditorTableCellRenderer(ColorEditor.createTableCellEditor()));
            table.setDefaultEditor(Color.class, ColorEditor.createTableCellEditor());
            table.setRowHeight(20);

            JScrollPane jsp = new JScrollPane(table);

            addButton = newToolbarButton("words.add", IconUtil.getIcon("add2"), handler);
            deleteButton = newToolbarButton("words.delete", IconUtil.getIcon("delete2"), handler);

            JToolBar buttons = newToolbar();
            buttons.add(addButton);
            buttons.add(deleteButton);

            BalloonTipLabel tip = new BalloonTipLabel(BundleUtil.get().getStringLenient("fpmi.Customizers.EasyChart.PlotPanel.BalloonTip"), 0);

            add(tip, BorderLayout.NORTH);
            add(jsp, BorderLayout.CENTER);
            add(buttons, BorderLayout.EAST);
        }

        public List<Plot> getPlots() {
            return model.getPlots();
        }

        public void stopEditing() {
            if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
                table.getCellEditor().cancelCellEditing();
            }
        }

        private class EventHandler implements ActionListener, ListSelectionListener {
            public void actionPerformed(ActionEvent e) {
                Object src = e.getSource();

                if (src == deleteButton) {
                    int row = table.getSelectedRow();
                    if (row != -1) {
                        if (Boolean.TRUE.equals(ErrorUtil.showConfirm(customizer.owner,
                                BundleUtil.get().getStringLenient("fpmi.Customizers.EasyChart.PlotPanel.ConfirmDelete.Message"),
                                BundleUtil.get().getStringLenient("fpmi.Customizers.EasyChart.PlotPanel.ConfirmDelete.Title")))) {
                            model.deletePlot(row);
                        }
                    }
                }
                else if (src == addButton) {
                    // A new plot is appended with default settings, without any dialog.
                    model.addPlot();
                }
            }

            public void valueChanged(ListSelectionEvent e) {
                deleteButton.setEnabled(table.getSelectedRow() != -1);
            }
        }

        /**
         * The field named axes holds the plots. Plot order changes here only through appends and
         * removals, never by sorting.
         */
        private static class PlotTableModel extends AbstractTableModel {
            List<Plot> axes;

            static String[] COLUMNS = {
                    "PlotNumber", "RelativeWeight", "CustomBackground", "Background"
            };

            static Class[] CLASSES = {
                    String.class, Integer.class, Boolean.class, Color.class
            };

            PlotTableModel(List<Plot> axes) {
                this.axes = axes;
            }

            public int getColumnCount() {
                return COLUMNS.length;
            }

            public int getRowCount() {
                return axes.size();
            }

            @Override
            public Class<?> getColumnClass(int col) {
                return CLASSES[col];
            }

            @Override
            public String getColumnName(int col) {
                return BundleUtil.get().getStringLenient("fpmi.Customizers.EasyChart.PlotPanel.Columns." + COLUMNS[col]);
            }
            
            @Override
            public boolean isCellEditable(int row, int col) {
                // Column 0 is the computed plot number and is read-only.
                return col > 0;
            }

            @Override
            public void setValueAt(Object aValue, int row, int col) {
                switch (col) {
                    case 1:
                        axes.get(row).set(PlotAttribute.WEIGHT, aValue);
                        fireTableCellUpdated(row, col);
                        break;
                    case 2:
                        axes.get(row).set(PlotAttribute.OVERRIDE_BACKGROUND, aValue);
                        fireTableCellUpdated(row, col);
                        break;
                    case 3:
                        axes.get(row).set(PlotAttribute.OVERRIDE_BACKGROUND_COLOR, aValue);
                        fireTableCellUpdated(row, col);
                        break;
                }
            }

            public Object getValueAt(int row, int col) {
                switch (col) {
                    case 0:
                        // Example: row 0 shows the text for plot 1.
                        return BundleUtil.get().getStringLenient("fpmi.Customizers.EasyChart.PlotPanel.PlotCell.Value", row + 1);
                    case 1:
                        return axes.get(row).getInt(PlotAttribute.WEIGHT);
                    case 2:
                        return axes.get(row).getBoolean(PlotAttribute.OVERRIDE_BACKGROUND);
                    case 3:
                        return axes.get(row).getColor(PlotAttribute.OVERRIDE_BACKGROUND_COLOR);

                    default:
                        return null;
                }
            }

            public List<Plot> getPlots() {
                return axes;
            }

            public void deletePlot(int index) {
                axes.remove(index);
                fireTableDataChanged();
            }

            public void addPlot() {
                axes.add(new Plot());
                fireTableDataChanged();
            }
        }
    }

    /**
     * Used by the pen panels and pen dialog to reach the chart for its auto colors and the pen
     * style renderer.
     */
    public PMIEasyChart getChart() {
        return chart;
    }

    /**
     * Axis names from the axis tab's live list, in its sorted order.
     */
    public String[] getAxesNames() {
        return axisPanel.getAxesNames();
    }

    public String[] getGroupNames() {
        return penPanel.getGroupNames();
    }

    /**
     * Returns the database panel's own list, so changes made through it show up in the table and
     * in tryCommit.
     */
    public List<Pen> getDbPens() {
        return penPanel.getDbPens().getPens();
    }

    public List<Pen> getTagPens() {
        return penPanel.getTagPens().getPens();
    }

    /**
     * Returns the designer context field inherited from the base customizer.
     */
    public DesignerContext getContext() {
        return context;
    }
}
