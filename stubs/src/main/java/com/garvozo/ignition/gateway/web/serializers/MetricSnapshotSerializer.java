// Stand-in for the host platform: writes a metrics snapshot as JSON (its statistics, in the
// snapshot's units).
package com.garvozo.ignition.gateway.web.serializers;

import com.codahale.metrics.Snapshot;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

public class MetricSnapshotSerializer implements JsonSerializer<Snapshot> {
    @Override
    public JsonElement serialize(Snapshot s, Type t, JsonSerializationContext c) {
        JsonObject o = new JsonObject();
        o.addProperty("min", s.getMin());
        o.addProperty("max", s.getMax());
        o.addProperty("mean", s.getMean());
        o.addProperty("median", s.getMedian());
        o.addProperty("stdDev", s.getStdDev());
        o.addProperty("p75", s.get75thPercentile());
        o.addProperty("p95", s.get95thPercentile());
        o.addProperty("p99", s.get99thPercentile());
        return o;
    }
}
