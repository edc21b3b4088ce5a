// Stand-in for the host platform: the gateway's tag history functions (TagHistory.query and
// TagHistory.queryDensity), answered from the values a memory tag provider recorded. A path names
// the provider and tag ("prov:default:/tag:Tank/Level", or as the history browse lists it, the provider
// last in the driver: "histprov:default:/drv:gw:default:/tag:Tank/Level"; other components ignored); a tag the
// provider doesn't record has no values. A return size of 0 or less gives a row at each time a
// value changed in the range (and one at the start for the value held then); a larger one divides
// the range into that many equal windows, each reduced by the path's aggregation (MinMax: a row of
// minimums, then one of maximums). Wide: a t_stamp column and one per path (its alias or tag path);
// Tall: one row per path and time; Calculations: one row per path, the whole range as one window.
package com.garvozo.ignition.gateway.host;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.DatasetBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

final class MemoryTagHistory {
    /** The number of equal windows a density query divides its range into. */
    private static final int DENSITY_WINDOWS = 100;

    /** One path of a query: its column name, recorded values (null: none) and the data type's Java type. */
    private record Series(String name, List<QualifiedValue> values, Class<?> type) {
        /** The value the tag held at the time (its last recorded value by then), or null. */
        Object at(long time) {
            Object held = null;
            for (QualifiedValue v : values == null ? List.<QualifiedValue>of() : values) {
                if (v.getTimestamp().getTime() <= time) {
                    held = v.getValue();
                }
            }
            return held;
        }

        /** The values recorded from the start of the window, before its end (up to it for the last window). */
        List<QualifiedValue> within(long start, long end, boolean last) {
            List<QualifiedValue> out = new ArrayList<>();
            for (QualifiedValue v : values == null ? List.<QualifiedValue>of() : values) {
                long t = v.getTimestamp().getTime();
                if (t >= start && (t < end || last && t == end)) {
                    out.add(v);
                }
            }
            return out;
        }

        List<Long> times() {
            List<Long> out = new ArrayList<>();
            (values == null ? List.<QualifiedValue>of() : values).forEach(v -> out.add(v.getTimestamp().getTime()));
            return out;
        }
    }

    private final MemoryTagProvider tags;

    MemoryTagHistory(MemoryTagProvider tags) {
        this.tags = tags;
    }

    private Series series(Object path, String alias) {
        String provider = path instanceof QualifiedPath q ? (q.hasPathComponent("prov") ? q.getPathComponent("prov")
            : StringUtils.substringAfterLast(q.getPathComponent("drv"), ":")) : path instanceof TagPath t ? t.getSource() : null;
        String tag = path instanceof QualifiedPath q ? q.getPathComponent("tag") : path instanceof TagPath t ? t.toStringPartial() : null;
        boolean ours = tag != null && tags.getName().equalsIgnoreCase(provider);
        DataType type = ours ? tags.getDataType(tag) : null;
        return new Series(alias != null ? alias : tag != null ? tag : String.valueOf(path), ours ? tags.history(tag) : null,
            type == null ? Double.class : type.getJavaType()); // a tag it doesn't hold: a number column without values
    }

