/*
 * Configures and builds a StandardXYItemRenderer. initProperties exposes the renderer type, line
 * width, dash pattern, shape fill and shape offset for editing, and createRenderer reads them to
 * assemble a renderer with a matching stroke and per-series shapes. It then hands the renderer to
 * the parent's configureRenderer for series colors. setDashPattern parses the text form into the
 * float array that createRenderer uses, so the two dash fields always change together.
 */
package com.garvozo.factorypmi.application.components.chart;

import com.garvozo.ignition.client.util.gui.ErrorUtil;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;

/**
 * A configuration class for a standard xy-item renderer, allowing specification
 * of line types, shape types, fill properties, etc...
 * <p/>
 */
public class StandardXYItemRendererConfig extends RendererConfig {

    /**
     * The standard shape list from JFreeChart's default drawing supplier. Its length sets how many
     * series get a shape in createRenderer.
     */
    private static Shape[] SHAPELIST = DefaultDrawingSupplier.createStandardSeriesShapes();

    /** The name of this renderer. */
    public static final String NAME = "XY Line/Shape Renderer";

    protected int type = StandardXYItemRenderer.LINES;
    protected float lineSize = 1.0f;
    protected String dashPattern = "";
    /**
     * Parsed dash lengths matching dashPattern. Null means a solid line, and only setDashPattern
     * changes it.
     */
    protected float[] dashPatternValues = null;
    protected boolean fillShapes = true;
    protected int shapeOffset = 0;

    public StandardXYItemRendererConfig() {

    }

    public Object createRenderer() {
        StandardXYItemRenderer renderer = new StandardXYItemRenderer(type);
        if (dashPatternValues != null) {
            // The dashed stroke uses square caps, mitred joins with a miter limit of 10, the
            // parsed dash array and zero phase. Drawing each series line as one path keeps the
            // dash pattern running across data points instead of restarting at every segment.
            BasicStroke base = new BasicStroke(lineSize, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10.0f, dashPatternValues, 0.0f);
            renderer.setBaseStroke(base);
            renderer.setDrawSeriesLineAsPath(true);
        } else {
            renderer.setBaseStroke(new BasicStroke(lineSize));
        }
        // This threshold matters for the discontinuous-lines type, where the renderer breaks the
        // line across large gaps between points.
        renderer.setGapThreshold(2.0);
        renderer.setBaseShapesFilled(fillShapes);

        // Shapes rotate by shapeOffset modulo the list length. For example, with a 10-shape list
        // and an offset of 2, series 0 gets shape 2, series 7 gets shape 9, and series 8 wraps to
        // shape 0. The false argument skips the change notification.
        for (int i = 0; i < SHAPELIST.length; i++) {
            renderer.setSeriesShape(i, SHAPELIST[(i + shapeOffset) % SHAPELIST.length], false);
        }

        // Runs last so the parent's colors and stroke setting land on the finished renderer.
        configureRenderer(renderer);

        return renderer;
    }

    public String getRendererName() {
        return NAME;
    }

    protected void initProperties() {
        super.initProperties();

        // The value and label arrays pair up by index, so the editor shows a label while storing
        // the matching renderer constant.
        addEnumProp(
                "type",
                "Type",
                "The type of XY Item Renderer",
                this,
                new int[]{
                        StandardXYItemRenderer.LINES,
                        StandardXYItemRenderer.SHAPES,
                        StandardXYItemRenderer.SHAPES_AND_LINES,
                        StandardXYItemRenderer.DISCONTINUOUS_LINES},
                new String[]{
                        "Lines Only",
                        "Shapes Only",
                        "Lines and Shapes",
                        "Discontinuous Lines"}
        );

        addProp(
                "lineSize",
                "Line Size",
                "The thickness of the line",
                this
        );

        addProp(
                "dashPattern",
                "Dash Pattern",
                "The pattern used for dashed lines. Example: \"5,5\"",
                this
        );

        addProp(
                "fillShapes",
                "Fill Shapes",
                "If shapes are drawn, should they be filled or outlines only?",
                this
        );

        addProp(
                "shapeOffset",
                "Shape Offset",
                "The offset into the standard shape list to start this renderer at.",
                this
        );

    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public float getLineSize() {
        return lineSize;
    }

    public void setLineSize(float lineSize) {
        this.lineSize = lineSize;
    }

    public String getDashPattern() {
        return dashPattern;
    }

    public void setDashPattern(String pattern) {
        // Tokens split on commas, spaces and hyphens, so "5,5", "5 5" and "5-5" all parse to [5,
        // 5]. A hyphen therefore can never mark a negative length.
        StringTokenizer tok = new StringTokenizer(pattern, ", -", false);
        ArrayList<Float> list = new ArrayList<Float>(5);

        try {
            while (tok.hasMoreTokens()) {
                String nextNum = tok.nextToken();
                Float nextVal = new Float(nextNum);
                list.add(nextVal);
            }
        } catch (NumberFormatException e) {
            ErrorUtil.showError("Error setting line dash pattern. Pattern '" + pattern + "' contains non-numbers.");
            return;
        }

        // An empty or separator-only string resets to a solid line: the text becomes "" and the
        // values become null.
        if (list.size() > 0) {
            float[] vals = new float[list.size()];
            for (int i = 0; i < list.size(); i++) {
                vals[i] = list.get(i).floatValue();
            }
            // The text is stored as typed, separators included, so getDashPattern returns the
            // user's own input.
            this.dashPattern = pattern;
            this.dashPatternValues = vals;
        } else {
            this.dashPattern = "";
            this.dashPatternValues = null;
        }

    }

    public boolean isFillShapes() {
        return fillShapes;
    }

    public void setFillShapes(boolean fillShapes) {
        this.fillShapes = fillShapes;
    }

    public int getShapeOffset() {
        return shapeOffset;
    }

    public void setShapeOffset(int shapeOffset) {
        this.shapeOffset = shapeOffset;
    }

}
