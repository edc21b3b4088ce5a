/*
 * Handles drag-and-drop onto an easy chart and routes each drop by data flavor: tag browse nodes,
 * historical qualified paths, or selected table rows. For the two tag kinds, an enabled
 * onTagsDropped extension function receives the paths as full path strings. If that function is
 * missing or disabled, an EasyChartTagDropAction builds the pens and axes instead. Table rows go
 * to the chart's own power-table handler, and any exception during a drop is logged as a warning.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.factorypmi.application.components.PMIEasyChart;
import com.garvozo.factorypmi.application.components.VisionAdvancedTable;
import com.garvozo.factorypmi.application.components.table.SelectedRows;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.tags.dnd.ListOfNodeBrowseInfo;
import com.garvozo.ignition.client.tags.dnd.ListOfQualifiedPath;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;

import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class EasyChartDropListener extends DropTargetAdapter implements DropTargetListener {
    private PMIEasyChart chart;
    /**
     * One delegate serves every tag drop that is not routed to the extension function.
     */
    private EasyChartTagDropAction tagDropDelegate = new EasyChartTagDropAction();

    public EasyChartDropListener(PMIEasyChart chart) {
        this.chart = chart;
        // Registering in the constructor makes the chart a drop target as soon as this listener
        // exists.
        createDropTarget(chart);
    }

    protected void createDropTarget(Component c) {
        // Only copy drops are accepted, and the target is active from the start; the DropTarget
        // attaches itself to the component, so the new object is not kept.
        new DropTarget(c, DnDConstants.ACTION_COPY, this, true, null);
    }

    @Override
    public void drop(DropTargetDropEvent e) {

        try {
            // The flavors are tested in order (tree, historical, table), so if a transferable
            // offers more than one, only the first matching branch runs.
            boolean fromTree = e.isDataFlavorSupported(ListOfNodeBrowseInfo.FLAVOR);
            boolean fromTreeHistorical = e.isDataFlavorSupported(ListOfQualifiedPath.FLAVOR);
            boolean fromTable = e.isDataFlavorSupported(VisionAdvancedTable.selectedRowsFlavor);

            if (fromTree) {
                @SuppressWarnings("unchecked")
                List<NodeBrowseInfo> nodes = (List<NodeBrowseInfo>) e.getTransferable().getTransferData(ListOfNodeBrowseInfo.FLAVOR);
                // A null or empty node list skips both handling and acceptDrop.
                if (nodes != null && nodes.size() > 0) {
                    if (tagDropFunctionEnabled()) {
                        List<String> pathsAsStrings = new ArrayList<>(nodes.size());
                        for (NodeBrowseInfo node : nodes) {
                            pathsAsStrings.add(node.getFullPath().toStringFull());
                        }
                        ExtensionFunction.invoke(chart, VisionModule.getLogger("EasyChart"), "onTagsDropped", Void.class, null, pathsAsStrings);
                    } else {
                        tagDropDelegate.handleDrop(chart.getAppContext(), nodes, chart);
                    }

                    // The drop is accepted only after handling returns, so an exception from
                    // either handler jumps to the catch before acceptance.
                    e.acceptDrop(e.getDropAction());
                }
            } else if (fromTreeHistorical) {
                @SuppressWarnings("unchecked")
                List<QualifiedPath> paths = (List<QualifiedPath>) e.getTransferable().getTransferData(ListOfQualifiedPath.FLAVOR);
                if (paths != null && !paths.isEmpty()) {

                    if (tagDropFunctionEnabled()) {
                        // Paths that don't convert to a TagPath are filtered out rather than
                        // passed on as null; three dropped paths with one unconvertible give the
                        // function a list of two strings.
                        List<String> pathsAsStrings = paths.stream()
                            .map(QualifiedPathUtils::toTagPath)
                            .filter(tp -> tp != null)
                            .map(TagPath::toStringFull)
                            .collect(Collectors.toList());
                        ExtensionFunction.invoke(chart, VisionModule.getLogger("EasyChart"), "onTagsDropped", Void.class, null, pathsAsStrings);
                    } else {
                        tagDropDelegate.handleHistoryDrop(chart.getAppContext(), paths, chart);
                    }

                }
            } else if (fromTable) {
                SelectedRows rows = (SelectedRows) e.getTransferable().getTransferData(VisionAdvancedTable.selectedRowsFlavor);
                if (rows != null) {
                    chart.onPowerTableDrop(rows);
                    e.acceptDrop(e.getDropAction());
                }
            }
        } catch (Exception etf) {
            VisionModule.getLogger("EasyChart").warn("Error dropping onto easy chart.", etf);
        }
    }

    /**
     * Returns true only when the map exists, has an onTagsDropped entry, and that entry reports
     * itself enabled.
     */
    private boolean tagDropFunctionEnabled() {
        Map<String, ExtensionFunction> extensionFunctions = chart.getExtensionFunctions();

        if (extensionFunctions != null && extensionFunctions.containsKey("onTagsDropped") && extensionFunctions.get("onTagsDropped").isEnabled())
            return true;

        return false;
    }
}
