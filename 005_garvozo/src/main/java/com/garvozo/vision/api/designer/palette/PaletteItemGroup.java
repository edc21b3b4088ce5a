/*
 * A named group of palette items with an icon, exposed as a Swing ListModel. It supports
 * index-based get, set and insert, removal by item, an enabled flag, a mutability flag, and
 * property-change listeners that can be global or per property.
 */
package com.garvozo.vision.api.designer.palette;

import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.ListModel;

public interface PaletteItemGroup extends ListModel {
    public void addPropertyChangeListener(PropertyChangeListener listener);

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    public void removePropertyChangeListener(PropertyChangeListener listener);

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

    public PaletteItem getPaletteItem(int i);

    public void addPaletteItem(PaletteItem item);

    public void setPaletteItem(int i, PaletteItem item);

    public void insertPaletteItem(int i, PaletteItem item);

    public void removePaletteItem(PaletteItem item);

    public String getName();

    public void setName(String name);

    public Icon getIcon();

    public boolean isMutable();

    public boolean isEnabled();

    public void setEnabled(boolean enabled);
}
