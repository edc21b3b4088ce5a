// Stand-in for the host platform: a designable workspace listener whose methods do nothing.
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.designable.DesignableContainer;

import java.util.List;

import javax.swing.JComponent;

public abstract class DesignableWorkspaceAdapter implements DesignableWorkspaceListener {

    public void containerOpened(DesignableContainer container) {
    }

    public void containerClosed(DesignableContainer container) {
    }

    public void containerSelected(DesignableContainer container) {
    }

    public void itemSelectionChanged(List<JComponent> newSelection) {
    }
}
