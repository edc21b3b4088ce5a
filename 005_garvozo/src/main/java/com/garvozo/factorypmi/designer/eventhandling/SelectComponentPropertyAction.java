/*
 * Lets a user pick a property of the component open in a script editor and passes a script
 * reference to it on to a subclass. On each run the action asks a dialog for a property path,
 * builds a Jython reference with JythonBuilder, and calls onPropertySelected.
 */
package com.garvozo.factorypmi.designer.eventhandling;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.util.PropertyNode;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public abstract class SelectComponentPropertyAction extends BaseAction {
    private final ComponentScriptEditor editFrame;
    private final Component parent;
    /**
     * Created on the first actionPerformed using the root at that time, then reused on later runs.
     */
    private PropertyDialog propertyDialog;

    public SelectComponentPropertyAction(ComponentScriptEditor editFrame, Component parent) {
        super("Actions.InsertProperty", VectorIcons.get("property"));
        this.editFrame = editFrame;
        this.parent = parent;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        BindingRoot root = editFrame.getRoot();
        if (propertyDialog == null) {
            propertyDialog = new PropertyDialog(editFrame.getVision(), parent, root, false);
        }
        JComponent bean = editFrame.getBean();
        // The last argument is false only for an FPMIWindow bean; a null path ends the action.
        String path = propertyDialog.getPropertyPath(bean, "", !(bean instanceof FPMIWindow));
        if (path != null) {
            final PropertyNode propNode = JythonBuilder.getPropertyNode(bean, root, path);
            StringBuilder script = new StringBuilder();
            JythonBuilder.buildPropertyReference(script, path, propNode, null, null, null, "");
            // The reference is built for event scripts; here the component is addressed as "self"
            onPropertySelected(script.toString().replaceFirst("^event\\.source", "self"));
        }
    }

    /**
     * Called only for a non-null path.
     */
    protected abstract void onPropertySelected(String script);
}
