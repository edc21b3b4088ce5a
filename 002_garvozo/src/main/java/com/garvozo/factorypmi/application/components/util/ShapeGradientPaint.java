/*
 * Paints each pixel as a linear blend from shapeColor on the shape's outline to backgroundColor at
 * radius or farther from it. createContext turns the radius vector into a device-space length and
 * builds a context holding the shape transformed to device space. getRaster then measures, for
 * each pixel of the requested tile, the distance to the nearest edge of the flattened outline and
 * blends the two colors by that distance. With solidCenter, pixels inside the shape take
 * shapeColor outright.
 */
package com.garvozo.factorypmi.application.components.util;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 *  A paint used to make a glow that fades out from the outline of a shape.
 *
 */
public class ShapeGradientPaint implements Paint {
	protected Shape shape;
	protected Color shapeColor, backgroundColor;
	protected Point2D radius;
	protected boolean solidCenter = false;   // declare 'false' for clarity
	
	public ShapeGradientPaint(Shape shape, Color main, Color background, Point2D radius, boolean solidCenter) {
		// The radius is a vector whose length sets the fade distance; e.g. (3,4) gives 5, and a
		// zero vector is rejected.
		if(radius.distance(0,0) <= 0) {
			throw new IllegalArgumentException("Radius must be greater than 0.");
		}
		
		this.radius = radius;
		shapeColor = main;
		backgroundColor = background;
		this.shape = shape;
		this.solidCenter = solidCenter;
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
		// deltaTransform ignores translation, so under a 2x scale the radius (3,4) becomes (6,8),
		// a 10 pixel fade.
		double radDist = xform.deltaTransform(radius, null).distance(0, 0);
		return new ShapeGradientContext(xform, shape, radDist, shapeColor, backgroundColor, solidCenter);
	}

	public int getTransparency() {
		int shapeAlpha = shapeColor.getAlpha();
		int backgroundAlpha = backgroundColor.getAlpha();
		// Alphas run 0 to 255, so the AND equals 0xFF only when both colors are fully opaque; 255
		// and 128 give 128, hence TRANSLUCENT.
		return (shapeAlpha & backgroundAlpha) == 0xFF ? OPAQUE : TRANSLUCENT;
	}
	
	protected static class ShapeGradientContext implements PaintContext {
		protected double radius;
		protected AffineTransform xform;
		protected Shape shape, txShape;
		protected Color shapeColor, backgroundColor;
		protected boolean solidCenter;
		
		public ShapeGradientContext(AffineTransform xform, Shape shape, double radius, Color shapeColor, Color backgroundColor, boolean solidCenter) {
			this.shape = shape;
			this.radius = radius;
			this.xform = xform;
			this.shapeColor = shapeColor;
			this.backgroundColor = backgroundColor;
			this.solidCenter = solidCenter;
			// Transformed once here so the per-pixel tests use the device coordinates that
			// getRaster receives.
			txShape = xform.createTransformedShape(shape);
		}
		
		public void dispose() {
			//no op.
		}

		public ColorModel getColorModel() {
			return ColorModel.getRGBdefault();
		}

		public Raster getRaster(int x, int y, int w, int h) {
			WritableRaster raster = getColorModel().createCompatibleWritableRaster(w, h);
			
			double[] coords = new double[6];
			Point2D line_start = new Point2D.Double();
			Point2D line_end = new Point2D.Double();
			Point2D path_start = new Point2D.Double();
			Point2D tstPt = new Point2D.Double();
			// Four samples per pixel in red, green, blue, alpha order, matching the band order of
			// the default ARGB color model.
			int[] data = new int[w * h * 4];
			
			for(int j = 0; j < h; j++) {
				for(int i = 0; i < w; i++) {
					// If the path yields no segments the distance stays at MAX_VALUE, and after
					// clamping the pixel gets backgroundColor.
					double distance = Double.MAX_VALUE;  //As far away as possible to start, unless using solidCenter.
					
					tstPt.setLocation(x + i, y + j);
					
					if(!(solidCenter && txShape.contains(tstPt))){
						// Flatness 1 replaces curves with line segments that stray at most one
						// device unit from them, so only MOVETO, LINETO and CLOSE segments reach
						// the checks below.
						PathIterator path = txShape.getPathIterator(null, 1);
						
						while(!path.isDone()) {
							int type = path.currentSegment(coords);
							
							if(type == PathIterator.SEG_MOVETO) {
								line_start.setLocation(coords[0], coords[1]);
								path_start.setLocation(coords[0], coords[1]);
							}
							else if(type == PathIterator.SEG_LINETO) {
								line_end.setLocation(coords[0], coords[1]);
								
								double d = distancePointLine(tstPt, line_start, line_end);
								if(d < distance) {
									distance = d;
								}
								
								// Each segment starts where the previous one ended; SEG_CLOSE
								// measures the closing edge back to the subpath's first point.
								line_start.setLocation(line_end.getX(), line_end.getY());
							}
							else if(type == PathIterator.SEG_CLOSE) {
								double d = distancePointLine(tstPt, line_start, path_start);
								if(d < distance) {
									distance = d;
								}
								
								line_start.setLocation(path_start.getX(), path_start.getY());
							}
							
							path.next();
						}
					} else {
						distance = 0;
					}
					
					// Example: red going from 255 to 0 with radius 10 and distance 4 gives ratio
					// 0.4 and red 255 + 0.4 * (0 - 255) = 153, truncated by the cast.
					double ratio = distance / radius;
					
					if(ratio > 1.0) {
						ratio = 1.0;
					}
					
					// Pixel (i, j) of the tile starts at sample index (j * w + i) * 4.
					int base = (j * w + i) * 4;
					data[base + 0] = (int) (shapeColor.getRed() + ratio * (backgroundColor.getRed() - shapeColor.getRed()));
					data[base + 1] = (int) (shapeColor.getGreen()  + ratio * (backgroundColor.getGreen() - shapeColor.getGreen()));
					data[base + 2] = (int) (shapeColor.getBlue() + ratio * (backgroundColor.getBlue() - shapeColor.getBlue()));
					data[base + 3] = (int) (shapeColor.getAlpha() + ratio * (backgroundColor.getAlpha() - shapeColor.getAlpha()));
				}
			}

			raster.setPixels(0, 0, w, h, data);
			
			return raster;
		}

		/**
		 * Returns the distance from pt to the segment by projecting pt onto its line: u is the
		 * projection's fraction from start to end, and outside 0..1 the nearer endpoint is used.
		 * Example: start (0,0), end (10,0), pt (5,3) gives u 0.5, foot (5,0), distance 3; pt
		 * (-2,1) gives u -0.2 and the distance to start, about 2.24.
		 */
		static double distancePointLine(Point2D pt, Point2D start, Point2D end) {
			double lineMag = Point2D.distance(end.getX(), end.getY(), start.getX(), start.getY());
			
			// For a zero-length segment u is 0/0, which is NaN, so the result is NaN and the
			// caller's d < distance test ignores it; this happens at SEG_CLOSE when the last point
			// already equals the subpath start.
			double u = ((pt.getX() - start.getX()) * (end.getX() - start.getX()) +
						(pt.getY() - start.getY()) * (end.getY() - start.getY())) / (lineMag * lineMag);
			
			if(u < 0) {
				return pt.distance(start);
			} else if(u > 1) {
				return pt.distance(end);
			} else {
				double intX = start.getX() + u * (end.getX() - start.getX());
				double intY = start.getY() + u * (end.getY() - start.getY());
				
				return Point2D.distance(pt.getX(), pt.getY(), intX, intY);
			}
		}
	}
}
