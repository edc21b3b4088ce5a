// Stand-in for the host platform: the event scripts of a tag, by event id ("valueChanged", ...).
package com.garvozo.ignition.common.sqltags.model.scripts;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class TagEventScripts implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, String> scripts = new LinkedHashMap<>();

    public String get(String id) {
        return scripts.get(id);
    }

    public void set(String id, String script) {
        if (script == null || script.isBlank()) {
            scripts.remove(id);
        } else {
            scripts.put(id, script);
        }
    }

    public Map<String, String> getScripts() {
        return scripts;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagEventScripts t && t.scripts.equals(scripts);
    }

    @Override
    public int hashCode() {
        return scripts.hashCode();
    }
}
