/*
 * Lets a view report which palette group it displays.
 */
package com.garvozo.factorypmi.designer.palette.views;

import com.garvozo.vision.api.designer.palette.PaletteItemGroup;

public interface PaletteItemGroupView {
    PaletteItemGroup getPaletteItemGroup();
}
