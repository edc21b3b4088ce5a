// Stand-in for the host platform: a span of time in which a user is, or is not, available.
package com.garvozo.ignition.common.user.schedule;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.Objects;

public class ScheduleAdjustment implements Serializable {
    private static final long serialVersionUID = 1L;

    private Date start;
    private Date end;
    private boolean available;
    private String note;

    public ScheduleAdjustment() {
        this(null, null, false, null);
    }

    public ScheduleAdjustment(Date start, Date end, boolean available, String note) {
        this.start = start;
        this.end = end;
        this.available = available;
        this.note = note;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getNote() {
        return note;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setAvailable(Boolean available) {
        this.available = Boolean.TRUE.equals(available);
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ScheduleAdjustment s && available == s.available && Objects.equals(start, s.start)
            && Objects.equals(end, s.end) && Objects.equals(note, s.note);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, end, available, note);
    }

    public static class GsonAdapter implements JsonSerializer<ScheduleAdjustment>, JsonDeserializer<ScheduleAdjustment> {
        @Override
        public JsonElement serialize(ScheduleAdjustment src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject o = new JsonObject();
            o.addProperty("start", src.start == null ? null : src.start.getTime());
            o.addProperty("end", src.end == null ? null : src.end.getTime());
            o.addProperty("available", src.available);
            o.addProperty("note", src.note);
            return o;
        }

        @Override
        public ScheduleAdjustment deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject o = json.getAsJsonObject();
            return new ScheduleAdjustment(
                o.has("start") && !o.get("start").isJsonNull() ? new Date(o.get("start").getAsLong()) : null,
                o.has("end") && !o.get("end").isJsonNull() ? new Date(o.get("end").getAsLong()) : null,
                o.has("available") && o.get("available").getAsBoolean(),
                o.has("note") && !o.get("note").isJsonNull() ? o.get("note").getAsString() : null);
        }
    }
}
