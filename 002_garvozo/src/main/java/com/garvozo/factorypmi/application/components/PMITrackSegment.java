/*
 * Draws a straight track band (horizontal, vertical or at 45 degrees) as a filled polygon with an
 * optional outline, without images. Each paint recomputes eight points, four outer in ex/ey and
 * four inner in ix/iy, from mode, trackWidth and the current size. It then walks them into a
 * FillOutlinePath so the fill stays closed while each end's outline can leave gaps. The painted
 * shape and its offset are kept so tooltips appear only over the band. installBindings links the
 * state property to fillColor through a color table.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.SimpleBoundColorAdapter;
import com.garvozo.factorypmi.application.components.util.ColorState;
import com.garvozo.factorypmi.application.components.util.ColorStateTable;
import com.garvozo.vision.api.client.components.model.AbstractVisionComponent;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;
import com.garvozo.vision.api.client.components.model.SelfBinder;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A simple component that displays at different angles and orientations, and with various
 * start and end cutoffs.  Can be useful to create state-based icons that consume little
 * resources (it doesn't use images), but also can be clumsy to get exactly right in the designer.
 */
@SuppressWarnings("serial")
@PropertyAmendments(
		removals = {
				@PropRemoved("antialias")
		},
		renames = {
		}
)
public class PMITrackSegment extends AbstractVisionComponent implements SelfBinder {
	
	// In MODE_VERTICAL_HORIZONTAL the direction is chosen at paint time by whether the component
	// is wider than tall.
	public static final int MODE_VERTICAL_HORIZONTAL = 0;
	public static final int MODE_UPHILL = 1;
	public static final int MODE_DOWNHILL = 2;
	
	// END_CAP squares off an end; the two slants cut it along opposite diagonals.
	public static final int END_CAP = 0;
	public static final int END_SLANT1 = 1;
	public static final int END_SLANT2 = 2;
	
	// The first three outline values reuse the END_ numbers; OL_OPEN (3) matches none of the
	// stroke tests in paintComponent. For END_CAP, any value but OL_CLOSED leaves the end edge
	// unstroked.
	public static final int OL_CLOSED = END_CAP;
	public static final int OL_OPEN_END = END_SLANT1;
	public static final int OL_OPEN_SIDE = END_SLANT2;
	public static final int OL_OPEN = 3;
	
	// installBindings gives color entries only to the first five of these; STATE_USER2 to
	// STATE_USER4 have none.
	public static final int STATE_NORMAL = 0;
	public static final int STATE_OCCUPIED = 1;
	public static final int STATE_LOCKED = 2;
	public static final int STATE_OUT_OFF_COR = 3;
	public static final int STATE_USER1 = 4;
	public static final int STATE_USER2 = 5;
	public static final int STATE_USER3 = 6;
	public static final int STATE_USER4 = 7;
		
	// In the diagonal modes this is measured across the band, giving x and y offsets of
	// trackWidth·√2/2.
	protected int trackWidth = 16;
	protected int mode = MODE_VERTICAL_HORIZONTAL;
	
	protected Color fillColor = Color.gray;
	protected Color outlineColor = Color.black;
	
	protected int end1Shape = END_CAP; //the shape of the cutoff (left or top)
	protected int end2Shape = END_CAP; //ditto for right or bottom

	protected int end1Outline = OL_CLOSED;
	protected int end2Outline = OL_CLOSED;
	
	protected int outlineWidth = 1;
	protected boolean antiAlias = false;
	
	protected int state = STATE_NORMAL;
	
	// 100×30 is wider than tall, so a default segment paints horizontally.
	public PMITrackSegment() {
		setPreferredSize(new Dimension(100, 30));
	}
	
