// Stand-in for the host platform: a small icon shown after a tree node's text to mark something
// about it (bound, styled, secured ...), with a tooltip saying what.
package com.garvozo.ignition.client.util.gui.tree;

import javax.swing.Icon;

public class Badge {
    private final Icon icon;
    private final Icon selectedIcon;
    private final String tooltip;

    public Badge(Icon icon, Icon selectedIcon, String tooltip) {
        this.icon = icon;
        this.selectedIcon = selectedIcon;
        this.tooltip = tooltip;
    }

    /** The icon for a selected or an unselected row. */
    public Icon getIcon(boolean selected) {
        return selected && selectedIcon != null ? selectedIcon : icon;
    }

    public String getTooltip() {
        return tooltip;
    }
}
