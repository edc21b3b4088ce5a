/*
 * A double-click handler that opens the workspace's event-handler configuration for the component.
 * The reflected method given at construction is passed as the one to select.
 */
package com.garvozo.vision.api.designer.beans;

import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;

import java.lang.reflect.Method;

import javax.swing.JComponent;

public class OpenEventScriptingHandler implements DoubleClickHandler {
    Method toSelect;

    public OpenEventScriptingHandler(Method methodToSelect) {
        this.toSelect = methodToSelect;
    }

    public void onDoubleClick(JComponent component, WindowWorkspace workspace) {
        workspace.getHandler().configureEventHandlers(component, toSelect);
    }
}
