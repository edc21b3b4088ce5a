/*
 * A Swing list model for one named palette group, backed by an ArrayList of PaletteItems. Adding,
 * setting, inserting or removing an item fires a list-data event, so views and PaletteImpl's
 * selection listener can react. Every item in the group carries itemListener, which passes item
 * property changes other than enabled and selected to the itemUpdated hook. Removing an item
 * detaches that listener. Group-level changes (enabled, name) go through a separate
 * PropertyChangeSupport. Groups are immutable by default, so setName throws unless a subclass
 * overrides isMutable.
 */
package com.garvozo.factorypmi.designer.palette.model;

import com.garvozo.vision.api.designer.palette.PaletteItem;
import com.garvozo.vision.api.designer.palette.PaletteItemGroup;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.Icon;

public class DefaultPaletteItemGroup extends AbstractListModel implements PaletteItemGroup {

    protected PropertyChangeSupport changeSupport;

    protected String name;
    protected java.util.List<PaletteItem> items;
    protected boolean enabled;
    protected Icon icon;

    /**
     * Enabled is left out because setEnabled below pushes it into every item, and selected is left
     * out because the palette tracks selection. Any other property change counts as an item
     * update.
     */
    protected PropertyChangeListener itemListener = evt -> {
        if (! ("enabled".equals(evt.getPropertyName()) || "selected".equals(evt.getPropertyName())))
            itemUpdated((PaletteItem)evt.getSource());
    };

    public DefaultPaletteItemGroup(String name) {
        this.name = name;
        items = new ArrayList<>();
        enabled = true;
        changeSupport = new PropertyChangeSupport(this);
    }

    public Object getElementAt(int index) {
        return getPaletteItem(index);
    }

    public int getSize() {
        return items.size();
    }

    public String getName() {
        return name;
    }

    public void addPaletteItem(PaletteItem item) {
        item.addPropertyChangeListener(itemListener);
        // The size is read before the add, so it is the new item's index. A group of three reports
        // the one-row interval 3..3.
        int size = items.size();
        items.add(item);
        fireIntervalAdded(this, size, size);
    }

    public void setPaletteItem(int index, PaletteItem item) {
        // List.set throws IndexOutOfBoundsException outside 0..size-1, so this can only replace an
        // item, never grow the group. The listener moves from the old item to the new one, and
        // null on either side is skipped.
        PaletteItem oldItem = items.set(index, item);
        fireContentsChanged(this, index, index);
        if (oldItem != null) oldItem.removePropertyChangeListener(itemListener);
        if (item != null) item.addPropertyChangeListener(itemListener);
    }

    public void insertPaletteItem(int index, PaletteItem item) {
        item.addPropertyChangeListener(itemListener);
        items.add(index, item);
        fireContentsChanged(this, index, index);
    }

    public PaletteItem getPaletteItem(int index) {
        return items.get(index);
    }

    public void removePaletteItem(PaletteItem item) {
        // indexOf matches by equals, and only the first equal item is removed. An item that is not
        // in the group leaves the list unchanged and fires no event.
        int index = items.indexOf(item);
        if (index > -1) {
            PaletteItem old = items.remove(index);
            old.removePropertyChangeListener(itemListener);
            fireIntervalRemoved(this, index, index);
        }
    }

    /**
     * Subclasses may perform some item update logic when one of the <code>Component</code>s
     * in the palette changes. This method is not called when the item's selection state changes;
     * selection is handled by Palette.
     *
     * @param item the item which changed
     */
    protected void itemUpdated(PaletteItem item) {
        // do nothing by default
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isMutable() {
        return false;
    }

    public void setEnabled(boolean enabled) {
        // Each item is updated before the group's event fires, so listeners already see the new
        // item states. PropertyChangeSupport drops the event when old equals new, but the items
        // are set either way.
        boolean old = this.enabled;
        this.enabled = enabled;
        for (PaletteItem item : items)
            item.setEnabled(enabled);

        changeSupport.firePropertyChange("enabled", old, enabled);
    }

    public void setName(String name) {
        // The name property event fires only for mutable groups. Immutable ones throw before
        // anything changes.
        if (isMutable()) {
            String oldName = this.name;
            this.name = name;
            changeSupport.firePropertyChange("name", oldName, name);
        }
        else {
            throw new UnsupportedOperationException("Cannot change name on immutable PaletteItemGroup");
        }
    }

    public String toString() {
        return name + ": " + items.toString();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName,
                                          PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName,
                                             PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }
}
