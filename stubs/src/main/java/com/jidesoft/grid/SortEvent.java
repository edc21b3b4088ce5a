// Stand-in for JIDE Grids (commercial, not served): the event of a sort.
package com.jidesoft.grid;

import java.util.EventObject;

public class SortEvent extends EventObject {
    public SortEvent(Object source) {
        super(source);
    }
}
