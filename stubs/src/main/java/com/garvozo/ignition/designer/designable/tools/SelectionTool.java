// Stand-in for the host platform: the tool that selects, moves and resizes items and arranges them
// (z-order, rotation, alignment). A click selects the item under the pointer, a drag on a selected
// item moves the selection, a drag elsewhere selects the items inside the dragged rectangle. Moves
// and alignments are reported to the delegate with the old bounds, which records them for undo.
package com.garvozo.ignition.designer.designable.tools;

import com.garvozo.factorypmi.designer.model.DesignerPrefs;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.IDesignTool;
import com.garvozo.ignition.designer.designable.ISelectionControl;
import com.garvozo.ignition.designer.designable.controls.AbstractSelectionControls;
import com.garvozo.ignition.designer.designable.controls.ScaleControls;
import com.garvozo.ignition.designer.designable.highlights.IHighlight;
import com.garvozo.ignition.designer.designable.highlights.RectangularHighlight;
import com.garvozo.ignition.designer.gui.DesignerToolbar;
import com.garvozo.vision.api.designer.VisionDesignerInterface;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

public class SelectionTool extends AbstractDesignTool implements IDesignTool.ToolbarInitializer {
    public static final Color SELECTION_COLOR_FILL = new Color(0, 120, 215, 40);

    private final Map<String, Action> namedActions = new LinkedHashMap<>();

    private List<JComponent> moving;
    private Map<JComponent, Rectangle2D> movingStart;
    private Rectangle rubberBand;
    private RectangularHighlight rubberBandHighlight;

    public SelectionTool() {
        namedAction("move to front", "Move to Front", items -> zOrder(items, Integer.MIN_VALUE));
        namedAction("move to back", "Move to Back", items -> zOrder(items, Integer.MAX_VALUE));
        namedAction("move forward", "Move Forward", items -> zOrder(items, -1));
        namedAction("move backward", "Move Backward", items -> zOrder(items, 1));
        namedAction("rotate right", "Rotate Right", items -> rotate(items, Math.PI / 2));
        namedAction("rotate left", "Rotate Left", items -> rotate(items, -Math.PI / 2));
        namedAction("align left", "Align Left Edges", items -> align(items, (b, r) -> new Point2D.Double(b.getMinX(), r.getY())));
        namedAction("align right", "Align Right Edges", items -> align(items, (b, r) -> new Point2D.Double(b.getMaxX() - r.getWidth(), r.getY())));
        namedAction("align top", "Align Top Edges", items -> align(items, (b, r) -> new Point2D.Double(r.getX(), b.getMinY())));
        namedAction("align bottom", "Align Bottom Edges", items -> align(items, (b, r) -> new Point2D.Double(r.getX(), b.getMaxY() - r.getHeight())));
        namedAction("align centersh", "Align Centers Horizontally", items -> align(items, (b, r) -> new Point2D.Double(b.getCenterX() - r.getWidth() / 2, r.getY())));
        namedAction("align centersv", "Align Centers Vertically", items -> align(items, (b, r) -> new Point2D.Double(r.getX(), b.getCenterY() - r.getHeight() / 2)));
        namedAction("align center horizontal", "Center Horizontally in Parent", items -> centerInParent(items, true));
        namedAction("align center vertical", "Center Vertically in Parent", items -> centerInParent(items, false));
        namedAction("align as row", "Align as Row", items -> distribute(items, true, false));
        namedAction("align as row - normalize", "Align as Row, Same Size", items -> distribute(items, true, true));
        namedAction("align as stack", "Align as Stack", items -> distribute(items, false, false));
        namedAction("align as stack - normalize", "Align as Stack, Same Size", items -> distribute(items, false, true));
    }

    /** An arranging action, looked up by its name and shown with its text (and an icon of the name). */
    private void namedAction(String name, String text, Consumer<List<JComponent>> body) {
        namedActions.put(name, new AbstractAction(text, VectorIcons.get(name.replace(' ', '-'))) {
            {
                putValue(SHORT_DESCRIPTION, text);
            }

            public void actionPerformed(ActionEvent e) {
                if (workspace != null && workspace.getSelectedItemsCount() > 0) {
                    body.accept(new ArrayList<>(workspace.getSelectedItems()));
                }
            }
        });
    }

