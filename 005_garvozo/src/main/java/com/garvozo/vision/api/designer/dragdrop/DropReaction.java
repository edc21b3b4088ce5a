/*
 * Drop outcomes, each mapped to the matching AWT drag-and-drop action constant.
 */
package com.garvozo.vision.api.designer.dragdrop;

import java.awt.dnd.DnDConstants;

public enum DropReaction {
    Link, Copy, None;

    /**
     * Every constant other than Link and Copy takes the default branch, so None yields
     * ACTION_NONE.
     */
    public int getDnDConstant() {
        int val;
        switch (this) {
            case Link: val = DnDConstants.ACTION_LINK;
                break;
            case Copy: val = DnDConstants.ACTION_COPY;
                break;
            default: val = DnDConstants.ACTION_NONE;
        }
        return val;
    }
}
