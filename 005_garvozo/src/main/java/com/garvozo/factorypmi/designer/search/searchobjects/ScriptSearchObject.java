/*
 * Exposes an action handler's Jython script itself as the searchable and replaceable text. It
 * reads and writes through the handler found by adapter().
 */
package com.garvozo.factorypmi.designer.search.searchobjects;

import com.garvozo.factorypmi.application.binding.action.ActionAdapter;
import com.garvozo.factorypmi.designer.search.CachedComponent;

public class ScriptSearchObject extends AbstractActionHandlerSearchObject {

    public ScriptSearchObject(CachedComponent comp, ActionAdapter adapter) {
        super(comp, adapter);
    }

    public String getName() {
        return "Script";
    }

    public String getText() {
        ActionAdapter adapter = adapter();
        // When the handler cannot be found, the text is empty and a replace does nothing.
        if (adapter == null)
            return "";
        return adapter.getJythonCode();
    }

    public void setText(String value) throws IllegalArgumentException {
        ActionAdapter adapter = adapter();
        if (adapter == null)
            return;
        adapter.setJythonCode(value);
        comp.changed();
    }
}
