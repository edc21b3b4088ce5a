/*
 * A tag-type pen that builds its data grouping from its aggregation mode attribute, handing back a
 * TagQueryGroup that creates tag-history datasources.
 */
package com.garvozo.factorypmi.application.components.chart.easychart;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;

import java.util.Set;

import org.apache.log4j.Logger;

public class TagPen extends Pen {
    public TagPen() {
        super();
    }

    public TagPen(Dataset ds, int row) {
        super(ds, row);
    }

    public TagPen(TagPen pen) {
        super(pen);
    }

    @Override
    public PenType getType() {
        return PenType.Tag;
    }

    @Override
    public IPenDatasourceFactory getDataGrouping(Set<String> dynamicGroups) {
        // MinMax is the fallback: if the attribute is missing or names no AggregationMode
        // constant, valueOf throws, a warning is logged and MinMax stays.
        AggregationMode aggMode = AggregationMode.MinMax;
        try {
            aggMode = AggregationMode.valueOf(getString(PenAttribute.AGGREGATION_MODE));
        } catch (Exception e) {
            Logger.getLogger(getClass()).warn("Invalid aggregation mode: " + getString(PenAttribute.AGGREGATION_MODE) + " on pen: " + getName());
        }
        return new TagQueryGroup(aggMode);
    }
}
