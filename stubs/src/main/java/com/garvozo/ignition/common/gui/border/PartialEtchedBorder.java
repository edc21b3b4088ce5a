// Stand-in for the host platform: an etched border on only some sides (jide-oss
// PartialEtchedBorder; the int sides are its PartialSide flags: NORTH 1, SOUTH 2, EAST 4, WEST 8).
package com.garvozo.ignition.common.gui.border;

import com.jidesoft.swing.PartialSide;

public class PartialEtchedBorder extends com.jidesoft.swing.PartialEtchedBorder {

    public PartialEtchedBorder(int sides) {
        super(sides);
    }

    public PartialEtchedBorder(int etchType, int sides) {
        super(etchType, sides);
    }

    /** Etched on the sides given as true. */
    public PartialEtchedBorder(boolean top, boolean left, boolean bottom, boolean right) {
        super((top ? PartialSide.NORTH : 0) | (left ? PartialSide.WEST : 0)
                | (bottom ? PartialSide.SOUTH : 0) | (right ? PartialSide.EAST : 0));
    }
}
