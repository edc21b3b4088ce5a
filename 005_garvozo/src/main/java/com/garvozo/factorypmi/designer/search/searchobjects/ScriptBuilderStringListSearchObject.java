/*
 * Edits one element, at a fixed position, of a String list stored under a key in the
 * script-builder info map. The list is changed in place, and afterwards the parent class
 * regenerates the script.
 */
package com.garvozo.factorypmi.designer.search.searchobjects;

import com.garvozo.factorypmi.application.binding.action.ActionAdapter;
import com.garvozo.factorypmi.designer.search.CachedComponent;

import java.util.List;
import java.util.Map;

public class ScriptBuilderStringListSearchObject extends AbstractScriptBuilderInfoSearchObject {
    String key;
    int position;

    public ScriptBuilderStringListSearchObject(CachedComponent comp, ActionAdapter adapter,
                                                Class builderClass, String name, String key, int position) {
        super(comp, adapter, builderClass, name);
        this.key = key;
        this.position = position;
    }

    protected String getValue(Map<String, Object> info) {
        List<String> list = (List<String>)info.get(key);
        // A missing list, or a position at or past its size, gives null text.
        if (list != null && position < list.size())
            return list.get(position);
        return null;
    }

    protected void setValue(Map<String, Object> info, String newValue) throws IllegalArgumentException {
        List<String> list = (List<String>)info.get(key);
        // When the list is missing or too short, nothing is written, but the component is still
        // marked changed.
        if (list != null && position < list.size())
            list.set(position, newValue);
        comp.changed();
    }
}
