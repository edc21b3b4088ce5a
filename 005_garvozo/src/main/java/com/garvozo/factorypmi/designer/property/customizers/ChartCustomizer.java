/*
 * Provides the designer's tabbed editor for a single PMIChart, covering its data sets, X and Y
 * axes, per-dataset axis, subplot and renderer settings, and per-subplot plot properties.
 * setObjects hands the chart to init, which copies the axis maps and the plot property list and
 * then builds one tab per editor. The axis and plot tabs edit only those copies, while the
 * dataset-properties tab edits the descriptors in the map taken from the chart. The inner panels
 * read the outer fields directly, so the axis combo boxes in DatasetPanel list the same xAxes and
 * yAxes maps that AxisPanel changes, and globalUpdate refreshes them. setContext must come before
 * setObjects because every property table is built from the context's module, and tryCommit
 * flushes each panel's pending edits before writing axes and plot properties to the chart and
 * rebuilding it.
 */
package com.garvozo.factorypmi.designer.property.customizers;

import com.garvozo.factorypmi.application.components.PMIChart;
import com.garvozo.factorypmi.application.components.chart.AxisConfig;
import com.garvozo.factorypmi.application.components.chart.CategoryAxisConfig;
import com.garvozo.factorypmi.application.components.chart.CategoryBarRendererConfig;
import com.garvozo.factorypmi.application.components.chart.CategoryItemRendererConfig;
import com.garvozo.factorypmi.application.components.chart.DataSetDescriptor;
import com.garvozo.factorypmi.application.components.chart.DateAxisConfig;
import com.garvozo.factorypmi.application.components.chart.ElapsedTimeAxisConfig;
import com.garvozo.factorypmi.application.components.chart.LogAxisConfig;
import com.garvozo.factorypmi.application.components.chart.NumberAxisConfig;
import com.garvozo.factorypmi.application.components.chart.PlotProperties;
import com.garvozo.factorypmi.application.components.chart.RendererConfig;
import com.garvozo.factorypmi.application.components.chart.StandardXYItemRendererConfig;
import com.garvozo.factorypmi.application.components.chart.SymbolAxisConfig;
import com.garvozo.factorypmi.application.components.chart.XYAreaRendererConfig;
import com.garvozo.factorypmi.application.components.chart.XYBarRendererConfig;
import com.garvozo.factorypmi.application.components.chart.XYDotRendererConfig;
import com.garvozo.factorypmi.application.components.chart.XYStepAreaRendererConfig;
import com.garvozo.factorypmi.application.components.chart.XYStepRendererConfig;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.property.PropertyColumnModel;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.client.util.gui.i18n.LocalizedLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.EnumerateListModel;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.MapComboBoxModel;
import com.garvozo.ignition.designer.gui.MapListModel;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;
import com.garvozo.vision.api.designer.beans.VisionCustomizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyEditor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import net.miginfocom.swing.MigLayout;

/**
 * Being a JTabbedPane, the customizer is itself the dialog content; setObjects either fills it
 * with the five tabs or adds a single message label.
 */
public class ChartCustomizer extends JTabbedPane implements VisionCustomizer {

    public static final String VALUE_NAME = "Chart Customizer";
    public static final String VALUE_COMMAND = "customizer-chart-command";
    public static final Integer VALUE_MNEMONIC = null;
    public static final String VALUE_SHORT_DESCRIPTION = "Shows the chart customizer for selected components";
    public static final String VALUE_ACCEL_KEYSTROKE = null;

    /**
     * Groups the constants above with this class into one CustomizerDescriptor; the mnemonic and
     * accelerator entries are passed as null.
     */
    public static final CustomizerDescriptor VALUE_DESCRIPTOR = new CustomizerDescriptor(
        ChartCustomizer.class,
        VALUE_NAME,
        VALUE_COMMAND,
        VALUE_MNEMONIC,
        VALUE_SHORT_DESCRIPTION,
        VALUE_ACCEL_KEYSTROKE
    );

    /**
     * Set by setContext and read when AxisPanel and DatasetPanel build their property tables, so
     * it must already be set when setObjects reaches init.
     */
    DesignerContext context;

    /**
     * Edits the chart's data sets on the first tab; it receives the context and bean list in
     * setObjects, and its own tryCommit decides whether the other tabs' work is written back to
     * the chart.
     */
    DynamicPropertyProviderCustomizer datasetCustomizer = new DynamicPropertyProviderCustomizer();

    AxisPanel xAxisPanel;
    AxisPanel yAxisPanel;
    DatasetPanel dsPanel;
    PlotPanel plotPanel;

    PMIChart chart;

