// Stand-in for the host platform: listener of a designable workspace's containers and selection.
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.designable.DesignableContainer;

import java.util.List;

import javax.swing.JComponent;

public interface DesignableWorkspaceListener {

    void containerOpened(DesignableContainer container);

    void containerClosed(DesignableContainer container);

    void containerSelected(DesignableContainer container);

    void itemSelectionChanged(List<JComponent> newSelection);
}
