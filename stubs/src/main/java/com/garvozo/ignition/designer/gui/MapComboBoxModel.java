// Stand-in for the host platform: a combo box model choosing among the keys of a map.
package com.garvozo.ignition.designer.gui;

import java.util.Map;

import javax.swing.ComboBoxModel;

public class MapComboBoxModel extends MapListModel implements ComboBoxModel<Object> {
    private Object selected;

    public MapComboBoxModel(Map<?, ?> map) {
        super(map);
    }

    @Override
    public void setSelectedItem(Object item) {
        selected = item;
        fireContentsChanged(this, -1, -1);
    }

    @Override
    public Object getSelectedItem() {
        return selected;
    }
}
