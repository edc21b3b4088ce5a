/*
 * Groups child vision shapes so they are resized, rotated, painted and hit-tested together. Each
 * child is laid out to fill the whole group, and paintShape draws the children in reverse index
 * order, so index 0 ends up on top; the standard child painting is replaced by an overlay. The
 * group's bounds are the union of its children's non-empty bounding rects, and a resize maps each
 * child proportionally from the old group rect into the new one. A name-to-index map supports
 * lookup by name; it is rebuilt on every add, remove or reorder and patched when a child fires a
 * "name" change.
 */
package com.garvozo.vision.api.client.components.shapes;

import com.garvozo.factorypmi.application.components.BasicContainer;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.ignition.client.util.ClientRepaintManager;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.util.CRCUtil;
import com.garvozo.vision.api.client.components.model.Bounds2DComponent;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * A container for shapes that lays them out, paints and transforms them as a group.
 */
public class ShapeGroup extends AbstractVisionShape implements VisionContainer {
	
	/**
	 * Shared scratch rect, overwritten for every child visited by getShapeBounds and
	 * setBoundingRect.
	 */
	Rectangle2D.Float temp = new Rectangle2D.Float();
	
	/**
	 * Child name to component index; it goes stale after any change of order unless initNames runs
	 * again.
	 */
	Map<String, Integer> names = new HashMap<String, Integer>();
	
