/*
 * A button for a palette item that, when clicked, asks the item to create its component in the
 * designer context and shows an error dialog if that throws. It listens to the item and refreshes
 * its text, icon and tooltip on any property change.
 */
package com.garvozo.factorypmi.designer.palette.views;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.vision.api.designer.VisionDesignerInterface;
import com.garvozo.vision.api.designer.palette.PaletteItem;
import com.jidesoft.swing.JideButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class DefaultSerializedPaletteItemButton extends JideButton implements PaletteItemView, PropertyChangeListener, ActionListener {
    PaletteItem item;
    boolean smallIcon;
    boolean showText;
    VisionDesignerInterface context;

    public DefaultSerializedPaletteItemButton(VisionDesignerInterface context, PaletteItem item, boolean showText, boolean smallIcon) {
        // The text comes from the item's getName, not its display name.
        super(item.getName());
        assert context != null;
        this.context = context;
        this.item = item;
        this.showText = showText;
        this.smallIcon = smallIcon;
        setFocusable(false);
        setButtonStyle(1);

        setIcon(smallIcon ? item.getSmallIcon() : item.getIcon());
        // Text is cleared only when it is hidden and an icon exists, so a button without an icon
        // still shows the name.
        if (!showText && getIcon() != null) {
            setText("");
        }
        setToolTipText(item.getShortDescription());
        item.addPropertyChangeListener(this);
        addActionListener(this);
    }

    public PaletteItem getPaletteItem() {
        return item;
    }

    /**
     * Every property change refreshes text, icon and tooltip, whichever property changed.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        setText(item.getName());
        setIcon(smallIcon ? item.getSmallIcon() : item.getIcon());
        if (!showText && getIcon() != null) {
            setText("");
        }
        setToolTipText(item.getShortDescription());
    }

    public void actionPerformed(ActionEvent e) {
        try {
            item.createComponent(context, null);
        } catch (Exception e1) {
            ErrorUtil.showError("Error creating custom component.", e1);
        }
    }
}
