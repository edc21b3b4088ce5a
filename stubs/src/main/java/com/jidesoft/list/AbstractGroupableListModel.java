// Stand-in for JIDE Grids lists: a list model whose elements belong to groups (a group per element).
package com.jidesoft.list;

import javax.swing.AbstractListModel;

public abstract class AbstractGroupableListModel extends AbstractListModel<Object> {
    /** The group of the element at that index. */
    public abstract Object getGroupAt(int index);

    /** All groups, in order. */
    public abstract Object[] getGroups();
}
