// Stand-in for the host platform: the event scripts every tag may have, by id, with the parameters
// their functions take.
package com.garvozo.ignition.common.sqltags.scripts;

public enum CommonTagScripts {
    VALUE_CHANGE("valueChanged", "tag, tagPath, previousValue, currentValue, initialChange, missedEvents"),
    QUALITY_CHANGE("qualityChanged", "tag, tagPath, previousValue, currentValue, initialChange, missedEvents");

    private final String id;
    private final String parameters;

    CommonTagScripts(String id, String parameters) {
        this.id = id;
        this.parameters = parameters;
    }

    public String getId() {
        return id;
    }

    /** The parameter list of the script's function. */
    public String getParameters() {
        return parameters;
    }

    public static CommonTagScripts forId(String id) {
        for (CommonTagScripts s : values()) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }
}
