// Stand-in for the host platform: an auth token record that belongs to one project.
package com.garvozo.ignition.gateway.auth.token;

import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.Instant;
import java.util.Objects;

public class ProjectAuthTokenRecord extends AuthTokenRecord {
    private final String project;

    private ProjectAuthTokenRecord(Builder b) {
        super(b);
        this.project = Objects.requireNonNull(b.project, "project");
    }

    public String getProject() {
        return project;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A builder holding the record's values. */
    public static Builder builder(ProjectAuthTokenRecord record) {
        return new Builder(record);
    }

    @Override
    public String toString() {
        return "ProjectAuthTokenRecord[" + getId() + ", project " + project + ", touched " + getTouched() + "]";
    }

    public static class Builder extends AuthTokenRecord.Builder<ProjectAuthTokenRecord, Builder> {
        private String project;

        private Builder() {
        }

        private Builder(ProjectAuthTokenRecord record) {
            super(record);
            this.project = record.project;
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder setProject(String project) {
            this.project = project;
            return this;
        }

        @Override
        public ProjectAuthTokenRecord build() {
            return new ProjectAuthTokenRecord(this);
        }
    }

    /** Writes a record as JSON; its user context goes through the adapter registered for WebAuthUserContext. */
    public static class GsonAdapter implements JsonSerializer<ProjectAuthTokenRecord>, JsonDeserializer<ProjectAuthTokenRecord> {
        @Override
        public JsonElement serialize(ProjectAuthTokenRecord r, Type t, JsonSerializationContext c) {
            JsonObject o = new JsonObject();
            o.addProperty("id", r.getId().value());
            o.addProperty("project", r.project);
            o.addProperty("created", r.getCreated().toString());
            o.addProperty("touched", r.getTouched().toString());
            if (r.getWebAuthUserContext() != null) {
                o.add("webAuthUserContext", c.serialize(r.getWebAuthUserContext(), WebAuthUserContext.class));
            }
            return o;
        }

        @Override
        public ProjectAuthTokenRecord deserialize(JsonElement json, Type t, JsonDeserializationContext c) {
            JsonObject o = json.getAsJsonObject();
            Builder b = builder()
                .setId(new Id(o.get("id").getAsString()))
                .setCreated(Instant.parse(o.get("created").getAsString()))
                .setTouched(Instant.parse(o.get("touched").getAsString()))
                .setProject(o.get("project").getAsString());
            if (o.has("webAuthUserContext")) {
                b.setWebAuthUserContext(c.deserialize(o.get("webAuthUserContext"), WebAuthUserContext.class));
            }
            return b.build();
        }
    }
}