	// Renames only if a VisionContainer parent does not veto the "name" change; a veto returns
	// early, leaving both name and tooltip unchanged. Without such a parent the rename always
	// happens.
	public void setName(String newName) {

		String oldName = getName();

		if (getParent() != null && getParent() instanceof VisionContainer) {

			VisionContainer parent = (VisionContainer) getParent();

			try {
				parent.vetoableChange(new PropertyChangeEvent(this, "name", oldName, newName));
			} catch (PropertyVetoException vetoed) {
				return;
			}

			super.setName(newName);
		} else {
			super.setName(newName);
		}
		
		// getToolTipText(MouseEvent) returns this text only over the painted shape.
		setToolTipText("Track " + newName);
	}

	// cos 45°, turning trackWidth into the x and y offsets of a band at 45 degrees.
	private static final float SQRT2_DIV_2 = (float)(Math.sqrt(2) / 2);

    // Rebuilt by setOutlineWidth so its width follows outlineWidth.
    private BasicStroke stroke = new BasicStroke(1);
	private FillOutlinePath paths = new FillOutlinePath();
    
    /**
     * These are the 8 points which define the shape of this track, four
     * on the outside perimeter, and four on the inside, where ix and iy
     * are the inner points, and ex and ey are the outer points.
     */
    private float[] ex = new float[4];
    private float[] ey = new float[4];
    private float[] ix = new float[4];
    private float[] iy = new float[4];
    
    // Same object as the fill path, so it reflects the latest paint; null until the first paint,
    // when tooltips return null.
    private Shape lastShape;
    private int lastDX, lastDY; //offset of last transform;
    // used for tooltips.
    
