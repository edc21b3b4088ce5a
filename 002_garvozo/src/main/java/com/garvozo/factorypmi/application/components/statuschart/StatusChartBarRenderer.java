package com.garvozo.factorypmi.application.components.statuschart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.Map;
import java.util.TreeMap;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

public class StatusChartBarRenderer extends XYBarRenderer {
    
    // This is super hacky, but we need these objects around when we paint,
    // so they are held only for the duration of drawItem.
    protected RectangleEdge rangeAxisEdge;
    protected Rectangle2D dataArea;
    
    public StatusChartBarRenderer() {
        setBarPainter(new Painter());
    }
    
    
        /**
         * Draws the visual representation of a single data item.
         *
         * @param g2  the graphics device.
         * @param state  the renderer state.
         * @param dataArea  the area within which the plot is being drawn.
         * @param info  collects information about the drawing.
         * @param plot  the plot (can be used to obtain standard color 
         *              information etc).
         * @param domainAxis  the domain axis.
         * @param rangeAxis  the range axis.
         * @param dataset  the dataset.
         * @param series  the series index.
         * @param item  the item index.
         * @param crosshairState  crosshair information for the plot
         *                        (<code>null</code> permitted).
         * @param pass  the pass index.
         */
        public void drawItem(Graphics2D g2, XYItemRendererState state, 
                             Rectangle2D dataArea, PlotRenderingInfo info, 
                             XYPlot plot, ValueAxis domainAxis, 
                             ValueAxis rangeAxis, XYDataset dataset, int series, 
                             int item, CrosshairState crosshairState, int pass) {
        
            // HACKY
            this.dataArea = dataArea;

            rangeAxisEdge = plot.getRangeAxisEdge();
            super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState, pass);
            
            // Cleared so the painter cannot use a stale area outside drawItem.
            this.dataArea = null;
        }
    
    
    
    
    private class Painter implements XYBarPainter {

        public void paintBar(Graphics2D g2, XYBarRenderer renderer, int row, int column, RectangularShape bar, RectangleEdge base) {
            // Assumes the plot's dataset is a StatusChartDataSet and its range axis a DateAxis;
            // other types fail the cast.
            StatusChartDataSet dataset = (StatusChartDataSet)renderer.getPlot().getDataset();
            DateAxis rangeAxis = (DateAxis) renderer.getPlot().getRangeAxis();
            paintNow(g2, dataset, row, bar, rangeAxis);
        }

        /**
         * Shadows are deliberately not drawn.
         */
        public void paintBarShadow(Graphics2D g2, XYBarRenderer renderer, int row, int column, RectangularShape bar, RectangleEdge base, boolean pegShadow) {
        }
        
        private void paintNow(Graphics2D g2, StatusChartDataSet dataset, int row, RectangularShape bar, DateAxis rangeAxis) {
            TreeMap<String, TreeMap<Long, Double>> seriesToTimeValueMap = dataset.getSeriesToTimeValueMap();
            String seriesName = (String)dataset.getSeries(row).getKey();
            TreeMap<Double, Color> colors = dataset.getSeriesToValueColorMap().get(seriesName);
            TreeMap<Long, Double> valueMap = seriesToTimeValueMap.get(seriesName);
            
            Long[] timeStamps = valueMap.keySet().toArray(new Long[valueMap.size()]); 
            // One sample defines no interval, so nothing is drawn for series with fewer than two
            // timestamps.
            if (timeStamps.length < 2)
                return;

            Range range = rangeAxis.getRange();            
            
            // dataArea and rangeAxisEdge are only set while drawItem runs, so paintBar is valid
            // only when called from within super.drawItem.
            double xStart = rangeAxis.valueToJava2D(range.getLowerBound(), StatusChartBarRenderer.this.dataArea, StatusChartBarRenderer.this.rangeAxisEdge);
            double xEnd   = rangeAxis.valueToJava2D(range.getUpperBound(), StatusChartBarRenderer.this.dataArea, StatusChartBarRenderer.this.rangeAxisEdge);        
            // Converts time to pixels linearly, e.g. a 60000 ms range over 600 px gives 0.01 px
            // per ms, so a 5000 ms slice is 50 px wide.
            double pixelsPerTime =  (xEnd - xStart) / range.getLength();
            
            // The bar is drawn as consecutive slices starting at the first timestamp; each slice
            // runs from one sample to the next and takes the color of its starting sample's value.
            double x = rangeAxis.valueToJava2D(timeStamps[0], StatusChartBarRenderer.this.dataArea, StatusChartBarRenderer.this.rangeAxisEdge);
            double y = bar.getBounds2D().getY();

            double height = bar.getBounds2D().getHeight();
            double width = 0;
            
            Color color = getColorForValue(colors, valueMap.get(timeStamps[0]));
            for(int i = 0; i < timeStamps.length - 1; i++) {
                long startTime = timeStamps[i];
                long endTime   = timeStamps[i + 1];
                
                double sliceWidth = (endTime - startTime) * pixelsPerTime;
            
                Color sliceColor = getColorForValue(colors, valueMap.get(timeStamps[i]));
                
                // A value with no color leaves its slice unpainted and unmerged, so the next
                // painted slice starts after the unpainted gap.
                if (sliceColor != null) {
                    // Adjacent slices of the same color are merged into one rectangle, so a run of
                    // equal states is filled once instead of per sample.
                    if (sliceColor.equals(color)) {
                        width += sliceWidth;
                    } else {
                        paint(g2, color, x, y, width, height);
                        x += width;
                            
                        width = sliceWidth;
                        color = sliceColor;
                    }
                } else {
                    paint(g2, color, x, y, width, height);
                    x += width + sliceWidth;
                    width = 0;
                }                    
            }
        
            // The last run is still pending after the loop and must be flushed here; the final
            // sample has no end time and adds no width.
            paint(g2, color, x, y, width, height);                
        }
        
        
        private void paint(Graphics2D g, Color color, double x, double y, double width, double height) {
            g.setColor(color);
            g.fill(new Rectangle2D.Double(x, y, width, height));
        }
        
        
        /**
         * Returns the color of an exact match, otherwise the color of the greatest key below the
         * value, otherwise the lowest key's color; null only for a null value or an empty map.
         */
        private Color getColorForValue(TreeMap<Double, Color> colors, Double value) {
            if (value == null)
                return null;
            
            Color color = colors.get(value);
            if (color != null)
                return color;
            Color closest = null;

            for(Map.Entry<Double, Color> entry : colors.entrySet()) {
                if (entry.getKey() > value)
                    break;
                closest = entry.getValue();
            }

            // Values below every key fall back to the lowest key's color, e.g. -1 with default
            // keys 0, 1, 2 gives red.
            if (closest == null && colors.size() > 0)
                closest = colors.values().iterator().next();
        
            return closest;
        }
    }
}
