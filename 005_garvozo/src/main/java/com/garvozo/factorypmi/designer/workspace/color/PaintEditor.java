/*
 * Swing panel that edits a PaintModel by choosing among no paint, a solid color, a linear or
 * radial gradient and a pattern, each offered as one segment button whose editor is swapped into a
 * shared center panel. Selecting a button or editing the visible editor builds a paint and writes
 * it to the model through applyPaint. Changes from the model flow back through ModelListener,
 * which selects the matching button and loads the paint into the matching editor. Two flags keep
 * these paths from feeding each other, and the gradient listeners subscribe to the editor's
 * GradientParams only while their button is selected.
 */
package com.garvozo.factorypmi.designer.workspace.color;

import com.garvozo.ignition.client.util.action.StateChangeAction;
import com.garvozo.ignition.client.util.gui.SegmentButtons;
import com.garvozo.ignition.client.util.gui.color.picker.ColorPickerPanel;
import com.garvozo.ignition.client.util.gui.paints.PatternPaint;
import com.garvozo.ignition.client.util.gui.paints.RelativeLinearGradientPaint;
import com.garvozo.ignition.client.util.gui.paints.RelativeRadialGradientPaint;
import com.garvozo.ignition.designer.gui.IconUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.colorchooser.DefaultColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/** Paint model editor with one segment button per paint type */
public class PaintEditor extends JPanel {

    /**
     * Source and target of every paint; its enabled state also decides whether the buttons work.
     */
    protected PaintModel model;
    /**
     * Set while ModelListener updates controls, so applyPaint ignores the item and change events
     * those updates trigger.
     */
    private boolean inhibitUIListener = false;
    /**
     * Set while applyPaint writes to the model, so ModelListener ignores change events raised
     * during that write.
     */
    private boolean inhibitModelListener = false;

    protected StateChangeAction none, solid, linear, radial, pattern;
    protected ColorPickerPanel colorPicker;
    protected GradientEditor gradientEditor;
    protected PatternEditor patternPicker;
    protected JPanel center;

    /**
     * initComponents must run before initEvents, since the listeners are attached to the actions
     * and editors it creates.
     */
    public PaintEditor(PaintModel model) {
        super(new MigLayout("fill"));
        this.model = model;

        initComponents();
        initEvents();
    }

    protected void initComponents() {
        // The actions' own item handling is empty; the behaviour for each button is attached as
        // listeners in initEvents.
        none = new StateChangeAction("fpmi.FillAndStroke.None", IconUtil.getRootIcon(getClass(), "color/paint_none.png")) {
            @Override
            public void itemStateChanged(ItemEvent ie) {
            }
        };
        solid = new StateChangeAction("fpmi.FillAndStroke.Solid", IconUtil.getRootIcon(getClass(), "color/paint_solid.png")) {
            @Override
            public void itemStateChanged(ItemEvent ie) {
            }
        };
        linear = new StateChangeAction("fpmi.FillAndStroke.Linear", IconUtil.getRootIcon(getClass(), "color/paint_linear.png")) {
            @Override
            public void itemStateChanged(ItemEvent ie) {
            }

            @Override
            public void actionPerformed(ActionEvent ae) {
            }
        };
        radial = new StateChangeAction("fpmi.FillAndStroke.Radial", IconUtil.getRootIcon(getClass(), "color/paint_radial.png")) {
            @Override
            public void itemStateChanged(ItemEvent ie) {
            }

            @Override
            public void actionPerformed(ActionEvent ae) {
            }
        };
        pattern = new StateChangeAction("fpmi.FillAndStroke.Pattern", IconUtil.getRootIcon(getClass(), "color/paint_pattern.png")) {
            @Override
            public void itemStateChanged(ItemEvent ie) {
            }
        };
        // Buttons start disabled; ModelListener enables them to match the model's enabled state.
        none.setEnabled(false);
        solid.setEnabled(false);
        linear.setEnabled(false);
        radial.setEnabled(false);
        pattern.setEnabled(false);

        SegmentButtons segments = new SegmentButtons();
        segments.addSegment(none);
        segments.addSegment(solid);
        segments.addSegment(linear);
        segments.addSegment(radial);
        segments.addSegment(pattern);

        center = new JPanel(new BorderLayout());

        this.add(segments, "wrap");
        this.add(center, "push, grow");

        // The three editors are created but not added here; setCenterContents puts one of them
        // into center when its button is selected.
        DefaultColorSelectionModel colorSelectionModel = new DefaultColorSelectionModel();
        colorPicker = new ColorPickerPanel(colorSelectionModel);
        gradientEditor = new GradientEditor();
        patternPicker = new PatternEditor();
    }

