// Stand-in for the host platform: type-to-search on designer trees (jide-oss TreeSearchable).
package com.garvozo.ignition.designer.gui;

import com.jidesoft.swing.SearchableUtils;
import com.jidesoft.swing.TreeSearchable;

import javax.swing.JComponent;
import javax.swing.JTree;

public class SearchUtility {

    public static TreeSearchable install(JTree tree, JComponent container) {
        return install(tree, container, true);
    }

    /**
     * @param recursive whether the search also looks into collapsed nodes; lazily loaded trees
     *                  pass false so a search does not load every node
     */
    public static TreeSearchable install(JTree tree, JComponent container, boolean recursive) {
        TreeSearchable searchable = SearchableUtils.installSearchable(tree);
        searchable.setRecursive(recursive);
        return searchable;
    }
}
