/*
 * Turns a tabular source into a JFreeChart interval dataset in which each series is one band at x
 * equal to its index, spanning in y from its earliest to its latest timestamp. Alongside the bands
 * it keeps, per series, a time-ordered map of timestamp to value and a map of value to color, both
 * reachable through getters. The constructor must run createDataset first, because it fills
 * seriesNames, which the other two builders iterate. setSeriesSpacing rebuilds only the bands,
 * leaving both maps as they were.
 */
package com.garvozo.factorypmi.application.components.statuschart;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jfree.data.xy.XYIntervalSeries;
import org.jfree.data.xy.XYIntervalSeriesCollection;

public class StatusChartDataSet extends XYIntervalSeriesCollection {
    private String[] seriesNames;
    private Dataset data;
    private Dataset properties;
    private int sourceType;
    private double seriesSpacing;
    /**
     * Series name mapped to (timestamp in milliseconds mapped to value), each inner map sorted by
     * time.
     */
    private TreeMap<String, TreeMap<Long, Double>> seriesToTimeValueMap;
    /**
     * Series name mapped to (value mapped to color), sorted by value so lookups can find the
     * nearest lower threshold.
     */
    private TreeMap<String, TreeMap<Double, Color>> seriesToValueColorMap;
    
    public StatusChartDataSet() {
        super();
    }
    
    public StatusChartDataSet(Dataset data, Dataset properties, int sourceType, double seriesSpacing) {
        super();        
        
        this.data = data;
        this.properties = properties;
        this.sourceType = sourceType;
        this.seriesSpacing = seriesSpacing;
        
        seriesToTimeValueMap = new TreeMap<String, TreeMap<Long, Double>>();
        
        createDataset();
        createSeriesToTimeValueMap();
        createPropertiesDataset();
    }       

    private void createDataset() {
        // Clearing first lets setSeriesSpacing call this again without duplicating series.
        removeAllSeries();
        List<XYIntervalSeries> seriesList = new ArrayList<XYIntervalSeries>();
        // 0: one column per series, 1: rows of (timestamp, series name, value)
        if (sourceType == 0) {
            long startTime = 0;
            long endTime   = 0;
            if (data.getRowCount() > 0) {
                // The span comes from the first and last rows only, so rows are expected in
                // ascending time order.
                startTime = ((Date)TypeUtilities.coerce(data.getValueAt(0, 0), Date.class)).getTime();
                endTime = ((Date)TypeUtilities.coerce(data.getValueAt(data.getRowCount() - 1, 0), Date.class)).getTime();
            }
        
            for(int col = 1; col < data.getColumnCount(); col++) {
                String name = (String)data.getColumnName(col);
                XYIntervalSeries xyis = new XYIntervalSeries(name);
                int index = seriesList.size();
                seriesList.add(xyis);
                // For index 2 and spacing 0.8 the x interval is 1.6 to 2.4, and y runs from
                // startTime to endTime.
                xyis.add(index, index - seriesSpacing / 2, index + seriesSpacing / 2, startTime, startTime, endTime);
            }
        } else if (sourceType == 1) {
            // A TreeMap orders series by name, and that order becomes each series' index.
            Map<String, Extents> extentMap = new TreeMap<String, Extents>();
            
            for(int row = 0; row < data.getRowCount(); row++) {
                Date timestamp = (Date)TypeUtilities.coerce(data.getValueAt(row, 0), Date.class);
                String name = (String)TypeUtilities.coerce(data.getValueAt(row, 1), String.class);
                
                // Rows missing a timestamp or name are skipped, so a name that never has both gets
                // no band.
                if (timestamp == null || name == null)
                    continue;
                
                Extents e = extentMap.get(name);
                if (e == null) {
                    e = new Extents();
                    extentMap.put(name, e);
                }
                
                e.update(timestamp);
            }

            for(Map.Entry<String, Extents> series : extentMap.entrySet()) {
                XYIntervalSeries xyis = new XYIntervalSeries(series.getKey());
                int index = seriesList.size();

                Extents e = series.getValue();
                // Each band covers only the times at which its own rows appear, not the whole
                // table.
                xyis.add(index, index - seriesSpacing / 2, index + seriesSpacing / 2, e.earliest.getTime(), e.earliest.getTime(), e.latest.getTime());
                seriesList.add(xyis);
            }
        } else {
            throw new IllegalArgumentException("Unknown data format for status chart: " + sourceType);
        }
            
        // seriesNames[i] is the key of series i, keeping names aligned with the band indices.
        int i = 0;
        seriesNames = new String[seriesList.size()];
        for(XYIntervalSeries xyis : seriesList) {
            addSeries(xyis);
            seriesNames[i++] = (String)xyis.getKey();
        }
    }
    
