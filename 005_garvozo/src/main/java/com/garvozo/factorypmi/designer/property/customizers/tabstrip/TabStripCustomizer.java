/*
 * Edits a tab strip through a cloned working copy. setObjects must be called first: it takes the
 * first bean and, when that is a PMITabStrip, adds any missing TabAttribute columns to the real
 * strip's tab dataset, clones the strip, and builds the properties and preview panels on the
 * clone. The real strip is not touched again until tryCommit copies the tab data and appearance
 * settings back from the clone and repaints it.
 */
package com.garvozo.factorypmi.designer.property.customizers.tabstrip;

import com.google.common.collect.Lists;
import com.garvozo.factorypmi.application.components.tabstrip.PMITabStrip;
import com.garvozo.factorypmi.application.components.tabstrip.TabAttribute;
import com.garvozo.ignition.client.util.gui.tablelayout.TableLayout;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.vision.api.designer.beans.AbstractPanelCustomizer;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TabStripCustomizer extends AbstractPanelCustomizer implements ChangeListener {

    public static final String VALUE_NAME = "Tab Strip Customizer";
    public static final String VALUE_COMMAND = "customizer-tabstrip-command";
    public static final Integer VALUE_MNEMONIC = null;
    public static final String VALUE_SHORT_DESCRIPTION = "Shows the tab strip customizer.";
    public static final String VALUE_ACCEL_KEYSTROKE = null;
    public static final CustomizerDescriptor VALUE_DESCRIPTOR =
        new CustomizerDescriptor(TabStripCustomizer.class,
                VALUE_NAME,
                VALUE_COMMAND,
                VALUE_MNEMONIC,
                VALUE_SHORT_DESCRIPTION,
                VALUE_ACCEL_KEYSTROKE);

    private List<Object> beanList;
    private Component firstBean;

    private PropertiesPanel propertiesPanel;
    private PreviewPanel previewPanel;

    PMITabStrip realTabStrip;
    PMITabStrip fauxTabStrip;

    /**
     * Only the first bean is used. The dataset check runs before cloning so the working copy
     * starts with every attribute column, and the clone is made enabled and visible whatever the
     * real strip's state.
     */
    private void initData() {
        if (beanList != null) {
            firstBean = (Component)beanList.get(0);
            if (firstBean instanceof PMITabStrip) {
                realTabStrip = (PMITabStrip)firstBean;
                makeSureTabDatasetIsValid(realTabStrip);

                fauxTabStrip = (PMITabStrip)getVisionModule().cloneComponent(realTabStrip);
                fauxTabStrip.setEnabled(true);
                fauxTabStrip.setVisible(true);
            }
        }
    }

    /**
     * Rebuilds the dataset with one extra column named after the attribute and typed by it, filled
     * with the attribute's default in every row. The data array is column-major: for 3 columns and
     * 2 rows the new array is 4 by 2, with columns 0 to 2 copied through getValueAt(row, col) and
     * column 3 set to the default.
     */
    public void addAttributeToTabData(TabAttribute attribute, PMITabStrip tabStrip) {

        Dataset oldDataset = tabStrip.getTabData();

        List<String> columnNames = Lists.newArrayList(oldDataset.getColumnNames());
        List<Class<?>> columnTypes = Lists.newArrayList(oldDataset.getColumnTypes());
        int oldCols = oldDataset.getColumnCount();
        int rows = oldDataset.getRowCount();

        String name = attribute.toString();
        columnNames.add(name);
        columnTypes.add(attribute.getType());

        BasicDataset newDataset = new BasicDataset(columnNames, columnTypes);
        Object[][] newDatObjects = new Object[oldCols+1][rows];

        for (int c = 0; c < oldCols; c++) {
            for (int r = 0; r < rows; r++) {
                newDatObjects[c][r] = oldDataset.getValueAt(r, c);
            }
        }

        for (int r = 0; r < rows; r++) {
            newDatObjects[oldCols][r] = attribute.getDefault();
        }

        newDataset.setDataDirectly(newDatObjects);

        tabStrip.setTabData(newDataset);
    }

    /**
     * Column names are compared case-insensitively, so a column whose name differs from the
     * attribute only in letter case counts as present.
     */
    private boolean hasAttribute(String colName, Dataset dataset) {
        List<String> list = dataset.getColumnNames();
        ArrayList<String> columnNamesLowercase = new ArrayList<String>(list.size());
        for (int i=0; i < list.size(); i++) {
            columnNamesLowercase.add(list.get(i).toLowerCase());
        }

        int col = columnNamesLowercase.indexOf(colName.toLowerCase());

        if (col == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The dataset fetched here is only used for the presence checks; each addition reads the
     * strip's current dataset, so successive missing attributes build on one another's result.
     */
    private void makeSureTabDatasetIsValid(PMITabStrip realTabStrip) {
        TabAttribute[] attributes = TabAttribute.values();

        // Check to make sure that the tabStripDataset has all of the TabAttributes.
        Dataset tabStripDataset = realTabStrip.getTabData();
        for (int atNum=0; atNum < attributes.length; atNum++) {
            TabAttribute attr = attributes[atNum];

            if (!hasAttribute(attr.toString(), tabStripDataset)) {
                addAttributeToTabData(attr, realTabStrip);
            }
        }
    }

    private void initComponents() {
        propertiesPanel = new PropertiesPanel(fauxTabStrip);
        previewPanel = new PreviewPanel(fauxTabStrip, getVisionModule());
    }

    /**
     * Five columns and three rows: 15-pixel margins and a 15-pixel gap surround the properties
     * panel at its preferred width and the preview panel filling the remaining width; "1,1" and
     * "3,1" are column,row cells.
     */
    private void addComponents() {
        double[][] size = {
                {15, TableLayout.PREFERRED, 15, TableLayout.FILL, 15},
                {15, TableLayout.FILL, 15}
        };
        setLayout(new TableLayout(size));

        add(propertiesPanel, "1,1");
        add(previewPanel, "3,1");
    }

    /**
     * Must run before tryCommit, which uses realTabStrip and fauxTabStrip.
     */
    public void setObjects(List beans) {
        this.beanList = beans;
        initData();
        initComponents();
        addComponents();
    }

    protected String getTitleKey() {
        return "fpmi.Customizers.TabStrip.Title";
    }

    /**
     * Returns the owner dialog field inherited from the customizer superclass.
     */
    public JDialog getOwner() {
        return owner;
    }

    /**
     * Copies the clone's tab data and each edited appearance setting onto the real strip, setting
     * the selected tab last once the real strip already holds the copied tab data, then
     * revalidates and repaints; it reports success in every case.
     */
    public boolean tryCommit() {

        realTabStrip.setTabData(fauxTabStrip.getTabData());
        realTabStrip.setRenderer(fauxTabStrip.getRenderer());
        realTabStrip.setNavigationMode(fauxTabStrip.getNavigationMode());
        realTabStrip.setSizeMode(fauxTabStrip.getSizeMode());
        realTabStrip.setOrientation(fauxTabStrip.getOrientation());
        realTabStrip.setTextAlignment(fauxTabStrip.getTextAlignment());
        realTabStrip.setTextOffset(fauxTabStrip.getTextOffset());
        realTabStrip.setTextPadding(fauxTabStrip.getTextPadding());
        realTabStrip.setInterTabSpace(fauxTabStrip.getInterTabSpace());
        realTabStrip.setRoundingRadius(fauxTabStrip.getRoundingRadius());
        realTabStrip.setSelectedTab(fauxTabStrip.getSelectedTab());

        realTabStrip.revalidate();
        realTabStrip.repaint();

        return true;
    }

    public void cancel() {
    }

    public void stateChanged(ChangeEvent e) {
    }
}