    /** The tool's arranging action of that name, or null. */
    public Action getAction(String name) {
        return namedActions.get(name);
    }

    @Override
    public IDesignTool.ToolbarInitializer getToolbarInitializer() {
        return this;
    }

    public void initializeToolbar(DesignerToolbar toolbar) {
        addZOrderActions(toolbar);
        toolbar.addSeparator();
        addAlignmentActions(toolbar);
    }

    protected void addZOrderActions(DesignerToolbar toolbar) {
        for (String name : new String[]{"move to front", "move to back", "move forward", "move backward"}) {
            toolbar.add(getAction(name));
        }
    }

    protected void addAlignmentActions(DesignerToolbar toolbar) {
        for (String name : new String[]{"align left", "align right", "align top", "align bottom",
            "align centersh", "align centersv", "align as row", "align as stack"}) {
            toolbar.add(getAction(name));
        }
    }

    @Override
    public boolean isRelevantFor(JComponent component) {
        return true;
    }

    @Override
    public ISelectionControl newSelectionControl() {
        if (workspace == null || workspace.getSelectedItemsCount() == 0) {
            return null;
        }
        return newScaleControl();
    }

    protected ISelectionControl newScaleControl() {
        return new ScaleControls();
    }

    @Override
    public IHighlight getDragHighlight() {
        return rubberBandHighlight;
    }

    @Override
    public void onClick(Point point, int modifiers) {
        onClickAlterSelection(point, modifiers);
    }

