// Stand-in for the host platform: an entity of the status pages: its navigation link, description,
// diagnostic metrics and child entities.
package com.garvozo.ignition.gateway.status;

import com.codahale.metrics.Metric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class Entity {
    private final String name;
    private final Map<String, Entity> children = new LinkedHashMap<>();
    private String navSection;
    private final Map<String, String> navActions = new LinkedHashMap<>();
    private boolean inSectionOverview;
    private boolean inDiagnosticOverview;
    private String description;
    private String iconUrl;
    private final Map<String, Metric> metrics = new LinkedHashMap<>();

    public Entity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Adds a child entity, built at once (its metrics are created and registered here). */
    public synchronized Entity addChild(String name, Consumer<Builder> configure) {
        Entity child = new Entity(name);
        configure.accept(child.new Builder());
        children.put(name, child);
        return child;
    }

    public synchronized Optional<Entity> getChild(String name) {
        return Optional.ofNullable(children.get(name));
    }

    public synchronized List<Entity> getChildren() {
        return new ArrayList<>(children.values());
    }

    public String getNavSection() {
        return navSection;
    }

    public Map<String, String> getNavActions() {
        return Map.copyOf(navActions);
    }

    public boolean isInSectionOverview() {
        return inSectionOverview;
    }

    public boolean isInDiagnosticOverview() {
        return inDiagnosticOverview;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public Map<String, Metric> getMetrics() {
        return Map.copyOf(metrics);
    }

    public class Builder {
        public Builder navigation(String section, Consumer<Navigation> configure) {
            navSection = section;
            configure.accept(new Navigation());
            return this;
        }

        public Builder description(Consumer<Description> configure) {
            configure.accept(new Description());
            return this;
        }

        public Builder diagnostics(Consumer<Diagnostics> configure) {
            configure.accept(new Diagnostics());
            return this;
        }
    }

    public class Navigation {
        public Navigation navAction(String name, String path) {
            navActions.put(name, path);
            return this;
        }

        public Navigation includeInSectionOverview() {
            inSectionOverview = true;
            return this;
        }

        public Navigation includeInDiagnosticOverview() {
            inDiagnosticOverview = true;
            return this;
        }
    }

    public class Description {
        public Description description(String text) {
            description = text;
            return this;
        }

        public Description iconUrl(String url) {
            iconUrl = url;
            return this;
        }
    }

    public class Diagnostics {
        public Diagnostics metric(String name, Supplier<? extends Metric> metric) {
            metrics.put(name, metric.get());
            return this;
        }
    }
}
