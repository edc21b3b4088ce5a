package com.garvozo.factorypmi.application.components.overlay;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Text paint 
 */
public class TextPatternFill implements OverlayLayer {
	String text = "ABC";
	Font font = new Font("Dialog", Font.BOLD, 12);
	boolean outline = true;
	boolean fill = true;
	Color outlineColor = Color.BLACK;
	Color fillColor = Color.WHITE;
	float outlineWidth = 1f;
	Stroke stroke = new BasicStroke(1);
	
	/**
	 * Holds the built TexturePaint between paints; every setter that changes the look sets this to
	 * null so the next paint builds a fresh tile.
	 */
	Paint paint; // cached version, cleared on changes, regenerated on paint
	
	public TextPatternFill(String text, Font font, Color outline, Color fill, float outlineWidth){
		// A null text becomes the four characters "null", so measuring and laying out the text
		// always get a string.
		this.text = text==null?"null":text;
		this.font = font;
		if (outline!=null) {
			this.outline = true;
			outlineColor = outline;
		}
		else
			this.outline = false;
		if (fill!=null) {
			this.fill = true;
			this.fillColor = fill;
		}
		else
			this.fill = false;
		// Goes through the setter so the stroke is built from the given width and matches it.
		setOutlineWidth(outlineWidth);
		
	}

	public TextPatternFill(){
	}
	
	/* (non-Javadoc)
	 * @see com.garvozo.factorypmi.application.components.overlay.OverlayLayer#isAnimated()
	 */
	public boolean isAnimated() {
		return false;
	}

	/**
	 * Fills the whole rect with the tiled text and then restores the caller's paint, so later
	 * drawing on the same Graphics is unaffected.
	 */
	public void paintOverlay(JComponent comp, Graphics2D g, Rectangle rect, float animationValue) {
		Paint oldPaint = g.getPaint();
		// The tile is measured with this Graphics' font metrics, so the first one to paint fixes
		// the tile size until a setter clears the cache.
		if (paint==null)
			paint = createPaint(g);
		g.setPaint(paint);
		g.fillRect(rect.x, rect.y, rect.width, rect.height);
		g.setPaint(oldPaint);
		
	}

	/**
	 * Renders the text into an image tile and wraps it in a TexturePaint.
	 * @param graphics2D used to measure the font.
	 * @return the tiled text paint.
	 */
	private Paint createPaint(Graphics2D graphics2D) {
		FontMetrics fm = graphics2D.getFontMetrics(font);
		int width = fm.stringWidth(text);
		int height = fm.getHeight();
		// The tile is exactly one string width by one line height; an empty text gives width 0,
		// and BufferedImage rejects a zero size.
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setFont(font);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		FontRenderContext frc = g.getFontRenderContext();
		TextLayout tl = new TextLayout(text, font, frc);
		Shape shape = tl.getOutline(null);
		// Moves the origin down to the baseline, because the outline shape is built around a
		// baseline at y=0; e.g. height 15, descent 3 and leading 0 give a shift of 12.
		g.translate(0, height-fm.getDescent()-(fm.getLeading()/2));
		// The fill is painted before the outline so the stroke stays visible on top of it.
		if (fill) {
			g.setColor(fillColor);
			g.fill(shape);
		}
		if (outline) {
			g.setColor(outlineColor);
			g.setStroke(stroke);
			g.draw(shape);
		}
		// The anchor rectangle matches the image size, so the tiles repeat with no gap or overlap,
		// starting from (0,0).
		return new TexturePaint(img, new Rectangle2D.Float(0,0,width,height));
	}

	/**
	 * @return Returns the fill.
	 */
	public boolean isFill() {
		return fill;
	}
	/**
	 * @param fill The fill to set.
	 */
	public void setFill(boolean fill) {
		this.fill = fill;
		paint = null;
	}
	/**
	 * @return Returns the fillColor.
	 */
	public Color getFillColor() {
		return fillColor;
	}
	/**
	 * @param fillColor The fillColor to set.
	 */
	public void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
		paint = null;
	}
	/**
	 * @return Returns the font.
	 */
	public Font getFont() {
		return font;
	}
	/**
	 * @param font The font to set.
	 */
	public void setFont(Font font) {
		this.font = font;
		paint = null;
	}
	/**
	 * @return Returns the outline.
	 */
	public boolean isOutline() {
		return outline;
	}
	/**
	 * @param outline The outline to set.
	 */
	public void setOutline(boolean outline) {
		this.outline = outline;
		paint = null;
	}
	/**
	 * @return Returns the outlineColor.
	 */
	public Color getOutlineColor() {
		return outlineColor;
	}
	/**
	 * @param outlineColor The outlineColor to set.
	 */
	public void setOutlineColor(Color outlineColor) {
		this.outlineColor = outlineColor;
		paint = null;
	}
	/**
	 * @return Returns the text.
	 */
	public String getText() {
		return text;
	}
	/**
	 * @param text The text to set.
	 */
	public void setText(String text) {
		this.text = text;
		paint = null;
	}

	/**
	 * @return Returns the outlineWidth.
	 */
	public float getOutlineWidth() {
		return outlineWidth;
	}

	/**
	 * @param outlineWidth The outlineWidth to set.
	 */
	public void setOutlineWidth(float outlineWidth) {
		this.outlineWidth = outlineWidth;
		// The stroke is rebuilt here because it is the only place where outlineWidth reaches the
		// drawing.
		stroke = new BasicStroke(outlineWidth);
		paint = null;
	}


}
