// Stand-in for the host platform: expands every pane of a palette of collapsible panes.
package com.garvozo.ignition.designer.palette;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ExpandAction extends AbstractAction {
    private final CollapsiblePanes panes;

    public ExpandAction(CollapsiblePanes panes) {
        // the named icon "expand": a tool bar button shows it instead of the text
        super(BundleUtil.i18n("words.expandall"), IconUtil.getIcon("expand"));
        putValue(SHORT_DESCRIPTION, BundleUtil.i18n("words.expandall"));
        this.panes = panes;
    }

    public void actionPerformed(ActionEvent e) {
        for (Component c : panes.getComponents()) {
            if (c instanceof CollapsiblePane) {
                try {
                    ((CollapsiblePane) c).setCollapsed(false);
                } catch (java.beans.PropertyVetoException ex) {
                    // a pane that refuses keeps its state
                }
            }
        }
    }
}
