// Stand-in for JIDE Grids combo boxes: the tree combo box of the "Ex" family (used in tables as a
// cell editor); it behaves as TreeComboBox.
package com.jidesoft.combobox;

import javax.swing.tree.TreeModel;

public class TreeExComboBox extends TreeComboBox {
    public TreeExComboBox() {
    }

    public TreeExComboBox(TreeModel treeModel) {
        super(treeModel);
    }
}
