// Stand-in for JIDE Grids (commercial, not served): a table row that has child rows and can be
// expanded to show them.
package com.jidesoft.grid;

import java.util.List;

public interface ExpandableRow extends Row {
    ExpandableRow getParent();

    void setParent(ExpandableRow parent);

    List<?> getChildren();

    int getChildrenCount();

    boolean hasChildren();

    boolean isExpanded();

    void setExpanded(boolean expanded);
}
