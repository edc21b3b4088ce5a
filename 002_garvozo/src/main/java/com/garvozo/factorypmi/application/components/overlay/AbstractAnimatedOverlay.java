/*
 * Tracks the set of components that show an overlay and ties the animation's lifetime to it. The
 * animation starts when the first component is added and stops when the last one is removed or all
 * are cleared.
 */
package com.garvozo.factorypmi.application.components.overlay;

import java.util.HashSet;

import javax.swing.JComponent;

public abstract class AbstractAnimatedOverlay implements Overlay {
    /**
     * Because this is a set, adding the same component twice counts once and cannot start the
     * animation a second time.
     */
    protected HashSet<JComponent> comps = new HashSet<JComponent>();

    protected abstract void stopAnimation();
    protected abstract void startAnimation();

    public void addComponent(JComponent comp) {
        int size = comps.size();
        comps.add(comp);
        // Starts only on the 0 to 1 transition, so re-adding a component already present changes
        // nothing.
        if (size == 0 && comps.size() == 1) {
            startAnimation();
        }
    }

    public void removeAllComponents() {
        int size = comps.size();
        comps.clear();

        if (size > 0) {
            stopAnimation();
        }
    }

    public void removeComponent(JComponent comp) {
        int size = comps.size();
        comps.remove(comp);

        // Removing a component that is absent leaves the size unchanged and does not stop the
        // animation.
        if (size == 1 && comps.size() == 0) {
            stopAnimation();
        }
    }

    protected void repaintAllComponents() {
        for (JComponent comp : comps) {
            comp.repaint();
        }
    }

}
