/*
 * Draws arrows by dragging and edits existing ones through handles. A drag on the canvas creates a
 * PathBasedVisionShape around a new ArrowShape in the container under the press, and reshapes it
 * on each move until onDragEnd clears the state. The static setByOriginAndTip is shared by the
 * drag and by the tip and origin handles: it sets origin and length, can derive sizes from the
 * length, then rotates the whole component to the tip's direction. The head and shaft handles
 * instead project the pointer onto the arrow's axis to get head length and widths. A toolbar
 * checkbox toggles double-sided mode on the current shape.
 */
package com.garvozo.factorypmi.designer.workspace.tools;

import com.garvozo.factorypmi.application.components.shapes.ArrowShape;
import com.garvozo.ignition.client.util.action.StateChangeAction;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.IDesignTool;
import com.garvozo.ignition.designer.designable.ISelectionControl;
import com.garvozo.ignition.designer.gui.DesignerToolbar;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.client.components.shapes.PathBasedVisionShape;
import com.garvozo.vision.api.client.components.shapes.ShapeDelegate;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * <p>
 * ArrowTool is a design tool which draws arrow shapes by dragging from the
 * origin to the tip, and edits them with tip, origin, head size and shaft
 * size handles.
 */
public class ArrowTool extends AbstractShapeTool {
	/**
	 * Container found under the drag start; null means no arrow was created, so onDrag does
	 * nothing.
	 */
	private JComponent dropContainer;
	/**
	 * Arrow being created by the current canvas drag; both this and dropContainer are reset in
	 * onDragEnd.
	 */
	private PathBasedVisionShape addingShape;
	/**
	 * Built in initActions, so it exists before the toolbar initializer, disableToolbar or
	 * updateToolbar use it.
	 */
	private JCheckBox doubleSided;
	
	public ArrowTool() {
		initActions();	
	}
	
	protected void initActions() {
		// Applies the checkbox state to the current shape, ignoring a null shape or one whose
		// delegate is not an ArrowShape. setSelected in updateToolbar also fires this listener,
		// which writes back the value just read from the shape.
		StateChangeAction doubleSidedAction = new StateChangeAction("fpmi.Tools.Arrow.DoubleSided") {
			public @Override void itemStateChanged(ItemEvent e) {
				PathBasedVisionShape component = getShape();
				if(component == null || !(component.getDelegate() instanceof ArrowShape)) return;
				ArrowShape shape = (ArrowShape)component.getDelegate();
				boolean selected = (e.getStateChange() == ItemEvent.SELECTED);
				shape.setDoubleSided(selected);
				// Rebuilds the arrow path from its parameters, then refreshes the component and
				// clears its original bounds, as the drag handlers below also do after each edit.
				shape.updateShape();
				component.update();
				component.setOriginalBounds(null);
			}
		};
		
		// The Action configures the checkbox, but it must also be added as an item listener for
		// state changes to reach itemStateChanged.
		doubleSided = new JCheckBox(doubleSidedAction);
		doubleSided.addItemListener(doubleSidedAction);
		doubleSided.setFont(new Font("Dialog", Font.BOLD, 11));
	}
	
	/**
	 * Adds a 5-pixel strut and then the checkbox to the designer toolbar.
	 */
	private IDesignTool.ToolbarInitializer tbarInit = new IDesignTool.ToolbarInitializer() {
		public void initializeToolbar(DesignerToolbar toolbar) {
			toolbar.add(Box.createHorizontalStrut(5));
			toolbar.add(doubleSided);
		}
	};
	
	
	public IDesignTool.ToolbarInitializer getToolbarInitializer() {
		return tbarInit;
	}
	
	protected void disableToolbar() {
		doubleSided.setEnabled(false);
	}
	
	protected void updateToolbar(PathBasedVisionShape component) {
		doubleSided.setEnabled(true);
		// Cast without a check: the caller must pass a component whose delegate is an ArrowShape.
		ArrowShape shape = (ArrowShape)component.getDelegate();
		doubleSided.setSelected(shape.isDoubleSided());
	}
	
	protected Cursor createCursor() {
		// The cursor's hot spot is at (4, 4) in the icon.
		return createCursor(IconUtil.getRootIcon(getClass(), "toolbar/cursor_arrow.gif"), "arrow-cursor", 4, 4);
	}
	
	public String getStatusBarText(List<JComponent> selection, Point point, int inputMask) {
		return tt("Tools.Arrow.Status");
	}

	protected ISelectionControl newShapeControl() {
		return new ArrowControls();
	}
	
	protected Class<? extends ShapeDelegate> getDelegateType() {
		return ArrowShape.class;
	}

	/**
	 * Arrows are built in onDragStart from two points rather than from bounds, so a call here
	 * throws.
	 */
	protected ShapeDelegate newShapeDelegate(Rectangle2D bounds) {
		throw new IllegalStateException();
	}