    @Override
    protected void paintComponent(Graphics g) {
    	
    	super.paintComponent(g);
    	
    	Rectangle bounds = SwingUtilities.calculateInnerArea(this, null);
    	// Example: a 100×30 component with no border and outlineWidth 1 gives w = 98, h = 28.
    	int h = bounds.height - outlineWidth * 2;
    	int w = bounds.width - outlineWidth * 2;
    	
    	boolean horiz = (bounds.width > bounds.height);  //for vertical_horizontal mode
    	
    	Graphics2D g2 = (Graphics2D)g;
    	// Antialiasing is turned on for every paint.
    	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    	// Restored at the end so the translation does not leak into later painting on this
    	// Graphics.
    	AffineTransform origTx = g2.getTransform();
    	
    	g2.translate(
    			bounds.x + (outlineWidth - 1),
    			bounds.y + (outlineWidth - 1));
    	
    	// Kept for getToolTipText, which subtracts it from mouse coordinates to test them against
    	// the untranslated path.
    	lastDX = bounds.x + (outlineWidth - 1);
    	lastDY = bounds.y + (outlineWidth - 1);
    	
    	// Example: trackWidth 16 gives side ≈ 11.31 and side2 ≈ 22.63.
    	float side = trackWidth * SQRT2_DIV_2;
    	float side2 = 2f * side;
    	
	    if (mode == MODE_VERTICAL_HORIZONTAL) {
	    	if (horiz) {
	    		// Index 0 and 2 are on the top edge, 1 and 3 on the bottom; inner points sit
	    		// trackWidth in from each end. Example w = 98, trackWidth 16: inner x at 16 and
	    		// 82.
	    		ex[0] = 0; ey[0] = 0;
	    		ex[1] = 0; ey[1] = trackWidth;
	    		ex[2] = w; ey[2] = 0;
	    		ex[3] = w; ey[3] = trackWidth;
	    		
	    		ix[0] = trackWidth; iy[0] = 0;
	    		ix[1] = trackWidth; iy[1] = trackWidth;
	    		ix[2] = w - trackWidth; iy[2] = 0;
	    		ix[3] = w - trackWidth; iy[3] = trackWidth;
	    	} else {
	    		// Vertical is the same layout turned: index 0 and 2 on x = trackWidth, 1 and 3 on
	    		// x = 0, inner points trackWidth from the top and bottom.
	    		ex[0] = trackWidth; ey[0] = 0;
	    		ex[1] = 0; ey[1] = 0;
	    		ex[2] = trackWidth; ey[2] = h;
	    		ex[3] = 0; ey[3] = h;
	    		
	    		ix[0] = trackWidth; iy[0] = trackWidth;
	    		ix[1] = 0; iy[1] = trackWidth;
	    		ix[2] = trackWidth; iy[2] = h - trackWidth;
	    		ix[3] = 0; iy[3] = h - trackWidth;
	    	}
	    } else if (mode == MODE_DOWNHILL) {
	    	// The first end is the 45° edge from (side, 0) to (0, side); the inner points lie one
	    	// side further along the band toward the bottom-right.
	    	ex[0] = side; ey[0] = 0;
	    	ex[1] = 0; ey[1] = side;
	    	
	    	ix[0] = 2f*side; iy[0] = side;
	    	ix[1] = side; iy[1] = 2f*side;
	    	
	    	// d is the run between inner points, taken from the smaller of w and h so the band
	    	// fits a square. Example: w = h = 98, side ≈ 11.31 gives d ≈ 64.06, ex[2] ≈ (98,
	    	// 86.69), ex[3] ≈ (86.69, 98).
	    	float d;
	    	if (w < h) {
	    		d = w - (3f*side);
	    	} else {
	    		d = h - (3f*side);
	    	}
	    	ix[2] = ix[0] + d;
	    	iy[2] = iy[0] + d;
	    	ix[3] = ix[1] + d;
	    	iy[3] = iy[1] + d;
	    	
	    	ex[2] = ix[2] + side;
	    	ey[2] = iy[2] + side;
	    	ex[3] = ix[3] + side;
	    	ey[3] = iy[3] + side;
	    } else if (mode == MODE_UPHILL) {
	    	// Uphill mirrors downhill vertically: the first end sits at bottom-left, measured from
	    	// h, so d and side are subtracted in y.
	    	ex[0] = 0; ey[0] = h - side;
	    	ex[1] = side; ey[1] = h;
	    	
	    	ix[0] = side; iy[0] = h - side2;
	    	ix[1] = side2; iy[1] = h - side;
	    	
	    	float d;
	    	if (w < h) {
	    		d = w - (3f*side);
	    	} else {
	    		d = h - (3f*side);
	    	}
	    	ix[2] = ix[0] + d;
	    	iy[2] = iy[0] - d;
	    	ix[3] = ix[1] + d;
	    	iy[3] = iy[1] - d;
	    	
	    	ex[2] = ix[2] + side;
	    	ey[2] = iy[2] - side;
	    	ex[3] = ix[3] + side;
	    	ey[3] = iy[3] - side;
	    }
	    
	    paths.reset();
	    
	    // The walk goes inner point 0, around end 1, along a side to inner point 3, around end 2,
	    // and back; fill gets every segment, and the outline flags pick which edges are stroked.
	    paths.moveTo(ix[0], iy[0]);
	    
    	// Example horizontal, trackWidth 16: (16,0)→(0,0)→(0,16)→(16,16); only the end edge
    	// depends on end1Outline.
    	switch (end1Shape) {
    		case END_CAP:
    			paths.lineTo(ex[0], ey[0]);
    			paths.lineTo(ex[1], ey[1], end1Outline == OL_CLOSED);
    			paths.lineTo(ix[1], iy[1]);
    			break;
    		// Skips ex[0], cutting along ix[0]→ex[1]: (16,0)→(0,16)→(16,16) when horizontal. The
    		// slant is stroked for OL_CLOSED or OL_OPEN_END, the short side for OL_CLOSED or
    		// OL_OPEN_SIDE.
    		case END_SLANT1:
    			paths.lineTo(ex[1], ey[1], end1Outline == OL_CLOSED || end1Outline == OL_OPEN_END);
    			paths.lineTo(ix[1], iy[1], end1Outline == OL_CLOSED || end1Outline == OL_OPEN_SIDE);
    			break;
    		// Skips ex[1], cutting along ex[0]→ix[1]; the side now comes first and the slant
    		// second, so the two flag tests swap places.
    		case END_SLANT2:
   				paths.lineTo(ex[0], ey[0], end1Outline == OL_CLOSED || end1Outline == OL_OPEN_SIDE);
    			paths.lineTo(ix[1], iy[1], end1Outline == OL_CLOSED || end1Outline == OL_OPEN_END);
    			break;
    	}
    	
    	paths.lineTo(ix[3], iy[3]);
    	// End 2 is walked from the index-3 side to the index-2 side, mirroring end 1, so
    	// END_SLANT1 here passes through ex[2] and END_SLANT2 through ex[3].
    	switch (end2Shape) {
    		case END_CAP:
    			paths.lineTo(ex[3], ey[3]);
    			paths.lineTo(ex[2], ey[2], end2Outline == OL_CLOSED);
    			paths.lineTo(ix[2], iy[2]);
    			break;
    		case END_SLANT1:
    			paths.lineTo(ex[2], ey[2], end2Outline == OL_CLOSED || end2Outline == OL_OPEN_END);
    			paths.lineTo(ix[2], iy[2], end2Outline == OL_CLOSED || end2Outline == OL_OPEN_SIDE);
    			break;
    		case END_SLANT2:
   				paths.lineTo(ex[3], ey[3], end2Outline == OL_CLOSED || end2Outline == OL_OPEN_SIDE);
    			paths.lineTo(ix[2], iy[2], end2Outline == OL_CLOSED || end2Outline == OL_OPEN_END);
    			break;
    	}
    	
    	paths.lineTo(ix[0], iy[0]);
    	
    	g2.setColor(fillColor);
    	g2.fill(paths.getFill());
    	
    	// With outlineWidth 0 nothing is stroked.
    	if(outlineWidth > 0) {
    		g2.setColor(outlineColor);
    		g2.setStroke(stroke);
    		g2.draw(paths.getOutline());
    	}
    	
    	lastShape = paths.getFill();
    	
    	g2.setTransform(origTx);
    }
    
