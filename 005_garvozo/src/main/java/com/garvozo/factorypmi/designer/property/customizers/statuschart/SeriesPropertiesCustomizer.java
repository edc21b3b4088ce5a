/*
 * Opens the series properties editor for a status chart and writes the result back to it.
 * setObjects takes the first bean, and when it is a PMIStatusChart, copies its calculated
 * dataset's series-to-value-color map, trims it to the series the dataset currently names, and
 * hands it to a PropertiesPanel. tryCommit flattens the edited copy into a Dataset and sets it as
 * the chart's properties, so edits reach the chart only on commit and cancel has nothing to undo.
 */
package com.garvozo.factorypmi.designer.property.customizers.statuschart;

import com.garvozo.factorypmi.application.components.statuschart.PMIStatusChart;
import com.garvozo.factorypmi.application.components.statuschart.StatusChartDataSet;
import com.garvozo.vision.api.designer.beans.AbstractPanelCustomizer;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;
import com.garvozo.vision.api.designer.beans.VisionCustomizer;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SeriesPropertiesCustomizer extends AbstractPanelCustomizer implements VisionCustomizer, ChangeListener {

    static public final String VALUE_NAME = "Series Properties Customizer";
    static public final String VALUE_COMMAND = "customizer-seriesproperties-command";
    static public final Integer VALUE_MNEMONIC = null;
    static public final String VALUE_SHORT_DESCRIPTION = "Shows the series properties customizer.";
    static public final String VALUE_ACCEL_KEYSTROKE = null;
    static public final CustomizerDescriptor VALUE_DESCRIPTOR =
            new CustomizerDescriptor(SeriesPropertiesCustomizer.class, VALUE_NAME, VALUE_COMMAND, VALUE_MNEMONIC, VALUE_SHORT_DESCRIPTION, VALUE_ACCEL_KEYSTROKE);
	

    private List<Object> beanList;
    /**
     * Only this first bean is edited and committed, even when more are selected.
     */
    private Component firstBean;
    
    private PropertiesPanel propertiesPanel;

    private void initData() {
        if(beanList != null) {
            // Assumes a non-empty list whose first element is a Component.
            firstBean = (Component) beanList.get(0);
            if(firstBean instanceof PMIStatusChart){
            	StatusChartDataSet dataset = ((PMIStatusChart)firstBean).getCalculatedDataset();
            	// A copy is edited so the chart's own map stays untouched until tryCommit.
            	TreeMap<String, TreeMap<Double, Color>> map = deepClone(dataset.getSeriesToValueColorMap());
            	// Removing keys from the key set removes those series from the map, so series the
            	// dataset no longer names are neither shown nor committed.
            	map.keySet().retainAll(Arrays.asList(dataset.getSeriesNames()));
            	propertiesPanel = new PropertiesPanel(map);
            	setLayout(new GridLayout(1, 1));
            	add(propertiesPanel);
            }
        }
    }
    
	private TreeMap<String, TreeMap<Double, Color>> deepClone(
			TreeMap<String, TreeMap<Double, Color>> map) {
		TreeMap<String, TreeMap<Double, Color>> clone = new TreeMap<String, TreeMap<Double, Color>>();
		for (Map.Entry<String, TreeMap<Double, Color>> entry:map.entrySet()){
			// Each inner map is copied as well, so the panel's edits stay in the copy; the Color
			// objects themselves are shared.
			TreeMap<Double, Color> subMap = new TreeMap<Double, Color>(entry.getValue());
			clone.put(entry.getKey(), subMap);
		}
		return clone;
	}

	@Override
    public void setObjects(List beans) {
        beanList = beans;
        initData();
    }

	@Override
	protected String getTitleKey() {
		return "fpmi.Customizers.StatusChart.Title";
	}

	@Override
    public boolean tryCommit() {
        ((PMIStatusChart)firstBean).setProperties(propertiesPanel.getProperties());
        return true;
    }

	@Override
	public void cancel() {
		// Do nothing
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		
	}

}
