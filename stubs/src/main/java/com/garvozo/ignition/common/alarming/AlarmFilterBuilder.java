// Stand-in for the host platform: builds an alarm filter step by step.
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.alarming.query.conditions.DateTimeCondition;
import com.garvozo.ignition.common.alarming.query.conditions.EnumCondition;
import com.garvozo.ignition.common.alarming.query.conditions.StringEnumCondition;
import com.garvozo.ignition.common.alarming.query.conditions.WildcardCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class AlarmFilterBuilder {
    private final AlarmFilter filter = new AlarmFilter();

    public AlarmFilterBuilder allowShelved() {
        filter.getFlags().setFlag(AlarmFilter.FLAG_ALLOW_SHELVED, true);
        return this;
    }

    public AlarmFilterBuilder includeData() {
        filter.getFlags().setFlag(AlarmFilter.FLAG_INCLUDE_DATA, true);
        return this;
    }

    public AlarmFilterBuilder includeSystem(boolean include) {
        filter.getFlags().setFlag(AlarmFilter.FLAG_EXCLUDE_SYSTEM, !include);
        return this;
    }

    /** Events whose time lies after start and up to end. */
    public AlarmFilterBuilder betweenDates(Date start, Date end) {
        filter.and(AlarmFilter.EVENTTIME, new DateTimeCondition(start, end, true, true));
        return this;
    }

    public AlarmFilterBuilder sourceFilter(String... patterns) {
        return sourceFilter(Arrays.asList(patterns));
    }

    public AlarmFilterBuilder sourceFilter(Collection<?> patterns) {
        filter.and(AlarmFilter.SOURCE, new WildcardCondition(patterns));
        return this;
    }

    public AlarmFilterBuilder displayPathThenSourceFilter(String... patterns) {
        filter.and(AlarmFilter.DISPPATH_THEN_SOURCE, new WildcardCondition(Arrays.asList(patterns)));
        return this;
    }

    public AlarmFilterBuilder sourceOrDisplayPath(List<? extends Path> patterns) {
        filter.and(AlarmFilter.SOURCE_OR_DISPPATH, new WildcardCondition(new ArrayList<>(patterns)));
        return this;
    }

    public AlarmFilterBuilder providerFilter(String... providers) {
        filter.and(AlarmFilter.PROVIDER, new StringEnumCondition(providers));
        return this;
    }

    public AlarmFilterBuilder eventIdFilter(String id, ComparisonOperator op) {
        filter.and(AlarmFilter.EVENTID, value -> value != null && op.test(value.toString().compareToIgnoreCase(id)) );
        return this;
    }

    public AlarmFilterBuilder priority_between(AlarmPriority min, AlarmPriority max) {
        List<AlarmPriority> prios = new ArrayList<>();
        for (AlarmPriority p : AlarmPriority.values()) {
            if (p.compareTo(min) >= 0 && p.compareTo(max) <= 0) {
                prios.add(p);
            }
        }
        filter.and(AlarmFilter.PRIORITY, new EnumCondition<>(prios.toArray(new AlarmPriority[0])));
        return this;
    }

    public AlarmFilter build() {
        return filter;
    }
}
