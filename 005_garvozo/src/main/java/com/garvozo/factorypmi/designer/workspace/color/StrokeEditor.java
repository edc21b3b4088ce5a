/*
 * Edits a Java2D BasicStroke held by a StrokeModel using a width spinner, cap and join segment
 * buttons, a miter-limit spinner, a list of preset dash patterns drawn as previews, and a phase
 * slider. Every widget change goes through updateStroke, which builds a BasicStroke from the
 * current widget values and pushes it to the model. Model change events go through ModelListener,
 * which copies the stroke back into the widgets. The two inhibit flags stop each direction from
 * echoing back into the other. StrokePattern keeps the base dash lengths, widening gaps for
 * non-butt caps when building a stroke and undoing that when reading one back.
 */
package com.garvozo.factorypmi.designer.workspace.color;

import com.garvozo.ignition.client.util.action.StateChangeAction;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.SegmentButtons;
import com.garvozo.ignition.client.util.gui.SelectAllOnFocusListener;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.designer.gui.IconUtil;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

/**
 * A widget for editing stroke values. You can specify stroke width, ending
 * cap, corner joining, mitre limit, and patterning.
 */
public class StrokeEditor extends JPanel {
    /**
     * Shared solid entry with a null dash array; it is the first list item and the value
     * setDefaults selects.
     */
    private static final StrokePattern NO_DASH = new StrokePattern(null);
    
    StrokeModel model;
    /**
     * Set while updateStroke pushes to the model, so ModelListener ignores the change event caused
     * by its own write.
     */
    private boolean inhibitModelListener = false;
    /**
     * Set while widgets are filled from the model or initialised, so the widget listeners do not
     * call updateStroke and write a half-copied stroke back.
     */
    private boolean inhibitUIListener = false;

    JSpinner widthSpinner;

    StateChangeAction joinMiter;
    StateChangeAction joinRound;
    StateChangeAction joinBevel;
    SegmentButtons joinStyle;
    JSpinner miterLimit;

    StateChangeAction capButt;
    StateChangeAction capRound;
    StateChangeAction capSquare;
    SegmentButtons capStyle;

    /**
     * Holds StrokePattern items; the selection is matched by StrokePattern.equals, which compares
     * dash arrays.
     */
    JList dashPattern;
    /**
     * Phase as a percentage (0 to 100) of one full dash cycle, not in pixels.
     */
    JSlider dashPhase;

