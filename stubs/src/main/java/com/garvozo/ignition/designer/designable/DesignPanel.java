// Stand-in for the host platform: the panel showing one designable container at a zoom level
// (percent), with an interaction layer on top (painted again over any part of the design that
// repaints). The container and the layer sit at the origin of a canvas that scrolls in the panel,
// as large as the zoomed container, on the workspace's editor background and editor paint; the
// container is drawn scaled by the zoom; points given to the tools are zoomed layer coordinates,
// the design itself is unzoomed. Snapping uses the workspace's grid settings and the panel's guides.
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.designable.DesignableContainer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class DesignPanel extends JPanel {
    private static final int[] ZOOM_STEPS = {10, 25, 50, 75, 100, 125, 150, 200, 300, 400, 800};
    /** How close, in unzoomed pixels, a value must be to a guide to snap to it. */
    private static final double GUIDE_SNAP_DISTANCE = 4;

    private final InteractionLayer interactionLayer = new InteractionLayer();
    private final Canvas canvas = new Canvas();
    private int zoom = 100;
    private AbstractDesignableWorkspace workspace;
    private DesignableContainer designable;
    private final List<Guide> guides = new ArrayList<>();
    /** While the design is painted scaled; the interaction layer sits that pass out. */
    boolean paintingDesign;

    public DesignPanel() {
        super(new BorderLayout());
        canvas.add(interactionLayer);
        JScrollPane scroll = new JScrollPane(canvas);
        scroll.setBorder(null);
        scroll.getVerticalScrollBar().setUnitIncrement(16);
        scroll.getHorizontalScrollBar().setUnitIncrement(16);
        add(scroll);
    }

    public DesignPanel(AbstractDesignableWorkspace workspace, DesignableContainer designable) {
        this();
        this.workspace = workspace;
        this.designable = designable;
        if (designable instanceof Component) {
            Component c = (Component) designable;
            canvas.add(c);
            c.setLocation(0, 0);
            c.validate();
            c.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    canvas.revalidate();
                }
            });
        }
    }

    /** The container and the layer over it, as large as the zoomed container (or the view). */
    private class Canvas extends JPanel {
        Canvas() {
            super(null);
        }

        @Override
        public Dimension getPreferredSize() {
            return designable instanceof Component ? zoom(((Component) designable).getSize()) : super.getPreferredSize();
        }

        @Override
        public void doLayout() {
            interactionLayer.setBounds(0, 0, getWidth(), getHeight());
            if (designable instanceof Component) {
                ((Component) designable).setLocation(0, 0);
            }
        }

        /** The workspace's editor background, and its editor paint (which zooms itself). */
        @Override
        protected void paintComponent(Graphics g) {
            if (workspace == null) {
                super.paintComponent(g);
                return;
            }
            g.setColor(workspace.getEditorBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            Graphics editor = g.create();
            try {
                workspace.onEditorPaint(DesignPanel.this, editor);
            } finally {
                editor.dispose();
            }
        }

        /** The interaction layer lies over the design, so what repaints the design repaints it too. */
        @Override
        public boolean isOptimizedDrawingEnabled() {
            return false;
        }

        /** The design is drawn scaled by the zoom, the interaction layer over it unscaled. */
        @Override
        protected void paintChildren(Graphics g) {
            Graphics2D design = (Graphics2D) g.create();
            try {
                design.scale(zoom / 100.0, zoom / 100.0);
                paintingDesign = true;
                super.paintChildren(design);
            } finally {
                paintingDesign = false;
                design.dispose();
            }
            Graphics layer = g.create();
            try {
                interactionLayer.paint(layer);
            } finally {
                layer.dispose();
            }
        }

        /** Repaints in the design start here; their areas are unzoomed, so the zoomed area is painted too. */
        @Override
        public boolean isPaintingOrigin() {
            return true;
        }

        @Override
        public void paintImmediately(int x, int y, int w, int h) {
            Rectangle r = new Rectangle(x, y, w, h);
            r.add(zoom(r).getBounds());
            super.paintImmediately(r.x, r.y, r.width, r.height);
        }
    }

    public AbstractDesignableWorkspace getWorkspace() {
        return workspace;
    }

    public DesignableContainer getDesignable() {
        return designable;
    }

    public void zoomIn() {
        for (int step : ZOOM_STEPS) {
            if (step > zoom) {
                setZoom(step);
                return;
            }
        }
    }

    public void zoomOut() {
        for (int i = ZOOM_STEPS.length - 1; i >= 0; i--) {
            if (ZOOM_STEPS[i] < zoom) {
                setZoom(ZOOM_STEPS[i]);
                return;
            }
        }
    }

    public int zoom(int v) {
        return (int) Math.round(v * zoom / 100.0);
    }

    public double zoom(double v) {
        return v * zoom / 100.0;
    }

    public Dimension zoom(Dimension d) {
        return new Dimension(zoom(d.width), zoom(d.height));
    }

    public Rectangle2D zoom(Rectangle2D r) {
        return new Rectangle2D.Double(zoom(r.getX()), zoom(r.getY()), zoom(r.getWidth()), zoom(r.getHeight()));
    }

    public int unzoom(int v) {
        return (int) Math.round(v * 100.0 / zoom);
    }

    public double unzoom(double v) {
        return v * 100.0 / zoom;
    }

    public Rectangle2D unzoom(Rectangle r) {
        return unzoom((Rectangle2D) r);
    }

    public Rectangle2D unzoom(Rectangle2D r) {
        return new Rectangle2D.Double(unzoom(r.getX()), unzoom(r.getY()), unzoom(r.getWidth()), unzoom(r.getHeight()));
    }

    public void addGuide(Guide guide) {
        guides.add(guide);
        interactionLayer.repaint();
    }

    public void removeGuide(Guide guide) {
        guides.remove(guide);
        interactionLayer.repaint();
    }

    public List<Guide> getGuides() {
        return guides;
    }

    /**
     * Snaps an unzoomed value on the axis ('x' or 'y') to a guide nearby, else to the grid, when
     * the workspace's settings ask for it.
     */
    public double snapPoint(double value, char axis) {
        IGridSettings grid = workspace == null ? null : workspace.getGridSettings();
        if (grid == null) {
            return value;
        }
        if (grid.isSnapToGuides()) {
            int orientation = axis == 'x' ? Guide.VERTICAL : Guide.HORIZONTAL;
            for (Guide g : guides) {
                if (g.getOrientation() == orientation && Math.abs(g.getPosition() - value) <= GUIDE_SNAP_DISTANCE) {
                    return g.getPosition();
                }
            }
        }
        if (grid.isSnapToGrid() && grid.getGridSize() > 0) {
            return Math.round(value / grid.getGridSize()) * (double) grid.getGridSize();
        }
        return value;
    }

    /** Snaps the point (unzoomed) in place. */
    public void snapPoint(Point2D p) {
        p.setLocation(snapPoint(p.getX(), 'x'), snapPoint(p.getY(), 'y'));
    }

    /**
     * Snaps the rectangle in place: its top-left, and with mode 1 also its bottom-right (mode 0
     * keeps the size).
     */
    public void snapRectangle(Rectangle2D r, int mode) {
        double x = snapPoint(r.getX(), 'x');
        double y = snapPoint(r.getY(), 'y');
        double w = r.getWidth();
        double h = r.getHeight();
        if (mode == 1) {
            w = snapPoint(r.getMaxX(), 'x') - x;
            h = snapPoint(r.getMaxY(), 'y') - y;
        }
        r.setRect(x, y, w, h);
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        int old = this.zoom;
        this.zoom = zoom;
        firePropertyChange("zoom", old, zoom);
        canvas.revalidate();
        repaint();
    }

    public InteractionLayer getInteractionLayer() {
        return interactionLayer;
    }

    /**
     * A point in panel coordinates, in the container's unzoomed coordinates.
     */
    public Point unzoom(Point p) {
        return new Point((int) Math.round(p.x * 100.0 / zoom), (int) Math.round(p.y * 100.0 / zoom));
    }

    /** A point in the container's unzoomed coordinates, in panel coordinates. */
    public Point zoom(Point p) {
        return new Point((int) Math.round(p.x * zoom / 100.0), (int) Math.round(p.y * zoom / 100.0));
    }

    public Point2D unzoom(Point2D p) {
        return new Point2D.Double(p.getX() * 100.0 / zoom, p.getY() * 100.0 / zoom);
    }
}
