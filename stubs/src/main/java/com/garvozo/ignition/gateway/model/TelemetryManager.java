// Stand-in for the host platform: collects the values that modules contribute to the gateway's
// telemetry, by path.
package com.garvozo.ignition.gateway.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public class TelemetryManager {
    private final List<TelemetryContributor> contributors = new CopyOnWriteArrayList<>();

    public static Builder newBuilder() {
        return new Builder();
    }

    public void addTelemetryContributor(TelemetryContributor contributor) {
        contributors.add(contributor);
    }

    public void removeTelemetryContributor(TelemetryContributor contributor) {
        contributors.remove(contributor);
    }

    /** The current values, by dotted path ("ignition.sessions.vision"). */
    public Map<String, Object> collect() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (TelemetryContributor c : contributors) {
            c.values.forEach((name, supplier) -> out.put(String.join(".", c.path) + "." + name, supplier.get()));
        }
        return out;
    }

    public static class TelemetryContributor {
        private final List<String> path;
        private final Map<String, Supplier<?>> values;

        private TelemetryContributor(List<String> path, Map<String, Supplier<?>> values) {
            this.path = path;
            this.values = values;
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, Supplier<?>> values = new LinkedHashMap<>();

        public Builder path(String... segments) {
            path.addAll(List.of(segments));
            return this;
        }

        public Builder add(String name, Supplier<?> value) {
            values.put(name, value);
            return this;
        }

        public TelemetryContributor build() {
            return new TelemetryContributor(List.copyOf(path), Map.copyOf(values));
        }
    }
}
