/*
 * Shows a docking frame with three collapsible sections: fill paint, stroke paint and stroke
 * style. Each section holds an editor bound to a model that follows the workspace's current
 * selection. Each model registers its own selection listener on the workspace and keeps the
 * selected components that are Paintable. It reads the value from the first of them, writes edits
 * to all of them, and fires a change event after each selection change or effective edit. The two
 * paint models also switch the workspace between the gradient tool and the selection tool,
 * depending on whether the new paint is a gradient.
 */
package com.garvozo.factorypmi.designer.workspace.color;

import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.client.util.gui.paints.RelativeLinearGradientPaint;
import com.garvozo.ignition.client.util.gui.paints.RelativeRadialGradientPaint;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.AbstractChangeable;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceAdapter;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.vision.api.client.components.shapes.Paintable;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.pane.CollapsiblePanes;

import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * The designer docking pane used for controlling the fill and stroke styles on vector shapes.
 */
public class FillAndStrokePane extends DockableFrame implements ResourceWorkspaceFrame {

    /**
     * Key passed to the docking frame's constructor to identify this frame.
     */
    public static final String DOCKING_KEY = "Fill-and-Stroke";

    WindowWorkspace workspace;

    /**
     * The workspace is stored before initComponents runs because the models built there register
     * listeners on it.
     */
    public FillAndStrokePane(WindowWorkspace workspace) {
        super(DOCKING_KEY, IconUtil.getIcon("paint_brush2"));
        this.workspace = workspace;
        // Bounds used when the frame is floated: 300 by 400 pixels at (200, 100).
        setUndockedBounds(new Rectangle(200, 100, 300, 400));
        initComponents();
    }

    protected void initComponents() {
        CollapsiblePane fillPane = new CollapsiblePane(BundleUtil.get().getString("fpmi.FillAndStroke.Fill.Name"));
        fillPane.setName(BundleUtil.get().getString("fpmi.FillAndStroke.Fill.Name"));

        // The anonymous subclass chooses the fill property. The stroke section below uses the same
        // model class with the stroke getter and setter, so both share the selection tracking and
        // tool switching.
        PaintEditor fillPaintPanel = new PaintEditor(new SelectionPaintModel(workspace) {
            @Override
            protected Paint get(Paintable i) {
                return i.getFillPaint();
            }

            @Override
            protected void set(Paintable i, Paint p) {
                i.setFillPaint(p);
            }
        });
        fillPane.setContentPane(new JScrollPane(fillPaintPanel));
        fillPane.setStyle(3);

        CollapsiblePane strokePane = new CollapsiblePane(BundleUtil.get().getString("fpmi.FillAndStroke.Stroke.Name"));
        strokePane.setName(BundleUtil.get().getString("fpmi.FillAndStroke.Stroke.Name"));

        PaintEditor strokePaintPanel = new PaintEditor(new SelectionPaintModel(workspace) {
            @Override
            protected Paint get(Paintable i) {
                return i.getStrokePaint();
            }

            @Override
            protected void set(Paintable i, Paint p) {
                i.setStrokePaint(p);
            }
        });
        strokePane.setContentPane(new JScrollPane(strokePaintPanel));
        strokePane.setStyle(3);
        // Only the fill section starts expanded; stroke paint and stroke style start collapsed.
        strokePane.collapse(true);

        CollapsiblePane strokeStylePane = new CollapsiblePane(BundleUtil.get().getString("fpmi.FillAndStroke.Style.Name"));
        strokeStylePane.setName(BundleUtil.get().getString("fpmi.FillAndStroke.Style.Name"));

        StrokeEditor strokeStylePanel = new StrokeEditor(new SelectionStrokeModel(workspace));
        strokeStylePane.setContentPane(new JScrollPane(strokeStylePanel));
        strokeStylePane.setStyle(3);
        strokeStylePane.collapse(true);

        CollapsiblePanes panes = new CollapsiblePanes();
        panes.setGap(0);
        panes.add(fillPane);
        panes.add(strokePane);
        panes.add(strokeStylePane);
        panes.addExpansion();
        panes.setBorder(new EmptyBorder(6, 6, 6, 0)); // TODO Is there some utility we can use when getting stylized padding?
        setContentPane(panes);
    }

    public boolean isInitiallyVisible() {
        return true;
    }

