/*
 * Draws a pie chart from a Dataset using JFreeChart. It rebuilds the plot when a structural
 * property changes, and it patches cosmetic properties straight onto the live plot. Setters store
 * a field. Structural setters also clear chartValid, then call updateChart, which runs
 * createPieChart only while the flag is false. createPieChart wraps the data in an FPMIPieDataset,
 * picks a flat, 3D or ring plot, applies the colors and formats, and installs a new JFreeChart.
 * Clicking a section records it as the selection and publishes its "key;value" text.
 * paintComponent redraws an outline around that section using the latest rendering entities.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.application.components.chart.PMIChartPanel;
import com.garvozo.factorypmi.application.components.chart.runtime.FPMIPieDataset;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.binding.MutableDynamicPropertyProvider;
import com.garvozo.vision.api.client.components.model.DesignerInitializable;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Locale;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.PieSectionEntity;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.RingPlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.general.PieDataset;
import org.jfree.util.Rotation;
import org.jfree.util.TableOrder;

/**
 * Pie Chart component.
 */
@PropertyAmendments(
    removals = {
        @PropRemoved("enabled"),
        @PropRemoved("antialias")
    },
    renames = {
    }
)
public class PMIPieChart extends PMIChartPanel implements DesignerInitializable, MutableDynamicPropertyProvider, LocaleListener {

    // EXTRACT_* pick whether the dataset is read by column or by row (mapped to a TableOrder in
    // createPieChart). ROTATION_* and STYLE_* are the int codes compared by createPieChart and the
    // setters.
    public static final int EXTRACT_COLUMN = 0;
    public static final int EXTRACT_ROW = 1;
    public static final int ROTATION_CLOCKWISE = 0;
    public static final int ROTATION_COUNTER = 1;
    public static final int STYLE_PIE = 0;
    public static final int STYLE_PIE3D = 1;
    public static final int STYLE_RING = 2;
    public static final String LABEL_FORMAT = "Label.%d";

    // One chart shared by every instance and shown while data is null. Code that edits the current
    // chart compares against it by identity, so that shared instance is left unchanged.
    private static final JFreeChart DEFAULT_CHART = ChartFactory.createPieChart("Chart", null, true, true, false);

    LoggerEx log = VisionModule.getLogger("Components.PieChart");

    // The constructor installs this sample of five labelled rows, so a new component shows
    // sections before any data is bound.
    static Dataset createExampleData() {
        return DatasetBuilder.newBuilder()
            .colNames("Label", "Value")
            .colTypes(String.class, Integer.class)
            .addRow("Apples", 15)
            .addRow("Bananas", 56)
            .addRow("Kiwis", 19)
            .addRow("Oranges", 33)
            .addRow("Grapefruit", 7)
            .build();
    }

    // False means the next updateChart rebuilds the whole chart. Only the end of createPieChart
    // sets it to true.
    private boolean chartValid = false;
    // The current plot, or null while data is null. Cosmetic setters check it before patching.
    private PiePlot plot;
    private String title;
    private Color plotBackground = java.awt.Color.white;
    private boolean legend = true;
    private boolean tooltips = true;
    private Dataset data;
    private int style = STYLE_PIE;
    private boolean labels = false;
    // Passed to JFreeChart's standard label and tooltip generators, where {0} is the section key,
    // {1} the value and {2} the percentage.
    private String labelFormat = "{0} = {1} ({2})";
    private String tooltipFormat = "{0} = {1} ({2})";
    private int extractOrder = EXTRACT_COLUMN;
    // In degrees. It is applied to the plot at rebuild and patched directly by setStartAngle.
    private int startAngle = 90;
    private double foregroundAlpha = 1.0;
    private double depthFactor = 0.15;
    private int rotation = ROTATION_CLOCKWISE;
    private boolean circular = true;
    private float outlineStroke = 0.5f;

    private Font labelFont = new Font("SansSerif", Font.PLAIN, 10);
    private Font legendFont = new Font("SansSerif", Font.PLAIN, 12);
    private Font titleFont = new Font("SansSerif", Font.BOLD, 18);


    private boolean selectionEnabled = false;
    private Color selectionHighlightColor = java.awt.Color.YELLOW;
    private float selectionHighlightWidth = 2.0f;
    // Holds the selected section as "key;value", or an empty string when nothing is selected.
    // Changes fire a "selectedData" property change.
    private String selectedData = "";

