// Stand-in for the host platform: a list model showing the keys of a map, in the map's order.
package com.garvozo.ignition.designer.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractListModel;

public class MapListModel extends AbstractListModel<Object> {
    private final Map<?, ?> map;
    private List<Object> keys = new ArrayList<>();

    public MapListModel(Map<?, ?> map) {
        this.map = map;
        keys = new ArrayList<>(map.keySet());
    }

    /** Reads the keys again after the map changed. */
    public void update() {
        int old = keys.size();
        keys = new ArrayList<>(map.keySet());
        if (old > 0) {
            fireIntervalRemoved(this, 0, old - 1);
        }
        if (!keys.isEmpty()) {
            fireIntervalAdded(this, 0, keys.size() - 1);
        }
    }

    @Override
    public int getSize() {
        return keys.size();
    }

    @Override
    public Object getElementAt(int index) {
        return keys.get(index);
    }
}
