package com.garvozo.factorypmi.designer.palette.views;

import com.garvozo.vision.api.designer.palette.PaletteItem;

/**
 * Represents something that serves as an interface to a PaletteItem in the
 * palette GUI. Can be easily discovered via an {@code instanceof}
 * check, for example.
 * 
 *  */
public interface PaletteItemView {

    /**
     * Retrieve the PaletteItem that this view represents.
     * 
     * @return the item
     */
    PaletteItem getPaletteItem();
}