    /** TagHistory.query: the recorded values of the paths in the range, as the return size, aggregation and format ask. */
    Dataset query(List<?> paths, Date start, Date end, int returnSize, Aggregate aggregate, ReturnFormat format,
                  List<String> aliases, List<? extends Aggregate> columnAggregates) {
        long from = start.getTime();
        long to = end.getTime();
        List<Series> series = new ArrayList<>();
        List<AggregationMode> modes = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            series.add(series(paths.get(i), aliases != null && i < aliases.size() ? aliases.get(i) : null));
            Aggregate a = columnAggregates != null && i < columnAggregates.size() && columnAggregates.get(i) != null
                ? columnAggregates.get(i) : aggregate;
            modes.add(a instanceof AggregationMode m ? m : AggregationMode.Average);
        }
        List<Object[]> rows = new ArrayList<>();
        if (returnSize <= 0 && format != ReturnFormat.Calculations) {
            TreeSet<Long> times = new TreeSet<>();
            series.forEach(s -> s.times().stream().filter(t -> t <= to).forEach(t -> times.add(Math.max(t, from))));
            for (long t : times) {
                Object[] row = new Object[series.size() + 1];
                row[0] = new Date(t);
                for (int i = 0; i < series.size(); i++) {
                    row[i + 1] = series.get(i).at(t);
                }
                rows.add(row);
            }
        } else {
            int windows = format == ReturnFormat.Calculations ? 1 : returnSize;
            boolean minMax = modes.contains(AggregationMode.MinMax);
            for (int w = 0; w < windows; w++) {
                long ws = from + (to - from) * w / windows;
                long we = from + (to - from) * (w + 1) / windows;
                Object[] low = new Object[series.size() + 1];
                Object[] high = new Object[series.size() + 1];
                low[0] = new Date(ws);
                high[0] = new Date(ws);
                for (int i = 0; i < series.size(); i++) {
                    boolean both = modes.get(i) == AggregationMode.MinMax;
                    low[i + 1] = aggregate(series.get(i), both ? AggregationMode.Minimum : modes.get(i), ws, we, w == windows - 1);
                    high[i + 1] = both ? aggregate(series.get(i), AggregationMode.Maximum, ws, we, w == windows - 1) : low[i + 1];
                }
                rows.add(low);
                if (minMax) {
                    rows.add(high);
                }
            }
        }
        List<String> names = new ArrayList<>(List.of("t_stamp"));
        List<Class<?>> types = new ArrayList<>(List.of(Date.class));
        for (int i = 0; i < series.size(); i++) {
            AggregationMode m = modes.get(i);
            names.add(series.get(i).name());
            types.add(returnSize <= 0 && format != ReturnFormat.Calculations ? series.get(i).type()
                : m == AggregationMode.Count ? Integer.class
                : m == AggregationMode.Average || m == AggregationMode.SimpleAverage || m == AggregationMode.Sum
                || m == AggregationMode.Range ? Double.class : series.get(i).type());
        }
        if (format == ReturnFormat.Tall || format == ReturnFormat.Calculations) {
            List<Object[]> tall = new ArrayList<>();
            for (Object[] row : format == ReturnFormat.Tall ? rows : rows.subList(0, Math.min(1, rows.size()))) {
                for (int i = 0; i < series.size(); i++) {
                    QualityCode q = row[i + 1] != null ? QualityCode.Good : series.get(i).values() == null ? QualityCode.Bad_NotFound : QualityCode.Bad;
                    tall.add(format == ReturnFormat.Tall ? new Object[]{series.get(i).name(), row[i + 1], q.getCode(), row[0]}
                        : new Object[]{series.get(i).name(), row[i + 1]});
                }
            }
            return format == ReturnFormat.Tall
                ? dataset(List.of("path", "value", "quality", "timestamp"), List.of(String.class, Object.class, Integer.class, Date.class), tall)
                : dataset(List.of("path", "value"), List.of(String.class, Object.class), tall);
        }
        return dataset(names, types, rows);
    }

    /** The window's values of the series reduced by the mode; the value held from before a begun window counts as one. */
    private static Object aggregate(Series s, AggregationMode mode, long start, long end, boolean last) {
        List<QualifiedValue> in = s.within(start, end, last);
        // a value is held over windows that have begun, not over those still to come
        Object held = start > System.currentTimeMillis() ? null : s.at(start - 1);
        List<Object> seen = new ArrayList<>();
        if (held != null && (in.isEmpty() || in.get(0).getTimestamp().getTime() > start)) {
            seen.add(held);
        }
        in.forEach(v -> seen.add(v.getValue()));
        List<Double> numbers = new ArrayList<>();
        seen.stream().filter(v -> v instanceof Number || v instanceof Boolean).forEach(v -> numbers.add(TypeUtilities.toDouble(v)));
        switch (mode) {
            case Count:
                return in.size();
            case LastValue:
                return seen.isEmpty() ? null : seen.get(seen.size() - 1);
            case Minimum:
            case Maximum:
                Object best = null;
                for (Object v : seen) {
                    if (v instanceof Number n && (best == null || (mode == AggregationMode.Minimum) == (n.doubleValue() < ((Number) best).doubleValue()))) {
                        best = v;
                    }
                }
                return best;
            case Range:
                return numbers.isEmpty() ? null : numbers.stream().mapToDouble(d -> d).max().getAsDouble() - numbers.stream().mapToDouble(d -> d).min().getAsDouble();
            case Sum:
                return in.stream().map(QualifiedValue::getValue).filter(v -> v instanceof Number).mapToDouble(v -> ((Number) v).doubleValue()).sum();
            case SimpleAverage:
                return numbers.isEmpty() ? null : numbers.stream().mapToDouble(d -> d).average().getAsDouble();
            default:
                // time-weighted: each value counts for as long as it was held within the window
                double sum = 0;
                long total = 0;
                Object current = held;
                long since = start;
                for (QualifiedValue v : s.values() == null ? List.<QualifiedValue>of() : s.values()) {
                    long t = v.getTimestamp().getTime();
                    if (t >= start && t <= end) {
                        if (current instanceof Number n) {
                            sum += n.doubleValue() * (t - since);
                            total += t - since;
                        }
                        current = v.getValue();
                        since = t;
                    }
                }
                if (current instanceof Number n) {
                    sum += n.doubleValue() * (end - since);
                    total += end - since;
                }
                return total > 0 ? sum / total : current instanceof Number n ? n.doubleValue() : null;
        }
    }

    /**
     * TagHistory.queryDensity: the range divided into equal windows, each with the number of values the
     * paths recorded in it, relative to the fullest window (0 to 1).
     */
    Dataset density(List<?> paths, Date start, Date end) {
        long from = start.getTime();
        long to = end.getTime();
        int[] counts = new int[DENSITY_WINDOWS];
        for (Object p : paths) {
            for (long t : series(p, null).times()) {
                if (t >= from && t <= to && to > from) {
                    counts[(int) Math.min(DENSITY_WINDOWS - 1, (t - from) * DENSITY_WINDOWS / (to - from))]++;
                }
            }
        }
        int max = 0;
        for (int c : counts) {
            max = Math.max(max, c);
        }
        List<Object[]> rows = new ArrayList<>();
        for (int w = 0; w < DENSITY_WINDOWS; w++) {
            rows.add(new Object[]{new Date(from + (to - from) * w / DENSITY_WINDOWS), max == 0 ? 0f : counts[w] / (float) max});
        }
        return dataset(List.of("t_stamp", "density"), List.of(Date.class, Float.class), rows);
    }

    private static Dataset dataset(List<String> names, List<Class<?>> types, List<Object[]> rows) {
        DatasetBuilder out = DatasetBuilder.newBuilder().colNames(names).colTypes(types);
        rows.forEach(out::addRow);
        return out.build();
    }
}
