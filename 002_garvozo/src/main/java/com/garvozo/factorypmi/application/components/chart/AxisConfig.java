package com.garvozo.factorypmi.application.components.chart;

import com.garvozo.factorypmi.application.i18n.TranslationUtils;

import java.awt.Color;
import java.awt.Font;

import org.jfree.chart.axis.Axis;

/**
 * Base class for axis configurations. Holds the axis properties and
 * includes methods to create and configure axes.
 */
public abstract class AxisConfig extends AbstractPropertySelfDescriber {
	
	/**
	 * These codes are the values offered by the position enum property, with 0 meaning bottom or
	 * left.
	 */
	public static final int POS_BOTTOM_LEFT = 0;
	public static final int POS_BOTTOM_RIGHT = 1;
	public static final int POS_TOP_LEFT = 2;
	public static final int POS_TOP_RIGHT = 3;
    /** The text label for the axis (shown at the mid-point of the axis) */
    protected String label = "Axis Title";

    /** A flag that controls whether or not the axis is visible. */
    protected boolean visible = true;

    /** A value used to control the angle at which the label is drawn. */
    protected double labelAngle = 0.0;

    /** The font used to display the label. */
    protected Font labelFont = Axis.DEFAULT_AXIS_LABEL_FONT;

    /** The color used to paint the label. */
    protected Color labelColor = Color.black;

    /** The position of the axis along the edge of the plot area. */
    protected int position;

    /** The font used to display the tick labels. */
    protected Font tickLabelFont = Axis.DEFAULT_TICK_LABEL_FONT;

    /** The color used to paint the tick labels. */
    protected Color tickLabelColor = Color.black;

    /** A flag that controls whether or not the tick labels are visible. */
    protected boolean tickLabelsVisible = true;

    /** The length (in Java2D units) of tick marks inside the plot area. */
    protected float tickMarkInsideLength = 0.0f;

    /** The length (in Java2D units) of tick marks outside the plot area. */
    protected float tickMarkOutsideLength = 2.0f;

    /** The color used to draw the tick marks. */
    protected Color tickMarkColor = Color.black;

    /** A flag that controls whether or not the tick marks are visible. */
    protected boolean tickMarksVisible = true;	
	
    public AxisConfig(){
		super();
    }
    
    public abstract Axis createAxis();
    
    public abstract AxisConfig createCopy();
    
    protected void copyInto(AxisConfig target) {
    	// Copies every shared setting, position included; subclasses copy their own fields after
    	// calling this.
    	target.setLabel(label);
    	target.setVisible(visible);
    	target.setLabelAngle(labelAngle);
    	target.setLabelFont(labelFont);
    	target.setLabelColor(labelColor);
    	target.setTickLabelFont(tickLabelFont);
    	target.setTickLabelColor(tickLabelColor);
    	target.setTickLabelsVisible(tickLabelsVisible);
    	target.setTickMarkInsideLength(tickMarkInsideLength);
    	target.setTickMarkOutsideLength(tickMarkOutsideLength);
    	target.setTickMarkColor(tickMarkColor);
    	target.setTickMarksVisible(tickMarksVisible);   
    	target.setPosition(getPosition());
    }
    
    protected void configureAxis(Axis axis) {
    	// The stored label goes through translation when applied to an axis, while copies keep the
    	// untranslated text.
    	axis.setLabel(TranslationUtils.t(label));
		axis.setVisible(visible);
		axis.setLabelAngle(labelAngle);
		axis.setLabelFont(labelFont);
		axis.setLabelPaint(labelColor);
		axis.setTickLabelFont(tickLabelFont);
		axis.setTickLabelPaint(tickLabelColor);
		axis.setTickLabelsVisible(tickLabelsVisible);
		axis.setTickMarkInsideLength(tickMarkInsideLength);
		axis.setTickMarkOutsideLength(tickMarkOutsideLength);
		axis.setTickMarkPaint(tickMarkColor);
		axis.setTickMarksVisible(tickMarksVisible);
    }

