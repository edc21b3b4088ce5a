/*
 * Holds an icon path and horizontal and vertical alignment codes as an immutable value, used to
 * pass tab icon settings between the chooser popup and the selection model.
 */
package com.garvozo.factorypmi.designer.property.customizers.tabstrip;

import java.util.Objects;

public class TabIconConfig {

    private final String iconPath;
    private final int horizontalAlignment;
    private final int verticalAlignement;

    public TabIconConfig(String path, int horizontalAlignmnet, int verticalAlignment) {
        this.iconPath = path;
        this.horizontalAlignment = horizontalAlignmnet;
        this.verticalAlignement = verticalAlignment;
    }

    public String getIconPath() {
        return iconPath;
    }

    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public int getVerticalAlignment() {
        return verticalAlignement;
    }

    /**
     * Two configs are equal when all three fields match, with the path compared null-safely so two
     * null paths count as equal; null or any other type is unequal.
     */
    public boolean equals(Object o) {
        if ((o != null) && (o instanceof TabIconConfig)) {
            TabIconConfig other = (TabIconConfig)o;
            if (this == other) {
                return true;
            }

            if (!Objects.equals(iconPath, other.iconPath)) {
                return false;
            }

            if (horizontalAlignment != other.horizontalAlignment) {
                return false;
            }

            if (verticalAlignement != other.verticalAlignement) {
                return false;
            }

            return true;
        } else {
            return false;
        }


    }
}
