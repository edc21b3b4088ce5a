package com.garvozo.factorypmi.designer.listeners;

import javax.swing.JComponent;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Gives a field the keyboard focus once it is shown, for example a text field inside a
 * JOptionPane dialog, which would otherwise focus its first button. The listener removes itself
 * after the first time, so later re-parenting does not take the focus again.
 */
public class RequestFocusListener implements AncestorListener {

    @Override
    public void ancestorAdded(AncestorEvent e) {
        JComponent component = e.getComponent();
        // Asked only once the component has a showing ancestor, since a focus request made before
        // the window is displayable has no effect.
        component.requestFocusInWindow();
        component.removeAncestorListener(this);
    }

    @Override
    public void ancestorMoved(AncestorEvent e) {
    }

    @Override
    public void ancestorRemoved(AncestorEvent e) {
    }
}
