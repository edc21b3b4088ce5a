/*
 * Gives palette items their shared state as bound JavaBeans properties. Each setter saves the old
 * value, stores the new one, then passes both to one PropertyChangeSupport. Listeners added for
 * all properties or for one named property are told of each change. Subclasses can report extra
 * properties through the protected firePropertyChange. The class is abstract and does not define
 * isSelectable or createComponent from PaletteItem, so those are left to subclasses.
 */
package com.garvozo.vision.api.designer.palette;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Icon;

/**
 * Base of the palette items: holds the names, icons and the selected and enabled state as bound
 * properties. Items are enabled and not selected at first.
 */
public abstract class AbstractPaletteItem implements PaletteItem {

    /**
     * This one support object is shared by every setter and every listener method, and it names
     * this item as the source of each event.
     */
    private final transient PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    private String name;
    private String displayName;
    private String shortDescription;
    private Icon icon;
    private Icon smallIcon;
    /**
     * An item starts out not selected and enabled.
     */
    private boolean selected = false;
    private boolean enabled = true;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // The old value is read before the assignment so the event carries both values.
        // PropertyChangeSupport skips the event when old and new are equal and non-null, so
        // setting the same name twice fires once. Going from null to null still fires.
        String old = this.name;
        this.name = name;
        firePropertyChange("name", old, name);
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        String old = this.displayName;
        this.displayName = displayName;
        firePropertyChange("displayName", old, displayName);
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        String old = this.shortDescription;
        this.shortDescription = shortDescription;
        firePropertyChange("shortDescription", old, shortDescription);
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        Icon old = this.icon;
        this.icon = icon;
        firePropertyChange("icon", old, icon);
    }

    public Icon getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(Icon smallIcon) {
        Icon old = this.smallIcon;
        this.smallIcon = smallIcon;
        firePropertyChange("smallIcon", old, smallIcon);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        // The booleans are boxed for the event. Calling setSelected(true) on an item that is
        // already selected fires nothing, so listeners only see real toggles.
        boolean old = this.selected;
        this.selected = selected;
        firePropertyChange("selected", old, selected);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        boolean old = this.enabled;
        this.enabled = enabled;
        firePropertyChange("enabled", old, enabled);
    }

    /**
     * This is the single path to the support object. Subclasses call it for their own properties,
     * using the same equal-value rule.
     */
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * A listener added under a name such as "selected" hears only events with that property name,
     * not the others.
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }
}