    /**
     * Paint model over the current selection; subclasses choose which paint property of a
     * Paintable is read and written.
     */
    private abstract static class SelectionPaintModel extends AbstractChangeable implements PaintModel {
        private List<Paintable> paintableItems = new ArrayList<Paintable>();
        private WindowWorkspace workspace;

        /**
         * Each instance adds its own listener, so the fill and stroke models track the selection
         * independently.
         */
        public SelectionPaintModel(WindowWorkspace ws) {
            this.workspace = ws;
            ws.addDesignableWorkspaceListener(new SelectionListener());
        }

        @Override
        public boolean isEnabled() {
            // True only when the selection is non-empty and every selected component is Paintable,
            // because the listener empties the list otherwise.
            return paintableItems.size() > 0;
        }

        @Override
        public Paint getPaint() {
            // Reads the first selected item only, so a selection with differing paints shows the
            // first one's paint.
            if (paintableItems.size() > 0) {
                return get(paintableItems.get(0));
            } else {
                return null;
            }
        }

        protected abstract Paint get(Paintable i);

        protected abstract void set(Paintable i, Paint p);

        @Override
        public void setPaint(Paint paint) {
            // Compared against the first item's paint; when equal, nothing is written, no event
            // fires and the tool is left alone.
            Paint oldPaint = getPaint();
            if (!TypeUtilities.equals(oldPaint, paint)) {
                for (Paintable i : paintableItems) {
                    set(i, paint);
                }
                fireStateChanged();
                // Gradient paint selects the gradient tool unless it is already current. A
                // non-gradient paint, null included, while the gradient tool is active returns to
                // the selection tool. Any other case leaves the tool unchanged.
                if (isGradient(paint) && workspace.getCurrentTool() != workspace.getGradientTool()) {
                    workspace.setCurrentTool(workspace.getGradientTool());
                } else if (!isGradient(paint) && workspace.getCurrentTool() == workspace.getGradientTool()) {
                    workspace.setCurrentTool(workspace.getSelectionTool());
                }
            }
        }

        private boolean isGradient(Paint p) {
            // Only the two relative gradient classes count as gradients.
            return p != null && (p instanceof RelativeLinearGradientPaint || p instanceof RelativeRadialGradientPaint);
        }

        private class SelectionListener extends DesignableWorkspaceAdapter {
            public void itemSelectionChanged(List<JComponent> newSelection) {
                // Rebuilt from scratch on each change; one non-Paintable component clears the list
                // and stops the loop, so a mixed selection leaves the model disabled.
                paintableItems.clear();
                for (JComponent c : newSelection) {
                    if (!(c instanceof Paintable)) {
                        paintableItems.clear();
                        break;
                    } else {
                        paintableItems.add((Paintable) c);
                    }
                }
                // Fired on every selection change so the editor re-reads enabled state and paint.
                fireStateChanged();
            }
        }


    }

    /**
     * Same selection tracking as SelectionPaintModel, but for the stroke style, and without any
     * tool switching.
     */
    private static class SelectionStrokeModel extends AbstractChangeable implements StrokeModel {
        List<Paintable> paintableItems = new ArrayList<Paintable>();

        public SelectionStrokeModel(WindowWorkspace ws) {
            ws.addDesignableWorkspaceListener(new SelectionListener());
        }

        public boolean isEnabled() {
            return paintableItems.size() > 0;
        }

        public Stroke getStroke() {
            if (paintableItems.size() > 0) {
                return paintableItems.get(0).getStrokeStyle();
            } else {
                return null;
            }
        }

        public void setStroke(Stroke s) {
            Stroke oldStroke = getStroke();
            // Same rule as for paints: a value equal to the first item's stroke is not written and
            // fires no event.
            if (!TypeUtilities.equals(oldStroke, s)) {
                for (Paintable i : paintableItems) {
                    i.setStrokeStyle(s);
                }
                fireStateChanged();
            }
        }

        private class SelectionListener extends DesignableWorkspaceAdapter {
            public void itemSelectionChanged(List<JComponent> newSelection) {
                paintableItems.clear();
                for (JComponent c : newSelection) {
                    if (!(c instanceof Paintable)) {
                        paintableItems.clear();
                        break;
                    } else {
                        paintableItems.add((Paintable) c);
                    }
                }
                fireStateChanged();
            }
        }
    }
}
