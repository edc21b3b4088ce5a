// Stand-in for the host platform: selection controls made of handles around the selection. The
// selection's bounds are measured on the interaction layer (unzoomed); insets leave room around
// them for the handles.
package com.garvozo.ignition.designer.designable.controls;

import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.IHandle;
import com.garvozo.ignition.designer.designable.ISelectionControl;
import com.garvozo.ignition.designer.designable.ShapePaint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public abstract class AbstractSelectionControls implements ISelectionControl {
    public static final ShapePaint DEFAULT_PAINT = new ShapePaint(Color.WHITE, Color.BLACK);
    public static final ShapePaint DEFAULT_HOVER_PAINT = new ShapePaint(Color.YELLOW, Color.BLACK);

    protected DesignPanel panel;
    protected DesignableContainer container;
    protected DesignableDelegate delegate;
    protected List<JComponent> selection;
    protected List<IHandle> handles = new ArrayList<>();
    protected Insets insets = new Insets(0, 0, 0, 0);

    public void initialize(DesignPanel panel, DesignableContainer container, DesignableDelegate delegate, List<JComponent> selection) {
        this.panel = panel;
        this.container = container;
        this.delegate = delegate;
        this.selection = selection;
        handles.clear();
    }

    public void uninstall() {
        handles.clear();
    }

    public IHandle findHandle(Point point) {
        for (int i = handles.size() - 1; i >= 0; i--) {
            if (handles.get(i).contains(point)) {
                return handles.get(i);
            }
        }
        return null;
    }

    public void paintBackground(Graphics2D g) {
        if (selection == null || panel == null) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            float zoom = panel.getZoom() / 100f;
            g2.scale(zoom, zoom);
            g2.setColor(Color.GRAY);
            g2.setStroke(new BasicStroke(1f / zoom));
            for (JComponent item : selection) {
                g2.draw(delegate.getBounds(item, panel.getInteractionLayer(), null));
            }
        } finally {
            g2.dispose();
        }
    }

    public void paintHandles(Graphics2D g, IHandle mouseOver, IHandle dragging) {
        for (IHandle h : handles) {
            h.paintHandle(g, h == mouseOver, h == dragging);
        }
    }

    /** The bounds of the whole selection on the interaction layer, widened by the insets. */
    protected Rectangle2D selectionRect() {
        Rectangle2D r = getBoundingRect(panel, delegate, selection, null);
        if (r != null) {
            r.setRect(r.getX() - insets.left, r.getY() - insets.top,
                r.getWidth() + insets.left + insets.right, r.getHeight() + insets.top + insets.bottom);
        }
        return r;
    }

    /**
     * The union of the items' bounds on the panel's interaction layer (unzoomed), written into dest
     * when it isn't null; null for no items.
     */
    public static Rectangle2D getBoundingRect(DesignPanel panel, DesignableDelegate delegate, List<JComponent> items, Rectangle2D dest) {
        Rectangle2D union = null;
        if (items != null) {
            for (JComponent item : items) {
                Rectangle2D r = delegate.getBounds(item, panel.getInteractionLayer(), null);
                if (union == null) {
                    union = new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());
                } else {
                    union.add(r);
                }
            }
        }
        if (union == null) {
            return null;
        }
        if (dest == null) {
            return union;
        }
        dest.setRect(union);
        return dest;
    }
}
