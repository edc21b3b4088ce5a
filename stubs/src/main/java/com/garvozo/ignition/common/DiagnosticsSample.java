// Stand-in for the host platform: a tree of diagnostic entries (information and errors by name).
package com.garvozo.ignition.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class DiagnosticsSample {
    private final String name;
    private final Map<String, Object> info = new LinkedHashMap<>();
    private final Map<String, String> errors = new LinkedHashMap<>();
    private final Map<String, DiagnosticsSample> subSamples = new LinkedHashMap<>();

    public DiagnosticsSample(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addInfo(String key, Object value) {
        info.put(key, value);
    }

    public void addError(String key, String message) {
        errors.put(key, message);
    }

    /** The sub-sample of the name, made if missing. */
    public DiagnosticsSample getSubSample(String name) {
        return subSamples.computeIfAbsent(name, DiagnosticsSample::new);
    }

    public Map<String, Object> getInfo() {
        return info;
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public Map<String, DiagnosticsSample> getSubSamples() {
        return subSamples;
    }
}