    /**
     * Working copies of the chart's axes keyed by axis name, made in init; AxisPanel adds and
     * removes entries, DatasetPanel's combo boxes list them, and they reach the chart only in
     * tryCommit.
     */
    HashMap<String,AxisConfig> yAxes;
    HashMap<String,AxisConfig> xAxes;
    /**
     * Copy of the chart's plot list; its size caps the subplot spinner in DatasetPanel and is the
     * count checked by PlotPanel before a plot is deleted.
     */
    List<PlotProperties> plotProps;
    /**
     * Dataset name to DataSetDescriptor map, as returned by deepDatasetDescriptorCopy;
     * DatasetPanel edits its descriptors and PlotPanel.deletePlot scans their subplot numbers.
     */
    TreeMap datasets;

    public ChartCustomizer() {
    }

    /**
     * Only sets the hosting dialog's title from the localized bundle key.
     */
    public void setOwner(JDialog dlg) {
        dlg.setTitle(BundleUtil.i18n("fpmi.Customizers.Chart.Title"));
    }

    public void setContext(DesignerContext context) {
        this.context = context;
    }

    public boolean externalScroll() {
        return true;
    }

    /**
     * The copies must exist before the tabs are built, because both AxisPanels, DatasetPanel and
     * PlotPanel capture the xAxes, yAxes, datasets and plotProps references when constructed, and
     * DatasetPanel's axis combos read the outer xAxes and yAxes fields.
     */
    protected void init(PMIChart pmiChart) {
        this.chart = pmiChart;

        xAxes = deepAxisConfigCopy(pmiChart.getXAxes());
        yAxes = deepAxisConfigCopy(pmiChart.getYAxes());
        datasets = deepDatasetDescriptorCopy(pmiChart.getDynamicProps());
        plotProps = deepPlotPropCopy(pmiChart.getPlotProperties());

        // The data set tab is the DynamicPropertyProviderCustomizer that setObjects has already
        // given the bean list.
        addTab(BundleUtil.i18n("fpmi.Customizers.Chart.Tabs.DataSets"),datasetCustomizer);

        // Both axis tabs offer the same six axis types from valueOpts in their add-axis dialog.
        addTab(BundleUtil.i18n("fpmi.Customizers.Chart.Tabs.XAxes"),xAxisPanel = new AxisPanel(xAxes,valueOpts));
        addTab(BundleUtil.i18n("fpmi.Customizers.Chart.Tabs.YAxes"),yAxisPanel = new AxisPanel(yAxes,valueOpts));

        // DatasetPanel is built after the axis panels; globalUpdate dereferences dsPanel and is
        // reached only from AxisPanel add and delete actions, which run after init returns.
        addTab(BundleUtil.i18n("fpmi.Customizers.Chart.Tabs.DatasetProperties"),dsPanel = new DatasetPanel(datasets));
        addTab(BundleUtil.i18n("fpmi.Customizers.Chart.Tabs.PlotProperties"),plotPanel = new PlotPanel(plotProps));
    }

    /**
     * Copies each AxisConfig with createCopy under the same key, so edits in AxisPanel change only
     * the copy; an empty source gives an empty map.
     */
    protected HashMap<String,AxisConfig> deepAxisConfigCopy(Map<String,AxisConfig> source) {
        HashMap<String,AxisConfig> dest = new HashMap<String, AxisConfig>(source.size());
        Iterator<Map.Entry<String,AxisConfig>> iter = source.entrySet().iterator();

        while(iter.hasNext()) {
            Map.Entry<String,AxisConfig> e = iter.next();
            dest.put(e.getKey(),e.getValue().createCopy());
        }
        return dest;
    }

    /**
     * Builds a list of PlotProperties.copy() results in the same order as the source, so list
     * positions stay aligned with the chart's plots.
     */
    protected List<PlotProperties> deepPlotPropCopy(List<PlotProperties> sourceList) {
        ArrayList<PlotProperties> dest = new ArrayList<PlotProperties>(sourceList.size());
        for(int i=0;i<sourceList.size();i++) {
            dest.add(((PlotProperties)sourceList.get(i)).copy());
        }
        return dest;
    }

    protected TreeMap deepDatasetDescriptorCopy(TreeMap sourceMap) {
        // fixme - this isn't really a deep copy :(
        return sourceMap;
    }

    /**
     * Called after an axis is added or deleted; the dataset tab's combo models wrap the same xAxes
     * and yAxes maps and need update to show the changed key set.
     */
    protected void globalUpdate() {
        dsPanel.xAxisModel.update();
        dsPanel.yAxisModel.update();
    }

    /**
     * Only a single bean is editable. With zero or several beans, or a bean that is not a
     * PMIChart, the pane shows just a message label, chart stays null, and tryCommit later returns
     * true without touching anything.
     */
    public void setObjects(List beans) {
        if(beans.size() != 1) {
            add(CommonUI.createLabel(BundleUtil.get().getStringLenient("fpmi.Customizers.Chart.CannotEditMultipleProps")));

        } else if(beans.get(0) instanceof PMIChart) {
            // datasetCustomizer gets the context and the same one-element list, and only then does
            // init build the remaining tabs around it.
            datasetCustomizer.setContext(context);
            datasetCustomizer.setObjects(beans);
            init((PMIChart)beans.get(0));

        } else {
            add(CommonUI.createLabel("Error - this object is not a chart."));
        }
    }

