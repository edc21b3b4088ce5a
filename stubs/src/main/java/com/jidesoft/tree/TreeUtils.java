// Stand-in for JIDE tree utilities: expands every row of a tree.
package com.jidesoft.tree;

import javax.swing.JTree;

public class TreeUtils {
    public static void expandAll(JTree tree) {
        // Expanding a row adds the rows below it, so the row count grows while looping.
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }
    }
}