    protected void initEvents() {
        model.addChangeListener(new ModelListener());

        none.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                if (ie.getStateChange() == ItemEvent.SELECTED) {
                    // No paint means an empty center and a null paint in the model.
                    setCenterContents(null);
                    applyPaint(null);
                }
            }
        });

        solid.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                if (ie.getStateChange() == ItemEvent.SELECTED) {
                    setCenterContents(colorPicker);
                    applyPaint(colorPicker.getModel().getSelectedColor());
                }
            }
        });

        colorPicker.getModel().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Color picks reach the model only while solid is the selected button.
                if (solid.isSelected()) {
                    applyPaint(colorPicker.getModel().getSelectedColor());
                }
            }
        });


        linearListener = new LinearGradientListener();
        linear.addItemListener(linearListener);

        radialListener = new RadialGradientListener();
        radial.addItemListener(radialListener);

        pattern.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                if (ie.getStateChange() == ItemEvent.SELECTED) {
                    setCenterContents(patternPicker);
                    applyPaint(patternPicker.getSelectedPaint());
                }
            }
        });

        // Only the selectedPaint property is watched, and only while pattern is selected.
        patternPicker.addPropertyChangeListener("selectedPaint", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (pattern.isSelected())
                    applyPaint(patternPicker.getSelectedPaint());
            }
        });
    }

    /**
     * Kept as a field so ModelListener can attach it to a newly loaded GradientParams.
     */
    private LinearGradientListener linearListener;
    // This class listens for changes in the gradient editor while the linear gradient tool is selected
    private class LinearGradientListener implements ChangeListener, ItemListener {
        /**
         * On selection it shows the gradient editor, subscribes to its current gradient and writes
         * a linear paint at once; on deselection it unsubscribes, so gradient edits stop producing
         * linear paints.
         */
        public void itemStateChanged(ItemEvent ie) {
            if (ie.getStateChange() == ItemEvent.SELECTED) {
                setCenterContents(gradientEditor);
                GradientParams p = gradientEditor.getGradient();
                p.addChangeListener(this);

                Point2D[] points = findPoints();
                Paint paint = p.createLinearPaint(points[0], points[1]);
                applyPaint(paint);
            } else {
                gradientEditor.getGradient().removeChangeListener(this);
            }
        }

        public void stateChanged(ChangeEvent ce) {
            // Guard so gradient edits made while another button is active do not produce a linear
            // paint.
            if (PaintEditor.this.linear.isSelected()) {
                GradientParams p = gradientEditor.getGradient();

                // Points are read again from the model each time, so the new paint keeps the start
                // and end of whatever linear paint the model holds.
                Point2D[] points = findPoints();
                Paint paint = p.createLinearPaint(points[0], points[1]);
                applyPaint(paint);
            }
        }

        /**
         * Copies start and end from the model's linear paint into new points; any other paint
         * gives a horizontal line through the middle, from (0, 0.5) to (1, 0.5).
         */
        private Point2D[] findPoints() {
            Paint paint = model.getPaint();
            if (paint instanceof RelativeLinearGradientPaint) {
                Point2D[] points = new Point2D[]{new Point2D.Float(), new Point2D.Float()};

                RelativeLinearGradientPaint linear = (RelativeLinearGradientPaint) paint;
                points[0].setLocation(linear.getStartPoint());
                points[1].setLocation(linear.getEndPoint());

                return points;
            }
            return new Point2D[]{new Point2D.Float(0, 0.5f), new Point2D.Float(1, 0.5f)};
        }
    }

    /**
     * Same role as linearListener, for the radial button.
     */
    private RadialGradientListener radialListener;
    private class RadialGradientListener implements ChangeListener, ItemListener {
        public void itemStateChanged(ItemEvent ie) {
            if (ie.getStateChange() == ItemEvent.SELECTED) {
                setCenterContents(gradientEditor);
                GradientParams p = gradientEditor.getGradient();
                p.addChangeListener(this);

                // Passing the model's current radial paint, or null, lets createRadialPaint keep
                // its geometry or fall back to defaults.
                Paint paint = p.createRadialPaint(findRadialPaint());
                applyPaint(paint);
            } else {
                gradientEditor.getGradient().removeChangeListener(this);
            }
        }

        public void stateChanged(ChangeEvent ce) {
            if (radial.isSelected()) {
                GradientParams p = gradientEditor.getGradient();

                Paint paint = p.createRadialPaint(findRadialPaint());
                applyPaint(paint);
            }
        }

        /**
         * Returns null when the model holds anything other than a radial paint.
         */
        private Paint findRadialPaint() {
            if (model.getPaint() instanceof RelativeRadialGradientPaint)
                return model.getPaint();
            return null;
        }
    }

    private void setCenterContents(JComponent c) {
        // Passing null leaves the center empty; revalidate and repaint are needed for the swapped
        // content to show.
        center.removeAll();
        if (c != null)
            center.add(c, BorderLayout.CENTER);
        center.revalidate();
        center.repaint();
    }

    protected void applyPaint(Paint paint) {
        // Writes are skipped while ModelListener is updating controls and whenever the model is
        // disabled.
        if (!inhibitUIListener && model.isEnabled()) {
            try {
                // The flag is cleared in finally so an exception from setPaint cannot leave model
                // events ignored.
                inhibitModelListener = true;
                model.setPaint(paint);
            } finally {
                inhibitModelListener = false;
            }
        }
    }

    // This is listening for changes from the model, possibly external to this editor.
    private class ModelListener implements ChangeListener {
        public void stateChanged(ChangeEvent e) {
            if (inhibitModelListener)
                return;

            try {
                // Every setSelected and editor update below would otherwise reach applyPaint and
                // write the paint straight back to the model.
                inhibitUIListener = true;

                // Stays true unless a gradient paint was loaded, so the gradient editor is reset
                // for none, solid, pattern or a disabled model.
                boolean resetGradient = true;
                if (model.isEnabled()) {
                    Paint paint = model.getPaint();
                    if (paint == null) {
                        none.setSelected(true);
                    } else if (paint instanceof Color) {
                        colorPicker.getModel().setSelectedColor((Color) paint);
                        solid.setSelected(true);
                    } else if (paint instanceof RelativeLinearGradientPaint) {
                        RelativeLinearGradientPaint linearPaint = (RelativeLinearGradientPaint) paint;
                        // A fresh GradientParams replaces the editor's gradient, so the listener
                        // must be attached to it: directly when linear is already selected,
                        // otherwise when LinearGradientListener handles the selection.
                        GradientParams params = new GradientParams(linearPaint);
                        gradientEditor.setGradient(params);
                        if (linear.isSelected())
                            params.addChangeListener(linearListener);
                        else
                            linear.setSelected(true);

                        resetGradient = false;
                    } else if (paint instanceof RelativeRadialGradientPaint) {
                        RelativeRadialGradientPaint radialPaint = (RelativeRadialGradientPaint) paint;
                        // Same handling as the linear case, using radialListener.
                        GradientParams params = new GradientParams(radialPaint);
                        gradientEditor.setGradient(params);
                        if (radial.isSelected())
                            params.addChangeListener(radialListener);
                        else
                            radial.setSelected(true);

                        resetGradient = false;
                    } else if (paint instanceof PatternPaint) {
                        PatternPaint patternPaint = (PatternPaint) paint;
                        patternPicker.setSelectedPaint(patternPaint);
                        pattern.setSelected(true);
                    }
                } else {
                    // A disabled model shows no paint whatever it holds.
                    none.setSelected(true);
                }

                // Buttons follow the model's enabled state on every model change.
                none.setEnabled(model.isEnabled());
                solid.setEnabled(model.isEnabled());
                linear.setEnabled(model.isEnabled());
                radial.setEnabled(model.isEnabled());
                pattern.setEnabled(model.isEnabled());

                if (resetGradient) {
                    gradientEditor.reset();
                }
            } finally {
                inhibitUIListener = false;
            }
        }
    }
}
