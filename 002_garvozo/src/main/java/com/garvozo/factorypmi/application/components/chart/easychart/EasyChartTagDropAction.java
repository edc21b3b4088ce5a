/*
 * Turns dropped tag paths into new tag pens appended to an easy chart's existing pens, choosing
 * each pen's name, color and axis. Live browse nodes and historical qualified paths both pass
 * through handleDropInternal, which converts each item to a TagPath and rewrites the default
 * provider as "~". It then reads the tag's engineering unit to pick an axis and collects axis
 * names the chart lacks. After the loop, addNewAxes rebuilds the axis dataset with the new axes
 * appended, and the whole pen dataset is replaced.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.factorypmi.application.components.PMIEasyChart;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.gui.chart.Axis;
import com.garvozo.ignition.common.gui.chart.AxisAttribute;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.tags.paths.SourceAlteredTagPath;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

public class EasyChartTagDropAction {

    public boolean handleHistoryDrop(ClientContext context, final List<QualifiedPath> historicalPaths, JComponent bean) {
        return handleDropInternal(context, historicalPaths, bean, true);
    }

    public boolean handleDrop(ClientContext context, final List<NodeBrowseInfo> nodes, JComponent bean) {
        return handleDropInternal(context, nodes, bean, false);
    }

    /**
     * The bean must be a PMIEasyChart or the cast throws. Items must be QualifiedPath when
     * isHistorical is true and NodeBrowseInfo otherwise. The method returns true whenever the
     * final pen list is non-empty, which includes a chart that already had pens even if no item
     * produced a new one.
     */
    protected boolean handleDropInternal(ClientContext context, List<?> items, JComponent bean, boolean isHistorical) {
        final PMIEasyChart chart = (PMIEasyChart) bean;
        // if the auto color list is null or empty, set default colors
        Color[] colors = chart.getAutoColorList();
        if (colors == null || colors.length == 0)
            colors = new Color[]{Color.RED, Color.GREEN, Color.BLUE, Color.ORANGE, Color.YELLOW, Color.MAGENTA};

        Dataset ds = chart.getTagPens();
        List<Pen> pens = new ArrayList<>(items.size());
        //add existing pens to list
        for (int r = 0; r < ds.getRowCount(); r++) pens.add(new TagPen(ds, r));

        Set<String> currentAxes = new HashSet<>();
        Set<String> newAxes = new HashSet<>();
        // get axis names from the chart
        Dataset axisDs = chart.getAxes();
        for (int r = 0; r < axisDs.getRowCount(); r++) {
            currentAxes.add(AxisAttribute.NAME.getString(r, axisDs));
        }

        // Color assignment continues after the existing pens: with the six default colors and two
        // existing pens, the first new pen gets blue, the next orange, and later pens wrap around
        // through the modulo.
        int idx = pens.size();

        for (Object item : items) {
            TagPath path;
            if (isHistorical) {
                // transform to a TagPath
                QualifiedPath qualifiedPath = (QualifiedPath) item;
                path = QualifiedPathUtils.toTagPathNew(qualifiedPath);

            } else {
                NodeBrowseInfo node = (NodeBrowseInfo) item;
                path = node.getFullPath();
            }

            // use the default tag provider as source if node source is unset
            String source = path == null ? null : StringUtils.defaultIfBlank(path.getSource(), context.getDefaultTagProviderName());

            // normalize default tag provider paths to ~
            if (path != null && StringUtils.equalsIgnoreCase(source, context.getDefaultTagProviderName()))
                path = new SourceAlteredTagPath(path, "~");

            // Items whose conversion gave no path are skipped and add no pen or axis.
            if (path != null) {
                TagPen pen = new TagPen();
                // The search covers pens added earlier in this same drop, so dropping two tags
                // both named Flow yields Flow and Flow 1.
                pen.set(PenAttribute.NAME, nextName(pens, path.getLastPathComponent(), 0));
                pen.set(PenAttribute.TAG_PATH, path.toString());
                pen.set(PenAttribute.COLOR, colors[idx++ % colors.length]);
                pen.set(PenAttribute.USER_REMOVABLE, true);
                QualifiedValue engTagValue = null;
                try {
                    TagPath propPath = new PropertyAlteredTagPath(path, WellKnownTagProps.EngUnit);
                    // The read blocks for up to 30 seconds per dropped tag; a timeout or any other
                    // failure leaves engTagValue null, and the pen then goes on the default axis.
                    List<QualifiedValue> results = context.getTagManager().readAsync(Arrays.asList(propPath)).get(30, TimeUnit.SECONDS);
                    if (!results.isEmpty())
                        engTagValue = results.get(0);

                } catch (Exception ex) {
                    // just ignore it
                }

                String axisForPen = null;
                // Only a non-blank string unit becomes an axis name; null, non-string or blank
                // values all map to the default axis.
                if (engTagValue != null && engTagValue.getValue() instanceof String) {
                    axisForPen = StringUtils.isNotBlank((String) engTagValue.getValue()) ?
                        ((String) engTagValue.getValue()) : (String) PenAttribute.AXIS.getDefault();
                } else {
                    // no usable engineering unit, use the default axis
                    axisForPen = (String) PenAttribute.AXIS.getDefault();
                }

                // An axis is queued only if it is neither on the chart nor already queued by an
                // earlier pen in this drop.
                if (!newAxes.contains(axisForPen) && !currentAxes.contains(axisForPen)) {
                    newAxes.add(axisForPen);
                }

                pen.set(PenAttribute.AXIS, axisForPen);
                pens.add(pen);
            }
        }

        addNewAxes(newAxes, chart);

        if (pens.size() > 0) {
            // Pen.toDataset writes old and new pens together, replacing the chart's whole pen
            // dataset.
            chart.setTagPens(Pen.toDataset(pens, PenAttribute.values(), PenType.Tag));
            return true;
        }
        return false;
    }

    /**
     * Adds any new axis to the axis table.
     */
    private void addNewAxes(Collection<String> newAxesNames, PMIEasyChart chart) {
        // With no new axes, the chart's axis dataset is left untouched.
        if (newAxesNames.size() == 0) {
            //do nothing
            return;
        }
        List<Axis> newAxes = new ArrayList<>();
        for (String axisName : newAxesNames) {
            Axis axis = new Axis();
            axis.set(AxisAttribute.NAME, axisName);
            // The default-named axis keeps its default label; every other axis is labelled with
            // its unit name.
            if (!AxisAttribute.NAME.getDefault().equals(axisName)) {
                // Use the axis name as label unless it is the default name
                axis.set(AxisAttribute.LABEL, axisName);
            }
            newAxes.add(axis);
        }
        Dataset oldDs = chart.getAxes();

        List<String> colNames = new ArrayList<>();
        List<Class<?>> colTypes = new ArrayList<>();

        AxisAttribute[] axisAttributes = AxisAttribute.values();
        for (AxisAttribute attr : axisAttributes) {
            colNames.add(attr.toString());
            colTypes.add(attr.getType());
        }

        int oldDsRows = (oldDs != null) ? oldDs.getRowCount() : 0;
        // The data array is column-major, so data[c] holds column c. Two old axes plus one new
        // give three rows, with row 2 read from newAxes.get(0).
        Object[][] data = new Object[colNames.size()][newAxes.size() + oldDsRows];

        for (int c = 0; c < axisAttributes.length; c++) {
            for (int r = 0; r < data[0].length; r++) {
                if (oldDsRows > 0 && r < oldDs.getRowCount()) {
                    // Old values are copied by column position, so the existing dataset's column c
                    // must match AxisAttribute.values()[c].
                    data[c][r] = oldDs.getValueAt(r, c);
                } else {
                    data[c][r] = newAxes.get(r - oldDsRows).get(axisAttributes[c]);
                }
            }
        }
        Dataset axisDS = new BasicDataset(colNames, colTypes, data);
        chart.setAxes(axisDS);
    }

    /**
     * helper method to come up with a name that is not used yet by another PEN.
     */
    protected String nextName(List<Pen> pens, String desiredName, int iteration) {
        // Matching ignores case, and iteration 0 uses the bare name. With pens flow and Flow 1,
        // asking for Flow tries Flow, then Flow 1, and returns Flow 2.
        boolean collision = false;
        String n = ((iteration == 0) ? desiredName : desiredName + " " + iteration);
        for (Pen pen : pens) {
            if (pen.getString(PenAttribute.NAME).equalsIgnoreCase(n)) {
                collision = true;
                break;
            }
        }
        return collision ? nextName(pens, desiredName, iteration + 1) : n;
    }

}
