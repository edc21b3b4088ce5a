// Stand-in for the host platform: a change of a tristate list model: its elements, or the state of
// the elements from index0 to index1.
package com.garvozo.ignition.designer.gui.tristate;

import java.util.EventObject;

public class TristateListModelEvent extends EventObject {
    private final int index0;
    private final int index1;

    public TristateListModelEvent(Object source, int index0, int index1) {
        super(source);
        this.index0 = index0;
        this.index1 = index1;
    }

    public int getIndex0() {
        return index0;
    }

    public int getIndex1() {
        return index1;
    }
}
