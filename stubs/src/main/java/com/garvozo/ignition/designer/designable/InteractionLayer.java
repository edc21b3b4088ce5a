// Stand-in for the host platform: the transparent layer over a design panel that holds the
// designer's handles and in-place editors. It paints the highlights, the selection controls and the
// current tool's drag highlight (over the workspace's grid and the panel's guides, when they are
// shown), and hands the mouse and keys to the selection handles or the workspace's current tool.
// Drops on it go to the workspace: the target is the item it picks from those under the pointer.
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.designer.designable.highlights.IHighlight;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class InteractionLayer extends JPanel {
    /** How far, in pixels, the mouse must move with a button down before a drag starts. */
    private static final int DRAG_THRESHOLD = 3;

    /** The colour of the panel's guide lines. */
    public static final Color GUIDE_COLOR = new Color(0, 153, 255);

    private final List<IHighlight> highlights = new ArrayList<>();

    private Point pressPoint;
    private Point lastPoint;
    private boolean dragging;
    private IHandle dragHandle;
    private IHandle overHandle;

    public InteractionLayer() {
        super(null);
        setOpaque(false);
        setDoubleBuffered(false);
        setFocusable(true);
        MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                pressPoint = e.getPoint();
                lastPoint = e.getPoint();
                dragging = false;
                ISelectionControl controls = getSelectionControls();
                dragHandle = controls == null ? null : controls.findHandle(e.getPoint());
                if (dragHandle == null && tool() != null) {
                    tool().onPress(e.getPoint(), e.getModifiersEx());
                }
            }

            public void mouseDragged(MouseEvent e) {
                if (pressPoint == null) {
                    return;
                }
                if (!dragging && pressPoint.distance(e.getPoint()) < DRAG_THRESHOLD) {
                    return;
                }
                DesignPanel panel = getDesignPanel();
                double dx = panel == null ? 0 : panel.unzoom((double) (e.getX() - pressPoint.x));
                double dy = panel == null ? 0 : panel.unzoom((double) (e.getY() - pressPoint.y));
                Rectangle r = dragRect(pressPoint, e.getPoint());
                if (!dragging) {
                    dragging = true;
                    if (dragHandle != null) {
                        dragHandle.onDragStart(dx, dy, e.getModifiersEx());
                    } else if (tool() != null) {
                        tool().onDragStart(pressPoint, e.getPoint(), r, e.getModifiersEx());
                    }
                } else if (dragHandle != null) {
                    dragHandle.onDrag(dx, dy, e.getModifiersEx());
                } else if (tool() != null) {
                    tool().onDrag(pressPoint, e.getPoint(), r, e.getModifiersEx());
                }
                lastPoint = e.getPoint();
                repaint();
            }

            public void mouseReleased(MouseEvent e) {
                if (pressPoint == null) {
                    return;
                }
                if (dragging) {
                    DesignPanel panel = getDesignPanel();
                    double dx = panel == null ? 0 : panel.unzoom((double) (e.getX() - pressPoint.x));
                    double dy = panel == null ? 0 : panel.unzoom((double) (e.getY() - pressPoint.y));
                    if (dragHandle != null) {
                        dragHandle.onDragEnd(dx, dy, e.getModifiersEx());
                    } else if (tool() != null) {
                        tool().onDragEnd(pressPoint, e.getPoint(), dragRect(pressPoint, e.getPoint()), e.getModifiersEx());
                    }
                } else if (tool() != null && dragHandle == null) {
                    AbstractDesignableWorkspace ws = workspace(); // the tool's workspace
                    // a right click on an item of the selection keeps the selection for its menu
                    if (!SwingUtilities.isRightMouseButton(e) || !ws.getSelectedItems().contains(itemAt(ws, e.getPoint()))) {
                        tool().onClick(e.getPoint(), e.getModifiersEx());
                    }
                    if (e.getClickCount() == 2) {
                        ws.handleDoubleClick(e.getPoint());
                    }
                    // a right click shows the workspace's menu for the selection it made
                    JPopupMenu menu = SwingUtilities.isRightMouseButton(e) ? ws.getSelectionPopupMenu(ws.getSelectedItems()) : null;
                    if (menu != null) {
                        menu.show(InteractionLayer.this, e.getX(), e.getY());
                    }
                }
                pressPoint = null;
                dragging = false;
                dragHandle = null;
                repaint();
            }

            public void mouseMoved(MouseEvent e) {
                ISelectionControl controls = getSelectionControls();
                IHandle over = controls == null ? null : controls.findHandle(e.getPoint());
                if (over != overHandle) {
                    overHandle = over;
                    repaint();
                }
                if (over != null) {
                    setCursor(over.getCursor());
                } else if (tool() != null) {
                    tool().onMove(e.getPoint(), e.getModifiersEx());
                    setCursor(tool().getCursor(e.getPoint(), e.getModifiersEx()));
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        if (!GraphicsEnvironment.isHeadless()) {
            new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK, new Drops(), true);
        }
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (tool() != null) {
                    tool().onKeyEvent(e, true);
                }
            }

            public void keyReleased(KeyEvent e) {
                if (tool() != null) {
                    tool().onKeyEvent(e, false);
                }
            }
        });
    }

    /** Drops go to the workspace, on the target it chose while the drag was over the layer. */
    private class Drops extends DropTargetAdapter {
        private JComponent target;

        @Override
        public void dragEnter(DropTargetDragEvent e) {
            dragOver(e);
        }

        @Override
        public void dragOver(DropTargetDragEvent e) {
            DesignPanel panel = getDesignPanel();
            AbstractDesignableWorkspace ws = panel == null ? null : panel.getWorkspace();
            int action = ws == null ? DnDConstants.ACTION_NONE : ws.getAcceptableDropActions(e);
            target = action == DnDConstants.ACTION_NONE ? null : ws.findDropTarget(ws.getItemDelegate(panel.getDesignable())
                .findObjectsAt(panel.getDesignable(), panel.unzoom(e.getLocation())), e);
            if (target == null) {
                e.rejectDrag();
            } else {
                e.acceptDrag(action);
            }
        }

        @Override
        public void drop(DropTargetDropEvent e) {
            DesignPanel panel = getDesignPanel();
            if (target == null || panel == null) {
                e.rejectDrop();
                return;
            }
            e.acceptDrop(e.getDropAction());
            e.dropComplete(panel.getWorkspace().handleDrop(target, e));
            ((Component) panel.getDesignable()).validate(); // what the drop added is laid out before it paints
            target = null;
        }
    }

    private static Rectangle dragRect(Point a, Point b) {
        return new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(a.x - b.x), Math.abs(a.y - b.y));
    }

    /** In preview (not design time) the mouse goes through the layer to the design's components. */
    @Override
    public boolean contains(int x, int y) {
        AbstractDesignableWorkspace ws = workspace();
        return (ws == null || ws.isDesignTime()) && super.contains(x, y);
    }

    /** The design panel this layer lies over, or null. */
    public DesignPanel getDesignPanel() {
        return (DesignPanel) SwingUtilities.getAncestorOfClass(DesignPanel.class, this);
    }

    /** The workspace of the design panel this layer lies over, or null. */
    private AbstractDesignableWorkspace workspace() {
        DesignPanel panel = getDesignPanel();
        return panel == null ? null : panel.getWorkspace();
    }

    /** The innermost item at the point (zoomed), the one a click selects, or null. */
    private JComponent itemAt(AbstractDesignableWorkspace ws, Point p) {
        DesignPanel panel = getDesignPanel();
        List<JComponent> hits = ws.getItemDelegate(panel.getDesignable()).findObjectsAt(panel.getDesignable(), panel.unzoom(p));
        return hits.isEmpty() ? null : hits.get(0);
    }

    private IDesignTool tool() {
        AbstractDesignableWorkspace ws = workspace();
        return ws == null ? null : ws.getCurrentTool();
    }

    private ISelectionControl getSelectionControls() {
        DesignPanel panel = getDesignPanel();
        return panel == null || panel.getWorkspace() == null ? null : panel.getWorkspace().getSelectionControls(panel);
    }

    public void addHighlight(IHighlight highlight) {
        if (highlight != null && !highlights.contains(highlight)) {
            highlights.add(highlight);
        }
        repaint();
    }

    public void removeHighlight(IHighlight highlight) {
        highlights.remove(highlight);
        repaint();
    }

    /** The highlight changed; it is painted again. */
    public void updateHighlight(IHighlight highlight) {
        repaint();
    }

    public List<IHighlight> getHighlights() {
        return new ArrayList<>(highlights);
    }

    /**
     * The design panel paints the layer itself, after the design (see DesignPanel.paintChildren);
     * in preview (not design time) it isn't painted, as it doesn't take the mouse (see contains).
     */
    @Override
    public void paint(Graphics g) {
        DesignPanel panel = getDesignPanel();
        AbstractDesignableWorkspace ws = workspace();
        if ((panel == null || !panel.paintingDesign) && (ws == null || ws.isDesignTime())) {
            super.paint(g);
        }
    }

    /** The grid over the container, at the panel's zoom: a line every grid size, every major one in its colour. */
    private static void paintGrid(Graphics graphics, DesignPanel panel, IGridSettings grid) {
        if (grid == null || !grid.isGridVisible() || grid.getGridSize() <= 0 || !(panel.getDesignable() instanceof Component)) {
            return;
        }
        Dimension size = panel.zoom(((Component) panel.getDesignable()).getSize());
        Graphics g = graphics.create(0, 0, size.width + 1, size.height + 1);
        int major = Math.max(1, grid.getMajorGridSize());
        for (int i = 0, at = 0; at <= Math.max(size.width, size.height); at = panel.zoom(++i * grid.getGridSize())) {
            g.setColor(i % major == 0 ? grid.getMajorGridColor() : grid.getGridColor());
            g.drawLine(at, 0, at, size.height);
            g.drawLine(0, at, size.width, at);
        }
        g.dispose();
    }

    /** The panel's guides across the layer, at the panel's zoom, when the settings show them. */
    private void paintGuides(Graphics g, DesignPanel panel, IGridSettings grid) {
        if (grid == null || !grid.isGuidesVisible()) {
            return;
        }
        g.setColor(GUIDE_COLOR);
        for (Guide guide : panel.getGuides()) {
            int at = panel.zoom(guide.getPosition());
            if (guide.getOrientation() == Guide.HORIZONTAL) {
                g.drawLine(0, at, getWidth(), at);
            } else {
                g.drawLine(at, 0, at, getHeight());
            }
        }
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics;
        DesignPanel panel = getDesignPanel();
        AbstractDesignableWorkspace ws = panel == null ? null : panel.getWorkspace();
        if (ws != null) {
            paintGrid(g, panel, ws.getGridSettings());
            paintGuides(g, panel, ws.getGridSettings());
            ws.paintInteractionLayerLow(g, panel.getDesignable());
        }
        ISelectionControl controls = getSelectionControls();
        if (controls != null) {
            controls.paintBackground(g);
        }
        for (IHighlight h : highlights) {
            h.paint(panel, g);
        }
        if (tool() != null && tool().getDragHighlight() != null) {
            tool().getDragHighlight().paint(panel, g);
        }
        if (controls != null) {
            controls.paintHandles(g, overHandle, dragHandle);
        }
        if (ws != null) {
            ws.paintInteractionLayerHigh(g, panel.getDesignable());
        }
    }
}
