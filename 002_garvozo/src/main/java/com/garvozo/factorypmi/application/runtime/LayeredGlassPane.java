/*
 * An overlay layered pane whose layout manager passes each child to layout, which fills the pane
 * or hands placement to a SelfLayout child. Components added through addGlasspaneComponent are
 * also kept in a list, which the remove methods and containsGlasspaneComponent use. The setVisible
 * override shows the pane freely but hides it only when countVisChildren finds nothing visible,
 * and a desktop pane child counts by its visible internal frames. createDesktopPane builds a
 * transparent desktop that fits a watcher on each internal frame added to it. Those watchers show
 * the desktop and this pane when a frame appears, and hide them when a frame closes or hides and
 * nothing visible is left.
 */
package com.garvozo.factorypmi.application.runtime;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * It's like a GlassPane, only not. It's a JLayeredPane whose components fill the pane unless they lay
 * themselves out, and which hides itself when none of them is visible.
 */
@SuppressWarnings("serial")
public class LayeredGlassPane extends JLayeredPane {
    public LayeredGlassPane() {
        // Every child is cast to JComponent, so adding any other Component makes layout throw
        // ClassCastException.
        setLayout(new LayoutManager() {
            @Override
            public void layoutContainer(Container parent) {
                for (int c = 0; c < parent.getComponentCount(); c++) {
                    JComponent comp = (JComponent) parent.getComponent(c);
                    LayeredGlassPane.this.layout(comp);
                }
            }

            // Minimum and preferred sizes are both the pane's current size, so the pane never asks
            // its parent for a different size.
            @Override
            public Dimension minimumLayoutSize(Container parent) {
                return new Dimension(LayeredGlassPane.this.getWidth(), LayeredGlassPane.this.getHeight());
            }

            @Override
            public Dimension preferredLayoutSize(Container parent) {
                return minimumLayoutSize(parent);
            }

            // Both add and remove hooks are empty because layoutContainer reads the children
            // straight from the container.
            @Override
            public void removeLayoutComponent(Component comp) {
            }

            @Override
            public void addLayoutComponent(String name, Component comp) {
            }
        });
    }