    // The entity may come from an earlier rendering. Painting and setData look up the current
    // equivalent through findUpdatedEntity.
    private PieSectionEntity selectedEntity = null;
    // Both arrays stay null until initialize. A null or empty array means no per-section paint is
    // set, so the plot keeps its own defaults.
    private Color[] sectionColors = null;
    private Color[] outlineColors = null;

    private TreeMap<String, DynamicPropertyDescriptor> dynamicProps;

    // Starts on the shared default chart, then builds a real chart from the sample data at once,
    // since chartValid starts false.
    public PMIPieChart() {
        super(DEFAULT_CHART);
        this.data = createExampleData();
        updateChart();
        setPreferredSize(new Dimension(300, 300));
        addChartMouseListener(new ChartMouseListener() {
            @Override
            public void chartMouseClicked(ChartMouseEvent event) {
                // Only pie sections (or empty space, which clears the selection) are handled. Other
                // entity types, such as a title or legend item, are ignored.
                if (selectionEnabled && (event.getEntity() == null || event.getEntity() instanceof PieSectionEntity)) {
                    // Casting a null entity gives null, so a click on empty space clears the
                    // selection.
                    PieSectionEntity entity = (PieSectionEntity) event.getEntity();
                    PMIPieChart.this.setSelectedEntity(entity);
                }
            }

            public void chartMouseMoved(ChartMouseEvent event) {
            }

        });
    }


    // Installs a default palette of seven section colors and one outline color. Both cycle over
    // the sections in createPieChart.
    @Override
    public void initialize() {
        // Default section and outline colors
        this.sectionColors = new Color[] {
                new Color(255,85,85),
                new Color(85,85,255),
                new Color(85,255,85),
                new Color(255,85,255),
                new Color(85,255,255),
                Color.pink,
                Color.gray};
        this.outlineColors = new Color[] {Color.LIGHT_GRAY};
        // Colors are only applied during a rebuild, so the flag must be cleared or the new palette
        // would not show until some other structural change.
        chartValid = false; // Make sure we re-apply colors after applying these.
        updateChart();

    }

    // A ClassCastException while the chart paints is logged and reported as a type-conversion
    // quality on "data$CONFIG". A successful paint reports Good. The selection outline is drawn
    // afterwards so it sits on top of the chart.
    @Override
    public void paintComponent(Graphics graphics) {
        try {
            super.paintComponent(graphics);
            updateQuality("data$CONFIG", QualityCode.Good);
        }
        catch (ClassCastException ex) {
            log.error("Error drawing pie chart.", ex);
            updateQuality("data$CONFIG", QualityCode.Error_TypeConversion);
        }
        if (selectionEnabled && selectedEntity != null) {
            // The stored entity's shape may be stale, so the section is looked up again in the
            // current rendering info. If no match is found, nothing is highlighted.
            PieSectionEntity e = findUpdatedEntity(this.selectedEntity);
            if (e != null) {
                Graphics2D g = (Graphics2D) graphics;
                // Set the antialiasing type
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setStroke(new BasicStroke(selectionHighlightWidth));
                g.setColor(selectionHighlightColor);
                g.draw(e.getArea());
            }
        }
    }

    // Synchronized, and reentrant for the synchronized setters that call it. It rebuilds only when
    // chartValid is false, so repeated calls between changes cost nothing.
    private synchronized void updateChart() {
        if (!chartValid)
            createPieChart();
    }

