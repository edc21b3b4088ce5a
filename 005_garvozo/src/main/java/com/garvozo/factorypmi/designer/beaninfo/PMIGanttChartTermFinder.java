package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.PMIGanttChart;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.common.Dataset;

import java.util.List;

import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

/**
 * Adds translatable terms for a Gantt chart: the inherited property terms (title and axis titles),
 * then the task names held in the first column of its data.
 */
public class PMIGanttChartTermFinder extends ComponentPropertyTermFinder {

    @Override
    public void getTermsFor(JComponent component, List<TermDescriptor> results) {
        super.getTermsFor(component, results);
        if (component instanceof PMIGanttChart) {
            Dataset ds = ((PMIGanttChart) component).getData();
            // Without any column there is no task column to read, so nothing is added.
            if (ds != null && ds.getColumnCount() > 0) {
                for (int i = 0; i < ds.getRowCount(); i++) {
                    Object value = ds.getValueAt(i, 0);
                    // Non-text values use toString, e.g. the number 7 gives the task "7".
                    String task = value != null ? value.toString() : null;
                    // Blank tasks are skipped without renumbering: if row 1 is blank, "Task.2" is
                    // absent and row 2 is still "Task.3".
                    if (!StringUtils.isBlank(task)) {
                        // Task keys are one-based, so row 0 is reported as "Task.1".
                        results.add(new TermDescriptor(String.format("Task.%d", i + 1), task));
                    }
                }
            }
        }
    }
}