	protected String getNewShapeName() {
		return "Arrow";
	}
	
	
	
	/**
	 * Points are unzoomed into canvas coordinates; the drop container is chosen from the start
	 * point before grid snapping moves it.
	 */
	public void onDragStart(Point startZoomed, Point lastZoomed, Rectangle visibleRect, int inputMask) {
		DesignableDelegate delegate = workspace.getItemDelegate(designable);
		Point2D pointUnzoomed = panel.unzoom((Point2D) startZoomed);
		Point2D lastPoint = panel.unzoom((Point2D) lastZoomed);
		
		dropContainer = findDropContainer(pointUnzoomed);
		// The return values are not used, so snapPoint adjusts the points in place.
		panel.snapPoint(pointUnzoomed);
		panel.snapPoint(lastPoint);
		
		if (dropContainer != null) {
			// Subtracting the container's offset makes both points container-relative: a press at
			// (150, 80) in a container at (100, 50) gives an origin of (50, 30).
			Rectangle2D parentBounds = getOffsettingBounds(delegate, dropContainer);

			Point2D origin = new Point2D.Double(pointUnzoomed.getX() - parentBounds.getX(),
								pointUnzoomed.getY() - parentBounds.getY());
			Point2D tip = new Point2D.Double(lastPoint.getX() - parentBounds.getX(),
												lastPoint.getY() - parentBounds.getY());
			
			
			ArrowShape arrow = new ArrowShape();
			addingShape = new PathBasedVisionShape(arrow);		
			
			// Sizes are derived here because a brand-new arrow has none yet.
			setByOriginAndTip(addingShape, origin, tip, true);
			
			addingShape.setName("Arrow");
			delegate.addObject(dropContainer, addingShape, null);
		}
	}

	/**
	 * Rebuilds the arrow from the press point and the current point on every move. Sizes are
	 * re-derived each time, so they scale with the length.
	 */
	public void onDrag(Point startZoomed, Point lastZoomed, Rectangle visibleRect, int inputMask) {
		if (dropContainer != null && addingShape != null) {
			Point2D pointUnzoomed = panel.unzoom((Point2D) startZoomed);
			Point2D lastPoint = panel.unzoom((Point2D) lastZoomed);
			
			panel.snapPoint(pointUnzoomed);
			panel.snapPoint(lastPoint);
	
			DesignableDelegate delegate = workspace.getItemDelegate(designable);
			Rectangle2D parentBounds = getOffsettingBounds(delegate, dropContainer);

			Point2D origin = new Point2D.Double(pointUnzoomed.getX() - parentBounds.getX(),
					pointUnzoomed.getY() - parentBounds.getY());
			Point2D tip = new Point2D.Double(lastPoint.getX() - parentBounds.getX(),
												lastPoint.getY() - parentBounds.getY());
			
			// Ctrl snaps the tip's direction around the origin to multiples of PI/12, which is 15
			// degrees.
			if((inputMask & InputEvent.CTRL_DOWN_MASK) != 0) {
				double snapAngle = Math.PI / 12.0d;
				tip = DrawingUtilities.snapPointToAngle(origin, snapAngle, tip);
			}
	    	
			setByOriginAndTip(addingShape, origin, tip, true);
			
			addingShape.update();
			addingShape.setOriginalBounds(null);
		}
	}
	
	/**
	 * Utility method to calculate and set an arrow shape based on two points.
	 * 
	 * @param shape the {@link PathBasedVisionShape} with the {@link ArrowShape} delegate.
	 * @param origin the arrow origin in shape-relative format
	 * @param tip the arrow tip in shape-relative format
	 * @param deriveSizes whether or not to recompute sizes based on the length of the 
	 * 					  arrow--used when explicitly constructing an {@code ArrowShape}.
	 */
	private static void setByOriginAndTip(PathBasedVisionShape shape, Point2D origin, Point2D tip, boolean deriveSizes) {
		ArrowShape arrow = (ArrowShape)shape.getDelegate();
		float length = (float)DrawingUtilities.dist(origin, tip);

		// Reference point one arrow-length along +x from the origin, giving the angle a horizontal
		// baseline.
		Point2D orthoPoint = new Point2D.Double(origin.getX() + length, origin.getY());
		double angle = DrawingUtilities.angle(origin, tip, orthoPoint);
		
		arrow.setOrigin(origin);
		// The delegate is laid out along +x from the origin. Direction is applied afterwards by
		// rotating the component.
		arrow.setLength(length);
		
		if(deriveSizes) {
			// For a length of 100 this gives a shaft width of 6, a head length of 25 and a head
			// width of 18.
			float shaftWidth = length * 0.06f;
	    	float headLength = length * 0.25f;
	    	float headWidth = shaftWidth * 3;
	    	arrow.setShaftWidth(shaftWidth);
	    	arrow.setHeadWidth(headWidth);
	    	arrow.setHeadLength(headLength);
		}
		
		arrow.updateShape();
		
		// Have to rotate the shape (as opposed to just changing the delegate
		// because the shape may already have a rotation applied.
		double angleDiff = angle - shape.getAngleRadians();
		// Subtracting the current rotation makes the turn relative: a shape already at 0.5 rad
		// with a target angle of 0.8 rad turns by 0.3 rad about the origin.
		shape.rotate(angleDiff, origin);
	}
	