    /**
     * A SelfLayout child receives this pane and sets its own bounds. Any other child gets bounds
     * of (0, 0) and the pane's full size.
     */
    private void layout(JComponent comp) {
        if (comp instanceof SelfLayout) {
            ((SelfLayout) comp).selfLayout(this);
        } else {
            comp.setBounds(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Holds only components added through addGlasspaneComponent. Children added with a plain add
     * are not removed by removeAllGlasspaneComponents.
     */
    public List<JComponent> glasspaneComponentList = new ArrayList<>();

    public void addGlasspaneComponent(JComponent c) {
        addGlasspaneComponent(c, JLayeredPane.DEFAULT_LAYER);
    }

    /**
     * Bounds are set before adding so the component appears at the right size. Adding the same
     * component twice lists it twice, while list.remove drops one entry per call.
     */
    public void addGlasspaneComponent(JComponent c, Integer layer) {
        glasspaneComponentList.add(c);
        layout(c);
        add(c, layer);
        c.setVisible(true);
        setVisible(true);
    }

    /**
     * The setVisible(false) call hides the pane only if no visible children remain. The pane must
     * have a parent, because getParent().repaint() is called.
     */
    public void removeGlasspaneComponent(JComponent c) {
        glasspaneComponentList.remove(c);
        remove(c);
        revalidate();
        setVisible(false);
        getParent().repaint();
    }

    public void removeAllGlasspaneComponents() {
        for (JComponent c : glasspaneComponentList) {
            remove(c);
        }
        glasspaneComponentList.clear();
        revalidate();
        setVisible(false);
        getParent().repaint();
    }

    public boolean containsGlasspaneComponent(JComponent c) {
        return c != null && glasspaneComponentList.contains(c);
    }

    /**
     * Showing always goes through. Hiding is skipped while countVisChildren finds anything
     * visible.
     */
    @Override
    public void setVisible(boolean b) {
        if (b) {
            _setVisible(b);
        } else {
            if (countVisChildren() == 0) {
                _setVisible(false);
            }
        }
    }

    /**
     * Example: a hidden label and a desktop with two visible frames count 2. A visible desktop
     * with no frames counts 0, so it alone does not keep the pane shown.
     */
    private int countVisChildren() {
        int count = 0;
        for (int i = 0; i < getComponentCount(); i++) {
            final Component c = getComponent(i);
            // a desktop pane counts by its visible internal frames
            if (c instanceof JDesktopPane) {
                final JDesktopPane pane = (JDesktopPane) c;
                JInternalFrame[] frames = pane.getAllFrames();
                for (JInternalFrame frame : frames) {
                    if (frame.isVisible()) {
                        count++;
                    }
                }
            } else if (c.isVisible()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Skips the visible-children check, forcing the pane to hide or show.
     */
    public void _setVisible(boolean b) {
        super.setVisible(b);
    }

    /**
     * Never opaque, so the content beneath shows through the pane.
     */
    @Override
    public boolean isOpaque() {
        return false;
    }

    /**
     * The desktop starts hidden and becomes visible through its watchers. Each JInternalFrame
     * added to it is watched, with the desktop as the inner parent and this pane as the outer
     * parent.
     */
    JDesktopPane createDesktopPane() {
        return new JDesktopPane() {
            {
                setName("LayeredGlassPane.JDesktopPane");
                setVisible(false);
            }

            @Override
            public boolean isOpaque() {
                return false;
            }

            @Override
            protected void addImpl(Component comp, Object constraints, int index) {
                if (comp instanceof JInternalFrame) {
                    InternalFrameVisibilityWatcher.install((JInternalFrame) comp, this, LayeredGlassPane.this);
                }
                super.addImpl(comp, constraints, index);
            }
        };
    }

    /**
     * Implemented by children that set their own bounds inside the given parent instead of filling
     * it.
     */
    interface SelfLayout {
        void selfLayout(Container parent);
    }

    /**
     * Listens to one internal frame and syncs the visibility of its desktop and the glass pane
     * with that frame.
     */
    private static class InternalFrameVisibilityWatcher
            implements InternalFrameListener, PropertyChangeListener {
        private final JComponent innerParent, outerParent;

        InternalFrameVisibilityWatcher(JComponent innerParent, JComponent outerParent) {
            this.innerParent = innerParent;
            this.outerParent = outerParent;
        }

        static void install(JInternalFrame internalFrame, JComponent innerParent, JComponent outerParent) {
            InternalFrameVisibilityWatcher watcher = new InternalFrameVisibilityWatcher(innerParent, outerParent);
            internalFrame.addInternalFrameListener(watcher);
            internalFrame.addPropertyChangeListener("visible", watcher);
        }

        /**
         * The inner desktop is checked first, so when it hides, the outer pane's count no longer
         * includes it and the pane can hide too.
         */
        private void maybeHide() {
            maybeHide(innerParent);
            maybeHide(outerParent);
        }

        /**
         * Counts directly visible children and hides the parent when there are none. The outer
         * pane's setVisible override then applies its own check as well.
         */
        private void maybeHide(JComponent parent) {
            int visibleCount = 0;
            for (int i = 0; i < parent.getComponentCount(); i++) {
                if (parent.getComponent(i).isVisible()) {
                    visibleCount++;
                }
            }
            if (visibleCount < 1) {
                parent.setVisible(false);
            }
        }

        private void showParents() {
            innerParent.setVisible(true);
            outerParent.setVisible(true);
        }

        @Override
        public void internalFrameOpened(InternalFrameEvent e) {
            showParents();
        }

        @Override
        public void internalFrameClosing(InternalFrameEvent e) {
            maybeHide();
        }

        @Override
        public void internalFrameClosed(InternalFrameEvent e) {
            maybeHide();
        }

        @Override
        public void internalFrameIconified(InternalFrameEvent e) {
        }

        @Override
        public void internalFrameDeiconified(InternalFrameEvent e) {
        }

        @Override
        public void internalFrameActivated(InternalFrameEvent e) {
        }

        @Override
        public void internalFrameDeactivated(InternalFrameEvent e) {
        }

        /**
         * Listens only to the visible property, whose new value is a Boolean. Hiding a frame
         * triggers the hide check, and showing one reveals both parents.
         */
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            boolean val = (Boolean) evt.getNewValue();
            if (!val) {
                maybeHide();
            } else {
                showParents();
            }
        }
    }
}
