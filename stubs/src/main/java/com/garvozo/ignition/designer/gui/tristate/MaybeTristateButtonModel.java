// Stand-in for the host platform: the model of a tristate check box whose mixed state may be
// switched off (then it toggles between selected and unselected only).
package com.garvozo.ignition.designer.gui.tristate;

import com.jidesoft.swing.TristateButtonModel;

public class MaybeTristateButtonModel extends TristateButtonModel {
    private boolean mixedModeEnabled = true;

    public boolean isMixedModeEnabled() {
        return mixedModeEnabled;
    }

    public void setMixedModeEnabled(boolean enabled) {
        this.mixedModeEnabled = enabled;
    }

    @Override
    protected int getNextState(int current) {
        int next = super.getNextState(current);
        if (!mixedModeEnabled && next == com.jidesoft.swing.TristateCheckBox.STATE_MIXED) {
            next = super.getNextState(next);
        }
        return next;
    }
}