	public void onDragEnd(Point startPoint, Point lastPoint, Rectangle visibleRect, int inputMask) {
		// Clearing both fields makes later onDrag calls no-ops until a new drag creates another
		// arrow.
		dropContainer = null;
		addingShape = null;
	}
	
	
	
	/**
	 * Handles are added in the order tip, origin, head size, shaft size. Each handle edits the
	 * delegate of the selected shape through getDelegate.
	 */
	private static class ArrowControls extends AbstractShapeControls {
		
		protected void addHandles(PathBasedVisionShape shape) {
			handles.add(new TipHandle());
			handles.add(new OriginHandle());
			handles.add(new HeadSizeHandle());
			handles.add(new ShaftSizeHandle());
		}
		
		/**
		 * Unchecked cast: the selected shape's delegate must be an ArrowShape.
		 */
		protected ArrowShape getDelegate() {
			return (ArrowShape)shape.getDelegate();
		}
		
		private class TipHandle extends AbstractShapeManipulationHandle {
			/**
			 * Tip position at press time; dX and dY are added to it, so they are offsets from the
			 * press.
			 */
			Point2D dragStart;
			

			protected void position(Point2D.Double location) {
				location.setLocation(getDelegate().getTipPoint());
				adjustRelative(location);
			}

			protected Shape newDrawShape() {
				return PathEditorTool.CORNER_NODE;
			}

			public String getStatusBarText(int i) {
				return tt("Tools.Arrow.TipHandle.Status");
			}

			/**
			 * Records the starting tip, then applies the initial offset through onDrag.
			 */
			public void onDragStart(double dX, double dY, int inputMask) {
				dragStart = getDelegate().getTipPoint();
				onDrag(dX, dY, inputMask);
			}

			public void onDrag(double dX, double dY, int inputMask) {
				Point2D newTip = new Point2D.Double(dragStart.getX() + dX, dragStart.getY() + dY);
				
				// Angle snapping and grid snapping are exclusive: with Ctrl held, the tip is not
				// snapped to the grid.
				if((inputMask & InputEvent.CTRL_DOWN_MASK) != 0) {
					double snapAngle = Math.PI / 12.0d;
					newTip = DrawingUtilities.snapPointToAngle(getDelegate().getOrigin(), snapAngle, newTip);
				}
				else {
					panel.snapPoint(newTip);
				}
				
				
    			// Sizes are not re-derived, so moving the tip keeps the current head and shaft
    			// sizes.
    			setByOriginAndTip(shape, getDelegate().getOrigin(), newTip, false); 	
				shape.update();
				shape.setOriginalBounds(null);
			}
		}
		
		private class OriginHandle extends AbstractShapeManipulationHandle {
			Point2D dragStart;

			public String getStatusBarText(int i) {
				return tt("Tools.Arrow.OriginHandle.Status");
			}

			protected void position(Point2D.Double location) {
				location.setLocation(getDelegate().getOrigin());
				adjustRelative(location);
			}

			protected Shape newDrawShape() {
				return PathEditorTool.CORNER_NODE;
			}

			public void onDragStart(double dX, double dY, int inputMask) {
				dragStart = getDelegate().getOrigin();
				onDrag(dX, dY, inputMask);
			}

			public void onDrag(double dX, double dY, int inputMask) {
				
				// Same scheme as the tip handle, with the roles swapped: Ctrl snaps the origin's
				// direction around the fixed tip.
				Point2D newOrigin = new Point2D.Double(dragStart.getX() + dX, dragStart.getY() + dY);
				
				if((inputMask & InputEvent.CTRL_DOWN_MASK) != 0) {
					double snapAngle = Math.PI / 12.0d;
					newOrigin = DrawingUtilities.snapPointToAngle(getDelegate().getTipPoint(), snapAngle, newOrigin);
				}
				else {
					panel.snapPoint(newOrigin);
				}
				
				// The rebuild and the rotation both pivot on the new origin, and the sizes are
				// kept.
				setByOriginAndTip(shape, newOrigin, getDelegate().getTipPoint(), false); 	
				shape.update();
				shape.setOriginalBounds(null);
			}
		}
		
		private class HeadSizeHandle extends AbstractShapeManipulationHandle {

