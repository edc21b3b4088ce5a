// Stand-in for the host platform: a small borderless button showing only its action's icon, the
// action's name being its tooltip.
package com.garvozo.ignition.client.util.gui;

import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;

public class IconButton extends JButton {
    public IconButton(Action action) {
        super(action);
        if (getIcon() != null) {
            setText(null);
        }
        Object tip = action.getValue(Action.SHORT_DESCRIPTION);
        setToolTipText(tip != null ? tip.toString() : (String) action.getValue(Action.NAME));
        setMargin(new Insets(1, 1, 1, 1));
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusable(false);
    }
}
