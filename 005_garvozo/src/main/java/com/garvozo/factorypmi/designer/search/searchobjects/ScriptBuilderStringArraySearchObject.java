/*
 * Edits one element, at a fixed position, of a String array stored under a key in the
 * script-builder info map. The array is changed in place. Afterwards the parent class regenerates
 * the script.
 */
package com.garvozo.factorypmi.designer.search.searchobjects;

import com.garvozo.factorypmi.application.binding.action.ActionAdapter;
import com.garvozo.factorypmi.designer.search.CachedComponent;

import java.util.Map;

public class ScriptBuilderStringArraySearchObject extends AbstractScriptBuilderInfoSearchObject {
    String key;
    int position;

    public ScriptBuilderStringArraySearchObject(CachedComponent comp, ActionAdapter adapter,
                                                Class builderClass, String name, String key, int position) {
        super(comp, adapter, builderClass, name);
        this.key = key;
        this.position = position;
    }

    protected String getValue(Map<String, Object> info) {
        String[] array = (String[])info.get(key);
        // A missing array, or a position past its end, gives null text.
        if (array != null && position < array.length)
            return array[position];
        return null;
    }

    protected void setValue(Map<String, Object> info, String newValue) throws IllegalArgumentException {
        String[] array = (String[])info.get(key);
        // When the array is missing or too short, nothing is written, but the component is still
        // marked changed.
        if (array != null && position < array.length)
            array[position] = newValue;
        comp.changed();
    }
}