    @Override
    public void onDragStart(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {
        DesignableDelegate delegate = workspace.getItemDelegate(designable);
        List<JComponent> hits = delegate.findObjectsAt(designable, panel.unzoom(startPoint));
        JComponent hit = hits.isEmpty() ? null : hits.get(0);
        if (hit != null && !workspace.getSelectedItems().contains(hit)) {
            workspace.setSelectedItems(new JComponent[]{hit});
        }
        if (hit != null && delegate.isMovable(hit) && !delegate.isLocked(hit)) {
            moving = new ArrayList<>();
            movingStart = new LinkedHashMap<>();
            for (JComponent item : workspace.getSelectedItems()) {
                if (delegate.isMovable(item) && !delegate.isLocked(item)) {
                    moving.add(item);
                    movingStart.put(item, delegate.getBounds(item, delegate.getOffsettingParent(item), null));
                }
            }
        } else {
            rubberBand = new Rectangle(r);
            rubberBandHighlight = new RectangularHighlight(rubberBand, false, new Color(0, 120, 215), new BasicStroke(1f));
            panel.getInteractionLayer().addHighlight(rubberBandHighlight);
        }
    }

    @Override
    public void onDrag(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {
        if (moving != null) {
            DesignableDelegate delegate = workspace.getItemDelegate(designable);
            Point2D start = panel.unzoom((Point2D) startPoint);
            Point2D last = panel.unzoom((Point2D) lastPoint);
            double dx = last.getX() - start.getX();
            double dy = last.getY() - start.getY();
            for (JComponent item : moving) {
                Rectangle2D b = movingStart.get(item);
                double x = panel.snapPoint(b.getX() + dx, 'x');
                double y = panel.snapPoint(b.getY() + dy, 'y');
                delegate.moveObject(item, new Point2D.Double(x, y));
            }
            panel.getInteractionLayer().repaint();
        } else if (rubberBand != null) {
            rubberBand.setBounds(r);
            rubberBandHighlight.setRectangle(rubberBand);
            panel.getInteractionLayer().updateHighlight(rubberBandHighlight);
        }
    }

    @Override
    public void onDragEnd(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {
        DesignableDelegate delegate = workspace.getItemDelegate(designable);
        if (moving != null) {
            if (!moving.isEmpty()) {
                delegate.notifyObjectsMoved(moving, movingStart);
            }
            moving = null;
            movingStart = null;
        } else if (rubberBand != null) {
            panel.getInteractionLayer().removeHighlight(rubberBandHighlight);
            Rectangle2D area = panel.unzoom(r);
            List<JComponent> inside = new ArrayList<>();
            collectInside(delegate, (JComponent) designable, area, inside);
            boolean add = (modifiers & (InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK)) != 0;
            if (add) {
                for (JComponent c : workspace.getSelectedItems()) {
                    if (!inside.contains(c)) {
                        inside.add(c);
                    }
                }
            }
            workspace.setSelectedItems(inside);
            rubberBand = null;
            rubberBandHighlight = null;
        }
    }

    private void collectInside(DesignableDelegate delegate, JComponent container, Rectangle2D area, List<JComponent> out) {
        java.util.Iterator<? extends JComponent> it = delegate.findChildren(container);
        while (it != null && it.hasNext()) {
            JComponent child = it.next();
            Rectangle2D b = delegate.getBounds(child, panel.getInteractionLayer(), null);
            if (area.contains(b)) {
                out.add(child);
            } else if (delegate.isContainer(child)) {
                collectInside(delegate, child, area, out);
            }
        }
    }

    /**
     * Arrow keys nudge the selection by the project's nudge distance, the alt-nudge distance with
     * Shift (the Vision module's designer preferences, set on its window editing property page).
     */
    @Override
    public void onKeyEvent(KeyEvent e, boolean pressed) {
        if (!pressed || workspace == null) {
            return;
        }
        VisionDesignerInterface vision = (VisionDesignerInterface) workspace.getDesignerContext().getModule("com.garvozo.vision");
        int step = vision.getCurrentPrefs().getInt(e.isShiftDown() ? DesignerPrefs.ALT_NUDGE_DIST : DesignerPrefs.NUDGE_DIST);
        int dx = 0, dy = 0;
        switch (e.getKeyCode()) {
            case KeyEvent.VK_LEFT -> dx = -step;
            case KeyEvent.VK_RIGHT -> dx = step;
            case KeyEvent.VK_UP -> dy = -step;
            case KeyEvent.VK_DOWN -> dy = step;
            default -> {
                return;
            }
        }
        DesignableDelegate delegate = workspace.getItemDelegate(designable);
        Map<JComponent, Rectangle2D> old = new LinkedHashMap<>();
        List<JComponent> items = new ArrayList<>();
        for (JComponent item : workspace.getSelectedItems()) {
            if (delegate.isMovable(item) && !delegate.isLocked(item)) {
                Rectangle2D b = delegate.getBounds(item, delegate.getOffsettingParent(item), null);
                old.put(item, b);
                items.add(item);
                delegate.moveObject(item, new Point2D.Double(b.getX() + dx, b.getY() + dy));
            }
        }
        if (!items.isEmpty()) {
            delegate.notifyObjectsMoved(items, old);
            e.consume(); // the design view's scroll pane doesn't scroll on it too
        }
    }

    // ---- arranging ----

    private DesignableDelegate delegate() {
        return workspace.getItemDelegate(designable != null ? designable : workspace.getSelectedContainer());
    }

    /**
     * Integer.MIN_VALUE brings each item to the front, MAX_VALUE sends it to the back, -1 and 1
     * move it one step forward or backward.
     */
    private void zOrder(List<JComponent> items, int how) {
        DesignableDelegate delegate = delegate();
        for (JComponent item : items) {
            JComponent parent = delegate.getParent(item);
            if (parent == null) {
                continue;
            }
            int index = parent.getComponentZOrder(item);
            int last = parent.getComponentCount() - 1;
            int target = how == Integer.MIN_VALUE ? 0 : how == Integer.MAX_VALUE ? last
                : Math.max(0, Math.min(last, index + how));
            delegate.setZOrderPosition(item, target);
        }
    }

    private void rotate(List<JComponent> items, double angle) {
        DesignableDelegate delegate = delegate();
        for (JComponent item : items) {
            if (delegate.isRotateCapable(item)) {
                // the item's anchor is relative to its bounds (0.5, 0.5: its centre)
                Point2D rel = delegate.getRotationAnchor(item);
                Rectangle2D b = delegate.getBounds(item, delegate.getOffsettingParent(item), null);
                Point2D anchor = new Point2D.Double(b.getX() + rel.getX() * b.getWidth(), b.getY() + rel.getY() * b.getHeight());
                delegate.rotateObject(item, angle, anchor);
                delegate.notifyObjectsRotated(List.of(item), angle, anchor);
            }
        }
    }

    private interface Placer {
        /** The new top-left (layer coordinates) of an item with bounds r in the selection bounds b. */
        Point2D place(Rectangle2D b, Rectangle2D r);
    }

    private void align(List<JComponent> items, Placer placer) {
        DesignableDelegate delegate = delegate();
        Rectangle2D bounds = AbstractSelectionControls.getBoundingRect(panel(), delegate, items, null);
        Map<JComponent, Rectangle2D> old = new LinkedHashMap<>();
        for (JComponent item : items) {
            if (!delegate.isMovable(item)) {
                continue;
            }
            Rectangle2D layer = delegate.getBounds(item, panel().getInteractionLayer(), null);
            Rectangle2D local = delegate.getBounds(item, delegate.getOffsettingParent(item), null);
            Point2D p = placer.place(bounds, layer);
            old.put(item, local);
            delegate.moveObject(item, new Point2D.Double(p.getX() - (layer.getX() - local.getX()),
                p.getY() - (layer.getY() - local.getY())));
        }
        if (!old.isEmpty()) {
            delegate.notifyObjectsMoved(new ArrayList<>(old.keySet()), old);
        }
    }

    private void centerInParent(List<JComponent> items, boolean horizontal) {
        DesignableDelegate delegate = delegate();
        Map<JComponent, Rectangle2D> old = new LinkedHashMap<>();
        for (JComponent item : items) {
            JComponent parent = delegate.getOffsettingParent(item);
            if (parent == null || !delegate.isMovable(item)) {
                continue;
            }
            Rectangle2D local = delegate.getBounds(item, parent, null);
            old.put(item, local);
            double x = horizontal ? (parent.getWidth() - local.getWidth()) / 2 : local.getX();
            double y = horizontal ? local.getY() : (parent.getHeight() - local.getHeight()) / 2;
            delegate.moveObject(item, new Point2D.Double(x, y));
        }
        if (!old.isEmpty()) {
            delegate.notifyObjectsMoved(new ArrayList<>(old.keySet()), old);
        }
    }

    /**
     * Lines the items up left to right (row) or top to bottom (stack), with the spacing they had on
     * average; normalize also makes them all the size of the first item.
     */
    private void distribute(List<JComponent> items, boolean row, boolean normalize) {
        DesignableDelegate delegate = delegate();
        List<JComponent> movable = new ArrayList<>();
        for (JComponent item : items) {
            if (delegate.isMovable(item)) {
                movable.add(item);
            }
        }
        if (movable.size() < 2) {
            return;
        }
        Map<JComponent, Rectangle2D> local = new LinkedHashMap<>();
        for (JComponent item : movable) {
            local.put(item, delegate.getBounds(item, delegate.getOffsettingParent(item), null));
        }
        movable.sort(Comparator.comparingDouble(c -> row ? local.get(c).getX() : local.get(c).getY()));
        Rectangle2D first = local.get(movable.get(0));
        Rectangle2D lastR = local.get(movable.get(movable.size() - 1));
        double total = 0;
        for (JComponent item : movable) {
            total += row ? local.get(item).getWidth() : local.get(item).getHeight();
        }
        double span = row ? lastR.getMaxX() - first.getX() : lastR.getMaxY() - first.getY();
        double gap = (span - total) / (movable.size() - 1);
        double pos = row ? first.getX() : first.getY();
        for (JComponent item : movable) {
            Rectangle2D b = local.get(item);
            double w = normalize ? first.getWidth() : b.getWidth();
            double h = normalize ? first.getHeight() : b.getHeight();
            Rectangle2D nb = row
                ? new Rectangle2D.Double(pos, b.getY(), w, h)
                : new Rectangle2D.Double(b.getX(), pos, w, h);
            delegate.scaleObject(item, nb);
            pos += (row ? w : h) + gap;
        }
        delegate.notifyObjectsMoved(movable, local);
    }

    private com.garvozo.ignition.designer.designable.DesignPanel panel() {
        return panel != null ? panel : workspace.getSelectedDesignPanel();
    }
}
