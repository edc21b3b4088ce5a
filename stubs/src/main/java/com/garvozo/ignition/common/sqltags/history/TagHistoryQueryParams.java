// Stand-in for the host platform: tag history query params (common.sqltags.history).
package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.util.Flags;

import java.util.Date;
import java.util.List;

public interface TagHistoryQueryParams {
    List<? extends Path> getPaths();

    Date getStartDate();

    Date getEndDate();

    /** The number of rows asked for: -1 raw data, 0 natural (one per stored value), else a fixed count. */
    int getReturnSize();

    Aggregate getAggregationMode();

    ReturnFormat getReturnFormat();

    /** Column names to use in place of the paths; may be null. */
    List<String> getAliases();

    /** Per-path aggregation modes that override the overall one; may be null. */
    List<Aggregate> getColumnAggregationModes();

    Flags getQueryFlags();
}
