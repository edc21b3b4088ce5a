// Stand-in for the host platform: geometry helpers for drawing and shapes (client.util.gui).
package com.garvozo.ignition.client.util.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class DrawingUtilities {

    private static final double EPSILON = 0.0001;

    /** A one pixel wide line. */
    public static final BasicStroke THIN_LINE = new BasicStroke(1f);

    /** A two pixel wide line. */
    public static final BasicStroke THICK_LINE = new BasicStroke(2f);

    public static boolean near(double a, double b) {
        return Math.abs(a - b) < EPSILON;
    }

    public static boolean near(Point2D a, Point2D b, double tolerance) {
        return a.distance(b) <= tolerance;
    }

    /** Rotates the point in place by the angle (radians) about the anchor. */
    public static void rotate(double angle, Point2D anchor, Point2D point) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double dx = point.getX() - anchor.getX();
        double dy = point.getY() - anchor.getY();
        point.setLocation(anchor.getX() + dx * cos - dy * sin, anchor.getY() + dx * sin + dy * cos);
    }

    public static void rotate(float angle, Point2D anchor, Point2D point) {
        rotate((double) angle, anchor, point);
    }

    /**
     * The angle (radians, 0 to 2 pi) that turns the ray origin-b onto the ray origin-a (screen
     * rotation sense, as Graphics2D.rotate), e.g. b on the x axis gives the rotation of a.
     */
    public static double angle(Point2D origin, Point2D a, Point2D b) {
        double a1 = Math.atan2(b.getY() - origin.getY(), b.getX() - origin.getX());
        double a2 = Math.atan2(a.getY() - origin.getY(), a.getX() - origin.getX());
        double d = a2 - a1;
        while (d < 0) {
            d += 2 * Math.PI;
        }
        return d % (2 * Math.PI);
    }

    /** Grows the rectangle by half the width on every side. */
    public static void outset(Rectangle2D r, float width) {
        double h = width / 2.0;
        r.setRect(r.getX() - h, r.getY() - h, r.getWidth() + width, r.getHeight() + width);
    }

    public static void outset(Rectangle2D r, double width) {
        outset(r, (float) width);
    }

    /** Shrinks the rectangle by the amount on every side. */
    public static void inset(Rectangle r, double amount) {
        int a = (int) Math.round(amount);
        r.setBounds(r.x + a, r.y + a, r.width - 2 * a, r.height - 2 * a);
    }

    /** Shrinks the rectangle by half the width on every side. */
    public static void inset(Rectangle r, float width) {
        int h = Math.round(width / 2f);
        r.setBounds(r.x + h, r.y + h, r.width - 2 * h, r.height - 2 * h);
    }

    public static void setX(Rectangle2D r, double x) {
        r.setRect(x, r.getY(), r.getWidth(), r.getHeight());
    }

    public static void setY(Rectangle2D r, double y) {
        r.setRect(r.getX(), y, r.getWidth(), r.getHeight());
    }

    public static void setWidth(Rectangle2D r, double w) {
        r.setRect(r.getX(), r.getY(), w, r.getHeight());
    }

    public static void setHeight(Rectangle2D r, double h) {
        r.setRect(r.getX(), r.getY(), r.getWidth(), h);
    }

    /**
     * Expresses r as fractions of the frame (x, y, width and height each between 0 and 1 when
     * inside it); the result is written to rv (or a new rectangle when null).
     */
    public static Rectangle2D asPercentage(Rectangle2D r, Rectangle2D frame, Rectangle2D rv) {
        if (rv == null) {
            rv = new Rectangle2D.Double();
        }
        double fw = frame.getWidth() == 0 ? 1 : frame.getWidth();
        double fh = frame.getHeight() == 0 ? 1 : frame.getHeight();
        rv.setRect((r.getX() - frame.getX()) / fw, (r.getY() - frame.getY()) / fh, r.getWidth() / fw, r.getHeight() / fh);
        return rv;
    }

    /** The inverse of asPercentage: fractions of the frame back to coordinates. */
    public static Rectangle2D project(Rectangle2D pct, Rectangle2D frame, Rectangle2D rv) {
        if (rv == null) {
            rv = new Rectangle2D.Double();
        }
        rv.setRect(frame.getX() + pct.getX() * frame.getWidth(), frame.getY() + pct.getY() * frame.getHeight(),
                pct.getWidth() * frame.getWidth(), pct.getHeight() * frame.getHeight());
        return rv;
    }

    /** The rectangle with its corners rounded to the nearest whole pixels. */
    public static Rectangle round(Rectangle2D r) {
        int x = (int) Math.round(r.getX());
        int y = (int) Math.round(r.getY());
        return new Rectangle(x, y, (int) Math.round(r.getMaxX()) - x, (int) Math.round(r.getMaxY()) - y);
    }

    /** The size rounded up to whole pixels. */
    public static Dimension roundSize(Rectangle2D r) {
        return new Dimension((int) Math.ceil(r.getWidth() - EPSILON), (int) Math.ceil(r.getHeight() - EPSILON));
    }

    /** The value rounded to the nearest whole number. */
    public static int round(double v) {
        return (int) Math.round(v);
    }

    /** The point rounded to the nearest whole pixel. */
    public static Point round(Point2D p) {
        return new Point((int) Math.round(p.getX()), (int) Math.round(p.getY()));
    }

    /** The angle (radians) of the line from a to b, as atan2 gives it. */
    public static double angle(Point2D a, Point2D b) {
        return Math.atan2(b.getY() - a.getY(), b.getX() - a.getX());
    }

    /** The point halfway between a and b. */
    public static Point2D centerPoint(Point2D a, Point2D b) {
        return new Point2D.Double((a.getX() + b.getX()) / 2, (a.getY() + b.getY()) / 2);
    }

    public static Point2D centerPoint(Rectangle2D r) {
        return new Point2D.Double(r.getCenterX(), r.getCenterY());
    }

    public static double dist(Point2D a, Point2D b) {
        return a.distance(b);
    }

    public static double dist(double x1, double y1, double x2, double y2) {
        return Point2D.distance(x1, y1, x2, y2);
    }

    /** The colour with its alpha multiplied by the factor (0 to 1). */
    public static Color fade(Color c, float factor) {
        int a = Math.max(0, Math.min(255, Math.round(c.getAlpha() * factor)));
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
    }

    /** Moves the rectangle (in place) into the coordinates of the parent rectangle's origin. */
    public static void makeRelative(Rectangle2D r, Rectangle2D parent) {
        moveRect(r, -parent.getX(), -parent.getY());
    }

    /** Moves the rectangle by dx, dy in place. */
    public static void moveRect(Rectangle2D r, double dx, double dy) {
        r.setRect(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
    }

    /** The point of the (endless) line through a and b nearest to p. */
    public static Point2D nearestPointOnLine(Point2D a, Point2D b, Point2D p) {
        return nearestPointOnLine(a, b, p, true);
    }

    /**
     * The point of the line through a and b nearest to p: on the endless line, or, when endless is
     * false, on the segment from a to b.
     */
    public static Point2D nearestPointOnLine(Point2D a, Point2D b, Point2D p, boolean endless) {
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        double len2 = dx * dx + dy * dy;
        if (len2 == 0) {
            return new Point2D.Double(a.getX(), a.getY());
        }
        double t = ((p.getX() - a.getX()) * dx + (p.getY() - a.getY()) * dy) / len2;
        if (!endless) {
            t = Math.max(0, Math.min(1, t));
        }
        return new Point2D.Double(a.getX() + t * dx, a.getY() + t * dy);
    }

    /** The point the fraction t of the way from a to b. */
    public static Point2D scaleOnLine(Point2D a, Point2D b, double t) {
        return new Point2D.Double(a.getX() + t * (b.getX() - a.getX()), a.getY() + t * (b.getY() - a.getY()));
    }

    /**
     * The point p turned about the origin to the nearest multiple of the angle step, at the same
     * distance from the origin.
     */
    public static Point2D snapPointToAngle(Point2D origin, double step, Point2D p) {
        double dist = origin.distance(p);
        double angle = Math.atan2(p.getY() - origin.getY(), p.getX() - origin.getX());
        double snapped = Math.round(angle / step) * step;
        return new Point2D.Double(origin.getX() + dist * Math.cos(snapped), origin.getY() + dist * Math.sin(snapped));
    }

    /**
     * The points of the path with those dropped that lie within the tolerance of the line between
     * the points kept around them (Ramer-Douglas-Peucker). The first and last points stay.
     */
    public static List<Point2D> simplifyPath(List<Point2D> points, float tolerance) {
        if (points.size() < 3) {
            return new ArrayList<>(points);
        }
        boolean[] keep = new boolean[points.size()];
        keep[0] = true;
        keep[points.size() - 1] = true;
        simplify(points, 0, points.size() - 1, tolerance, keep);
        List<Point2D> out = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            if (keep[i]) {
                out.add(points.get(i));
            }
        }
        return out;
    }

    private static void simplify(List<Point2D> pts, int first, int last, double tol, boolean[] keep) {
        if (last <= first + 1) {
            return;
        }
        double max = -1;
        int index = -1;
        Point2D a = pts.get(first);
        Point2D b = pts.get(last);
        for (int i = first + 1; i < last; i++) {
            double d = pts.get(i).distance(nearestPointOnLine(a, b, pts.get(i), false));
            if (d > max) {
                max = d;
                index = i;
            }
        }
        if (max > tol) {
            keep[index] = true;
            simplify(pts, first, index, tol, keep);
            simplify(pts, index, last, tol, keep);
        }
    }

    /** An open curve through the points; see smoothPath(points, smoothness, closed). */
    public static GeneralPath smoothPath(List<Point2D> points, double smoothness) {
        return smoothPath(points, smoothness, false);
    }

    /**
     * A curve through the points: each span is a cubic curve whose control points follow the
     * neighbouring points (Catmull-Rom tangents) scaled by the smoothness (0: straight lines,
     * 1: fully rounded). A closed curve also joins the last point to the first.
     */
    public static GeneralPath smoothPath(List<Point2D> points, double smoothness, boolean closed) {
        GeneralPath path = new GeneralPath();
        int n = points.size();
        if (n == 0) {
            return path;
        }
        path.moveTo((float) points.get(0).getX(), (float) points.get(0).getY());
        int spans = closed ? n : n - 1;
        double k = smoothness / 3.0;
        for (int i = 0; i < spans; i++) {
            Point2D p0 = points.get(closed ? (i - 1 + n) % n : Math.max(0, i - 1));
            Point2D p1 = points.get(i);
            Point2D p2 = points.get((i + 1) % n);
            Point2D p3 = points.get(closed ? (i + 2) % n : Math.min(n - 1, i + 2));
            double c1x = p1.getX() + (p2.getX() - p0.getX()) * k;
            double c1y = p1.getY() + (p2.getY() - p0.getY()) * k;
            double c2x = p2.getX() - (p3.getX() - p1.getX()) * k;
            double c2y = p2.getY() - (p3.getY() - p1.getY()) * k;
            path.curveTo((float) c1x, (float) c1y, (float) c2x, (float) c2y, (float) p2.getX(), (float) p2.getY());
        }
        if (closed) {
            path.closePath();
        }
        return path;
    }
}
