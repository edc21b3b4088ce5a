package com.garvozo.vision.api.designer.beans;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

/**
 * Implement this class to shorten the list of things you have to do to implement a customizer panel.
 */
public abstract class AbstractTabbedCustomizer extends JTabbedPane implements VisionCustomizer {
    /**
     * The dialog hosting this pane; null until setOwner is called.
     */
    protected JDialog owner;

    /**
     * Null until setContext is called.
     */
    protected DesignerContext context;

    /**
     * Should return a resource key that is to be used in localizing the displayed title of this dialog.
     */
    protected abstract String getTitleKey();

    public AbstractTabbedCustomizer() {
    }

    public boolean externalScroll() {
        return false;
    }

    public void setContext(DesignerContext newContext) {
        this.context = newContext;
    }

    public void setOwner(JDialog dlg) {
        // A lenient lookup is used so a key missing from the bundle does not fail the dialog.
        dlg.setTitle(BundleUtil.get().getStringLenient(getTitleKey()));
        owner = dlg;
    }

    /**
     * Wraps one bean as a one-element list so that setObjects is the only path subclasses handle.
     */
    public void setObject(Object bean) {
        setObjects(Arrays.asList(bean));
    }

    /**
     * Builds a vertical, non-floatable toolbar with rollover on, so its buttons stay inside the
     * tab.
     */
    public static JToolBar newToolbar() {
        JToolBar tbar = new JToolBar(JToolBar.VERTICAL);
        tbar.setRollover(true);
        tbar.setFloatable(false);
        return tbar;
    }

    public static JButton newToolbarButton(String resourceKey, Icon icon, ActionListener handler) {
        JButton button = new JButton(icon);
        // A 2-pixel margin on every side keeps icon-only buttons compact.
        button.setMargin(new Insets(2, 2, 2, 2));
        // The resource key gives the tooltip, looked up leniently.
        button.setToolTipText(BundleUtil.get().getStringLenient(resourceKey));
        button.addActionListener(handler);
        return button;
    }
}
