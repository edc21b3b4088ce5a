// Stand-in for the host platform: writes a metrics timer as JSON (count, rates, and its snapshot).
package com.garvozo.ignition.gateway.web.serializers;

import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

public class MetricTimerSerializer implements JsonSerializer<Timer> {
    @Override
    public JsonElement serialize(Timer timer, Type t, JsonSerializationContext c) {
        JsonObject o = new JsonObject();
        o.addProperty("count", timer.getCount());
        o.addProperty("meanRate", timer.getMeanRate());
        o.addProperty("oneMinuteRate", timer.getOneMinuteRate());
        o.addProperty("fiveMinuteRate", timer.getFiveMinuteRate());
        o.addProperty("fifteenMinuteRate", timer.getFifteenMinuteRate());
        o.add("snapshot", c.serialize(timer.getSnapshot(), Snapshot.class));
        return o;
    }
}
