// Stand-in for the host platform: realtime tag history query params (common.sqltags.history).
package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.util.TimeUnits;

import java.util.Date;
import java.util.List;

/** A query over the most recent span of time: the dates move forward with the clock on every read. */
public class RealtimeTagHistoryQueryParams extends BasicTagHistoryQueryParams {
    private final long rangeMillis;

    public RealtimeTagHistoryQueryParams(List<? extends Path> paths, int rangeLength, TimeUnits rangeUnit,
                                         int returnSize, Aggregate aggregationMode, ReturnFormat returnFormat,
                                         List<String> aliases, List<Aggregate> columnAggregationModes) {
        super(paths, null, null, returnSize, aggregationMode, returnFormat, aliases, columnAggregationModes);
        this.rangeMillis = TimeUnits.toMillis(rangeLength, rangeUnit);
    }

    public RealtimeTagHistoryQueryParams(List<? extends Path> paths, int rangeLength, TimeUnits rangeUnit,
                                         int intervalSize, TimeUnits intervalUnits, Aggregate aggregationMode,
                                         ReturnFormat returnFormat, List<String> aliases,
                                         List<Aggregate> columnAggregationModes) {
        super(paths, null, null, intervalSize, intervalUnits, aggregationMode, returnFormat, aliases,
                columnAggregationModes);
        this.rangeMillis = TimeUnits.toMillis(rangeLength, rangeUnit);
    }

    @Override
    public Date getStartDate() {
        return new Date(getEndDate().getTime() - rangeMillis);
    }

    @Override
    public Date getEndDate() {
        return new Date();
    }
}
