/*
 * A toggle button that mirrors a palette item's selected and enabled states in both directions.
 * Property events from the item set the button, and the button's item events set the item's
 * selection; two flags stop each side from echoing a change back to the other.
 */
package com.garvozo.factorypmi.designer.palette.views;

import com.garvozo.vision.api.designer.palette.PaletteItem;
import com.jidesoft.swing.JideToggleButton;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class DefaultPaletteItemToggleButton extends JideToggleButton implements PropertyChangeListener, ItemListener, PaletteItemView {
    PaletteItem item;
    boolean showText;

    
    public DefaultPaletteItemToggleButton(PaletteItem item, boolean showText) {
        // The button starts with the item's name, icon and current selection.
        super(item.getDisplayName(), item.getIcon(), item.isSelected());
        this.item = item;
        this.showText = showText;
        setFocusable(false);
        if (!showText) {
            setText("");
        }
        // The tooltip is HTML: the display name in bold, a line break, then the short description.
        setToolTipText("<HTML><B>" + item.getDisplayName() + "</B><BR>" + item.getShortDescription());
        // Called before this button is registered as its own item listener, so any deselection
        // here does not reach the item.
        setEnabled(item.isEnabled());
        item.addPropertyChangeListener(this);
        this.addItemListener(this);

        setName("Button_Add." + item.getDisplayName());
    }
    
    public PaletteItem getPaletteItem() {
        return item;
    }
    
    /**
     * Each flag is set only while this button is pushing a change to the other side, and is reset
     * in a finally block.
     */
    boolean updatingFromItem = false;
    boolean updatingFromButton = false;
    /**
     * Ignores events while the button is updating the item; only the selected and enabled
     * properties of its own item are handled.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (!updatingFromButton) {
            try {
                updatingFromItem = true;
                if (evt.getSource() == item) {
                    String propName = evt.getPropertyName();
                    if (propName.equals("selected"))
                        setSelected((Boolean) evt.getNewValue());
                    else if (propName.equals("enabled"))
                        setEnabled((Boolean) evt.getNewValue());
                }
            } finally {
                updatingFromItem = false;
            }
        }
    }

    public void setEnabled(boolean en) {
        //in case  it is selected, so we don't leave a dangling selection
        if (isSelected() && !en)
            super.setSelected(false);
        super.setEnabled(en);
    }

    /**
     * SELECTED becomes true on the item and DESELECTED becomes false; skipped while the button is
     * applying an item change.
     */
    public void itemStateChanged(ItemEvent e) {
        if (!updatingFromItem) {
            try {
                updatingFromButton = true;
                item.setSelected(e.getStateChange() == ItemEvent.SELECTED);
            } finally {
                updatingFromButton = false;
            }
        }
    }

    public String toString() {
        return item.getDisplayName();
    }

}