    /**
     * Flushes open edits in every tab. Only if the dataset customizer accepted its changes does it
     * write the axis and plot copies to the chart and call createChart to rebuild it. Dataset
     * descriptors get no setter call here because DatasetPanel.commit writes into them directly.
     * An IllegalArgumentException from the rebuild is shown to the user and turns the result into
     * false.
     */
    public boolean tryCommit() {
        boolean success = false;

        if(chart == null) {
            // Nothing was shown for editing, so there is nothing to write back.
            return true;
        }

        // The panels below are committed even when this returns false, but their results stay in
        // the working copies because the write-back block is skipped.
        success = datasetCustomizer.tryCommit();
        // dsPanel.commit writes the selected dataset's combo, checkbox and spinner values into its
        // descriptor, while the axis panels only finish an open table edit.
        dsPanel.commit();

        xAxisPanel.commit();
        yAxisPanel.commit();

        if(success) {
            try {
                chart.setXAxes(xAxes);
                chart.setYAxes(yAxes);
                chart.setPlotProperties(plotProps);
                chart.createChart();
            }
            catch(IllegalArgumentException e) {
                ErrorUtil.showError("IllegalArgumentException creating chart.",e);
                success = false;
            }
        }

        return success;
    }

    /**
     * Axis and plot edits live only in the copies made by init and reach the chart solely through
     * tryCommit, so nothing is undone here.
     */
    public void cancel() {
    }

    /**
     * Wraps a single object in a one-element list so it takes the single-bean path of setObjects.
     */
    public void setObject(Object obj) {
        List<Object> objs = new ArrayList<Object>(1);
        objs.add(obj);
        setObjects(objs);
    }

    /**
     * Represents a class, and its plain presentation string for cleanliness in combo boxes
     */
    private static class ClassOption {
        Class cls;
        String display;

        public ClassOption(Class cls,String display) {
            this.cls = cls;
            this.display = display;
        }
        /**
         * The display text is what the combo boxes show, and DatasetPanel also compares it with a
         * renderer's getRendererName to find the matching option.
         */
        public String toString() { return display; }
    }

    /**
     * Lists the entries of plotProps and edits the selected one in a PlotPropertiesPanel; adding
     * and deleting plots is limited by the subplot numbers the datasets use.
     */
    class PlotPanel extends JPanel implements ListSelectionListener {
        List<PlotProperties> plots;

        JList plotList;
        EnumerateListModel listModel;
        PlotPropertiesPanel plotPropPanel;

        public PlotPanel(List<PlotProperties> plots) {
            this.plots = plots;
            initComponents();
        }
        protected void initComponents() {
            this.listModel = new EnumerateListModel(plots,"Plot ");
            this.plotList = new JList(listModel);
            plotList.addListSelectionListener(this);

            AbstractAction add = new BaseAction("fpmi.Customizers.Chart.Actions.AddPlot",IconUtil.getIcon("add",IconUtil.S_24)) {
                public void actionPerformed(ActionEvent e) {
                    addPlot();
                }
            };
            AbstractAction delete = new BaseAction("fpmi.Customizers.Chart.Actions.DeletePlot",IconUtil.getIcon("delete",IconUtil.S_24)) {
                public void actionPerformed(ActionEvent e) {
                    deletePlot();
                }
            };

            DefaultToolBar tbar = new DefaultToolBar(SwingConstants.HORIZONTAL);
            tbar.setFloatable(false);
            tbar.setRollover(true);
            tbar.add(add);
            tbar.add(delete);

            JPanel left = new JPanel(new BorderLayout());
            left.add(new JScrollPane(plotList),BorderLayout.CENTER);
            left.add(tbar,BorderLayout.SOUTH);

            plotPropPanel = new PlotPropertiesPanel();

            JPanel right = new JPanel(new BorderLayout());
            right.add(plotPropPanel,BorderLayout.NORTH);

            JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            splitter.setLeftComponent(left);
            splitter.setRightComponent(right);
            splitter.setDividerLocation(175);

            setLayout(new GridLayout(1,1));
            add(splitter);
        }