    // Rebuilds everything from the stored fields. localeChanged calls it directly, bypassing the
    // chartValid check.
    private void createPieChart() {
        if (data == null) {
            setChart(DEFAULT_CHART);
            plot = null;
            return;
        }

        TableOrder tableOrder = (getExtractOrder() == EXTRACT_COLUMN ? TableOrder.BY_COLUMN : TableOrder.BY_ROW);
        PieDataset pieDS = new FPMIPieDataset(this, data, tableOrder);

        if (style == STYLE_PIE3D) {
            plot = new PiePlot3D(pieDS);
            PiePlot3D td = (PiePlot3D) plot;
            td.setDepthFactor(this.getDepthFactor());
        }
        else if (style == STYLE_RING) {
            plot = new RingPlot(pieDS);
        }
        else
            plot = new PiePlot(pieDS);

        // Colors are assigned by index modulo the palette length and bound to the section key. For
        // example, with the seven default colors and eight sections, section 7 reuses
        // sectionColors[0].
        int numSections = (pieDS.getKeys() != null ? pieDS.getKeys().size() : 0);
        for (int section = 0; section < numSections; section++) {
            if (sectionColors != null && sectionColors.length > 0)
                plot.setSectionPaint(getSectionKey(section), sectionColors[section % sectionColors.length]);
            if (outlineColors != null && outlineColors.length > 0)
                plot.setSectionOutlinePaint(getSectionKey(section), outlineColors[section % outlineColors.length]);
        }
        plot.setCircular(isCircular());
        plot.setForegroundAlpha((float) getForegroundAlpha());
        plot.setStartAngle(getStartAngle());
        plot.setDirection((getRotation() == ROTATION_CLOCKWISE ? Rotation.CLOCKWISE : Rotation.ANTICLOCKWISE));
        plot.setBackgroundPaint(plotBackground);

        plot.setBaseSectionOutlineStroke(new java.awt.BasicStroke(this.outlineStroke));
        plot.setLabelFont(labelFont);

        if (isLabels())
            plot.setLabelGenerator(new StandardPieSectionLabelGenerator(getLabelFormat()));
        else
            plot.setLabelGenerator(null);

        if (isTooltips())
            plot.setToolTipGenerator(new StandardPieToolTipGenerator(getTooltipFormat()));
        else
            plot.setToolTipGenerator(null);

        // The chart is built with a legend, which is then removed when the legend flag is off. The
        // title goes through getTitle, so it is translated.
        setChart(new JFreeChart(getTitle(), titleFont, plot, true));
        if (!isLegend())
            this.getChart().removeLegend();
        else
            this.getChart().getLegend().setItemFont(this.legendFont);

        // A null chart background combines with isOpaque returning false, so the parent shows
        // through.
        getChart().setBackgroundPaint(null); // transparent

        chartValid = true;
        // The popup menu is recreated for each newly built chart.
        setPopupMenu(createPopupMenu(false, true, true, true));
    }

    // Returns the dataset key for the index. It falls back to the boxed index itself when the
    // dataset is missing, the index is out of range or the key is null. It expects plot to be
    // non-null.
    protected Comparable getSectionKey(int section) {
        Comparable key = null;
        if (plot.getDataset() != null && section >= 0 && section < plot.getDataset().getItemCount())
            key = plot.getDataset().getKey(section);
        if (key == null)
            key = section; // just in case...
        return key;
    }

    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    public java.awt.Color getSelectionHighlightColor() {
        return selectionHighlightColor;
    }

    public void setSelectionHighlightColor(java.awt.Color selectionHighlightColor) {
        this.selectionHighlightColor = selectionHighlightColor;
    }

    public float getSelectionHighlightWidth() {
        return selectionHighlightWidth;
    }

    public void setSelectionHighlightWidth(float selectionHighlightWidth) {
        this.selectionHighlightWidth = selectionHighlightWidth;
    }

    public String getSelectedData() {
        return selectedData;
    }

    public void setSelectedData(String selectedData) {
        String old = this.selectedData;
        this.selectedData = selectedData;
        firePropertyChange("selectedData", old, selectedData);
    }

    public PieSectionEntity getSelectedEntity() {
        return selectedEntity;
    }

    /**
     * Keep a reference to the entity, but also update the data property so we can share it.
     */
    public void setSelectedEntity(PieSectionEntity selectedEntity) {
        // The selection text is built from the entity's key and its current dataset value. For
        // example, a section keyed "Apples" with value 15 gives "Apples;15". A repaint is
        // requested only when TypeUtilities.equals reports a different entity.
        PieSectionEntity oldEntity = this.selectedEntity;
        this.selectedEntity = selectedEntity;
        if (selectedEntity != null) {
            PieDataset pds = selectedEntity.getDataset();
            int section = selectedEntity.getSectionIndex();
            setSelectedData(selectedEntity.getSectionKey() + ";" + pds.getValue(section));
        }
        else {
            setSelectedData("");
        }
        if (!TypeUtilities.equals(oldEntity, selectedEntity))
            this.repaint();
    }

    // Returns null when there is no plot or rendering info yet, or when the key's index in the
    // current dataset differs from the stored index, meaning the section moved or was removed.
    // Otherwise it scans the rendered entities for one with the same key and index.
    private PieSectionEntity findUpdatedEntity(PieSectionEntity match) {
        ChartRenderingInfo info = this.getChartRenderingInfo();
        if (plot == null || info == null || info.getEntityCollection() == null) return null;
        PieDataset pds = plot.getDataset();
        if (pds.getIndex(match.getSectionKey()) != match.getSectionIndex())
            return null; // trying to find an index that has been removed

        EntityCollection entities = info.getEntityCollection();
        for (int i = 0; i < entities.getEntityCount(); i++) {
            if (entities.getEntity(i) instanceof PieSectionEntity) {
                PieSectionEntity e = (PieSectionEntity) entities.getEntity(i);
                if (e.getSectionKey().equals(match.getSectionKey()) && e.getSectionIndex() == match.getSectionIndex())
                    return e;
            }
        }
        return null;
    }

