package com.garvozo.vision.api.designer.palette;

import javax.swing.Action;

/**
 * Designer palette whose item groups are addressed by name. Auxiliary actions can also be added to
 * it.
 */
public interface Palette {

    /**
     * Gets a palette group by name.
     *
     * @param name The name of the group.
     * @return The item group matching the name.
     */
    public PaletteItemGroup getGroup(String name);

    /**
     * Dynamically create a new group.
     * @param groupName The name of the group
     * @return The PaletteItemGroup that was created.
     */
    public PaletteItemGroup addGroup(String groupName);

    /**
     * Clears any selection on the palette. Auxiliary actions should call this before
     * doing what they do.
     */
    public void clearSelection();

    /**
     * Adds an auxiliary action to the palette.
     * @param a The action to add.
     */
    public void addAuxiliaryAction(Action a);
}