    @Override
	public String getToolTipText(MouseEvent event){
		// Only points over the filled band return the tooltip; the empty corners around a diagonal
		// segment return null.
		if(lastShape != null && lastShape.contains(event.getX() - lastDX, event.getY() - lastDY))
		{
			return getToolTipText();
		}
		else
		{
			return null;
		}
	}
    
    
     
    /**
     * Small hoochie to output two different paths, one is the filled area 
     * and the other is an outline path used to create an open path for the shape
     * outline around the fill
     */
    private static class FillOutlinePath {
    	
    	/**
    	 * Both paths get the same points so they stay in step; fill gets every segment, the
    	 * outline only flagged ones.
    	 */
    	GeneralPath fill;
    	GeneralPath outline;
    	
    	public FillOutlinePath() {
    		fill = new GeneralPath();
    		outline = new GeneralPath();
    	}
    	
    	public void moveTo(float x, float y) {
    		fill.moveTo(x, y);
    		outline.moveTo(x, y);
    	}
    	
    	public void lineTo(float x, float y) {
    		this.lineTo(x, y, true);
    	}
    	
    	/**
    	 * When isOutline is false the outline pen moves without drawing, leaving a gap but
    	 * starting the next stroked segment at the right point.
    	 */
    	public void lineTo(float x, float y, boolean isOutline) {
    		fill.lineTo(x, y);
    		if (isOutline)
    			outline.lineTo(x, y);
    		else
    			outline.moveTo(x, y);
    	}
    	
    	public void reset() {
    		fill.reset();
    		outline.reset();
    	}
    	
    	public Shape getFill() {
    		return fill;
    	}
    	
    	public Shape getOutline() {
    		return outline;
    	}
    }
    
    // Test harness showing one default segment in a frame; closing it exits the JVM.
    public static void main(String[] args) {
    	
    	JFrame f = new JFrame("test");
    	f.setLocation(200, 200);
    	f.setSize(300, 300);
    	f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    	
    	JPanel p = new JPanel();
    	f.setContentPane(p);
    	
    	PMITrackSegment seg = new PMITrackSegment();
    	p.add(seg);
    	
    	f.setVisible(true);
    }

