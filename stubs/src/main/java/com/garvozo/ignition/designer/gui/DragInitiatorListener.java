// Stand-in for the host platform: starts a drag from a component that has a transfer handler, when
// the mouse is dragged from it.
package com.garvozo.ignition.designer.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

public class DragInitiatorListener extends MouseAdapter {
    private MouseEvent pressed;

    public static void install(JComponent component) {
        DragInitiatorListener l = new DragInitiatorListener();
        component.addMouseListener(l);
        component.addMouseMotionListener(l);
    }

    public void mousePressed(MouseEvent e) {
        pressed = e;
    }

    public void mouseDragged(MouseEvent e) {
        if (pressed != null && pressed.getPoint().distance(e.getPoint()) > 4) {
            JComponent c = (JComponent) e.getSource();
            TransferHandler handler = c.getTransferHandler();
            if (handler != null) {
                handler.exportAsDrag(c, pressed, TransferHandler.COPY);
            }
            pressed = null;
        }
    }
}
