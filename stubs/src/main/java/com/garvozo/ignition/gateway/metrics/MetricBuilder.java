// Stand-in for the host platform: builds a metric and registers it in a metric registry under its
// dotted name.
package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

public class MetricBuilder {
    private MetricRegistry registry;
    private final List<String> name = new ArrayList<>();
    private String description;
    private String units;

    public static MetricBuilder newBuilder() {
        return new MetricBuilder();
    }

    public MetricBuilder registry(MetricRegistry registry) {
        this.registry = registry;
        return this;
    }

    public MetricBuilder name(String... parts) {
        name.clear();
        name.addAll(List.of(parts));
        return this;
    }

    public MetricBuilder description(String description) {
        this.description = description;
        return this;
    }

    public MetricBuilder units(String units) {
        this.units = units;
        return this;
    }

    /** A gauge of the supplier's values, registered (or the one already registered under the name). */
    public <T> Gauge<T> buildGauge(Supplier<T> value) {
        Objects.requireNonNull(registry, "registry");
        if (name.isEmpty()) {
            throw new IllegalStateException("A metric needs a name");
        }
        Gauge<T> gauge = new DescribedGauge<>(value, description, units);
        return registry.gauge(MetricRegistry.name(name.get(0), name.subList(1, name.size()).toArray(new String[0])), () -> gauge);
    }

    /** A gauge with a description and units. */
    public static final class DescribedGauge<T> implements Gauge<T> {
        private final Supplier<T> value;
        private final String description;
        private final String units;

        DescribedGauge(Supplier<T> value, String description, String units) {
            this.value = value;
            this.description = description;
            this.units = units;
        }

        @Override
        public T getValue() {
            return value.get();
        }

        public String getDescription() {
            return description;
        }

        public String getUnits() {
            return units;
        }
    }
}
