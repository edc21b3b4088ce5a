// Stand-in for the host platform: a tag provider whose tags are values held in memory, by path
// (case ignored); a write replaces a tag's value, a path it doesn't hold reads as not found.
package com.garvozo.ignition.gateway.host;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MemoryTagProvider {
    private final String name;
    private final Map<String, QualifiedValue> values = new ConcurrentHashMap<>();

    public MemoryTagProvider(String name) {
        this.name = name;
    }

    private String key(String path) {
        return path.toLowerCase(Locale.ROOT);
    }

    /** The tag path within the provider, or null for a path of another provider or of a tag property. */
    private String key(TagPath path) {
        return name.equalsIgnoreCase(path.getSource()) && path.getProperty() == null ? key(path.toStringPartial()) : null;
    }

    /** Adds the tag (path within the provider, e.g. "Tank/Level") with its value. */
    public void set(String path, Object value) {
        values.put(key(path), new BasicQualifiedValue(value));
    }

    public QualifiedValue read(String path) {
        return values.getOrDefault(key(path), new BasicQualifiedValue(null, QualityCode.Bad_NotFound));
    }

    public ArrayList<QualifiedValue> read(List<? extends TagPath> paths) {
        ArrayList<QualifiedValue> out = new ArrayList<>();
        for (TagPath p : paths) {
            String k = key(p);
            out.add(k == null ? new BasicQualifiedValue(null, QualityCode.Bad_NotFound) : read(k));
        }
        return out;
    }

    /** Writes the values to the tags of the paths; a tag the provider doesn't hold is not found. */
    public ArrayList<QualityCode> write(List<? extends TagPath> paths, List<?> newValues) {
        ArrayList<QualityCode> out = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            String k = key(paths.get(i));
            boolean found = k != null && values.containsKey(k);
            if (found) {
                values.put(k, new BasicQualifiedValue(newValues.get(i)));
            }
            out.add(found ? QualityCode.Good : QualityCode.Bad_NotFound);
        }
        return out;
    }
}