    // Always non-opaque, so Swing paints the parent behind the transparent chart.
    @Override
    public boolean isOpaque() {
        return false;
    }

    public boolean isCircular() {
        return circular;
    }

    public Dataset getData() {
        return data;
    }

    public double getDepthFactor() {
        return depthFactor;
    }

    public int getExtractOrder() {
        return extractOrder;
    }

    public double getForegroundAlpha() {
        return foregroundAlpha;
    }

    public String getLabelFormat() {
        return labelFormat;
    }

    public boolean isLabels() {
        return labels;
    }

    public boolean isLegend() {
        return legend;
    }

    public java.awt.Color getPlotBackground() {
        return plotBackground;
    }

    public int getRotation() {
        return rotation;
    }

    public int getStartAngle() {
        return startAngle;
    }

    public boolean isThreeDimensional() {
        return style == STYLE_PIE3D;
    }

    // Returns the stored title after passing it through TranslationUtils.t for this component.
    public String getTitle() {
        return TranslationUtils.t(this, title);
    }

    public String getTooltipFormat() {
        return tooltipFormat;
    }

    public boolean isTooltips() {
        return tooltips;
    }

    // updateChart runs first so any pending rebuild happens before the patch. The plot is then
    // updated with notification, so no full rebuild is needed. Several cosmetic setters below
    // follow the same order.
    public void setCircular(boolean b) {
        this.circular = b;
        updateChart();
        if (plot != null)
            plot.setCircular(b, true);
    }

    // Rebuilds at once and fires the "data" change. Re-resolving the selection is deferred to a
    // later event-queue turn, after the new chart may have been rendered. If no matching entity is
    // found then, the selection is cleared.
    public synchronized void setData(Dataset set) {
        Dataset oldData = this.data;
        this.data = set;
        chartValid = false;
        updateChart();
        firePropertyChange("data", oldData, data);
        if (plot != null && selectedEntity != null) {
            final Runnable doLater = new Runnable() {
                @Override
                public void run() {
                    setSelectedEntity(findUpdatedEntity(PMIPieChart.this.selectedEntity));
                }
            };
            EventQueue.invokeLater(doLater);
        }
    }

    // The value always takes effect at the next rebuild, but it is patched live only on a 3D plot.
    public void setDepthFactor(double d) {
        this.depthFactor = d;
        updateChart();
        if (plot instanceof PiePlot3D)
            ((PiePlot3D)plot).setDepthFactor(d);
    }

    public synchronized void setExtractOrder(int i) {
        this.extractOrder = i;
        chartValid = false;
        updateChart();
    }

    // Unlike the other cosmetic setters, this one skips updateChart and only patches the existing
    // plot.
    public void setForegroundAlpha(double d) {
        this.foregroundAlpha = d;
        if (plot != null) {
            plot.setForegroundAlpha((float) d);
        }
    }

    public synchronized void setLabelFormat(String string) {
        this.labelFormat = string;
        chartValid = false;
        updateChart();
    }

    public synchronized void setLabels(boolean b) {
        this.labels = b;
        chartValid = false;
        updateChart();
    }

    public synchronized void setLegend(boolean b) {
        this.legend = b;
        chartValid = false;
        updateChart();
    }

    public void setPlotBackground(java.awt.Color color) {
        plotBackground = color;
        updateChart();
        if (plot != null)
            plot.setBackgroundPaint(color);
    }

    public void setRotation(int i) {
        this.rotation = i;
        updateChart();
        if (plot != null)
            plot.setDirection((i == ROTATION_CLOCKWISE ? Rotation.CLOCKWISE : Rotation.ANTICLOCKWISE));
    }

    public void setStartAngle(int i) {
        this.startAngle = i;
        updateChart();
        if (plot != null)
            plot.setStartAngle(i);
    }

    // Passing true switches to STYLE_PIE3D. Passing false leaves the current style unchanged.
    @Deprecated
    public synchronized void setThreeDimensional(boolean b) {
        if (b) this.setStyle(STYLE_PIE3D);
    }

