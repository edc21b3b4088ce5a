package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.highlights.IHighlight;
import com.google.common.base.Optional;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * Dashed outline around the group that is expanded for editing (its members can be selected on
 * their own while it is). It follows the group's bounds each time it is painted.
 */
class ExpandedGroupHighlight implements IHighlight {
    private static final Color COLOR = new Color(0, 120, 215);
    private static final BasicStroke DASHED =
        new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{4f, 4f}, 0f);

    private final WindowWorkspace workspace;
    private final JComponent group;
    /**
     * This is non-null only between install and uninstall. getRectangle and paint check it before
     * using the panel.
     */
    private DesignPanel panel;

    ExpandedGroupHighlight(WindowWorkspace workspace, JComponent group) {
        this.workspace = workspace;
        this.group = group;
    }

    public JComponent getGroup() {
        return group;
    }

    /** Shows the outline on the selected design panel. */
    void install() {
        panel = workspace.getSelectedDesignPanel();
        if (panel != null) {
            panel.getInteractionLayer().addHighlight(this);
        }
    }

    void uninstall() {
        if (panel != null) {
            panel.getInteractionLayer().removeHighlight(this);
            panel = null;
        }
    }

    /** The group's bounds on the interaction layer, unzoomed, one pixel outside the group. */
    private Rectangle2D groupBounds() {
        Rectangle2D r = workspace.getItemDelegate(workspace.getSelectedContainer())
            .getBounds(group, panel.getInteractionLayer(), null);
        // Grown by one pixel on every side: a group at (10,10,50,20) is outlined at (9,9,52,22),
        // so the dashes sit just outside the group's edge.
        r.setRect(r.getX() - 1, r.getY() - 1, r.getWidth() + 2, r.getHeight() + 2);
        return r;
    }

    public Rectangle getRectangle() {
        return panel == null ? new Rectangle() : groupBounds().getBounds();
    }

    /**
     * The bounds are kept unzoomed, and paint zooms them itself.
     */
    public boolean isZoomed() {
        return true;
    }

    public void paint(DesignPanel designPanel, Graphics2D g) {
        if (panel == null) {
            return;
        }
        Rectangle2D r = designPanel.zoom(groupBounds());
        // Drawing on a copy keeps the colour and stroke from carrying over to whatever paints
        // next.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setColor(COLOR);
            g2.setStroke(DASHED);
            g2.draw(r);
        } finally {
            g2.dispose();
        }
    }

    public Optional<String> getTooltip() {
        return Optional.of(group.getName());
    }
}
