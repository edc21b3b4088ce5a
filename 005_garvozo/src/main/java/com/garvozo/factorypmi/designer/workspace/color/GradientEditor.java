/*
 * Edits a gradient with a strip of draggable stop handles above a color picker. StopsPanel holds
 * the current GradientParams, creates one StopHandle per stop, and listens to the params. Its
 * listener adds or removes handles, refreshes cycle selection, drops the cached preview paint and
 * relays out on each change. A left press on a handle selects it; the picker then gets a fresh
 * color model seeded from that stop, and colors picked there are written back into the stop. The
 * preview strip's popup menu adds stops at the clicked point and chooses the cycle method.
 * Dragging a handle turns its position on the strip into the stop's fraction.
 */
package com.garvozo.factorypmi.designer.workspace.color;

import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.action.StateChangeAction;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.color.picker.ColorPickerPanel;
import com.garvozo.ignition.client.util.gui.color.picker.ColorSlider;
import com.garvozo.ignition.client.util.gui.paints.LinearGradientPaint;
import com.garvozo.ignition.client.util.gui.paints.MultipleGradientPaint;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gui.border.FieldBorder;
import com.garvozo.ignition.common.util.AbstractChangeable;
import com.garvozo.ignition.designer.gui.IconUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.colorchooser.DefaultColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * The main panel for the gradient editor. Basically a color picker with
 * the addition of the stops chooser and little tabs.
 */
public class GradientEditor extends JPanel {

    /**
     * Built in the constructor because it needs the picker.
     */
    StopsPanel stops;

    /**
     * Shared with StopsPanel, which swaps the picker's selection model and enabled state whenever
     * the selected stop changes.
     */
    ColorPickerPanel picker = new ColorPickerPanel(new DefaultColorSelectionModel());


    /**
     * Default gradient from white at fraction 0 to black at fraction 1 along x from 0 to 100; used
     * at startup and by reset.
     */
    static final LinearGradientPaint BASIC_GRADIENT = new LinearGradientPaint(
            0, 0, 100, 0,
            new float[] {0, 1},
            new Color[] {Color.WHITE, Color.BLACK});


    public GradientEditor() {
        super(new MigLayout("fill,ins 0"));

        stops = new StopsPanel(picker);

        add(stops, "growx, wrap");
        add(picker, "grow, push");

        // Stays disabled until a stop is selected.
        picker.setEnabled(false);

        stops.setParams(new GradientParams(BASIC_GRADIENT));
    }


    /**
     * The given params object is kept and edited in place, not copied; the old one stops receiving
     * updates from this editor.
     */
    public void setGradient(GradientParams params) {
        stops.setParams(params);
    }


    /**
     * Returns the same live object the editor mutates, so callers see later edits.
     */
    public GradientParams getGradient() {
        return stops.getParams();
    }


    /**
     * Reset the editor to a "default" gradient.
     */
    public void reset() {
        setGradient(new GradientParams(BASIC_GRADIENT));
    }
    
    
    /**
     * An inner panel that acts as a container for all the little stops, and also
     * acts as a layout for them. Styling is done with Java2D rather than usual
     * swing styles.
     */
    private static class StopsPanel extends JPanel implements LayoutManager, ChangeListener {
        
        private static final int PAD = 8; // padding at either side of the widget
        
        static final ImageIcon ICON = IconUtil.getRootIcon(GradientEditor.class, "color/stop_handle.png");
        
        static final ImageIcon SELECTED_ICON = IconUtil.getRootIcon(GradientEditor.class, "color/stop_handle_selected.png");
        
        /**
         * Taken from the look and feel active when the class is first loaded; main initializes the
         * look and feel before building the editor.
         */
        static final Color HIGHLIGHT;
        static final Color OUTLINE;
        
        static {
            HIGHLIGHT = UIManager.getColor("Button.rolloverIndicator");
            OUTLINE = UIManager.getColor("Button.borderColor"); //$NON-NLS-1$
        }

        
        static final Shape HIGHLIGHT_SHAPE = createHighlight();
        