	PropertyChangeListener childListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			String propName = evt.getPropertyName();
			if ("name".equals(propName)) {
				String oldName = (String) evt.getOldValue();
				// The index moves from the old name to the new one; a name that is not in the map
				// is ignored.
				Integer value = names.remove(oldName);
				if (value != null) {
					names.put((String) evt.getNewValue(), value);
				}
			}
			else if ("relX".equals(propName) ||
				"relY".equals(propName) ||
				"relWidth".equals(propName) ||
				"relHeight".equals(propName)) {
				
				// Coalesce position change notifications.
				EDTUtil.coalescingInvokeLater(firePositionChangeLater);
			}
		}
		
		// The same Runnable instance is passed on every relX, relY, relWidth or relHeight change,
		// so bursts of child moves request a single position change.
		private Runnable firePositionChangeLater = new Runnable() {
			public void run() {
				firePositionChange();
			}
		};
	};

	public ShapeGroup() {
		this("");
	}

	public ShapeGroup(String name) {
		setName(name);
		// Makes each child exactly as large as the group; the shapes place themselves within that
		// space.
		setLayout(FILLING_LAYOUT);
		putClientProperty(ClientRepaintManager.COALESCE_CHILD_REPAINTS,
				Boolean.TRUE);
	}

	/**
	 * A child counts only if its width or height is non-zero, so a line still counts. With no
	 * counted child, rv is returned unchanged, which is an empty rect when rv was null.
	 */
	public Rectangle2D getShapeBounds(Rectangle2D rv) {
		if (rv == null)
			rv = new Rectangle2D.Float();
		boolean first = true;
		for (int i = 0; i < getComponentCount(); i++) {
			Bounds2DComponent shape = (Bounds2DComponent) getComponent(i);
			shape.getBoundingRect(temp);
			if (temp.width != 0 || temp.height != 0) {
				if (first) {
					rv.setRect(temp);
					first = false;
				} else
					rv.add(temp);
			}
		}
		return rv;
	}

	public boolean layoutAsGroup() {
		return true;
	}
	
	@Deprecated
	public double getRawAngle() {
		return angle;
	}
	
	@Deprecated
	public void setRawAngle(double d) {
		_setAngle(d);
	}
	
	protected Point2D getCenterpoint() {
		// Centre of the union of the children's bounds.
		Rectangle2D rect = getShapeBounds(null);
		return new Point2D.Double(rect.getCenterX(), rect.getCenterY());
	}
	
	public void setBoundingRect(Rectangle2D newRect) {
		tempTransform = null;
		// The current union is taken once, before any child moves, so every child maps from the
		// same old rect.
		Rectangle2D currentRect = getShapeBounds(null);
		Boolean scaleStrokes = (Boolean) getClientProperty("scale_strokes");
		
		Rectangle2D nextRect = new Rectangle2D.Float();
		
		for (int i = getComponentCount() - 1; i >= 0; i--) {
			
			Bounds2DComponent shape = (Bounds2DComponent) getComponent(i);
			
			JComponent comp = (JComponent) shape;
			
			shape.getBoundingRect(temp);
			
			double x, y, h, w;
			
			// A zero-width group would divide by zero, so every child is placed at the new x with
			// zero width.
			if (DrawingUtilities.near(currentRect.getWidth(), 0.0)) {
				// No horizontal size -- compute the x, and set the width to 0.
				x = newRect.getX();
				w = 0;
			}
			else {
				// Compute the x and the width normal.
				double px = (temp.getX() - currentRect.getX()) / currentRect.getWidth();
				double pw = temp.getWidth() / currentRect.getWidth();
				// For example, mapping group (0,0,100,50) to (10,10,200,100) takes a child at x
				// 50, width 50 to px 0.5 and pw 0.5, which gives x 110 and width 100.
				x = newRect.getX() + px * newRect.getWidth();
				w = pw * newRect.getWidth();
			}

			if (DrawingUtilities.near(currentRect.getHeight(), 0.0)) {
				// No vertical size, compute the y, and set height to 0.
				y = newRect.getY();
				h = 0;
			}
			else {
				// Compute y and height normally.
				double py = (temp.getY() - currentRect.getY()) / currentRect.getHeight();
				double ph = temp.getHeight() / currentRect.getHeight();
				y = newRect.getY() + py * newRect.getHeight();
				h = ph * newRect.getHeight();
			}

			// Apply the group's scale_strokes setting to the child while resizing it.
			nextRect.setRect(x, y, w, h);
			// The child temporarily takes the group's scale_strokes setting so its resize follows
			// the group, and afterwards its own value, even null, is put back.
			Boolean origValue = (Boolean) comp.getClientProperty("scale_strokes");
			comp.putClientProperty("scale_strokes", scaleStrokes);
			shape.setBoundingRect(nextRect);
			comp.putClientProperty("scale_strokes", origValue);
		}
	}
	
	protected void rotateImpl(double angle, Point2D center) {
		// Each child turns about the same centre, so the group turns as one piece while the
		// group's own angle accumulates.
		_setAngle(this.angle + angle);
		
		for (int i = 0; i < getComponentCount(); i++) {
			
			AbstractVisionShape shape = (AbstractVisionShape) getComponent(i);
			shape.rotate(angle, center);
		}
		repaint();
	}

	public boolean isOffsettingContainer() {
		return false;
	}

	protected void paintShape(Graphics2D g) {
		// Reverse order draws index 0 last, on top; hidden children are skipped.
		for (int i = getComponentCount() - 1; i >= 0; i--) {
			JComponent shape = (JComponent) getComponent(i);
			if (shape.isVisible()) {
				shape.paint(g);
			}
		}
	}
	
	protected void paintChildren(Graphics g) {
		// Children are not painted again by the standard mechanism; paintShape has already drawn
		// them, so only the overlay is drawn here.
		OverlayUtility.paintOverlay(this, g);
	}

	public float getStrokeSize() {
		// The widest stroke of any shape child; other components are ignored.
		float max = 0;
		int count = getComponentCount();
		for (int i = 0; i < count; i++) {
			if (getComponent(i) instanceof AbstractVisionShape) {
				AbstractVisionShape shape = (AbstractVisionShape) getComponent(i);
				max = Math.max(max, shape.getStrokeSize());
			}
		}
		return max;
	}
	
	/**
	 * The checksum of the children's areas at the last rebuild; while lastArea is null it is not
	 * consulted.
	 */
	private long lastAreaCrc = -1;
	private GeneralPath lastArea;

    public Shape getArea() {
    		
    	// Determine whether to use the cached area.
    	boolean recalculate = true;
    	// When a cached path exists, the children's current areas are checksummed, and the path is
    	// rebuilt only if the sum differs.
    	if (lastArea != null) {
    		// There is a last area, get all the child's areas and create a crc from it.
    		List<Shape> areas = new ArrayList<Shape>(getComponentCount());
    		for (int i = 0; i < getComponentCount(); i++) 
    			areas.add(((AbstractVisionShape) getComponent(i)).getArea());
    		
    		long crc = CRCUtil.crc(areas);
    		recalculate = (crc != lastAreaCrc);
    	}

    	if (recalculate) {
    		GeneralPath area = new GeneralPath();

    		List<Shape> areas = new ArrayList<Shape>(getComponentCount());
    		for (int i = 0; i < getComponentCount(); i++) {
    			AbstractVisionShape shape = (AbstractVisionShape) getComponent(i);
    			Shape shapeArea = shape.getArea();
    			areas.add(shapeArea);
    			// Children are appended without connecting them, so each child's outline stays a
    			// separate subpath.
    			area.append(shapeArea, false);
    		}

    		lastArea = area;
    		lastAreaCrc = CRCUtil.crc(areas);
    	}

    	return lastArea;
    }
	
	// ------------ Component Related Operations ---------------
	

	public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
		// The proposed name is checked against the siblings; a failure shows the message and
		// vetoes the change, so the name stays as it was.
		Component c = (Component) evt.getSource();
		if (c != null) {
			String newName = (String) evt.getNewValue();
			try {
				BasicContainer.validateName(newName, this, c);}
			catch (IllegalArgumentException ex) {
				ErrorUtil.showError(ex.getMessage());
				throw new PropertyVetoException(ex.getMessage(), evt);
			}
		}}

	public void addComponent(Component comp) {
		// Only AbstractVisionShape children are accepted. The name is initialised before
		// insertion, the child goes in at index 0 (on top when painted), and the map is rebuilt
		// before the listener is attached.
		if (!(comp instanceof AbstractVisionShape))
			throw new IllegalArgumentException("Only shapes can be added to a shape group.");
		BasicContainer.initializeName(comp, this);
		super.add(comp, 0);
		initNames();
		comp.addPropertyChangeListener(childListener);
	}

	public void remove(Component comp) {
		// Indexes shift after a removal, so the map is rebuilt and the listener detached.
		super.remove(comp);
		initNames();
		comp.removePropertyChangeListener(childListener);
	}

	public JComponent[] getChildren() {
		JComponent[] children;
		synchronized (getTreeLock()) {
			children = new JComponent[getComponentCount()];
			for (int i = 0; i < getComponentCount(); i++) {
				children[i] = (JComponent) getComponent(i);
			}
		}
		return children;
	}

	public void setChildren(JComponent[] children) {
		// Children are appended in array order under the tree lock, and the map is rebuilt once
		// after all of them are added.
		synchronized (getTreeLock()) {
			for (JComponent jc : children) {
				super.add(jc);
				jc.addPropertyChangeListener(childListener);
			}
			initNames();
		}
	}

	private void initNames() {
		names.clear();

		synchronized (getTreeLock()) {
			int count = getComponentCount();
			for (int i = 0; i < count; i++) {
				// With duplicate names the higher index wins.
				names.put(getComponent(i).getName(), i);
			}
		}
	}

	public Component getComponent(String name) {
		Integer idx = names.get(name);
		if (idx != null) {
			// Correct only while the map matches the current order, which every method that
			// changes order keeps by calling initNames.
			return getComponent(idx.intValue());
		} else
			return null;
	}

	public void setPosition(Component comp, int i) {
		
		// i may equal the count. After the removal the count drops by one, and min clamps i; for
		// example, with 3 children and i 3, the child goes to index 2, the end.
		if(i > getComponentCount()) {
			throw new IllegalArgumentException("Illegal position: higher than the number of components");
		}
		super.remove(comp);
		super.add(comp, Math.min(i, getComponentCount()));
		initNames();
		
		repaint();
	}

	// Lays out every child to fill the whole group container.
	private static LayoutManager FILLING_LAYOUT = new LayoutManager() {
		public void addLayoutComponent(String name, Component comp) {
		}

		public void removeLayoutComponent(Component comp) {
		}

		// Preferred and minimum sizes are simply the parent's current size.
		public Dimension preferredLayoutSize(Container parent) {
			return parent.getSize();
		}

		public Dimension minimumLayoutSize(Container parent) {
			return parent.getSize();
		}

		public void layoutContainer(Container parent) {
			int width = parent.getWidth();
			int height = parent.getHeight();
			for (int i = 0; i < parent.getComponentCount(); i++) {
				// Every child gets the parent's full area at the origin.
				parent.getComponent(i).setBounds(0, 0, width, height);
			}
		}
	};
}
