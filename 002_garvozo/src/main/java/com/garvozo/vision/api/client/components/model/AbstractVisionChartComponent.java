/*
 * JFreeChart panel base, built on PMIChartPanel, that adds always-on antialiased painting,
 * translated tooltips, a style dataset and dynamic properties. Each constructor calls
 * initStyleListener, which attaches one StyleListener to this panel's property changes. Changes to
 * visibility and styles are then announced as "visible" and "styleDataSet" events.
 */
package com.garvozo.vision.api.client.components.model;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.StyleListener;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.application.components.chart.PMIChartPanel;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.vision.api.client.binding.MutableDynamicPropertyProvider;
import com.garvozo.vision.api.client.binding.StyleProvider;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.util.TreeMap;

import org.jfree.chart.JFreeChart;

public abstract class AbstractVisionChartComponent extends PMIChartPanel 
        implements MutableDynamicPropertyProvider, StyleProvider {

    protected boolean antialias = false;
    
    public AbstractVisionChartComponent(JFreeChart chart) {
        super(chart);
        initStyleListener();
    }
    
    public AbstractVisionChartComponent(JFreeChart chart,
            boolean properties,
            boolean save,
            boolean print,
            boolean zoom,
            boolean tooltips) {
        super(chart, properties, save, print, zoom, tooltips);
        initStyleListener();
    }
    
    public AbstractVisionChartComponent(JFreeChart chart,
            int width,
            int height,
            int minimumDrawWidth,
            int minimumDrawHeight,
            int maximumDrawWidth,
            int maximumDrawHeight,
            boolean useBuffer,
            boolean properties,
            boolean save,
            boolean print,
            boolean zoom,
            boolean tooltips) {
        super(chart, width, height, 
                minimumDrawWidth, minimumDrawHeight, 
                maximumDrawWidth, maximumDrawHeight, 
                useBuffer,
                properties,
                save,
                print,
                zoom,
                tooltips);
         // Every constructor ends here, so the listener is attached whichever constructor is used.
         initStyleListener();
    }
    
    @Override
    public void setVisible(boolean visible) {
        boolean oldValue = isVisible();
        super.setVisible(visible);
        // The old visibility is read before super.setVisible, so the "visible" event carries the
        // real transition.
        firePropertyChange("visible", oldValue, visible);
    }
    
    @Override
    public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        
        // The hint is set on the Graphics passed in before super paints, so the whole chart is
        // drawn antialiased.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        super.paintComponent(g);
    }
    
    
    //*****************************************************************************************
    // Dynamic Properties
    //*****************************************************************************************
    private TreeMap<String, DynamicPropertyDescriptor> dynamicProps;
    
    /**
     * The map passed to setDynamicProps is kept as the same instance and stays null until it is
     * set.
     */
    public TreeMap<String, DynamicPropertyDescriptor> getDynamicProps() {
        return dynamicProps;
    }
    
    public void setDynamicProps(final TreeMap<String, DynamicPropertyDescriptor> map) {
        this.dynamicProps = map;
    }
    
    /**
     * Each dynamic-property call passes this panel to DynamicPropertyUtil, which does the lookup
     * and assignment; getProperties passes the map instead.
     */
    public void setPropertyValue(String name, Object value) throws ClassCastException {
        DynamicPropertyUtil.setPropertyValue(this, name, value);
    }
    
    public Object getPropertyValue(String name) {
        return DynamicPropertyUtil.getPropertyValue(this, name);
    }
    
    public DynamicPropertyDescriptor[] getProperties() {
        return DynamicPropertyUtil.getProperties(dynamicProps);
    }
    
    public boolean isPropertyDefined(String propName) {
        return DynamicPropertyUtil.isPropertyDefined(this, propName);
    }
    
    
    //*****************************************************************************************
    // Styles
    //*****************************************************************************************
    
    private StyleListener styleListener = null;
    private Dataset styles = null;
    
    protected void initStyleListener() {
        // The null check means a repeated call adds no second listener, so each property change is
        // handled once.
        if (styleListener == null) {
            styleListener = new StyleListener(this);
            this.addPropertyChangeListener(styleListener);
        }
    }
    
    public Dataset getStyles() {
        return styles;
    }
    
    public void setStyles(final Dataset styleDS) {
        Dataset oldDS = styles;
        styles = styleDS;
        // The event name is "styleDataSet", not "styles".
        firePropertyChange("styleDataSet", oldDS, styles);
    }
    
    //*****************************************************************************************
    // Tooltips
    //*****************************************************************************************

    @Override
    public String getToolTipText() {
        return TranslationUtils.translate(this, super.getToolTipText());
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        // Ignores the pointer position and returns the same translated text anywhere over the
        // panel.
        return getToolTipText();
    }

    @Override
    public void setToolTipText(String text) {
        // Null and empty strings are both turned into null, which makes Swing unregister the
        // tooltip.
        if (TypeUtilities.isNullOrEmpty(text)) {
            super.setToolTipText(null);
        } else {
            super.setToolTipText(text);
        }
    }
}
