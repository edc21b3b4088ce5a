package com.garvozo.factorypmi.application.components.util;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;

/**
 * Passes the events of a component's inner parts (a table inside a scroll pane, the buttons of a
 * panel, ...) on to the component itself, so that the listeners and scripts of the component see
 * them. Mouse events are re-sourced to the parent with their point translated into its
 * coordinates; key events are re-sourced to the parent.
 */
public class EventDelegateDispatcher {
    /** Which events to pass on. */
    public static final int KEY = 1;
    /**
     * These are bit flags, combined with | as ALL does.
     */
    public static final int MOUSE = 2;
    public static final int ALL = KEY | MOUSE;

    private EventDelegateDispatcher() {
    }

    /** Passes the child's mouse and key events on to the parent. */
    public static void initializeDispatchers(Component child, Component parent) {
        initializeDispatchers(child, parent, ALL);
    }

    /** Passes the child's events of the kinds given (KEY, MOUSE) on to the parent. */
    public static void initializeDispatchers(Component child, Component parent, int kinds) {
        // One dispatcher serves as both mouse and motion listener.
        if ((kinds & MOUSE) != 0) {
            MouseEventDispatcher m = new MouseEventDispatcher(child, parent);
            child.addMouseListener(m);
            child.addMouseMotionListener(m);
        }
        if ((kinds & KEY) != 0) {
            child.addKeyListener(new KeyEventDispatcher(child, parent));
        }
    }

    /** Passes a child's mouse events on to the parent's mouse listeners. */
    public static class MouseEventDispatcher implements MouseListener, MouseMotionListener {
        protected final Component child;
        protected final Component parent;

        public MouseEventDispatcher(Component child, Component parent) {
            this.child = child;
            this.parent = parent;
        }

        protected MouseEvent convert(MouseEvent e) {
            // Re-sources the event to the parent with its point translated. A click at (5,5) in a
            // child placed at (10,20) becomes (15,25).
            return SwingUtilities.convertMouseEvent(child, e, parent);
        }

        public void mouseClicked(MouseEvent e) {
            MouseEvent c = convert(e);
            // Calls the parent's current listeners directly instead of dispatching to the parent.
            // If one of those is a dispatcher to a further parent, the event passes on up. Child
            // and parent must differ, or the dispatcher calls itself without end.
            for (MouseListener l : parent.getMouseListeners()) {
                l.mouseClicked(c);
            }
        }

        public void mousePressed(MouseEvent e) {
            MouseEvent c = convert(e);
            for (MouseListener l : parent.getMouseListeners()) {
                l.mousePressed(c);
            }
        }

        public void mouseReleased(MouseEvent e) {
            MouseEvent c = convert(e);
            for (MouseListener l : parent.getMouseListeners()) {
                l.mouseReleased(c);
            }
        }

        public void mouseEntered(MouseEvent e) {
            MouseEvent c = convert(e);
            for (MouseListener l : parent.getMouseListeners()) {
                l.mouseEntered(c);
            }
        }

        public void mouseExited(MouseEvent e) {
            MouseEvent c = convert(e);
            for (MouseListener l : parent.getMouseListeners()) {
                l.mouseExited(c);
            }
        }

        public void mouseDragged(MouseEvent e) {
            MouseEvent c = convert(e);
            for (MouseMotionListener l : parent.getMouseMotionListeners()) {
                l.mouseDragged(c);
            }
        }

        public void mouseMoved(MouseEvent e) {
            MouseEvent c = convert(e);
            for (MouseMotionListener l : parent.getMouseMotionListeners()) {
                l.mouseMoved(c);
            }
        }
    }

    /** Passes a child's key events on to the parent's key listeners. */
    public static class KeyEventDispatcher implements KeyListener {
        protected final Component child;
        protected final Component parent;

        public KeyEventDispatcher(Component child, Component parent) {
            this.child = child;
            this.parent = parent;
        }

        private KeyEvent convert(KeyEvent e) {
            // The copy keeps the ID, time, modifiers, key code, character and location, with the
            // parent as source. Consuming the copy does not consume the original.
            return new KeyEvent(parent, e.getID(), e.getWhen(), e.getModifiersEx(), e.getKeyCode(), e.getKeyChar(),
                    e.getKeyLocation());
        }

        public void keyTyped(KeyEvent e) {
            KeyEvent c = convert(e);
            for (KeyListener l : parent.getKeyListeners()) {
                l.keyTyped(c);
            }
        }

        public void keyPressed(KeyEvent e) {
            KeyEvent c = convert(e);
            for (KeyListener l : parent.getKeyListeners()) {
                l.keyPressed(c);
            }
        }

        public void keyReleased(KeyEvent e) {
            KeyEvent c = convert(e);
            for (KeyListener l : parent.getKeyListeners()) {
                l.keyReleased(c);
            }
        }
    }
}