    private void createSeriesToTimeValueMap() {
    
        if (sourceType == 0) {
            // Make timevaluemap for each series
            for(String s : seriesNames) {
                TreeMap<Long, Double> timeValueMap = new TreeMap<Long, Double>();
                for(int row = 0; row < data.getRowCount(); row++) {
                    Object dateObj = data.getValueAt(row, 0);
                    // Looks up the value by column name, so each series name must also be a column
                    // of data.
                    Object numberObj = data.getValueAt(row, s);

                    if (dateObj == null || numberObj == null)
                        continue;

                    Long timestamp = TypeUtilities.toDate(dateObj).getTime();
                    Double value = TypeUtilities.toDouble(numberObj);                    
                    // A repeated timestamp overwrites the earlier value, so the last such row
                    // wins.
                    timeValueMap.put(timestamp, value);   
                }
                seriesToTimeValueMap.put(s, timeValueMap);
            }
        }
        if (sourceType == 1) {
            // Make timevalue map for each series
            for(String s : seriesNames) {
                TreeMap<Long, Double> timeValueMap = new TreeMap<Long, Double>();
                // Creating every map up front means series with no usable rows still get an empty
                // map.
                seriesToTimeValueMap.put(s, timeValueMap);
            }

            // Populate the series to timevalue map            
            for(int row = 0; row < data.getRowCount(); row++) {
                Object dateObj = data.getValueAt(row, 0);
                Object nameObj = data.getValueAt(row, 1);
                Object numberObj = data.getValueAt(row, 2);
                
                if (dateObj == null || nameObj == null || numberObj == null)
                    continue;
                
                String name = (String)TypeUtilities.toString(nameObj);
                Long timestamp = TypeUtilities.toDate(dateObj).getTime();
                Double value = TypeUtilities.toDouble(numberObj);
                
                // Relies on the map for this name having been created above from seriesNames; rows
                // whose value is null are skipped here, though they still counted toward the band
                // extents.
                seriesToTimeValueMap.get(name).put(timestamp, value);
            }
        }
    }
    
    /**
     * Tracks the smallest and largest timestamps seen for one series; on equal times the first
     * Date object is kept.
     */
    private class Extents {
        Date earliest;
        Date latest;
        
        public void update(Date timestamp) {
            if (earliest == null || earliest.getTime() > timestamp.getTime())
                earliest = timestamp;
            
            if (latest == null || latest.getTime() < timestamp.getTime())
                latest = timestamp;
        }        
    }
    
    private void createPropertiesDataset() {
        // Must run after createDataset, which supplies seriesNames.
        seriesToValueColorMap = generateProperties(properties, seriesNames);
    }

    public String[] getSeriesNames() {
        return seriesNames;
    }

    public Dataset getData() {
        return data;
    }
    
    public Dataset getProperties() {
        return properties;
    }
    
    public TreeMap<String, TreeMap<Long, Double>> getSeriesToTimeValueMap() {
        return seriesToTimeValueMap;
    }
    
    public TreeMap<String, TreeMap<Double, Color>> getSeriesToValueColorMap() {
        return seriesToValueColorMap;
    }

    public int getSourceType() {
        return sourceType;
    }
    
    public double getSeriesSpacing() {
        return seriesSpacing;
    }
    
    public void setSeriesSpacing(double d) {
        // Only the band intervals depend on spacing, so just createDataset is rerun.
        this.seriesSpacing = d;
        createDataset();
    }

    
    /**
     * A later row for the same series and value replaces the earlier color. Property rows for
     * names that are not series are still kept in the result.
     */
    public static TreeMap<String, TreeMap<Double, Color>> generateProperties(Dataset properties, String[] seriesNames) {
        TreeMap<String, TreeMap<Double, Color>> seriesToValueColorMap = new TreeMap<String, TreeMap<Double, Color>>();

        // Property rows are (series name, value, color)
        for(int row = 0; row < properties.getRowCount(); row++) {
            String series = TypeUtilities.toString(properties.getValueAt(row, 0));
            Double value = TypeUtilities.toDouble(properties.getValueAt(row, 1));
            Color color = (Color)TypeUtilities.coerce(properties.getValueAt(row, 2), Color.class);

            TreeMap<Double, Color> valueColorMap = seriesToValueColorMap.get(series);
            if (valueColorMap == null) {
                valueColorMap = new TreeMap<Double, Color>();
                seriesToValueColorMap.put(series, valueColorMap);
            }
            
            valueColorMap.put(value, color);        
        }
    
        for(String series : seriesNames) {
            // Series without any property rows fall back to the default value-to-color map.
            if (!seriesToValueColorMap.containsKey(series))
                seriesToValueColorMap.put(series, defaultValueColorMap());
        }

        return seriesToValueColorMap;
    }
    
    private static TreeMap<Double, Color> defaultValueColorMap() {
        // A new map is built per call, so series never share one map instance.
        TreeMap<Double, Color> defaultValueColorMap = new TreeMap<Double, Color>();
        defaultValueColorMap.put(0.0, Color.red);
        defaultValueColorMap.put(1.0, Color.green);
        defaultValueColorMap.put(2.0, Color.yellow);
        return defaultValueColorMap;
    }
}
