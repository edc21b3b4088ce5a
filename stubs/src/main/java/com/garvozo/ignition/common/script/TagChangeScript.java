// Stand-in for the host platform: a tag change script: its name, script, the tag paths it watches
// (one per line) and whether it runs.
package com.garvozo.ignition.common.script;

public class TagChangeScript {
    private String name;
    private String script;
    private String paths = "";
    private boolean enabled = true;

    /** For the XML deserializer, which then sets the properties. */
    public TagChangeScript() {
    }

    public TagChangeScript(String name, String script) {
        this.name = name;
        this.script = script;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getPaths() {
        return paths;
    }

    public void setPaths(String paths) {
        this.paths = paths;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return name;
    }
}
