/*
 * A double-click handler that opens the designer's binding dialog for one property name fixed at
 * construction. If the dialog throws NotBindableException, an error dialog is shown instead.
 */
package com.garvozo.vision.api.designer.beans;

import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.vision.api.designer.NotBindableException;

import javax.swing.JComponent;

public class OpenBindingHandler implements DoubleClickHandler {
    String propertyName;

    public OpenBindingHandler(String propertyName) {
        this.propertyName = propertyName;
    }

    public void onDoubleClick(JComponent component, WindowWorkspace workspace) {
        try {
            workspace.getVisionDesigner().openBindingDialog(component, propertyName);
        }
        catch (NotBindableException e) {
            ErrorUtil.showError(e);
        }
    }
}
