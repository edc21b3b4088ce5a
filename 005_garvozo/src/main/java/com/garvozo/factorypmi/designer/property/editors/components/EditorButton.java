/*
 * A compact, non-focusable JideButton for property editors that, after each press, tells its own
 * mouse listeners the pointer has left. Both constructors run init, which sets a one-pixel margin,
 * turns focus off and registers the button as its own ActionListener, so every press reaches
 * actionPerformed.
 */
package com.garvozo.factorypmi.designer.property.editors.components;

import com.jidesoft.swing.JideButton;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;

public class EditorButton extends JideButton implements ActionListener {

    public EditorButton(String text) {
        super(text);
        init();
    }

    public EditorButton(Icon icon) {
        super(icon);
        init();
    }

    protected void init() {
        setMargin(new Insets(1, 1, 1, 1));
        setFocusable(false);
        addActionListener(this);
    }

    /**
     * When the button is pressed, a synthetic mouse-exited event is delivered to every mouse listener
     * of the source component, most recently added first.
     */
    public void actionPerformed(ActionEvent e) {
        Component source = (Component) e.getSource();
        MouseListener[] listeners = source.getMouseListeners();

        // Only the MOUSE_EXITED type carries meaning here; position, modifiers and click count are
        // all zero and the event is not a popup trigger.
        MouseEvent me = new MouseEvent(source, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, 0, 0, 0, false);
        for (int i = listeners.length - 1; i >= 0; i--) {
            listeners[i].mouseExited(me);
        }
    }
}