    public int getStyle() {
        return style;
    }

    // createPieChart builds a flat PiePlot for any value other than STYLE_PIE3D or STYLE_RING.
    public void setStyle(int style) {
        this.style = style;
        chartValid = false;
        updateChart();
    }

    // The title is set directly on the current chart, unless it is the shared default chart.
    // getTitle, which is used on rebuild, passes the stored text through TranslationUtils, but
    // this direct path uses the raw string.
    public void setTitle(String string) {
        title = string;
        updateChart();
        if (this.getChart() == DEFAULT_CHART)
            return;
        if (StringUtils.isBlank(string))
            this.getChart().setTitle((TextTitle) null);
        else
            this.getChart().setTitle(new TextTitle(string, titleFont));
    }

    public synchronized void setTooltipFormat(String string) {
        tooltipFormat = string;
        chartValid = false;
        updateChart();
    }

    public synchronized void setTooltips(boolean b) {
        tooltips = b;
        chartValid = false;
        updateChart();
    }

    // createPieChart always sets the chart background to null, so the color passed here is
    // discarded.
    public void setChartBackground(Color color) {
        // Noop.
    }

    public Color[] getOutlineColors() {
        return outlineColors;
    }

    // The array is kept by reference. Changes made to it later show only after the next rebuild.
    public void setOutlineColors(Color[] outlinePaint) {
        this.outlineColors = outlinePaint;
        chartValid = false;
        updateChart();
    }

    public Color[] getSectionColors() {
        return sectionColors;
    }

    // Setting null or an empty array stops per-section paints from being set at the next rebuild.
    public void setSectionColors(Color[] sectionPaint) {
        this.sectionColors = sectionPaint;
        chartValid = false;
        updateChart();
    }

    public Font getLabelFont() {
        return labelFont;
    }

    public void setLabelFont(Font labelFont) {
        this.labelFont = labelFont;
        updateChart();
        if (plot != null)
            plot.setLabelFont(labelFont);
    }

    public Font getLegendFont() {
        return legendFont;
    }

    // Assumes the chart has a legend whenever the legend flag is true. That holds after
    // createPieChart; the shared default chart, shown when data is null, is left alone.
    public void setLegendFont(Font legendFont) {
        // Only the item font of the current legend is changed. The stored font is also used at
        // every rebuild.
        this.legendFont = legendFont;
        updateChart();
        if (legend && getChart() != DEFAULT_CHART)
            getChart().getLegend().setItemFont(legendFont);
    }

    public Font getTitleFont() {
        return titleFont;
    }

    // Only updates the title if one exists and is not the shared default chart's. A later
    // setTitle or rebuild picks up the stored font.
    public void setTitleFont(Font titleFont) {
        this.titleFont = titleFont;
        updateChart();
        if (getChart() != DEFAULT_CHART && getChart().getTitle() != null)
            getChart().getTitle().setFont(titleFont);
    }

    public float getOutlineStroke() {
        return outlineStroke;
    }

    // The stroke is applied only as the base outline stroke during createPieChart, so a rebuild is
    // forced.
    public void setOutlineStroke(float outlineStroke) {
        this.outlineStroke = outlineStroke;
        chartValid = false;
        updateChart();
    }

    // The chart is rebuilt unconditionally, so the title is translated again for the new locale.
    @Override
    public void localeChanged(Locale newLocale) {
        super.localeChanged(newLocale);
        createPieChart();
    }

    // The map is kept as given. DynamicPropertyUtil reads it in getProperties.
    @Override
    public TreeMap<String, DynamicPropertyDescriptor> getDynamicProps() {
        return dynamicProps;
    }

    @Override
    public void setDynamicProps(TreeMap<String, DynamicPropertyDescriptor> map) {
        dynamicProps = map;
    }

    // Dynamic property reads and writes are all handled by DynamicPropertyUtil for this component.
    // A value of the wrong type surfaces as a ClassCastException.
    @Override
    public void setPropertyValue(String name, Object value) throws ClassCastException {
        DynamicPropertyUtil.setPropertyValue(this, name, value);
    }

    @Override
    public Object getPropertyValue(String name) {
        return DynamicPropertyUtil.getPropertyValue(this, name);
    }

    @Override
    public DynamicPropertyDescriptor[] getProperties() {
        return DynamicPropertyUtil.getProperties(dynamicProps);
    }

    @Override
    public boolean isPropertyDefined(String name) {
        return DynamicPropertyUtil.isPropertyDefined(this, name);
    }
}