			/**
			 * origin and tip are captured at drag start, so the axis used for projection stays
			 * fixed during the drag.
			 */
			Point2D origin, tip, dragStart;
			
			protected void position(Point2D.Double location) {
				location.setLocation(getPoint());
				adjustRelative(location);
			}
			
			/**
			 * Places the handle at the base of the head, offset from the axis by the head width,
			 * in the unrotated frame, then rotates it about the origin. For an origin of (0,0),
			 * length 100, head length 25, head width 18 and angle 0, it gives (75, -18).
			 */
			private Point2D getPoint() {
				ArrowShape arrow = getDelegate();
		    	
		    	Point2D origin = arrow.getOrigin();
		    	float length = arrow.getLength();
		    	float angle = arrow.getAngle();
		    	
		    	float headLength = arrow.getHeadLength();
		    	float headWidth = arrow.getHeadWidth();
		    	
		    	Point2D point = new Point2D.Double(origin.getX() + length - headLength, origin.getY() - headWidth);
		    	
		    	DrawingUtilities.rotate(angle, origin, point);
		    	
		    	return point;
			}
			
			protected Shape newDrawShape() {
				return PathEditorTool.CURVE_NODE;
			}
	
			public String getStatusBarText(int i) {
				return tt("Tools.Arrow.HeadHandle.Status");
			}
			
			public void onDragStart(double dX, double dY, int inputMask) {
				origin = getDelegate().getOrigin();
				tip = getDelegate().getTipPoint();
				dragStart = getPoint();
				onDrag(dX, dY, inputMask);
			}
	
			public void onDrag(double dX, double dY, int inputMask) {
				ArrowShape arrow = getDelegate();
				
				Point2D newPt = new Point2D.Double(dragStart.getX() + dX, dragStart.getY() + dY);
				
				Point2D onAxis = DrawingUtilities.nearestPointOnLine(origin, tip, newPt, true);
				
				// The head length is the distance along the axis back from the tip, and the head
				// width is the pointer's perpendicular distance from the axis. A tip of (100,0)
				// and a pointer at (70,-20) give 30 and 20.
				double newHeadLength = onAxis.distance(tip);
				double newHeadWidth = onAxis.distance(newPt);
				// The head is never made narrower than the shaft.
				newHeadWidth = Math.max(newHeadWidth, arrow.getShaftWidth());
				
				arrow.setHeadLength((float)newHeadLength);
				arrow.setHeadWidth((float)newHeadWidth);
				arrow.updateShape();
				
				shape.update();
				shape.setOriginalBounds(null);
			}
		}
		
		private class ShaftSizeHandle extends AbstractShapeManipulationHandle	 {
			Point2D origin, tip, dragStart;
			
			protected void position(Point2D.Double location) {
				location.setLocation(getPoint());
				adjustRelative(location);
			}
			
			/**
			 * Same placement as the head handle, but offset by the shaft width.
			 */
			private Point2D getPoint() {
				ArrowShape arrow = getDelegate();
				
		    	Point2D origin = arrow.getOrigin();
		    	float length = arrow.getLength();
		    	float angle = arrow.getAngle();
		    	
		    	float headLength = arrow.getHeadLength();
		    	float shaftWidth = arrow.getShaftWidth();
		    	
		    	Point2D point = new Point2D.Double(origin.getX() + length - headLength, origin.getY() - shaftWidth);
		    	
		    	DrawingUtilities.rotate(angle, origin, point);
		    	
		    	return point;
			}
			
			protected Shape newDrawShape() {
				return PathEditorTool.CURVE_NODE;
			}
	
			public String getStatusBarText(int i) {
				return tt("Tools.Arrow.ShaftHandle.Status");
			}
			
			public void onDragStart(double dX, double dY, int inputMask) {
				origin = getDelegate().getOrigin();
				tip = getDelegate().getTipPoint();
				dragStart = getPoint();
				onDrag(dX, dY, inputMask);
			}
	
			public void onDrag(double dX, double dY, int inputMask) {
				ArrowShape arrow = getDelegate();
				
				Point2D newPt = new Point2D.Double(dragStart.getX() + dX, dragStart.getY() + dY);
				Point2D onAxis = DrawingUtilities.nearestPointOnLine(origin, tip, newPt, true);
				
				// This handle also sits at the head's base, so dragging it along the axis changes
				// the head length as well.
				double newHeadLength = onAxis.distance(tip);
				double newShaftWidth = onAxis.distance(newPt);
				// The shaft is capped at the head width, the counterpart of the head handle's
				// lower bound.
				newShaftWidth = Math.min(newShaftWidth, arrow.getHeadWidth());
				
				arrow.setHeadLength((float)newHeadLength);
				arrow.setShaftWidth((float)newShaftWidth);
				arrow.updateShape();
				
				shape.update();
				shape.setOriginalBounds(null);
			}
		}
	}
}
