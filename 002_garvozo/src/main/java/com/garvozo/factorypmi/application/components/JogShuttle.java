package com.garvozo.factorypmi.application.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeListener;

/**
 * A round dial over a bounded range. One full turn of the dial spans the range, with the minimum
 * at the top (12 o'clock) and values growing clockwise, so a 0-360 shuttle reads as an angle in
 * degrees. Dragging the mouse around the centre sets the value; the change listeners of the model
 * hear every step.
 */
public class JogShuttle extends JComponent {

    private BoundedRangeModel model;
    private boolean showValue = false;

    public JogShuttle(int min, int max, int value) {
        // Extent 0 lets the value reach the maximum. The model throws IllegalArgumentException
        // unless min <= value <= max.
        model = new DefaultBoundedRangeModel(value, 0, min, max);
        // Every model change repaints, whether it comes from setValue, a drag or outside code
        // holding the model.
        model.addChangeListener(e -> repaint());
        setPreferredSize(new Dimension(100, 100));
        updateUI();
    }

    @Override
    public void updateUI() {
        // A look and feel may register its own delegate under the UI class id; without one the
        // built-in delegate paints the dial.
        if (UIManager.get(getUIClassID()) != null) {
            setUI(UIManager.getUI(this));
        } else {
            setUI(new BasicJogShuttleUI());
        }
    }

    @Override
    public String getUIClassID() {
        return JogShuttleUI.UI_CLASS_ID;
    }

    public BoundedRangeModel getModel() {
        return model;
    }

    public int getValue() {
        return model.getValue();
    }

    /**
     * Values outside the range are clamped by the model.
     */
    public void setValue(int value) {
        model.setValue(value);
    }

    public int getMinimum() {
        return model.getMinimum();
    }

    public int getMaximum() {
        return model.getMaximum();
    }

    public boolean isShowValue() {
        return showValue;
    }

    /**
     * Whether the current value is written in the middle of the dial.
     */
    public void setShowValue(boolean showValue) {
        this.showValue = showValue;
        repaint();
    }

    public void addChangeListener(ChangeListener l) {
        model.addChangeListener(l);
    }

    public void removeChangeListener(ChangeListener l) {
        model.removeChangeListener(l);
    }

    /**
     * The value whose position on the dial lies in the direction of the given point, seen from
     * the dial's centre. Straight up is the minimum; half a turn clockwise is the middle of the
     * range.
     */
    protected int valueAtPoint(Point p) {
        Rectangle r = SwingUtilities.calculateInnerArea(this, null);
        double dx = p.x - r.getCenterX();
        double dy = p.y - r.getCenterY();
        // atan2 with x and y swapped measures clockwise from 12 o'clock.
        double angle = Math.toDegrees(Math.atan2(dx, -dy));
        if (angle < 0) {
            angle += 360;
        }
        int span = getMaximum() - getMinimum();
        // Minimum and maximum share the top position. Points just left of 12 o'clock round up to
        // the maximum, so a drag across the top jumps between the ends. A zero span always yields
        // the minimum.
        return getMinimum() + (int) Math.round(angle / 360.0 * span);
    }

    /**
     * The dial angle in degrees, clockwise from 12 o'clock, of the current value.
     */
    protected double valueAngle() {
        int span = getMaximum() - getMinimum();
        // A zero span would divide by zero, so the pointer stays at the top.
        if (span <= 0) {
            return 0;
        }
        // Example: for 0-100 with value 25, the angle is 90, so the pointer points right.
        return 360.0 * (getValue() - getMinimum()) / span;
    }

    /**
     * The built-in delegate: paints the dial and turns mouse drags into values.
     */
    static class BasicJogShuttleUI extends JogShuttleUI {
        private MouseAdapter mouse;

        @Override
        public void installUI(JComponent c) {
            final JogShuttle shuttle = (JogShuttle) c;
            mouse = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (shuttle.isEnabled() && SwingUtilities.isLeftMouseButton(e)) {
                        // Adjusting is set before the first value, so listeners can tell drag
                        // steps from the final value.
                        shuttle.getModel().setValueIsAdjusting(true);
                        shuttle.setValue(shuttle.valueAtPoint(e.getPoint()));
                    }
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    if (shuttle.isEnabled() && SwingUtilities.isLeftMouseButton(e)) {
                        shuttle.setValue(shuttle.valueAtPoint(e.getPoint()));
                    }
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    // This is cleared on any release, even when disabled, so a drag cut short by
                    // disabling never leaves the model adjusting.
                    shuttle.getModel().setValueIsAdjusting(false);
                }
            };
            c.addMouseListener(mouse);
            c.addMouseMotionListener(mouse);
        }

        @Override
        public void uninstallUI(JComponent c) {
            c.removeMouseListener(mouse);
            c.removeMouseMotionListener(mouse);
            mouse = null;
        }

        @Override
        public void paint(Graphics g, JComponent c) {
            JogShuttle shuttle = (JogShuttle) c;
            Rectangle r = SwingUtilities.calculateInnerArea(c, null);
            // The 2 pixels keep the 1.5 stroke of the rim inside the inner area. Anything 4 pixels
            // or smaller is not painted.
            int size = Math.min(r.width, r.height) - 2;
            if (size <= 4) {
                return;
            }
            // Hints and strokes go on a copy, so the caller's Graphics is unchanged. The copy is
            // disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            double cx = r.getCenterX();
            double cy = r.getCenterY();
            double radius = size / 2.0;

            Color fg = c.getForeground() == null ? Color.DARK_GRAY : c.getForeground();
            Ellipse2D dial = new Ellipse2D.Double(cx - radius, cy - radius, size, size);
            g2.setColor(c.isEnabled() ? Color.WHITE : new Color(0xEEEEEE));
            g2.fill(dial);
            g2.setColor(fg);
            g2.setStroke(new BasicStroke(1.5f));
            g2.draw(dial);

            // Twelve ticks, one every 30 degrees of the turn.
            for (int i = 0; i < 12; i++) {
                double a = Math.toRadians(i * 30);
                // Ticks at 0, 90, 180 and 270 degrees are longer.
                double inner = radius * (i % 3 == 0 ? 0.80 : 0.88);
                g2.draw(new Line2D.Double(cx + Math.sin(a) * inner, cy - Math.cos(a) * inner,
                        cx + Math.sin(a) * radius, cy - Math.cos(a) * radius));
            }

            // The pointer runs from the centre toward the current value.
            double a = Math.toRadians(shuttle.valueAngle());
            g2.setColor(new Color(0xD0, 0x30, 0x30));
            g2.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // x uses sin and y uses minus cos, matching the clockwise-from-top angle of
            // valueAngle.
            g2.draw(new Line2D.Double(cx, cy, cx + Math.sin(a) * radius * 0.92, cy - Math.cos(a) * radius * 0.92));
            // The hub keeps a radius of at least 4 pixels on small dials.
            double knob = Math.max(4, radius * 0.08);
            g2.fill(new Ellipse2D.Double(cx - knob, cy - knob, knob * 2, knob * 2));

            if (shuttle.isShowValue()) {
                String text = String.valueOf(shuttle.getValue());
                g2.setFont(c.getFont());
                g2.setColor(fg);
                FontMetrics fm = g2.getFontMetrics();
                g2.drawString(text, (float) (cx - fm.stringWidth(text) / 2.0),
                        (float) (cy + radius / 2 + fm.getAscent() / 2.0));
            }
            g2.dispose();
        }
    }
}
