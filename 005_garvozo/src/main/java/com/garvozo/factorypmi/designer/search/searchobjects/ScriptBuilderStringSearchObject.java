/*
 * Edits one String entry, looked up by key, in the script-builder info map. Afterwards the parent
 * class regenerates the script.
 */
package com.garvozo.factorypmi.designer.search.searchobjects;

import com.garvozo.factorypmi.application.binding.action.ActionAdapter;
import com.garvozo.factorypmi.designer.search.CachedComponent;

import java.util.Map;

public class ScriptBuilderStringSearchObject extends AbstractScriptBuilderInfoSearchObject {
    String key;

    public ScriptBuilderStringSearchObject(CachedComponent comp, ActionAdapter adapter,
                                           Class builderClass, String name, String key) {
        super(comp, adapter, builderClass, name);
        this.key = key;
    }

    protected String getValue(Map<String, Object> info) {
        // A missing key gives null text.
        return (String)info.get(key);
    }

    protected void setValue(Map<String, Object> info, String newValue) throws IllegalArgumentException {
        // Writing adds the key if it is absent and replaces the value if it is present.
        info.put(key, newValue);
        comp.changed();
    }
}