        /**
         * Clearing the selection first makes valueChanged detach the properties panel before the
         * list changes; the new plot gets default PlotProperties and is appended at the end.
         */
        void addPlot() {
            plotList.clearSelection();
            plots.add(new PlotProperties());
            listModel.update();
        }
        /**
         * The first plot, index 0, is never removed, and having no selection (index -1) produces
         * the same must-have-one error. Otherwise the highest subplot number used by any dataset,
         * at least 1, must be smaller than the plot count. With three plots and datasets on
         * subplots 1 and 2, maxUsed is 2 and the deletion goes ahead; if a dataset uses subplot 3,
         * it is refused. The check counts plots, and the selected index i is the one removed.
         */
        void deletePlot() {
            int i = plotList.getSelectedIndex();
            if(i > 0) {
                // determine if it's in use
                int maxUsed = 1;
                Iterator iter = datasets.values().iterator();
                while (iter.hasNext()) {
                    DataSetDescriptor ds = (DataSetDescriptor) iter.next();
                    maxUsed = Math.max(maxUsed, ds.getSubplotNumber());
                }

                if(maxUsed < plots.size()) {
                    // Clearing before removal makes the properties panel drop its reference to the
                    // plot being removed.
                    plotList.clearSelection();
                    plots.remove(i);
                } else {
                    ErrorUtil.showError(BundleUtil.get().getStringLenient("fpmi.Customizers.Chart.Errors.CantDeleteSubplot_InUse"));
                }
            } else {
                ErrorUtil.showError(BundleUtil.get().getStringLenient("fpmi.Customizers.Chart.Errors.CantDeleteSubplot_MustHaveOne"));
            }
            // The list is refreshed on every path, including refused deletions.
            listModel.update();
        }

        /**
         * Selecting a row points the properties panel at that PlotProperties object in plotProps,
         * so every widget change writes straight into the copy; with no selection the panel is
         * reset and disabled.
         */
        public void valueChanged(ListSelectionEvent listSelectionEvent) {
            int i = plotList.getSelectedIndex();

            if(i != -1) {
                plotPropPanel.setPlotProperties((PlotProperties)plots.get(i));
            } else {
                plotPropPanel.setPlotProperties(null);
            }
        }

        /**
         * Three widgets bound to currentPP: the override checkbox, the background color editor,
         * which is enabled only while override is checked, and the weight spinner with range 1 to
         * 100000.
         */
        class PlotPropertiesPanel extends JPanel implements ItemListener, ChangeListener {
            JCheckBox overrideColor;
            JSpinner weight;
            ColorEditor color;

            /**
             * Null while no plot is selected; both listeners skip writing while it is null.
             */
            PlotProperties currentPP = null;

            public PlotPropertiesPanel() {
                super(new MigLayout());
                initComponents();
            }
            void initComponents() {
                overrideColor = new JCheckBox("");
                overrideColor.addItemListener(this);
                overrideColor.setEnabled(false);

                color = new ColorEditor();
                color.addChangeListener(this);
                color.setSelectedColor(Color.white);
                color.setEnabled(false);

                weight = new JSpinner(new SpinnerNumberModel(1,1,100000,1));
                // The listener is on the spinner's model rather than on the JSpinner, so in
                // stateChanged the event source is the model and falls into the weight branch.
                weight.getModel().addChangeListener(this);
                weight.setEnabled(false);

                add(new JLabel(BundleUtil.i18n("fpmi.Customizers.Chart.PlotProperties.OverrideBGColor")),"ax r");
                add(overrideColor,"wrap");

                add(new JLabel(BundleUtil.i18n("fpmi.Customizers.Chart.PlotProperties.BackgroundColor")),"ax r");
                add(color,"sg a, wrap"); 

                add(new JLabel(BundleUtil.i18n("fpmi.Customizers.Chart.PlotProperties.PlotWeight")));
                add(weight,"sg a");
            }

            /**
             * currentPP is set before the widgets are filled, so the change events those setters
             * raise write this plot's own values back into it rather than into the previously
             * shown plot. The color editor becomes enabled only through itemStateChanged, which
             * runs when the checkbox state actually changes.
             */
            void setPlotProperties(PlotProperties pp) {
                this.currentPP = pp;

                if(pp != null) {
                    weight.setEnabled(true);
                    overrideColor.setEnabled(true);

                    weight.setValue(new Integer(pp.getWeight()));
                    overrideColor.setSelected(pp.isOverrideBackground());
                    color.setSelectedColor(pp.getBackground());

                } else {
                    // currentPP is already null here, so resetting the widgets to weight 1,
                    // unchecked and white writes nothing to any plot.
                    weight.setValue(new Integer(1));
                    overrideColor.setSelected(false);
                    color.setEnabled(false);
                    color.setSelectedColor(Color.white);
                    weight.setEnabled(false);
                    overrideColor.setEnabled(false);
                }
            }

            /**
             * Keeps the color editor's enabled state equal to the checkbox and stores the override
             * flag in the current plot.
             */
            public void itemStateChanged(ItemEvent e) {
                if(e.getSource() == overrideColor) {
                    color.setEnabled(e.getStateChange() == ItemEvent.SELECTED);

                    if(currentPP != null) {
                        currentPP.setOverrideBackground(e.getStateChange() == ItemEvent.SELECTED);
                    }
                }
            }

