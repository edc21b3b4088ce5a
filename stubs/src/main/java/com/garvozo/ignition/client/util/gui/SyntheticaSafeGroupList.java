// Stand-in for the host platform: a group list that is safe to use under the Synthetica look and
// feel (client.util.gui); here a plain group list.
package com.garvozo.ignition.client.util.gui;

import com.jidesoft.list.GroupList;

import javax.swing.ListModel;

public class SyntheticaSafeGroupList extends GroupList {
    public SyntheticaSafeGroupList(ListModel<Object> model) {
        super(model);
    }
}
