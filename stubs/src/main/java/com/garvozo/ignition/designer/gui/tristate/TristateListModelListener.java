// Stand-in for the host platform: told when a tristate list model's elements or states change.
package com.garvozo.ignition.designer.gui.tristate;

public interface TristateListModelListener {
    void elementsChanged(TristateListModelEvent event);

    void stateChanged(TristateListModelEvent event);
}
