// Stand-in for the host platform: orders items by their z-order index within their parents.
package com.garvozo.ignition.designer.designable.tools;

import com.garvozo.ignition.designer.designable.DesignableDelegate;

import java.awt.Container;
import java.util.Comparator;

import javax.swing.JComponent;

public class ZOrderComparator implements Comparator<JComponent> {
    private final DesignableDelegate delegate;
    private final boolean backToFront;

    /**
     * @param backToFront true to order the back-most item first (the highest index first), false
     *                    to order the front-most first
     */
    public ZOrderComparator(DesignableDelegate delegate, boolean backToFront) {
        this.delegate = delegate;
        this.backToFront = backToFront;
    }

    public int compare(JComponent a, JComponent b) {
        int za = index(a);
        int zb = index(b);
        return backToFront ? Integer.compare(zb, za) : Integer.compare(za, zb);
    }

    private int index(JComponent c) {
        Container parent = delegate == null ? c.getParent() : delegate.getParent(c);
        if (parent == null) {
            parent = c.getParent();
        }
        return parent == null ? 0 : parent.getComponentZOrder(c);
    }
}