    public StrokeEditor(StrokeModel strokeModel) {
        // Columns are a 2px indent, a control column, another 2px indent and a second control
        // column; headers span indent plus column, so the controls sit slightly indented under
        // them.
        super(new MigLayout("", "[2px!][][2px!][]"));

        model = strokeModel;

        initActions();

        // A minimum of 0 keeps the width non-negative, which BasicStroke requires.
        widthSpinner = new JSpinner(new SpinnerNumberModel(1d, 0d, 32767d, 0.25d));
        widthSpinner.setToolTipText(BundleUtil.get().getString("fpmi.FillAndStroke.LineWidth.Desc"));
        SelectAllOnFocusListener.install(widthSpinner);

        joinStyle = new SegmentButtons();
        joinStyle.addSegment(joinMiter);
        joinStyle.addSegment(joinRound);
        joinStyle.addSegment(joinBevel);

        // A minimum of 1.0 matches BasicStroke's rule that the miter limit be at least 1.
        miterLimit = new JSpinner(new SpinnerNumberModel(10.0d, 1.0d, 32767.0d, 1.0d));
        miterLimit.setToolTipText(BundleUtil.get().getString("fpmi.FillAndStroke.MiterLimit.Desc"));
        SelectAllOnFocusListener.install(miterLimit);

        capStyle = new SegmentButtons();
        capStyle.addSegment(capButt);
        capStyle.addSegment(capRound);
        capStyle.addSegment(capSquare);

        dashPattern = new JList(createDashPatterns());
        dashPattern.setCellRenderer(new DashRenderer());

        dashPhase = new JSlider(0, 100, 0);

        HeaderLabel widthHeader = new HeaderLabel(BundleUtil.get().getString("fpmi.FillAndStroke.LineWidth.Name"));
        widthHeader.setHeaderFor(widthSpinner);

        HeaderLabel capHeader = new HeaderLabel(BundleUtil.get().getString("fpmi.FillAndStroke.Cap.Name"));
        capHeader.setHeaderFor(capStyle);

        HeaderLabel joinHeader = new HeaderLabel(BundleUtil.get().getString("fpmi.FillAndStroke.Join.Name"));
        joinHeader.setHeaderFor(joinStyle);

        HeaderLabel miterLimitHeader =
                new HeaderLabel(BundleUtil.get().getString("fpmi.FillAndStroke.MiterLimit.Name"));
        miterLimitHeader.setHeaderFor(miterLimit);

        HeaderLabel dashHeader = new HeaderLabel(BundleUtil.get().getString("fpmi.FillAndStroke.DashPattern.Desc"));
        dashHeader.setHeaderFor(dashPattern);

        HeaderLabel offsetHeader = new HeaderLabel(BundleUtil.get().getString("fpmi.FillAndStroke.DashPhase.Desc"));
        offsetHeader.setHeaderFor(dashPhase);

        // MigLayout "cell x y w h" means column, row, column span, row span; the dash list spans
        // rows 1 to 5 of column 3.
        add(widthHeader, "cell 0 0 2 1");
        add(dashHeader, "cell 2 0 2 1");

        add(widthSpinner, "cell 1 1 1 1");
        add(new JScrollPane(dashPattern), "cell 3 1 1 5, w 160px");

        add(capHeader, "cell 0 2 2 1");
        add(capStyle, "cell 1 3 1 1");

        add(joinHeader, "cell 0 4 2 1");
        add(joinStyle, "cell 1 5 1 1");

        add(miterLimitHeader, "cell 0 6 2 1");
        add(miterLimit, "cell 1 7 1 1");

        add(offsetHeader, "cell 2 6 2 1");
        add(dashPhase, "cell 3 7 1 1, w 165px");

        // The constructor does not read the model's current stroke, so widget values and enabled
        // states change only when this listener receives an event.
        model.addChangeListener(new ModelListener());

        ChangeListener updateListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateStroke();
            }
        };

        widthSpinner.getModel().addChangeListener(updateListener);
        miterLimit.getModel().addChangeListener(updateListener);
        dashPattern.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateStroke();
                // Phase only applies to dashed patterns, so the slider follows the new selection.
                dashPhase.setEnabled(model.isEnabled() && isDashed(dashPattern.getSelectedValue()));
            }
        });
        dashPhase.getModel().addChangeListener(updateListener);

        // The initial selections below must not reach updateStroke, which would otherwise write a
        // default stroke into the model.
        inhibitUIListener = true;

        joinMiter.setSelected(true);
        capSquare.setSelected(true);

        widthSpinner.setEnabled(false);
        joinStyle.setEnabled(false);
        miterLimit.setEnabled(false);
        capStyle.setEnabled(false);
        dashPattern.setEnabled(false);
        dashPhase.setEnabled(false);

        inhibitUIListener = false;
    }

    /**
     * Each array alternates dash and gap lengths, starting with a dash; the four-element entries
     * give a long dash, gap, short dash, gap cycle.
     */
    private Object[] createDashPatterns() {
        java.util.List<StrokePattern> patterns =
                new ArrayList<StrokePattern>();

        patterns.add(NO_DASH);
        patterns.add(new StrokePattern(new float[]{2, 2}));
        patterns.add(new StrokePattern(new float[]{3, 3}));
        patterns.add(new StrokePattern(new float[]{4, 4}));
        patterns.add(new StrokePattern(new float[]{5, 5}));
        patterns.add(new StrokePattern(new float[]{6, 6}));
        patterns.add(new StrokePattern(new float[]{7, 7}));
        patterns.add(new StrokePattern(new float[]{8, 8}));
        patterns.add(new StrokePattern(new float[]{9, 9}));
        patterns.add(new StrokePattern(new float[]{10, 10}));
        patterns.add(new StrokePattern(new float[]{12, 12}));
        patterns.add(new StrokePattern(new float[]{15, 15}));
        patterns.add(new StrokePattern(new float[]{20, 20}));
        patterns.add(new StrokePattern(new float[]{2, 4}));
        patterns.add(new StrokePattern(new float[]{2, 8}));
        patterns.add(new StrokePattern(new float[]{4, 8}));
        patterns.add(new StrokePattern(new float[]{4, 16}));
        patterns.add(new StrokePattern(new float[]{8, 16}));
        patterns.add(new StrokePattern(new float[]{12, 32}));
        patterns.add(new StrokePattern(new float[]{4, 2}));
        patterns.add(new StrokePattern(new float[]{8, 4}));
        patterns.add(new StrokePattern(new float[]{16, 6}));
        patterns.add(new StrokePattern(new float[]{22, 10}));
        patterns.add(new StrokePattern(new float[]{4, 2, 1, 2}));
        patterns.add(new StrokePattern(new float[]{6, 3, 2, 3}));
        patterns.add(new StrokePattern(new float[]{10, 4, 2, 4}));
        patterns.add(new StrokePattern(new float[]{16, 12, 2, 12}));

        // convert the list into the object array to comply with the JList
        // constructor
        //
        return patterns.toArray();
    }

    /**
     * One renderer instance draws every cell; getListCellRendererComponent stores that cell's
     * pattern just before it is painted.
     */
    private class DashRenderer extends DefaultListCellRenderer {
        StrokePattern pattern;
        Rectangle area;

        public Component getListCellRendererComponent(
                JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Blank text gives the label a width and height from the font, leaving room for the
            // line that paintComponent draws over it.
            setText("            ");
            pattern = (StrokePattern) value;
            return this;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            // The preview uses the editor's current width, cap, join and miter limit with phase 0,
            // so updateStroke repaints the list whenever these change.
            float width = TypeUtilities.toFloat(widthSpinner.getValue());

            int cap = capButt.isSelected() ? BasicStroke.CAP_BUTT :
                    (capRound.isSelected() ? BasicStroke.CAP_ROUND : BasicStroke.CAP_SQUARE);
            int join = joinBevel.isSelected() ? BasicStroke.JOIN_BEVEL :
                    (joinRound.isSelected() ? BasicStroke.JOIN_ROUND : BasicStroke.JOIN_MITER);
            float limit = TypeUtilities.toFloat(miterLimit.getValue());
            Stroke stroke = pattern.createStroke(width, cap, join, limit, 0.0f);

            // Reuses the same Rectangle on each paint instead of allocating one.
            area = SwingUtilities.calculateInnerArea(this, area);
            Graphics2D g2 = (Graphics2D) g;
            Stroke oldStroke = g2.getStroke();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setStroke(stroke);

            // A horizontal line across the cell's inner area, inset 2px at the left and 4px at the
            // right and raised 2px above the vertical centre.
            g2.drawLine(area.x + 2, area.y + (area.height / 2) - 2, area.x + area.width - 4,
                    area.y + (area.height / 2) - 2);
            // Restores the Graphics stroke so later painting with the same Graphics is not
            // affected.
            g2.setStroke(oldStroke);
        }
    }

    private class ModelListener implements ChangeListener {
        public void stateChanged(ChangeEvent e) {
            if (inhibitModelListener) {
                return;
            }

            // Only BasicStroke values can be shown; any other Stroke leaves the widgets unchanged
            // but still updates their enabled state below.
            if (model.isEnabled()) {
                try {
                    inhibitUIListener = true;
                    final Stroke s = model.getStroke();
                    if (s instanceof BasicStroke) {
                        BasicStroke stroke = (BasicStroke) s;
                        widthSpinner.setValue((double) stroke.getLineWidth());
                        switch (stroke.getLineJoin()) {
                            case BasicStroke.JOIN_ROUND:
                                joinRound.setSelected(true);
                                break;
                            case BasicStroke.JOIN_BEVEL:
                                joinBevel.setSelected(true);
                                break;
                            // Any join other than round or bevel is shown as miter.
                            default:
                                joinMiter.setSelected(true);
                                break;
                        }
                        switch (stroke.getEndCap()) {
                            case BasicStroke.CAP_BUTT:
                                capButt.setSelected(true);
                                break;
                            case BasicStroke.CAP_ROUND:
                                capRound.setSelected(true);
                                break;
                            // Any cap other than butt or round is shown as square.
                            default:
                                capSquare.setSelected(true);
                                break;
                        }
                        miterLimit.setValue((double) stroke.getMiterLimit());

                        float[] pattern = stroke.getDashArray();
                        // Removes the cap-width padding that getAdjustedPattern added to the gaps,
                        // so the array compares equal to the preset list entry.
                        StrokePattern sp = new StrokePattern(stroke.getEndCap(), stroke.getLineWidth(), pattern);
                        dashPattern.setSelectedValue(sp, true);
                        if (sp.isSolid()) {
                            dashPhase.setValue(0);
                        }
                        else {
                            float sum = sp.sum();
                            // Inverse of createStroke's offset: phase 4 on base pattern {4,4} (sum
                            // 8) gives 4 % 8 / 8 * 100 = 50; the modulo folds phases beyond one
                            // cycle back into 0 to 100.
                            float phase = (stroke.getDashPhase() % sum) / sum * 100;
                            dashPhase.setValue(Math.round(phase));
                        }
                    }
                }
                finally {
                    inhibitUIListener = false;
                }
            }
            else {
                // updateStroke checks model.isEnabled, so these resets are not written back to a
                // disabled model.
                setDefaults();
            }

            widthSpinner.setEnabled(model.isEnabled());
            joinStyle.setEnabled(model.isEnabled());
            // The miter limit only matters for miter joins, so it is enabled only while that join
            // is selected.
            miterLimit.setEnabled(model.isEnabled() && joinMiter.isSelected());
            capStyle.setEnabled(model.isEnabled());
            dashPattern.setEnabled(model.isEnabled());
            dashPhase.setEnabled(model.isEnabled() && isDashed(dashPattern.getSelectedValue()));
        }
    }

    /**
     * False for null, for a non-StrokePattern value and for a solid pattern.
     */
    private boolean isDashed(Object o) {
        return o instanceof StrokePattern && !((StrokePattern) o).isSolid();
    }

    /**
     * Resets every widget except the width spinner.
     */
    private void setDefaults() {
        joinMiter.setSelected(true);
        miterLimit.setValue(10d);
        capSquare.setSelected(true);
        dashPattern.setSelectedValue(NO_DASH, true);
        dashPhase.setValue(0);
    }

    protected void initActions() {
        joinMiter = new StateChangeAction("fpmi.FillAndStroke.JoinMiter",
                IconUtil.getRootIcon(getClass(), "color/corner_miter.png")) {
            public void itemStateChanged(ItemEvent e) {
                // Reacts to both selection and deselection so the miter limit is enabled only
                // while miter is the join style.
                miterLimit.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    updateStroke();
                }
            }
        };
        // This and the actions below ignore deselection events; a stroke is pushed only when a
        // join or cap becomes selected.
        joinRound = new StateChangeAction("fpmi.FillAndStroke.JoinRound",
                IconUtil.getRootIcon(getClass(), "color/corner_round.png")) {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    updateStroke();
                }
            }
        };
        joinBevel = new StateChangeAction("fpmi.FillAndStroke.JoinBevel",
                IconUtil.getRootIcon(getClass(), "color/corner_bevel.png")) {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    updateStroke();
                }
            }
        };
        capButt = new StateChangeAction("fpmi.FillAndStroke.CapButt",
                IconUtil.getRootIcon(getClass(), "color/cap_butt.png")) {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    updateStroke();
                }
            }
        };
        capRound = new StateChangeAction("fpmi.FillAndStroke.CapRound",
                IconUtil.getRootIcon(getClass(), "color/cap_round.png")) {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    updateStroke();
                }
            }
        };
        capSquare = new StateChangeAction("fpmi.FillAndStroke.CapSquare",
                IconUtil.getRootIcon(getClass(), "color/cap_square.png")) {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    updateStroke();
                }
            }
        };
    }

    private void updateStroke() {
        // Skipped while widgets are being filled from the model, and while the model is disabled.
        if (!inhibitUIListener && model.isEnabled()) {
            float width = TypeUtilities.toFloat(widthSpinner.getValue());

            int cap = capButt.isSelected() ? BasicStroke.CAP_BUTT :
                    (capRound.isSelected() ? BasicStroke.CAP_ROUND : BasicStroke.CAP_SQUARE);
            int join = joinBevel.isSelected() ? BasicStroke.JOIN_BEVEL :
                    (joinRound.isSelected() ? BasicStroke.JOIN_ROUND : BasicStroke.JOIN_MITER);
            float miterLimit = TypeUtilities.toFloat(this.miterLimit.getValue());

            StrokePattern pattern = (StrokePattern) dashPattern.getSelectedValue();
            // no selection (e.g. a dash pattern not in the list) is treated as solid
            if (pattern == null) {
                pattern = NO_DASH;
            }
            // The slider's 0 to 100 value becomes a 0.0 to 1.0 fraction, which createStroke scales
            // by the pattern length.
            BasicStroke s = pattern.createStroke(width, cap, join, miterLimit, dashPhase.getValue() / 100f);

            // Preview cells depend on width, cap and join, so the whole list is redrawn.
            dashPattern.repaint();

            try {
                // Blocks ModelListener while the model handles this set, so the widgets are not
                // re-read from the stroke just written.
                inhibitModelListener = true;
                model.setStroke(s);
            }
            finally {
                inhibitModelListener = false;
            }
        }
    }

    /**
     * Base dash lengths with even indices as dashes and odd indices as gaps; null or empty means a
     * solid line.
     */
    private static class StrokePattern {
        float[] pattern;

        public StrokePattern(float[] pattern) {
            this.pattern = pattern;
        }

        /**
         * Builds a pattern from a stroke's real dash array by subtracting the width from each gap,
         * e.g. {4,6} at width 2 with a square cap becomes {4,4}. Butt caps add no padding, so
         * their arrays are kept as they are.
         */
        public StrokePattern(int cap, float width, float[] pattern) {
            if (pattern != null && cap != BasicStroke.CAP_BUTT) {
                // adjust all odd gaps of this dash pattern by the width of
                // this stroke
                float[] adj = new float[pattern.length];
                for (int i = 0; i < pattern.length; i++) {
                    boolean opaque = (i % 2 == 0);

                    if (!opaque)
                        adj[i] = pattern[i] - width;
                    else
                        adj[i] = pattern[i];
                }
                pattern = adj;
            }
            this.pattern = pattern;
        }

        public BasicStroke createStroke(
                float width,
                int cap, int join,
                float miterLimit,
                float offsetPct) {
            if (isSolid()) {
                return new BasicStroke(
                        width,
                        cap,
                        join,
                        miterLimit);
            } else {
                // The offset uses the base sum, not the padded one: 50% of {4,4} gives offset 4.0.
                // ModelListener divides by the same base sum, so the slider value survives the
                // round trip.
                float offset = offsetPct * sum();
                return new BasicStroke(
                        width,
                        cap,
                        join,
                        miterLimit,
                        getAdjustedPattern(cap, width),
                        offset);
            }
        }

        /**
         * Round and square caps extend each dash by half the width at both ends, shrinking the
         * visible gap by the width. Adding the width to each gap keeps the visible gap at its
         * listed length, e.g. {4,4} at width 2 becomes {4,6}. Only called for non-solid patterns,
         * so pattern is not null here.
         */
        private float[] getAdjustedPattern(int cap, float width) {
            if (cap == BasicStroke.CAP_BUTT) return pattern;
            // adjust all odd gaps of this dash pattern by the width of
            // this stroke
            float[] adj = new float[pattern.length];
            for (int i = 0; i < pattern.length; i++) {
                boolean opaque = (i % 2 == 0);

                if (!opaque)
                    adj[i] = pattern[i] + width;
                else
                    adj[i] = pattern[i];
            }
            return adj;
        }

        public boolean isSolid() {
            // Solid patterns produce a stroke with no dash array, whose phase does not matter.
            return pattern == null || pattern.length < 1;
        }

        /**
         * Returns 0 for a null pattern, so callers divide by it only for dashed patterns.
         */
        public float sum() {
            float s = 0;
            if (pattern != null) {
                for (float f : pattern) {
                    s += f;
                }
            }
            return s;
        }

        
        /**
         * Equality depends only on the dash arrays. Two null patterns are equal, so a solid stroke
         * read from the model matches NO_DASH in the list.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            StrokePattern other = (StrokePattern) obj;
            if (!Arrays.equals(pattern, other.pattern))
                return false;
            return true;
        }
        
    }
}
