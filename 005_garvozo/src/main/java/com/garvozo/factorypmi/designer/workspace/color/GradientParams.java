/*
 * Holds an editable list of color stops and a cycle method taken from a multiple-gradient paint,
 * and builds new linear or radial relative gradient paints from them. The list is kept sorted by
 * fraction: the constructor, addStop and Stop.setFraction each sort it. Each edit that changes a
 * stop, the list or the cycle fires a state change, so listeners can rebuild the paint.
 * createLinearPaint and createRadialPaint read the stops through getFractions and getColors, which
 * return parallel arrays in the same sorted order.
 */
package com.garvozo.factorypmi.designer.workspace.color;

import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.paints.MultipleGradientPaint;
import com.garvozo.ignition.client.util.gui.paints.RelativeLinearGradientPaint;
import com.garvozo.ignition.client.util.gui.paints.RelativeRadialGradientPaint;
import com.garvozo.ignition.common.util.AbstractChangeable;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GradientParams extends AbstractChangeable {
    /**
     * Cycle method passed unchanged to each paint built here.
     */
    MultipleGradientPaint.CycleMethod cycle;
    /**
     * Kept sorted ascending by fraction; Stop objects reach back into this list to re-sort it and
     * to check whether they are first or last.
     */
    List<Stop> stops;

    public GradientParams(MultipleGradientPaint p) {
        this.cycle = p.getCycleMethod();
        float[] fracs = p.getFractions();
        Color[] colors = p.getColors();

        // Stops pair fractions and colors by index, so both arrays must have one entry per stop.
        assert fracs.length == colors.length;

        stops = new ArrayList<Stop>();
        for (int i = 0; i < fracs.length; i++) {
            stops.add(new Stop(fracs[i], colors[i]));
        }

        // Sorting here lets getFractions assume each stop's fraction is at least the previous
        // one's.
        Collections.sort(stops);
    }

    public Iterable<Stop> getStops() {
        return stops;
    }

    // Nudges stops that coincide with the previous one apart so the fractions keep increasing
    private float[] getFractions() {
        float[] fractions = new float[stops.size()];
        for (int i = 0; i < stops.size(); i++) {
            Stop s = stops.get(i);
            if (i > 0 && fractions[i - 1] >= s.fraction) {
                // Below 0.95 the later stop is pushed up by 0.05 and the new value is written into
                // the Stop itself; for example stops at 0.3 and 0.3 become 0.3 and 0.35.
                if (fractions[i - 1] < 0.95F) {
                    s.fraction = fractions[i - 1] + 0.05F;
                } else {
                    // Only the array entries are lowered here, not the stops, so the stored
                    // fractions stay where the user put them.
                    fractions[i - 1] = s.fraction - 0.05F;
                    // Lowering one entry can make it collide with the one before it, so the walk
                    // continues backward while entries fail to increase; for example 0.93, 0.97,
                    // 0.97 becomes 0.87, 0.92, 0.97.
                    for (int j = i - 1; j > 0 && fractions[j - 1] >= fractions[j]; j--) {
                        fractions[j - 1] = fractions[j] - 0.05F;
                    }
                }
            }
            fractions[i] = s.fraction;
        }
        return fractions;
    }

    /**
     * Colors come out in the same sorted order as getFractions, so index i in both arrays
     * describes one stop.
     */
    private Color[] getColors() {
        Color[] colors = new Color[stops.size()];
        for (int i = 0; i < stops.size(); i++)
            colors[i] = stops.get(i).color;
        return colors;
    }

    /**
     * Builds a paint from the current stops and cycle; start and end are passed through as given.
     */
    public RelativeLinearGradientPaint createLinearPaint(Point2D start, Point2D end) {
        float[] fractions = getFractions();
        Color[] colors = getColors();

        return new RelativeLinearGradientPaint(start, end, fractions, colors, cycle);
    }

    public RelativeRadialGradientPaint createRadialPaint(Paint copy) {
        float[] fractions = getFractions();
        Color[] colors = getColors();

        Point2D center;
        Point2D focal;
        Point2D rWidth;
        Point2D rHeight;
        // An existing radial paint supplies its center, focus and radius points so only the stops
        // and cycle change; any other paint, or null, falls back to defaults.
        if (copy instanceof RelativeRadialGradientPaint) {
            RelativeRadialGradientPaint source = (RelativeRadialGradientPaint) copy;
            center = new Point2D.Float();
            center.setLocation(source.getCenter());

            focal = new Point2D.Float();
            focal.setLocation(source.getFocus());

            rWidth = source.getRadiusWidthPoint();
            rHeight = source.getRadiusHeightPoint();
        }
        else {
            // Defaults place center and focus at (0.5, 0.5) and put the radius points 0.5 away
            // along x and along y.
            center = new Point2D.Float(0.5f, 0.5f);
            focal = new Point2D.Float(0.5f, 0.5f);

            rWidth = new Point2D.Float(1.0f, 0.5f);
            rHeight = new Point2D.Float(0.5f, 0f);
        }

        return new RelativeRadialGradientPaint(center, focal, rWidth, rHeight, fractions, colors, cycle);
    }

    public MultipleGradientPaint.CycleMethod getCycle() {
        return cycle;
    }

    public void setCycle(MultipleGradientPaint.CycleMethod cycle) {
        // Fires only on a real change of cycle method.
        if (this.cycle != cycle) {
            this.cycle = cycle;
            fireStateChanged();
        }
    }

    public void removeStop(float fraction) {
        // Removal is refused while two or fewer stops remain, so a gradient keeps at least two;
        // only the first stop near the given fraction is removed.
        if (stops.size() > 2) {
            for (Iterator<Stop> iter = stops.iterator(); iter.hasNext();) {
                Stop s = iter.next();
                if (DrawingUtilities.near(s.getFraction(), fraction)) {
                    // The deleted flag lets code still holding this Stop see that it has left the
                    // list.
                    s.deleted = true;
                    iter.remove();
                    fireStateChanged();
                    break;
                }
            }
        }
    }

    public void addStop(float fraction, Color color) {
        // Stop clamps the fraction, and sorting puts the new stop in order before listeners are
        // told.
        stops.add(new Stop(fraction, color));
        Collections.sort(stops);

        fireStateChanged();
    }

    /**
     * Inner class so each stop can re-sort and inspect the enclosing stops list.
     */
    public class Stop implements Comparable<Stop> {
        private float fraction;
        private Color color;
        private boolean deleted = false;

        public Stop(float fraction, Color color) {
            // Clamped into 0 to 1; for example 1.4 becomes 1.0 and -0.2 becomes 0.
            this.fraction = Math.max(0f, Math.min(1f, fraction));
            this.color = color;
        }

        public float getFraction() {
            return fraction;
        }

        public void setFraction(float fraction) {
            float oldFraction = this.fraction;
            fraction = Math.max(0f, Math.min(1f, fraction));

            // Moves within DrawingUtilities.near of the old value are ignored, so no sort or event
            // happens.
            if (!DrawingUtilities.near(oldFraction, fraction)) {
                this.fraction = fraction;
                // Re-sorting keeps the list ordered after a move, so a stop dragged past a
                // neighbour changes its index.
                Collections.sort(stops);
                fireStateChanged();
            }
        }

        public Color getColor() {
            return color;
        }

        public void setColor(Color color) {
            if (!color.equals(this.color)) {
                this.color = color;
                fireStateChanged();
            }
        }

        public boolean isDeleted() {
            return deleted;
        }

        public boolean isEdge() {
            // True for the first or last stop in the sorted list.
            return (stops.indexOf(this) == 0 || stops.indexOf(this) == stops.size() - 1);
        }

        public int compareTo(Stop o) {
            return Float.compare(fraction, o.fraction);
        }
    }
}
