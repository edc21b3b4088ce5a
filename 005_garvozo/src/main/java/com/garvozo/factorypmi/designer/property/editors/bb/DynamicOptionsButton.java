package com.garvozo.factorypmi.designer.property.editors.bb;

import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.property.editors.components.EditorButton;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.FeatureDescriptor;

/**
 * The small button at the right of a property editor that opens the property binding dialog for
 * the edited component's property.
 */
public class DynamicOptionsButton extends EditorButton {

    private final SwingEditorSupport editor;

    public DynamicOptionsButton(SwingEditorSupport editor) {
        super(VectorIcons.get("link"));
        this.editor = editor;
        setToolTipText("Property binding");
    }

    /**
     * Runs right before the binding dialog opens; subclasses refresh the edited value here.
     */
    protected void onBeforeBinding() {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The base button's action runs before the dialog opens.
        super.actionPerformed(e);
        openBindingDialog();
    }

    protected void openBindingDialog() {
        VisionDesignerImpl fpmi = editor.getFPMIContext();
        FeatureDescriptor descriptor = editor.getDescriptor();
        // Before the editor is pointed at a property this does nothing and shows no message.
        if (fpmi == null || descriptor == null) {
            return;
        }

        // The table hands in no bean when several components are selected.
        Object bean = editor.getBean();
        // instanceof is false for null too, so any missing bean gets this message.
        if (!(bean instanceof Component)) {
            ErrorUtil.showError("Cannot use property binding with multiple component selection.");
            return;
        }

        // Called only once the dialog will open, so the edited value is fresh when it reads it.
        onBeforeBinding();
        try {
            fpmi.openBindingDialog((Component) bean, descriptor.getName());
        } catch (Exception ex) {
            ErrorUtil.showError(ex);
        }
    }
}