	public Color getFillColor() {
		return fillColor;
	}
	// Fires "fillColor"; the shape, mode, width and outline-option setters only repaint and fire
	// nothing.
	public void setFillColor(Color color) {
		Color oldColor = fillColor;
		fillColor = color;
		repaint();
		firePropertyChange("fillColor", oldColor, color);
	}

	public int getEnd1Shape() {
		return end1Shape;
	}

	public void setEnd1Shape(int end1Shape) {
		this.end1Shape = end1Shape;
		repaint();
	}

	public int getEnd2Shape() {
		return end2Shape;
	}

	public void setEnd2Shape(int end2Shape) {
		this.end2Shape = end2Shape;
		repaint();
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
		repaint();
	}

	public int getTrackWidth() {
		return trackWidth;
	}

	public void setTrackWidth(int trackWidth) {
		this.trackWidth = trackWidth;
		repaint();
	}

	// Reports true, matching paintComponent, which turns antialiasing on for every paint.
	public boolean isAntiAlias() {
		return true;
	}

	public void setAntiAlias(boolean antiAlias) {
	}

	public int getOutlineWidth() {
		return outlineWidth;
	}

	// paintComponent reuses the stroke, so it is rebuilt here; BasicStroke throws
	// IllegalArgumentException for a negative width.
	public void setOutlineWidth(int outlineWidth) {
		this.outlineWidth = outlineWidth;
		stroke = new BasicStroke(outlineWidth);
		repaint();
	}

	public Color getOutlineColor() {
		return outlineColor;
	}
	
	public void setOutlineColor(Color color) {
		Color oldColor = outlineColor;
		outlineColor = color;
		repaint();
		firePropertyChange("outlineColor", oldColor, color);
	}

	public int getEnd1Outline() {
		return end1Outline;
	}

	public void setEnd1Outline(int end1Outline) {
		this.end1Outline = end1Outline;
		repaint();
	}

	public int getEnd2Outline() {
		return end2Outline;
	}

	public void setEnd2Outline(int end2Outline) {
		this.end2Outline = end2Outline;
		repaint();
	}

	// Builds a color adapter with this component's "state" as source and fillColor as target,
	// mapped through a state-to-color table, seeded with the current state, and registers it with
	// the controller. The table is cleared first so only these five entries exist.
	public void installBindings(InteractionController controller) {
		
		SimpleBoundColorAdapter adapter = new SimpleBoundColorAdapter();
		adapter.setTargetPropertyDynamic(false);
		adapter.setTargetPropertyName("fillColor");
		adapter.setValueClass(Color.class);
		adapter.setTarget(this);
		adapter.setMode(2);
		
		ColorStateTable table = new ColorStateTable();
		table.getStates().clear();
		table.getStates().put(STATE_NORMAL, new ColorState(new Color(192, 192, 192)));
		table.getStates().put(STATE_OCCUPIED, new ColorState(Color.red));
		table.getStates().put(STATE_LOCKED, new ColorState(Color.green));
		table.getStates().put(STATE_OUT_OFF_COR, new ColorState(Color.yellow, new Color(192, 192, 192), true, 750));
		table.getStates().put(STATE_USER1, new ColorState(Color.green, new Color(192, 192, 192), true, 750));
		
		adapter.setTranslationTable(table);
		adapter.setValue(getState());
		adapter.getInteraction().setSourceProperty("state");
		adapter.getInteraction().setSource(this);
		
		controller.setPropertyAdapter(this, "fillColor", adapter);
	}

	public int getState() {
		return state;
	}
	// Fires "state", the adapter's source property; there is no repaint here because the fill
	// change comes through fillColor.
	public void setState(int state) {
		int old = this.state;
		this.state = state;
		firePropertyChange("state", old, state);
	}

}