            /**
             * Tells the color editor apart from the weight model by event source; a null color
             * leaves the stored background unchanged.
             */
            public void stateChanged(ChangeEvent e) {
                // otherwise it's the weight spinner
                if(e.getSource() == color) {
                    Color c = (Color)color.getSelectedColor();
                    if(c != null && currentPP != null) {
                        currentPP.setBackground(c);
                    }

                } else if (currentPP != null) {
                    currentPP.setWeight(((Number)weight.getValue()).intValue());
                }
            }
        }
    }

    /**
     * Edits one axis map, X or Y: a list of axis names on the left and the selected AxisConfig's
     * properties in a property table on the right. Its add and delete actions also refresh the
     * dataset tab's axis combos.
     */
    class AxisPanel extends JPanel implements TableModelListener, ListSelectionListener {
        /**
         * Default row height that tableChanged restores before resizing rows for custom editors.
         */
        private static final int ROW_HEIGHT = 20;

        MapListModel listModel;

        JList axisList;
        Map<String,AxisConfig> axes;
        ClassOption [] newAxisOptions;
        SimplifiedPropertyTableModel tableModel;
        PropertyColumnModel columnModel;
        JTable table;

        /**
         * Built on the first addAxis call and reused for later dialogs.
         */
        private JPanel newAxisPanel;
        private JTextField newAxisName;
        private JComboBox newAxisType;

        public AxisPanel(Map<String,AxisConfig> axes,ClassOption [] newAxisOptions) {
            this.axes = axes;
            this.newAxisOptions = newAxisOptions;

            initComponents();
        }
        protected void initComponents() {
            listModel = new MapListModel(axes);
            axisList = new JList(listModel);
            axisList.addListSelectionListener(this);

            AbstractAction add = new BaseAction("fpmi.Customizers.Chart.AxesProperties.Actions.AddAxis",IconUtil.getIcon("add",IconUtil.S_24)) {
                public void actionPerformed(ActionEvent e) {
                    addAxis();
                }
            };
            AbstractAction delete = new BaseAction("fpmi.Customizers.Chart.AxesProperties.Actions.DeleteAxis",IconUtil.getIcon("delete",IconUtil.S_24)) {
                public void actionPerformed(ActionEvent e) {
                    deleteAxis();
                }
            };

            DefaultToolBar tbar = new DefaultToolBar(SwingConstants.HORIZONTAL);
            tbar.setFloatable(false);
            tbar.setRollover(true);
            tbar.add(add);
            tbar.add(delete);

            JPanel left = new JPanel(new BorderLayout());
            left.add(new JScrollPane(axisList),BorderLayout.CENTER);
            left.add(tbar,BorderLayout.SOUTH);
            left.setBorder(BorderFactory.createTitledBorder(BundleUtil.get().getStringLenient("fpmi.Customizers.Chart.AxesProperties.AxesTitle")));

            // The property table model is built from the module registered under the vision id,
            // which is why context must be set before this panel exists.
            tableModel = new SimplifiedPropertyTableModel((VisionDesignerImpl)context.getModule("com.garvozo.vision"));
            tableModel.addTableModelListener(this);
            columnModel  = new PropertyColumnModel();

            table = new JTable(tableModel,columnModel);
            table.setRowHeight(ROW_HEIGHT);
            table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
            table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            tableModel.setTable(table);

            JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            splitter.setLeftComponent(left);
            JScrollPane tableScroller = new JScrollPane(table);
            tableScroller.setBorder(BorderFactory.createTitledBorder(BundleUtil.get().getStringLenient("fpmi.Customizers.Chart.AxesProperties.PropertiesTitle")));
            splitter.setRightComponent(tableScroller);
            splitter.setDividerLocation(175);

            setLayout(new GridLayout(1,1));
            add(splitter);
            setPreferredSize(new Dimension(550,350));
        }