        /**
         * Outline drawn on mouseover: a box from (3,3) to (13,16) that narrows to a point at
         * (8,21), inside the 17 by 25 handle.
         */
        private static Shape createHighlight() {
            GeneralPath path = new GeneralPath();
            path.moveTo(3, 3);
            path.lineTo(13, 3);
            path.lineTo(13, 16);
            path.lineTo(8, 21);
            path.lineTo(3, 16);
            path.closePath();
            return path;
        }

        /**
         * Fixed preferred and minimum size. The 25-pixel preview strip sits at the bottom (y 18 to
         * 43) and 25-pixel handles sit at the top (y 0 to 25), so they overlap by 7 pixels.
         */
        private Dimension size = new Dimension(100, 43);

        private ColorPickerPanel picker;

        private PreviewStrip preview;

        private GradientParams gradient;

        private List<StopHandle> handles = new ArrayList<StopHandle>();

        private SelectedHandleModel selectionModel = new SelectedHandleModel();

        private Insets insets = new Insets(0, 0, 0, 0);
        
        
        StopsPanel(ColorPickerPanel pickerPanel) {
            // The layout is set after the preview is added; the panel lays itself out through its
            // own LayoutManager methods.
            super(null);

            picker = pickerPanel;

            preview = new PreviewStrip();
            add(preview);

            setLayout(this);

            // A new color model is built for each selection, so the ColorPickerListener bound to
            // the previous handle stays on the old model and no longer receives picker changes.
            selectionModel.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    StopHandle h = selectionModel.getSelected();

                    if (h == null) {
                        picker.setEnabled(false);
                        picker.setModel(new DefaultColorSelectionModel());
                    } else {
                        ColorSelectionModel m = new DefaultColorSelectionModel(h.stop.getColor());
                        m.addChangeListener(new ColorPickerListener(h));
                        picker.setModel(m);
                        picker.setEnabled(true);
                    }

                    repaint();
                }
            });
        }
        
        
        /**
         * Action for setting the cycle to NO_CYCLE.
         */
        StateChangeAction noCycle = new StateChangeAction("fpmi.FillAndStroke.NoCycle") {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Only the SELECTED transition applies; the DESELECTED event for the item that
                // lost the button group selection is ignored. The null check covers events before
                // any params are set.
                if (e.getStateChange() == ItemEvent.SELECTED && gradient != null) {
                    gradient.setCycle(MultipleGradientPaint.CycleMethod.NO_CYCLE);
                }
            }
        };

        /**
         * Action for setting the cycle to REFLECT.
         */
        StateChangeAction reflect = new StateChangeAction("fpmi.FillAndStroke.Reflect") {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED && gradient != null) {
                    gradient.setCycle(MultipleGradientPaint.CycleMethod.REFLECT);
                }
            }
        };

        /**
         * Action for setting the cycle to REPEAT.
         */
        StateChangeAction repeat = new StateChangeAction("fpmi.FillAndStroke.Repeat") {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED && gradient != null) {
                    gradient.setCycle(MultipleGradientPaint.CycleMethod.REPEAT);
                }
            }
        };


        public void setParams(GradientParams p) {
            // Detached first so later changes to the old params no longer rebuild this panel.
            if (gradient != null) {
                gradient.removeChangeListener(this);
            }

            // Clearing the selection before removing handles disables the picker and drops its
            // link to a stop of the old params.
            selectionModel.setSelected(null);
            for (StopHandle s : handles) {
                remove(s);
            }
            handles.clear();

            for (GradientParams.Stop s : p.getStops()) {
                StopHandle sh = new StopHandle(s);
                handles.add(sh);
                add(sh);
            }
            
            // Any cycle other than REPEAT or REFLECT is shown as NO_CYCLE.
            switch (p.getCycle()) {
            case REPEAT:
                repeat.setSelected(true);
                break;
            case REFLECT:
                reflect.setSelected(true);
                break;
            default:
                noCycle.setSelected(true);
            }

            gradient = p;
            gradient.addChangeListener(this);

            // The highest z-order index is painted first, so the preview ends up beneath the
            // handles that overlap its top edge.
            setComponentZOrder(preview, getComponentCount() - 1);

            revalidate();
            repaint();
        }


        public GradientParams getParams() {
            return gradient;
        }


        /**
         * Runs on every change to the params: stops marked deleted lose their handle (deselected
         * first if it was selected), and new stops gain one.
         */
        public void stateChanged(ChangeEvent e) {


            for (StopHandle s : handles) {
                if (s.stop.isDeleted()) {
                    if (s.isSelected()) {
                        selectionModel.setSelected(null);
                    }
                    remove(s);
                }
            }

            // Matching is by object identity through findHandle. The remove action is refreshed
            // for every stop so edge stops cannot be removed from the popup.
            for (GradientParams.Stop stop : gradient.getStops()) {
                StopHandle s = findHandle(stop);
                if (s == null) {
                    s = new StopHandle(stop);
                    handles.add(s);
                    add(s);
                }
                s.remStopAction.setEnabled(!s.stop.isEdge());
            }
            // Drops the cached paint so the next paint rebuilds it from the changed params.
            preview.updateGradient();

            switch (gradient.getCycle()) {
                case REPEAT:
                    repeat.setSelected(true);
                    break;
                case REFLECT:
                    reflect.setSelected(true);
                    break;
                default:
                    noCycle.setSelected(true);
            }


            setComponentZOrder(preview, getComponentCount() - 1);

            revalidate();
            repaint();
        }

        /**
         * Returns null when no handle holds this exact stop object.
         */
        private StopHandle findHandle(GradientParams.Stop s) {
            StopHandle handle = null;
            for (StopHandle h : handles) {
                if (h.stop == s) {
                    handle = h;
                    break;
                }
            }
            return handle;
        }


        /*
            LayoutManager
         */
        public boolean isOptimizedDrawingEnabled() {
            return false;
        }

        
        /**
         * No constraints are tracked; layout uses the handles list and the preview field directly.
         */
        public void addLayoutComponent(String name, Component comp) {
        }

        
        public void removeLayoutComponent(Component comp) {
        }

        
        /**
         * The same Dimension instance serves as both preferred and minimum size.
         */
        public Dimension preferredLayoutSize(Container parent) {
            return size;
        }

        
        public Dimension minimumLayoutSize(Container parent) {
            return size;
        }


        /**
         * Handle x is insets.left plus the offset, in panel coordinates. The swatch centre sits 8
         * pixels into the handle, equal to PAD, so it lines up with the strip point for that
         * fraction. Example: panel width 216 gives w 200; with strip insets of 2 each side,
         * fraction 0.5 gives offset round(0.5 × 196) = 98. The handle sits at x 100 and its centre
         * at 108, which is the strip's 8 + 2 + 98.
         */
        public void layoutContainer(Container parent) {
            int pad = PAD;
            int height = 25;  // height of the widget
            int ph = parent.getHeight();
            int pw = parent.getWidth();

            int w = pw - (2 * pad);

            preview.setBounds(pad, ph - height, w ,height);

            // Fills the reused insets field instead of allocating a new Insets on each layout.
            preview.getInsets(insets);

            for (StopHandle handle: handles) {
                float fraction = handle.stop.getFraction();
                int offset = Math.round(fraction * (w - (insets.left + insets.right)));
                handle.setLocation(insets.left + offset, 0);
            }
        }


        /**
         * Writes each color chosen in the picker into the stop of the handle it was created for.
         */
        private static class ColorPickerListener implements ChangeListener {


            StopHandle handle;

            public ColorPickerListener(StopHandle handle) {
                this.handle = handle;
            }

            public void stateChanged(ChangeEvent e) {
                ColorSelectionModel m = (ColorSelectionModel) e.getSource();
                Color color = m.getSelectedColor();
                handle.stop.setColor(color);
            }


        }


        /**
         * A little square that "holds" each stop color. These get placed by a {@link LayoutManager}
         * with the layout positions being decided by {@link GradientParams.Stop#getFraction()}.
         */
        private class StopHandle extends JComponent {
            
            boolean mouseover = false;
            
            /**
             * Swatch rectangle 8 by 8 at (4,5), filled with the stop's color and outlined.
             */
            Rectangle swatchArea;
            
            /**
             * A reference to the stop that this {@link GradientEditor.StopsPanel.StopHandle} represents.
             */
            GradientParams.Stop stop;

            Action remStopAction;


            StopHandle(GradientParams.Stop stop) {
                // The size is fixed here; the layout only ever sets the location.
                setSize(17, 25);
                setOpaque(false);

                this.stop = stop;

                swatchArea = new Rectangle(4, 5, 8, 8);

                remStopAction = new BaseAction("fpmi.FillAndStroke.RemStop") {
                    public void actionPerformed(ActionEvent e) {
                        removeStop();
                    }
                };
                // Edge stops cannot be removed. StopsPanel.stateChanged refreshes this flag after
                // each params change.
                remStopAction.setEnabled(!stop.isEdge());

                JPopupMenu menu = new JPopupMenu();
                menu.add(remStopAction);
                setComponentPopupMenu(menu);

                HandleListener listener = new HandleListener();
                listener.install(this);
            }


            void removeStop() {
                // The stop is identified to the params by its fraction, not by object.
                gradient.removeStop(stop.getFraction());
            }

            public void setMouseover(boolean b) {
                mouseover = b;
                repaint();
            }

            public boolean isSelected() {
                return selectionModel.getSelected() == this;
            }

            protected void paintComponent(Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics;

                // Icon first, then the swatch and its outline, then the highlight, so the
                // highlight is drawn on top.
                if (isSelected()) {
                    SELECTED_ICON.paintIcon(this, g, 0, 0);
                } else {
                    ICON.paintIcon(this, g, 0, 0);
                }

                g.setColor(stop.getColor());
                g.fill(swatchArea);

                g.setColor(OUTLINE);
                g.draw(swatchArea);

                if (mouseover) {
                    g.setColor(HIGHLIGHT);
                    g.draw(HIGHLIGHT_SHAPE);
                }
            }

            private class HandleListener extends CommonMouseAdapter {

                public void mouseEntered(MouseEvent e) {
                    setMouseover(true);
                }

                public void mouseExited(MouseEvent e) {
                    setMouseover(false);
                }
                
                protected void onDragStart(MouseEvent e, Point ref, Point point, Rectangle dirtyRect, int modifiers) {
                    // The drag start is treated as a drag, so the stop follows the pointer from
                    // the first movement.
                    onDrag(e, ref, point, dirtyRect, modifiers);
                }

                protected void onDrag(MouseEvent e, Point ref, Point point, Rectangle dirtyRect, int modifiers) {

                    // Converted into the strip's coordinates because calcFraction expects an x
                    // relative to the preview strip.
                    Point p = SwingUtilities.convertPoint(StopHandle.this, point, preview);

                    stop.setFraction(preview.calcFraction(p.x));
                }
                
                protected void onPress(MouseEvent e, Point point, int modifiers) {
                    // Only the left button selects; other buttons leave the selection unchanged.
                    if (e.getButton() == MouseEvent.BUTTON1) {
                        selectionModel.setSelected(StopHandle.this);
                    }
                }
            }
        }


        /**
         * Fires only when a different handle (by identity) is selected, so pressing the selected
         * handle again does not rebuild the picker's model.
         */
        private static class SelectedHandleModel extends AbstractChangeable {
            
            StopHandle selected = null;
            
            public StopHandle getSelected() {
                return selected;
            }

            public void setSelected(StopHandle selected) {
                if (this.selected != selected) {
                    this.selected = selected;
                    fireStateChanged();
                }
            }
        }


        /**
         * A simple component for displaying the color gradient strip, based on the {@link GradientParams}
         * of the {@link StopsPanel}. 
         */
        private class PreviewStrip extends JComponent {


            /**
             * Used to fill the background--so we can have slightly translucent effects.
             */
            Paint checkeredPaint = ColorSlider.createCheckeredPaint();

            /**
             * Cached gradient paint, regenerated when the gradient changes; see {@link #gWidth} for
             * more details.
             */
            Paint gradientPaint = null;

            /**
             * Reused for the strip's inner area by paintComponent and calcFraction.
             */
            Rectangle area = new Rectangle();


            PreviewStrip() {
                setBorder(new FieldBorder());
                
                Action addStop = new BaseAction("fpmi.FillAndStroke.AddStop") {
                    public void actionPerformed(ActionEvent e) {
                        // add the stop on a later event cycle
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                addStop();
                            }
                        });
                    }
                };

                ButtonGroup bg = new ButtonGroup();

                JPopupMenu menu = new JPopupMenu();
                menu.add(addStop);
                menu.addSeparator();
                menu.add(noCycle.createMenuItem(bg));
                menu.add(reflect.createMenuItem(bg));
                menu.add(repeat.createMenuItem(bg));
                setComponentPopupMenu(menu);

                // Press and release both record the point, so a popup's Add Stop uses the latest
                // click position on the strip.
                addMouseListener(new MouseAdapter() {
                    public void mousePressed(MouseEvent e) {
                        addingPoint = e.getPoint();
                    }

                    public void mouseReleased(MouseEvent e) {
                        addingPoint = e.getPoint();
                    }
                });
            }


            /**
             * Used to temporarily store the point that is right-clicked on so that a new stop can be
             * added there.
             */
            private Point addingPoint;

            protected void addStop() {
                // New stops start white at the fraction under the stored click point.
                gradient.addStop(calcFraction(addingPoint.x), Color.WHITE);
            }


            /**
             * A gradient has changed, so get ready to flush any cached gradients we made that are no
             * longer valid.
             */
            public void updateGradient() {
                gradientPaint = null;
            }


            protected void paintComponent(Graphics graphics) {
                // The checkered background is painted first so translucent stop colors show the
                // pattern beneath.
                super.paintComponent(graphics);

                Graphics2D g = (Graphics2D) graphics;

                area = SwingUtilities.calculateInnerArea(this, area);
                g.setPaint(checkeredPaint);
                g.fillRect(area.x, area.y, area.width, area.height);

                // Rebuilt when the cache was cleared, when the inner width changed, or when a
                // different params object was set.
                if (gradientPaint == null ||
                    gWidth != area.width ||
                    gParams != gradient) {

                    Point2D p1 = new Point(0, 0);
                    Point2D p2 = new Point(1, 0);

                    gradientPaint = gradient.createLinearPaint(p1, p2);
                    gWidth = area.width;
                    gParams = gradient;
                }

                g.setPaint(gradientPaint);
                g.fillRect(area.x, area.y, area.width, area.height);
            }

            /**
             * When you need to know what fraction along this gradient strip a particular
             * x-coordinate happens to be.
             *
             * @param x    x-coordinate relative to this preview strip
             * @return    the interpolated fraction
             */
            private float calcFraction(int x) {
                area = SwingUtilities.calculateInnerArea(this, area);
                // Example: inner area at x 2 with width 196; x 100 gives (100 − 2) / 196 = 0.5.
                return ((float) (x - area.x)) / ((float) area.width);
            }


            /**
             * Together with gParams, records what the cached paint was built for; −1 never matches
             * a real width.
             */
            private int gWidth = -1;

            private GradientParams gParams = null;
        }


    }


    /**
     * Look and feel and bundles are set up before the editor is built, since the static colors and
     * action labels read them when created.
     */
    public static void main(String[] args) {
        IgnitionLookAndFeel.init();
        BundleUtil.get().addCommonBundle("runtime");
        BundleUtil.get().addBundle("fpmi", VisionDesignerImpl.class, "fpmi_designer");

        JFrame f = new JFrame();
        f.setSize(500, 500);
        f.setContentPane(new GradientEditor());
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setVisible(true);
    }
}
