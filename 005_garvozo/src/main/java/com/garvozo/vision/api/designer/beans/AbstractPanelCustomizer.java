package com.garvozo.vision.api.designer.beans;

import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.LayoutManager;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Implement this class to shorten the list of things you have to do to implement a customizer panel.
 */
public abstract class AbstractPanelCustomizer extends JPanel implements VisionCustomizer {
    /**
     * The dialog hosting this panel; null until setOwner is called.
     */
    protected JDialog owner;

    /**
     * Null until setContext is called, so getVisionModule must not run before then.
     */
    protected DesignerContext context;

    /**
     * Should return a resource key that is to be used in localizing the displayed title of this dialog.
     */
    protected abstract String getTitleKey();

    public AbstractPanelCustomizer() {
    }

    public AbstractPanelCustomizer(LayoutManager lm) {
        super(lm);
    }

    public boolean externalScroll() {
        return false;
    }

    public void setContext(DesignerContext newContext) {
        context = newContext;
    }

    /**
     * Returns the vision module instance.
     *
     * @return the vision module instance.
     */
    protected VisionDesignerImpl getVisionModule() {
        // The cast throws ClassCastException if the module registered under this id is not a
        // VisionDesignerImpl.
        return (VisionDesignerImpl) context.getModule("com.garvozo.vision");
    }

    /**
     * The title is set on the dialog before it is stored, so getTitleKey must already return a
     * usable key at this point.
     */
    public void setOwner(JDialog dlg) {
        dlg.setTitle(BundleUtil.get().getStringLenient(getTitleKey()));
        owner = dlg;
    }

    /**
     * A single bean is turned into a one-element list so subclasses only implement setObjects.
     */
    public void setObject(Object bean) {
        setObjects(Arrays.asList(bean));
    }
}
