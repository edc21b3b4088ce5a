// Stand-in for the host platform: the alarms a status or journal query returned, as a list, and as
// a dataset.
package com.garvozo.ignition.common.alarming.query;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.alarming.AlarmEvent;

import java.util.List;

public interface AlarmQueryResult extends List<AlarmEvent> {
    Dataset getDataset();
}
