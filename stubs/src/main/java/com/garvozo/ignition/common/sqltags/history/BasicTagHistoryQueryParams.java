// Stand-in for the host platform: basic tag history query params (common.sqltags.history).
package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.TimeUnits;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BasicTagHistoryQueryParams implements TagHistoryQueryParams {
    private List<? extends Path> paths = Collections.emptyList();
    private Date startDate;
    private Date endDate;
    private int returnSize = -1;
    /** When set, the return size follows from the date range divided by this interval. */
    private long intervalMillis = 0;
    private Aggregate aggregationMode = AggregationMode.MinMax;
    private ReturnFormat returnFormat = ReturnFormat.Wide;
    private List<String> aliases;
    private List<Aggregate> columnAggregationModes;
    private Flags queryFlags = Flags.none();

    public BasicTagHistoryQueryParams() {
    }

    public BasicTagHistoryQueryParams(List<? extends Path> paths, Date startDate, Date endDate, int returnSize,
                                      Aggregate aggregationMode, ReturnFormat returnFormat, List<String> aliases,
                                      List<Aggregate> columnAggregationModes) {
        this.paths = paths;
        this.startDate = startDate;
        this.endDate = endDate;
        this.returnSize = returnSize;
        this.aggregationMode = aggregationMode;
        this.returnFormat = returnFormat;
        this.aliases = aliases;
        this.columnAggregationModes = columnAggregationModes;
    }

    /** Interval form: one row per interval of the given length across the date range. */
    public BasicTagHistoryQueryParams(List<? extends Path> paths, Date startDate, Date endDate, int intervalSize,
                                      TimeUnits intervalUnits, Aggregate aggregationMode, ReturnFormat returnFormat,
                                      List<String> aliases, List<Aggregate> columnAggregationModes) {
        this(paths, startDate, endDate, 0, aggregationMode, returnFormat, aliases, columnAggregationModes);
        this.intervalMillis = TimeUnits.toMillis(intervalSize, intervalUnits);
    }

    @Override
    public List<? extends Path> getPaths() {
        return paths;
    }

    public void setPaths(List<? extends Path> paths) {
        this.paths = paths;
    }

    @Override
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @Override
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @Override
    public int getReturnSize() {
        if (intervalMillis > 0) {
            Date start = getStartDate();
            Date end = getEndDate();
            if (start != null && end != null) {
                return (int) Math.max(1, (end.getTime() - start.getTime()) / intervalMillis);
            }
        }
        return returnSize;
    }

    public void setReturnSize(int returnSize) {
        this.returnSize = returnSize;
        this.intervalMillis = 0;
    }

    @Override
    public Aggregate getAggregationMode() {
        return aggregationMode;
    }

    public void setAggregationMode(Aggregate aggregationMode) {
        this.aggregationMode = aggregationMode;
    }

    @Override
    public ReturnFormat getReturnFormat() {
        return returnFormat;
    }

    public void setReturnFormat(ReturnFormat returnFormat) {
        this.returnFormat = returnFormat;
    }

    @Override
    public List<String> getAliases() {
        return aliases;
    }

    @Override
    public List<Aggregate> getColumnAggregationModes() {
        return columnAggregationModes;
    }

    @Override
    public Flags getQueryFlags() {
        return queryFlags;
    }

    public void setQueryFlags(Flags queryFlags) {
        this.queryFlags = queryFlags;
    }
}
