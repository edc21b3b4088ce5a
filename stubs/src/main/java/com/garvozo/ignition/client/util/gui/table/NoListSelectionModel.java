// Stand-in for the host platform: a list selection model in which nothing can be selected.
package com.garvozo.ignition.client.util.gui.table;

import javax.swing.DefaultListSelectionModel;

public class NoListSelectionModel extends DefaultListSelectionModel {
    @Override
    public void setSelectionInterval(int index0, int index1) {
    }

    @Override
    public void addSelectionInterval(int index0, int index1) {
    }

    @Override
    public void setLeadSelectionIndex(int leadIndex) {
    }

    @Override
    public void setAnchorSelectionIndex(int anchorIndex) {
    }
}
