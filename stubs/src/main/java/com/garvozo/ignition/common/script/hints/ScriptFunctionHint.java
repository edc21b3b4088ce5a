// Stand-in for the host platform: what a script editor shows for a function of a module: its
// name, its parameters and their descriptions, and its description.
package com.garvozo.ignition.common.script.hints;

import java.util.Collections;
import java.util.List;

public class ScriptFunctionHint {
    private final String name;
    private final List<String> parameters;
    private final List<String> parameterDescriptions;
    private final String description;

    public ScriptFunctionHint(String name, List<String> parameters, List<String> parameterDescriptions, String description) {
        this.name = name;
        this.parameters = Collections.unmodifiableList(parameters);
        this.parameterDescriptions = Collections.unmodifiableList(parameterDescriptions);
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public List<String> getParameters() {
        return parameters;
    }

    public List<String> getParameterDescriptions() {
        return parameterDescriptions;
    }

    public String getDescription() {
        return description;
    }

    /** "name(a, b)". */
    public String getSignature() {
        return name + "(" + String.join(", ", parameters) + ")";
    }

    @Override
    public String toString() {
        return getSignature();
    }
}
