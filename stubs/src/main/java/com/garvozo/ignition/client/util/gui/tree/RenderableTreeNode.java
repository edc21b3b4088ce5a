// Stand-in for the host platform: a tree node that tells the renderer its icon (by key), font
// style and tooltip.
package com.garvozo.ignition.client.util.gui.tree;

public interface RenderableTreeNode {
    /** The key of the node's icon in the renderer. */
    Object getIconKey();

    /** A java.awt.Font style. */
    int getFontStyle();

    String getTooltipText();
}