	@Override
	protected void initProperties() {
		// The order of these calls sets the order of the returned descriptors.
		addProp("visible", "Axis Visible?", this);
		addProp("label", "Axis Label", this);
		addProp("labelAngle", "Axis Label Angle", this);
		addProp("labelColor", "Axis Label Color", this);
		addProp("labelFont", "Axis Label Font", this);
		addProp("tickLabelsVisible", "Tick Labels Visible?", this);
		addProp("tickLabelColor", "Tick Label Color", this);
		addProp("tickLabelFont", "Tick Label Font", this);
		addProp("tickMarksVisible", "Tick Marks Visible?", this);
		addProp("tickMarkColor", "Tick Mark Color", this);
		addProp("tickMarkInsideLength", "Tick Mark Inside Length", this);
		addProp("tickMarkOutsideLength", "Tick Mark Outside Length", this);
		addEnumProp("position", "Axis Position", "", this, new int[]{0,1,2,3},
				new String[]{"Bottom / Left","Bottom / Right","Top / Left","Top / Right"});
	}

	/**
	 * @return Returns the label.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @return Returns the labelAngle.
	 */
	public double getLabelAngle() {
		return labelAngle;
	}

	/**
	 * @return Returns the labelColor.
	 */
	public Color getLabelColor() {
		return labelColor;
	}

	/**
	 * @return Returns the labelFont.
	 */
	public Font getLabelFont() {
		return labelFont;
	}

	/**
	 * @return Returns the tickLabelColor.
	 */
	public Color getTickLabelColor() {
		return tickLabelColor;
	}

	/**
	 * @return Returns the tickLabelFont.
	 */
	public Font getTickLabelFont() {
		return tickLabelFont;
	}

	/**
	 * @return Returns the tickLabelsVisible.
	 */
	public boolean isTickLabelsVisible() {
		return tickLabelsVisible;
	}

	/**
	 * @return Returns the tickMarkColor.
	 */
	public Color getTickMarkColor() {
		return tickMarkColor;
	}

	/**
	 * @return Returns the tickMarkInsideLength.
	 */
	public float getTickMarkInsideLength() {
		return tickMarkInsideLength;
	}

	/**
	 * @return Returns the tickMarkOutsideLength.
	 */
	public float getTickMarkOutsideLength() {
		return tickMarkOutsideLength;
	}

	/**
	 * @return Returns the tickMarksVisible.
	 */
	public boolean isTickMarksVisible() {
		return tickMarksVisible;
	}

	/**
	 * @return Returns the visible.
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * @param string The label to set.
	 */
	public void setLabel(String string) {
		this.label = string;
	}

	/**
	 * @param angle The labelAngle to set.
	 */
	public void setLabelAngle(double angle) {
		this.labelAngle = angle;
	}

	/**
	 * @param color The labelColor to set.
	 */
	public void setLabelColor(Color color) {
		this.labelColor = color;
	}

	/**
	 * @param font The labelFont to set.
	 */
	public void setLabelFont(Font font) {
		this.labelFont = font;
	}

	/**
	 * @param color The tickLabelColor to set.
	 */
	public void setTickLabelColor(Color color) {
		this.tickLabelColor = color;
	}

	/**
	 * @param font The tickLabelFont to set.
	 */
	public void setTickLabelFont(Font font) {
		this.tickLabelFont = font;
	}

	/**
	 * @param visible The tickLabelsVisible to set.
	 */
	public void setTickLabelsVisible(boolean visible) {
		this.tickLabelsVisible = visible;
	}

	/**
	 * @param color The tickMarkColor to set.
	 */
	public void setTickMarkColor(Color color) {
		this.tickMarkColor = color;
	}

	/**
	 * @param length The tickMarkInsideLength to set.
	 */
	public void setTickMarkInsideLength(float length) {
		this.tickMarkInsideLength = length;
	}

	/**
	 * @param length The tickMarkOutsideLength to set.
	 */
	public void setTickMarkOutsideLength(float length) {
		this.tickMarkOutsideLength = length;
	}

	/**
	 * @param visible The tickMarksVisible to set.
	 */
	public void setTickMarksVisible(boolean visible) {
		this.tickMarksVisible = visible;
	}

	/**
	 * @param visible The visible to set.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * @return Returns the position.
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * @param position The position to set.
	 */
	public void setPosition(int position) {
		this.position = position;
	}
}
