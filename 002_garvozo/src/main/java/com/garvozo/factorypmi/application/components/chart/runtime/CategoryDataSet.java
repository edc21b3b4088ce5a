/*
 * Adapts a descriptor's table value into a category chart dataset; the superclass receives the
 * descriptor's Dataset and the order at construction.
 */
package com.garvozo.factorypmi.application.components.chart.runtime;

import com.garvozo.factorypmi.application.components.chart.DataSetDescriptor;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.gui.chart.CategoryDatasetImpl;

public class CategoryDataSet extends CategoryDatasetImpl
{
    DataSetDescriptor desc;

    public CategoryDataSet(DataSetDescriptor desc, int order)
    {
        super((Dataset)desc.getValue(), order);
        this.desc = desc;
    }

    private Dataset getDataset()
    {
        return (Dataset) desc.getValue();
    }

    public String getName()
    {
        return desc.getName();
    }

    public void fireChange()
    {
        // Pulls the descriptor's current value first, so the listeners notified next see the
        // latest table.
        setDataset(getDataset());
        fireDatasetChanged();
    }
}
