/*
 * Holds a value measured against a positive capacity and formats both through DecimalFormat
 * patterns. Each setter fires a property change and repaints. Subclasses can use getFillAsPercent
 * for drawing. When outOfBounds is true, paintChildren draws a Bad_OutOfRange overlay.
 */
package com.garvozo.vision.api.client.components.model;

import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.awt.Graphics;
import java.text.DecimalFormat;
import java.util.Locale;

public class AbstractRangedComponent extends AbstractVisionComponent {

    protected double value = 0.0;
    protected double capacity = 100.0;

    protected String percentFormat = "#,##0%";
    protected String valueFormat = "#,##0";

    /**
     * Kept matched to the pattern strings above, since the format setters replace formatter and
     * pattern together.
     */
    protected DecimalFormat percentFormatter=new DecimalFormat("#,##0%");
    protected DecimalFormat valueFormatter=new DecimalFormat("#,##0");


    public void setValue(int i){
        setValue((double)i);
    }

    public void setValue(double d){
        double temp = getValue();
        value = d;
        this.firePropertyChange("value",temp,d);
        repaint();
    }

    public double getValue(){
        return value;
    }

    public void setCapacity(int i){
        setCapacity((double)i);
    }

    public void setCapacity(double d){
        // Zero or negative capacities are silently ignored, which keeps the division in
        // getFillAsPercent nonzero. For example, setCapacity(0) leaves 100.0.
        if(d>0){
            double temp = getCapacity();
            capacity = d;
            this.firePropertyChange("capacity",temp,d);
            repaint();
        }
    }

    public double getCapacity(){
        return capacity;
    }

    public void setPercentFormat(String format){
        try{
            // The formatter is built first, so a bad pattern throws before percentFormat changes.
            // The error is shown and the old pattern stays.
            percentFormatter = new DecimalFormat(format);
            percentFormat = format;
            repaint();
        }catch(IllegalArgumentException iae){
            ErrorUtil.showError(iae);
        }
    }

    public String getPercentFormat(){
        return percentFormat;
    }

    public void setValueFormat(String format){
        try{
            valueFormatter = new DecimalFormat(format);
            valueFormat = format;
            repaint();
        }catch(IllegalArgumentException iae){
            ErrorUtil.showError(iae);
        }
    }

    public String getValueFormat(){
        return valueFormat;
    }

    protected boolean outOfBounds(){
        return value>capacity || value<0;
    }

    protected double getFillAsPercent(){
        // Clamps value/capacity into 0..1. With capacity 100, a value of 150 gives 1.0 and a value
        // of -5 gives 0.
        return Math.max(0,Math.min(1,getValue()/getCapacity()));
    }

    @Override
    protected void paintChildren(Graphics g) {
        super.paintChildren(g);
        QualityCode qc = getQuality();
        // A null, uncertain or good quality gets the overlay; any other quality never does.
        if(outOfBounds()&&(qc==null||qc.isUncertain()||qc.isGood())){
            OverlayUtility.paintOverlay(this, g, QualityCode.Bad_OutOfRange);
        }
    }

    @Override
    public void localeChanged(Locale in) {
        super.localeChanged(in);
        // Rebuilds both formatters from the stored patterns, so they use the JVM's current default
        // format locale.
        setValueFormat(valueFormat);
        setPercentFormat(percentFormat);
    }
}