        /**
         * Each time the dialog opens, the name field is cleared and the type is reset to the first
         * option, Number Axis. On OK with a non-empty name, a default instance of the chosen class
         * is created through its no-argument constructor and put under that name, replacing any
         * axis already stored under the same name. If instantiation fails, the trace is printed
         * and the map is left unchanged.
         */
        protected void addAxis() {
            if(newAxisPanel == null) {
                newAxisPanel = new JPanel(new GridLayout(2,2));
                newAxisPanel.add(new LocalizedLabel("fpmi.Customizers.Chart.AxesProperties.AxisName"));
                newAxisPanel.add(newAxisName = new JTextField(10));
                newAxisPanel.add(new LocalizedLabel("fpmi.Customizers.Chart.AxesProperties.AxisType"));
                newAxisPanel.add(newAxisType = new JComboBox(newAxisOptions));
            }

            newAxisName.setText("");
            newAxisType.setSelectedItem(newAxisOptions[0]);

            // With null options the dialog shows the standard OK and Cancel buttons; closing the
            // window returns a value other than OK_OPTION and is treated like Cancel.
            int option = JOptionPane.showOptionDialog(this,
                newAxisPanel,
                BundleUtil.get().getStringLenient("fpmi.Customizers.Chart.AxesProperties.NewAxisDialog.Title"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                null,
                null
            );

            if(option == JOptionPane.OK_OPTION) {
                String name = newAxisName.getText();
                ClassOption axisType = (ClassOption)newAxisType.getSelectedItem();
                if(name != null && !name.equals("") && axisType != null) {
                    try {
                        axes.put(name,(AxisConfig)axisType.cls.newInstance());
                        listModel.update();
                        // The selection is cleared so the table stops showing an axis while the
                        // list contents change; globalUpdate then lets the dataset tab offer the
                        // new name.
                        axisList.clearSelection();
                        globalUpdate();

                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * The selected axis is removed only when at least two are listed and the confirm dialog
         * returns Boolean.TRUE; a null or false answer leaves the map as it is.
         */
        protected void deleteAxis() {
            String name = (String)axisList.getSelectedValue();

            if(name != null && !name.equals("")) {
                if(axisList.getModel().getSize() <= 1) {
                    ErrorUtil.showError(BundleUtil.get().getStringLenient("fpmi.Customizers.Chart.AxesProperties.CannotDelete_MustHaveOne"));

                } else if(Boolean.TRUE.equals(ErrorUtil.showConfirm(
                        this,
                        BundleUtil.get().getStringLenient("fpmi.Customizers.Chart.AxesProperties.ConfirmDelete.Message",name),
                        BundleUtil.get().getStringLenient("fpmi.Customizers.Chart.AxesProperties.ConfirmDelete.Title")))) {

                    axes.remove(name);
                    listModel.update();
                    axisList.clearSelection();
                    globalUpdate();
                }
            }
        }

        /**
         * Each time the property table changes, every row goes back to ROW_HEIGHT, and rows whose
         * property editor supplies a custom component then take that component's preferred height.
         * For example, a row whose editor prefers 45 pixels is set to 45 while plain rows stay at
         * 20.
         */
        public void tableChanged(TableModelEvent evt) {
            // table resize
            table.setRowHeight(ROW_HEIGHT);
            for(int i=0;i<table.getRowCount();i++) {
                PropertyEditor editor = tableModel.getPropertyEditor(i);
                if(editor != null) {
                    Component comp = editor.getCustomEditor();
                    if(comp != null) {
                        Dimension prefSize = comp.getPreferredSize();
                        if(prefSize.height != table.getRowHeight(i)) {
                            table.setRowHeight(i,prefSize.height);
                        }
                    }
                }
            }
        }

        /**
         * Ends any cell edit in progress. If the editor rejects its value, stopCellEditing returns
         * false and the edit is cancelled, so the typed value is dropped instead of blocking a
         * selection change or commit.
         */
        void commit() {
            if(table.isEditing()) {
                if(! table.getCellEditor().stopCellEditing()) {
                    table.getCellEditor().cancelCellEditing();
                }
            }
        }

        /**
         * The pending edit is flushed first so it lands on the previously shown AxisConfig before
         * the table switches to the newly selected one.
         */
        public void valueChanged(ListSelectionEvent e) {
            if (e.getSource() == axisList) {
                commit();
                String axisName = (String)axisList.getSelectedValue();
                if(axisName != null) {
                    AxisConfig config = (AxisConfig)axes.get(axisName);
                    if(config != null) {
                        tableModel.setObject(config);
                    }
                } else {
                    tableModel.setObject(null);
                }
            }
        }
    }

    /**
     * Edits the descriptor selected in the dataset list: X and Y axis names, subplot number,
     * enabled flag and renderer type in the upper box, and the renderer's own properties in a
     * table below. Widget values are written to the descriptor only in commit, except the
     * renderer, which is replaced as soon as a new type is chosen.
     */
    class DatasetPanel extends JPanel implements ListSelectionListener, TableModelListener, ActionListener {
        MapListModel listModel;
        JList datasetList;

        SimplifiedPropertyTableModel tableModel;
        JTable table;
        PropertyColumnModel columnModel;
        
        MapComboBoxModel xAxisModel;
        MapComboBoxModel yAxisModel;
        JCheckBox enabled;
        JSpinner subplot;
        JComboBox rendererDropdown;
        /**
         * Renderer types offered in the dropdown; their display strings also serve as the keys
         * matched against getRendererName.
         */
        ClassOption [] rendererOpts;

        /**
         * Widgets enabled and disabled together by setCompsEnabled; they start disabled until a
         * dataset is selected.
         */
        List<Component> components = new ArrayList<Component>();

        TreeMap datasets;
        DataSetDescriptor currentDsd = null;

        public DatasetPanel(TreeMap datasets) {
            this.datasets = datasets;

            rendererOpts = new ClassOption [] {
                new ClassOption(StandardXYItemRendererConfig.class,"XY Line/Shape Renderer"),
                new ClassOption(XYBarRendererConfig.class,"XY Bar Renderer"),
                new ClassOption(XYAreaRendererConfig.class,"XY Area Renderer"),
                new ClassOption(XYStepRendererConfig.class,"XY Step Renderer"),
                new ClassOption(XYStepAreaRendererConfig.class,"XY Step Area Renderer"),
                new ClassOption(XYDotRendererConfig.class,"XY Dot Renderer"),
                new ClassOption(CategoryItemRendererConfig.class,"Category Line/Shape Renderer"),
                new ClassOption(CategoryBarRendererConfig.class,"Category Bar Renderer")
            };
            initComponents();
        }

        protected void initComponents() {
            listModel = new MapListModel(datasets);
            datasetList = new JList(listModel);
            datasetList.addListSelectionListener(this);
            datasetList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // These combo models wrap the outer xAxes and yAxes maps, so init must assign those
            // fields before this panel is constructed; globalUpdate refreshes them after axis
            // edits.
            JComboBox xAxesDropdown = new JComboBox(xAxisModel = new MapComboBoxModel(xAxes));
            JComboBox yAxesDropdown = new JComboBox(yAxisModel = new MapComboBoxModel(yAxes));
            enabled = new JCheckBox("",true);
            // The upper bound of 10000 is replaced by the plot count each time a dataset is
            // selected.
            subplot = new JSpinner(new SpinnerNumberModel(1,1,10000,1));

            rendererDropdown = new JComboBox(rendererOpts);
            rendererDropdown.setEditable(false);
            rendererDropdown.addActionListener(this);

            components.add(xAxesDropdown);
            components.add(yAxesDropdown);
            components.add(subplot);
            components.add(enabled);

            components.add(rendererDropdown);

            setCompsEnabled(false);

            JPanel datasetBox = new JPanel(new MigLayout("fillx, ax 50%"));
            datasetBox.add(new JLabel(BundleUtil.i18n("fpmi.Customizers.Chart.DatasetProperties.XAxis")),"ax r");
            datasetBox.add(xAxesDropdown,"wrap, wmax 200px");
            datasetBox.add(new JLabel(BundleUtil.i18n("fpmi.Customizers.Chart.DatasetProperties.YAxis")),"ax r");
            datasetBox.add(yAxesDropdown,"wrap, wmax 200px");
            datasetBox.add(new JLabel(BundleUtil.i18n("fpmi.Customizers.Chart.DatasetProperties.SubplotNumber")),"ax r");
            datasetBox.add(subplot,"wrap");
            datasetBox.add(new JLabel(BundleUtil.i18n("fpmi.Customizers.Chart.DatasetProperties.Enabled")),"ax r");
            datasetBox.add(enabled,"wrap");

            datasetBox.add(new JLabel(BundleUtil.i18n("fpmi.Customizers.Chart.DatasetProperties.Renderer")),"ax r");
            datasetBox.add(rendererDropdown);

            tableModel = new SimplifiedPropertyTableModel((VisionDesignerImpl)context.getModule("com.garvozo.vision"));
            tableModel.addTableModelListener(this);
            columnModel  = new PropertyColumnModel();

            table = new JTable(tableModel,columnModel);
            // ROW_HEIGHT here resolves to the outer class constant, 20, the same value AxisPanel
            // declares for itself.
            table.setRowHeight(ROW_HEIGHT);
            table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
            table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            tableModel.setTable(table);

            JSplitPane subSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
            subSplitter.setTopComponent(datasetBox);
            JScrollPane tableScroller = new JScrollPane(table);
            tableScroller.setBorder(BorderFactory.createTitledBorder(BundleUtil.get().getStringLenient("fpmi.Customizers.Chart.DatasetProperties.RendererProperties.Title")));
            subSplitter.setBottomComponent(tableScroller);
            subSplitter.setDividerLocation(250);
            subSplitter.setBorder(BorderFactory.createTitledBorder(BundleUtil.get().getStringLenient("fpmi.Customizers.Chart.DatasetProperties.DatasetProperties.Title")));

            JScrollPane datasetListScroller = new JScrollPane(datasetList);
            datasetListScroller.setBorder(BorderFactory.createTitledBorder(BundleUtil.get().getStringLenient("fpmi.Customizers.Chart.DatasetProperties.Datasets.Title")));

            JSplitPane mainSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            mainSplitter.setLeftComponent(datasetListScroller);
            mainSplitter.setRightComponent(subSplitter);
            mainSplitter.setDividerLocation(150);

            setLayout(new GridLayout(1,1));
            add(mainSplitter);
        }
        private void setCompsEnabled(boolean b) {
            for(int i=0;i<components.size();i++) {
                components.get(i).setEnabled(b);
            }
        }

        /**
         * Does nothing while no dataset is selected. Otherwise it finishes any table edit and
         * copies the axis names, enabled flag and subplot number from the widgets into currentDsd.
         * Callers run it before the selection moves, because otherwise the widgets would be
         * reloaded over unsaved values.
         */
        void commit() {
            if(currentDsd != null) {
                if(table.isEditing()) {
                    if(! table.getCellEditor().stopCellEditing()) {
                        table.getCellEditor().cancelCellEditing();
                    }
                }

                // The combo selections are cast to String, the same axis-name form that
                // valueChanged passes to setSelectedItem.
                currentDsd.setXAxisName((String)xAxisModel.getSelectedItem());
                currentDsd.setYAxisName((String)yAxisModel.getSelectedItem());
                currentDsd.setEnabled(enabled.isSelected());
                currentDsd.setSubplotNumber(((Number)subplot.getValue()).intValue());
            }
        }

        /**
         * Commits the previous descriptor while currentDsd still points at it, then loads the
         * newly selected one.
         */
        public void valueChanged(ListSelectionEvent e) {
            if (e.getSource() == datasetList) {
                commit();
                // a new one has been selected
                String selName = (String)datasetList.getSelectedValue();

                if(selName != null && !selName.equals("")) {
                    setCompsEnabled(true);
                    // update combo box and table model
                    currentDsd = (DataSetDescriptor)datasets.get(selName);
                    xAxisModel.setSelectedItem(currentDsd.getXAxisName());
                    yAxisModel.setSelectedItem(currentDsd.getYAxisName());
                    enabled.setSelected(currentDsd.isEnabled());
                    ((SpinnerNumberModel)subplot.getModel()).setMaximum(plotProps.size());
                    subplot.setValue(new Integer(currentDsd.getSubplotNumber()));

                    // The renderer option is found by comparing getRendererName with each display
                    // string; when nothing matches, idx stays 0 and the first option is shown.
                    int idx = 0;
                    for(int i=0;i<rendererOpts.length;i++) {
                        if(((RendererConfig) currentDsd.getRenderer()).getRendererName().equals(rendererOpts[i].toString())) {
                            idx = i;
                            break;
                        }
                    }
                    // The action listener is detached while the index is set, because
                    // actionPerformed would otherwise replace the dataset's configured renderer
                    // with a fresh default one just for being displayed.
                    rendererDropdown.removeActionListener(this);
                    rendererDropdown.setSelectedIndex(idx);
                    rendererDropdown.addActionListener(this);

                    tableModel.setObject(currentDsd.getRenderer());
                } else {
                    setCompsEnabled(false);
                    tableModel.setObject(null);
                }
            }
        }

        /**
         * Same row-height pass as AxisPanel.tableChanged, applied to the renderer property table.
         */
        public void tableChanged(javax.swing.event.TableModelEvent e) {
            // some property has changed in the design property table,
            // resize the table to display the new property editor
            table.setRowHeight(ROW_HEIGHT);
            for(int i=0;i<table.getRowCount();i++) {

                PropertyEditor editor = tableModel.getPropertyEditor(i);
                if(editor != null) {
                    Component comp = editor.getCustomEditor();
                    if(comp != null) {
                        Dimension prefSize = comp.getPreferredSize();

                        if(prefSize.height != table.getRowHeight(i)) {
                            table.setRowHeight(i,prefSize.height);
                        }
                    }
                }
            }
        }

        /**
         * A user choice in the dropdown replaces the current descriptor's renderer with a new
         * default instance of the selected class and shows it in the table, so settings from the
         * previous renderer are not carried over. If instantiation fails, the trace is printed and
         * the renderer stays as it was.
         */
        public void actionPerformed(ActionEvent e) {
            // combo box changed
            if(e.getSource() == rendererDropdown) {
                ClassOption opt = (ClassOption)rendererDropdown.getSelectedItem();

                if(opt != null && currentDsd != null) {
                    try {
                        currentDsd.setRenderer( (RendererConfig) opt.cls.newInstance());
                        tableModel.setObject(currentDsd.getRenderer());

                    } catch (InstantiationException e1) {
                        e1.printStackTrace();
                    } catch (IllegalAccessException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Axis types offered when adding an axis; the first entry is the default selection in the add
     * dialog.
     */
    private static final ClassOption [] valueOpts = {
        new ClassOption(NumberAxisConfig.class,"Number Axis"),
        new ClassOption(DateAxisConfig.class,"Date Axis"),
        new ClassOption(CategoryAxisConfig.class,"Category Axis"),
        new ClassOption(LogAxisConfig.class,"Logarithmic Axis"),
        new ClassOption(ElapsedTimeAxisConfig.class,"Elapsed Time"),
        new ClassOption(SymbolAxisConfig.class,"Symbol Axis")
    };

    private static final String CHANGE_RENDERER = "BUTTON_CMD_CHANGE_RENDERER";
    /**
     * Row height used by DatasetPanel's property table; AxisPanel declares its own constant with
     * the same value.
     */
    private static final int ROW_HEIGHT = 20;
}
