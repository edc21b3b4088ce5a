package com.garvozo.vision.api.designer.palette;

import com.garvozo.vision.api.designer.VisionDesignerInterface;

import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * One entry of the designer palette. Its views listen to its bound properties ("selected",
 * "enabled", "icon", ...); the palette keeps at most one selectable item selected.
 */
public interface PaletteItem extends com.garvozo.vision.api.designer.ComponentInstantiator {

    String getName();

    String getDisplayName();

    String getShortDescription();

    Icon getIcon();

    Icon getSmallIcon();

    boolean isSelected();

    /**
     * Views follow this through the "selected" property.
     */
    void setSelected(boolean selected);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    /**
     * Whether the item can be selected in the palette, to then draw its component on a window.
     */
    boolean isSelectable();

    /**
     * Creates the item's component for a drop on the given container (which may be null). An item
     * that inserts its content some other way returns null.
     */
    JComponent createComponent(VisionDesignerInterface context, JComponent dropContainer) throws Exception;

    /**
     * Views register here, so every setter of a bound property has to fire a change under that
     * property's name.
     */
    void addPropertyChangeListener(PropertyChangeListener listener);

    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
