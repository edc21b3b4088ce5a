/*
 * Holds the designer's geometry actions for vector shapes: boolean area operations (union,
 * difference, intersection, exclusion, division), conversion to paths, stroke outlining, and
 * horizontal and vertical mirroring. Each public Action hands off to a handler that reads the
 * workspace selection through getShapes, which keeps only shapes of a requested type that share
 * the first match's parent. Area results are built with java.awt.geom.Area, turned into a
 * GeneralPath and installed with alterDelegate on a master shape or on new shapes. Consumed shapes
 * are removed through the workspace edit handler, after a check that no binding leads outside the
 * deleted set. A selection listener registered in the constructor enables each action from counts
 * of selected shapes, and undo entries record old delegates and angles so changes can be reversed.
 */
package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.InteractionDescriptor;
import com.garvozo.factorypmi.application.components.shapes.PathShape;
import com.garvozo.factorypmi.designer.workspace.undo.AbstractUndoAction;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceAdapter;
import com.garvozo.ignition.designer.designable.IDesignTool;
import com.garvozo.vision.api.client.components.model.TopLevelContainer;
import com.garvozo.vision.api.client.components.model.VisionContainer;
import com.garvozo.vision.api.client.components.shapes.AbstractVisionShape;
import com.garvozo.vision.api.client.components.shapes.PathBasedVisionShape;
import com.garvozo.vision.api.client.components.shapes.ShapeDelegate;
import com.garvozo.vision.api.client.components.shapes.ShapeGroup;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Actions that deal with creating and altering shapes
 * using Constructive Area Geometry.
 */
public class CAGActions {
    
    /**
     * Each Action below pairs a bundle key for its label with a vector icon, and its
     * actionPerformed calls the matching handle method.
     */
    public final Action union = new BaseAction("fpmi.Actions.Union", 
                                                VectorIcons.get("shape-union")) {
        public void actionPerformed(ActionEvent e) {
            handleUnion();
        }
    };
    
    public final Action difference = new BaseAction("fpmi.Actions.Difference",
                                                    VectorIcons.get("shape-difference")) {
        public void actionPerformed(ActionEvent e) {
            handleDifference();
        }
    };
    
    public final Action intersection = new BaseAction("fpmi.Actions.Intersection",
                                                    VectorIcons.get("shape-intersection")) {
        public void actionPerformed(ActionEvent e) {
            handleIntersection();
        }
    };
    
    public final Action exclusion = new BaseAction("fpmi.Actions.Exclusion",
                                                    VectorIcons.get("shape-exclusion")) {
        public void actionPerformed(ActionEvent e) {
            handleExclusion();
        }
    };
    
    public final Action division = new BaseAction("fpmi.Actions.Division",
                                                   VectorIcons.get("shape-division")) {
        public void actionPerformed(ActionEvent e) {
            handleDivision();
        }
    };
    
   public final Action mirrorHorizontal = new BaseAction("fpmi.Actions.MirrorHorizontal",
                                                   VectorIcons.get("mirror-horizontal")) {
        public void actionPerformed(ActionEvent e) {
            handleMirrorHorizontal();
        }
    };
    
    public final Action mirrorVertical = new BaseAction("fpmi.Actions.MirrorVertical",
                                                   VectorIcons.get("mirror-vertical")) {
        public void actionPerformed(ActionEvent e) {
            handleMirrorVertical();
        }
    };
    
    public final Action toPath = new BaseAction("fpmi.Actions.ToPath",
                                                 VectorIcons.get("shape-path")) {

        public void actionPerformed(ActionEvent e) {
            handleToPath();
        }
    };
    
    public final Action strokeToPath = new BaseAction("fpmi.Actions.StrokeToPath",
                                                       VectorIcons.get("shape-stroke")) {
        public void actionPerformed(ActionEvent e) {
            handleStrokeToPath();
        }
    };
    
    /**
     * Supplies the selection, item delegates, current tool and edit handler to every handler; set
     * once in the constructor.
     */
    private WindowWorkspace workspace;
    
    /**
     * Every action starts disabled; only itemSelectionChanged turns actions on, from the counts in
     * the next selection.
     */
    CAGActions(WindowWorkspace workspace) {
        this.workspace = workspace;
        workspace.addDesignableWorkspaceListener(new SelectionListener());

        union.setEnabled(false);
        difference.setEnabled(false);
        intersection.setEnabled(false);
        exclusion.setEnabled(false);
        division.setEnabled(false);
        toPath.setEnabled(false);
        strokeToPath.setEnabled(false);
        mirrorHorizontal.setEnabled(false);
        mirrorVertical.setEnabled(false);
    }
    
    /**
     * Recomputes which actions are enabled each time the workspace selection changes.
     */
    private class SelectionListener extends DesignableWorkspaceAdapter {

        public void itemSelectionChanged(List<JComponent> newSelection) {
            //-- Enable the CAG menu options according to how many
            // shapes of each kind are selected.
            List<PathBasedVisionShape> shapes = getShapes(newSelection, PathBasedVisionShape.class);
            List<AbstractVisionShape> avs = getShapes(newSelection, AbstractVisionShape.class);
            int len = shapes.size();
            // Union needs at least one shape of any kind, but not exactly one path-based shape.
            // One rectangle gives avs=1 and len=1, so union stays off. One shape that is not
            // path-based, such as a group, gives avs=1 and len=0, so union turns on.
            union.setEnabled(avs.size() >= 1 && len != 1);
            // Difference uses the last shape as the cutter, so it needs two shapes of any kind.
            // Intersection and exclusion take only path-based shapes and need two of them;
            // division needs exactly two.
            difference.setEnabled(avs.size() > 1);
            intersection.setEnabled(len > 1);
            exclusion.setEnabled(len > 1);
            division.setEnabled(len == 2);

            //-- Only offer conversion to a path if some selected shape isn't one already.
            int nonPathCount = 0;
            // A rectangle selected with an existing path gives nonPathCount=1, so ToPath is
            // enabled; two paths alone give 0, so it is disabled.
            for (PathBasedVisionShape shape : shapes) {
                if (!(shape.getDelegate() instanceof PathShape))
                    nonPathCount++;
            }
            toPath.setEnabled(nonPathCount > 0);
            // Stroke outlining needs one path-based shape; mirroring needs one shape of any kind,
            // since groups are mirrored too.
            strokeToPath.setEnabled(len > 0);
            mirrorHorizontal.setEnabled(avs.size() > 0);
            mirrorVertical.setEnabled(avs.size() > 0);
        }
    }

    /**
     * Path-based shapes in the current workspace selection, filtered by the common-parent rule in
     * the overload below.
     */
    private List<PathBasedVisionShape> getShapes() {
        List<PathBasedVisionShape> shapes = getShapes(workspace.getSelectedItems(),
                PathBasedVisionShape.class);
        return shapes;
    }
    
    /**
     * Builds the list from the workspace's current selection, in selection order. The parent of
     * the first item matching clazz becomes the reference, and later matches whose parent differs
     * (compared by identity) are dropped, so one operation never mixes containers. For example,
     * two shapes in a group selected before one shape at window level yield only the two grouped
     * shapes.
     */
    private <T extends AbstractVisionShape> List<T> getShapes(List<JComponent> selection, Class<T> clazz) {
        DesignableDelegate delegate = workspace.getItemDelegate(null);
        List<JComponent> objects = workspace.getSelectedItems();
        List<T> shapes = new ArrayList<T>(objects.size());
        Object commonParent = null;
        for (JComponent obj : objects) {
            //-- Keep only the shapes of the requested type that share the first one's parent
            if (clazz.isAssignableFrom(obj.getClass())) {
                if (commonParent == null)
                    commonParent = delegate.getParent(obj);
                if (delegate.getParent(obj) == commonParent)
                    shapes.add((T)obj);
            }
        }
        return shapes;
    }
    
    /**
     * Converts all of the selected shapes into paths.
     */
    public void handleToPath() {
        // A separate undo action is added for each converted shape.
        List<PathBasedVisionShape> shapes = getShapes();
        if (shapes.isEmpty())
            return;
        for (PathBasedVisionShape component : shapes) {
            Shape shape = component.getShape();
            // GeneralPath(shape) copies the shape's current outline into an explicit path.
            GeneralPath path = new GeneralPath(shape);
            // The old and new paints and stroke are passed as the same values, so only the
            // geometry changes. The old delegate and angle are kept for undo.
            UndoAlterShapeDelegate undo = new UndoAlterShapeDelegate("fpmi.Actions.ToPath.Name",
                    component, component.getFillPaint(), component.getFillPaint(),
                    component.getStrokePaint(), component.getStrokePaint(),
                    component.getStrokeStyle(), component.getStrokeStyle(),
                    component.getDelegate(), component.getAngleRadians(), path);
            // Applied at once here, then recorded so undo can restore the old delegate and angle.
            undo.execute();
            UndoManager.getInstance().add(undo);
        }
        // Runs after all shapes are converted, not once per shape.
        reinitTool();
    }
    
    /**
     * Modifies all of the selected shapes into paths representing their 
     * stroked areas.
     */
    public void handleStrokeToPath() {
        List<PathBasedVisionShape> shapes = getShapes();
        if (shapes.isEmpty())
            return;
        for (PathBasedVisionShape component : shapes) {
            Shape shape = component.getShape();
            Stroke stroke = component.getStrokeStyle();
            // Shapes with no stroke style are skipped, since there is no outline to build, and
            // they get no undo entry.
            if (stroke != null) {
                // createStrokedShape gives the area the pen covers. For a 100x50 rectangle drawn
                // with a 4-wide BasicStroke, the result is a ring about 104x54 outside and 96x46
                // inside.
                GeneralPath path = new GeneralPath(stroke.createStrokedShape(shape));
                // The new fill takes the old stroke paint, and the stroke paint and style become
                // null. The ring is then drawn filled in the colour the outline had, with no
                // outline of its own.
                UndoAlterShapeDelegate undo = new UndoAlterShapeDelegate("fpmi.Actions.StrokeToPath.Name",
                        component, component.getFillPaint(), component.getStrokePaint(),
                        component.getStrokePaint(), null,
                        component.getStrokeStyle(), null,
                        component.getDelegate(), component.getAngleRadians(), path);
                undo.execute();
                UndoManager.getInstance().add(undo);
            }
        }
        reinitTool();
    }
    
    /**
     * Undoable change of a path-based shape's fill, stroke paint, stroke style and geometry.
     * execute applies the new values and undo restores the old ones.
     */
    private class UndoAlterShapeDelegate extends AbstractUndoAction {
        PathBasedVisionShape shape;
        Paint                oldFillP;
        Paint                newFillP;
        Paint                oldStrokeP;
        Paint                newStrokeP;
        Stroke               oldStroke;
        Stroke               newStroke;
        ShapeDelegate        oldDelegate;
        double               oldAngle;
        GeneralPath          newPath;

        public UndoAlterShapeDelegate(String resourceKey,
                                      PathBasedVisionShape shape,
                                      Paint oldFillP,
                                      Paint newFillP,
                                      Paint oldStrokeP,
                                      Paint newStrokeP,
                                      Stroke oldStroke,
                                      Stroke newStroke,
                                      ShapeDelegate oldDelegate,
                                      double oldAngle,
                                      GeneralPath newPath) {
            super(resourceKey);
            this.shape = shape;
            this.oldFillP = oldFillP;
            this.newFillP = newFillP;
            this.oldStrokeP = oldStrokeP;
            this.newStrokeP = newStrokeP;
            this.oldStroke = oldStroke;
            this.newStroke = newStroke;
            this.oldDelegate = oldDelegate;
            this.oldAngle = oldAngle;
            this.newPath = newPath;
        }
        @Override
        public boolean undo()
        {
            shape.setFillPaint(oldFillP);
            shape.setStrokePaint(oldStrokeP);
            shape.setStrokeStyle(oldStroke);
            // Restores the previous delegate together with its rotation angle; execute's
            // alterDelegate(newPath) takes no angle.
            shape.alterDelegate(oldDelegate, oldAngle);
            return true;
        }

        @Override
        public boolean execute()
        {
            shape.setFillPaint(newFillP);
            shape.setStrokePaint(newStrokeP);
            shape.setStrokeStyle(newStroke);
            shape.alterDelegate(newPath);
            return true;
        }
    }
    
    /**
     * Re-applies the current design tool by briefly switching to the
     * selection tool and back.
     */
    private void reinitTool() {
        // ToPath, StrokeToPath and the mirror handlers call this after their changes.
        IDesignTool tool = workspace.getCurrentTool();
        workspace.setCurrentTool(workspace.getSelectionTool());
        workspace.setCurrentTool(tool);
    }

    /**
     * Flip the shapes horizontally so they mirror across the 
     * vertical axis of their collective perimiter.
     */
    public void handleMirrorHorizontal() {
        List<AbstractVisionShape> shapes = 
                getShapes(workspace.getSelectedItems(), AbstractVisionShape.class);
        if (shapes.isEmpty())
            return;
        handleMirrorHorizontal(shapes, true);
    }
    
    private void handleMirrorHorizontal(List<AbstractVisionShape> shapes,
                                        boolean undo) {
        // rect stays null until the first shape, then is reused as scratch for each bounding rect;
        // perimiter grows to cover all of them.
        Rectangle2D.Double rect = null;
        Rectangle2D perimiter = new Rectangle2D.Double();
        
        //-- Compute the new bounding rectangle for all shapes.
        for (AbstractVisionShape shape : shapes) {
            if (rect == null) {
                rect = new Rectangle2D.Double();
                shape.getBoundingRect(rect);
                perimiter.setFrame(rect);
            } else {
                shape.getBoundingRect(rect);
                perimiter.add(rect);
            }
        }
        // Each x span is reflected about this centre. For a perimeter spanning 0..100, centerX is
        // 50. A shape at x=10 with width 20 gives dx=-40 and a new x of 50+40-20=70, so 10..30
        // becomes 70..90.
        double centerX = perimiter.getCenterX();
        for (AbstractVisionShape shape : shapes)
        {
            // rect is refilled with this shape's bounds, moved, and handed on as the new bounds.
            shape.getBoundingRect(rect);
            double dx = rect.getX() - centerX;
            rect.x = centerX - dx - rect.width;
            handleMirrorHorizontal(shape, rect);
        }
        // Only the outermost call records undo. Recursive calls for group children and the undo
        // action itself pass false, so one user action makes one entry.
        if (undo)
            UndoManager.getInstance().add(new UndoMirrorHorizontal(shapes));
        reinitTool();
    }
    
    private void handleMirrorHorizontal(AbstractVisionShape shape, 
                                        Rectangle2D newBounds) {
        // A path shape flips its own geometry. A group flips each child within the group's own
        // perimeter by recursion, and any other shape type is rejected.
        if (shape instanceof PathBasedVisionShape)
            ((PathBasedVisionShape)shape).mirrorHorizontal();
        else if (shape instanceof ShapeGroup) {
            ShapeGroup group = (ShapeGroup)shape;
            List<AbstractVisionShape> children = new ArrayList<AbstractVisionShape>(); 
            
            // Children are found through the delegate of the selected container.
            DesignableDelegate delegate = workspace.getItemDelegate(workspace.getSelectedContainer());
            Iterator<? extends JComponent> iter = delegate.findChildren(group);
            while (iter.hasNext()) {
                children.add((AbstractVisionShape)iter.next());
            }
            handleMirrorHorizontal(children, false);
        }
        else throw new IllegalArgumentException("Don't know how to flip a " + shape.getClass());
        
        // The flipped content is then moved to the mirrored position computed by the caller.
        shape.setBoundingRect(newBounds);
        //-- We changed the shape's location, so reset it
        shape.setOriginalBounds(null);
    }
    
    /**
     * Mirroring about the centre of the shapes' joint perimeter leaves that centre in place, so
     * running the same flip again restores the shapes. For that reason undo and execute both just
     * flip again.
     */
    private class UndoMirrorHorizontal extends AbstractUndoAction {
        List<AbstractVisionShape> shapes;
        UndoMirrorHorizontal(List<AbstractVisionShape> shapes)
        {
            super("fpmi.Actions.MirrorHorizontal.Name");
            this.shapes = shapes;
        }

        @Override
        public boolean undo()
        {
            handleMirrorHorizontal(shapes, false);
            return true;
        }

        @Override
        public boolean execute()
        {
            handleMirrorHorizontal(shapes, false);
            return true;
        }
    }
    
    /**
     * Flip the shapes verticaly so they mirror across the 
     * horizontal axis of their collective perimiter.
     */
    public void handleMirrorVertical() {
        List<AbstractVisionShape> shapes = 
                getShapes(workspace.getSelectedItems(), AbstractVisionShape.class);
        if (shapes.isEmpty())
            return;
        handleMirrorVertical(shapes, true);
    }
    
    /**
     * Vertical counterpart of the horizontal version: it works on y and height instead of x and
     * width, with the same rect reuse and undo rule.
     */
    private void handleMirrorVertical(List<AbstractVisionShape> shapes,
                                        boolean undo) {
        Rectangle2D.Double rect = null;
        Rectangle2D perimiter = new Rectangle2D.Double();
        
        //-- Compute the new bounding rectangle for all shapes.
        for (AbstractVisionShape shape : shapes) {
            if (rect == null) {
                rect = new Rectangle2D.Double();
                shape.getBoundingRect(rect);
                perimiter.setFrame(rect);
            } else {
                shape.getBoundingRect(rect);
                perimiter.add(rect);
            }
        }
        // For a perimeter spanning y 0..60, centerY is 30. A shape at y=5 with height 10 gives
        // dy=-25 and a new y of 30+25-10=45, so 5..15 becomes 45..55.
        double centerY = perimiter.getCenterY();
        for (AbstractVisionShape shape : shapes)
        {
            shape.getBoundingRect(rect);
            double dy = rect.getY() - centerY;
            rect.y = centerY - dy - rect.height;
            handleMirrorVertical(shape, rect);
        }
        // As in the horizontal version, only the outermost call records undo.
        if (undo)
            UndoManager.getInstance().add(new UndoMirrorVertical(shapes));
        reinitTool();
    }
    
    /**
     * Same dispatch as the horizontal version: path shapes flip themselves, groups recurse over
     * their children, and other types are rejected.
     */
    private void handleMirrorVertical(AbstractVisionShape shape, 
                                        Rectangle2D newBounds) {
        if (shape instanceof PathBasedVisionShape)
            ((PathBasedVisionShape)shape).mirrorVertical();
        else if (shape instanceof ShapeGroup) {
            ShapeGroup group = (ShapeGroup)shape;
            List<AbstractVisionShape> children = new ArrayList<AbstractVisionShape>(); 
            
            DesignableDelegate delegate = workspace.getItemDelegate(workspace.getSelectedContainer());
            Iterator<? extends JComponent> iter = delegate.findChildren(group);
            while (iter.hasNext()) {
                children.add((AbstractVisionShape)iter.next());
            }
            handleMirrorVertical(children, false);
        }
        else throw new IllegalArgumentException("Don't know how to flip a " + shape.getClass());
        
        shape.setBoundingRect(newBounds);
        //-- We changed the shape's location, so reset it
        shape.setOriginalBounds(null);
    }
    
    /**
     * Flipping again about the same centre restores the shapes, so undo and execute run the same
     * call.
     */
    private class UndoMirrorVertical extends AbstractUndoAction {
        List<AbstractVisionShape> shapes;
        UndoMirrorVertical(List<AbstractVisionShape> shapes)
        {
            super("fpmi.Actions.MirrorVertical.Name");
            this.shapes = shapes;
        }

        @Override
        public boolean undo()
        {
            handleMirrorVertical(shapes, false);
            return true;
        }

        @Override
        public boolean execute()
        {
            handleMirrorVertical(shapes, false);
            return true;
        }
    }
    
    /**
     * Take the union of all the selected shapes. If the first selected 
     * object is a path based shape, it becomes the target of the area 
     * transformation and the result becomes its shape; the other objects 
     * are deleted. Otherwise a new path shape is created as a sibling of 
     * the first selected item, the selected items are deleted, and the 
     * new shape becomes selected.
     */
    public void handleUnion() {
        List<AbstractVisionShape> avs = getShapes(workspace.getSelectedItems(),
                AbstractVisionShape.class);
        if (avs.size() >= 1) {
            
            List<JComponent> toBeDeleted = new ArrayList<JComponent>();
            List<JComponent> topList     = new ArrayList<JComponent>();
            // When the first shape is path-based it is kept as the target, and start=1 leaves it
            // out of the deletion lists. Otherwise every selected shape, the first included, is
            // deleted and replaced by a new shape.
            int start = 0;
            if (avs.get(0) instanceof PathBasedVisionShape)
                start = 1;
            for (int i = start; i < avs.size(); i++)
            {
                topList.add(avs.get(i));
                // topList gets the selected shapes themselves, while toBeDeleted also gets each
                // one's whole subtree.
                findAll(avs.get(i), toBeDeleted);
            }
            // Checked before any geometry changes, so a refusal leaves every shape as it was.
            if (!checkDeleteConditions(toBeDeleted))
                return;

            // Every selected shape, the target included, adds to the area; groups add their
            // path-based descendants.
            Area union = new Area();
            for (int i = 0; i < avs.size(); i++)
            {
                union(avs.get(i), union);
            }
            List<JComponent> toBeSelected = new ArrayList<JComponent>();
            GeneralPath newPath = new GeneralPath(union);

            if (avs.get(0) instanceof PathBasedVisionShape)
            {
                PathBasedVisionShape shape = (PathBasedVisionShape)avs.get(0);
                ShapeDelegate originalDelegate = shape.getDelegate();
                double originalAngle = shape.getAngleRadians();
                // Only the target's geometry change is recorded here, with no delete undo
                // attached.
                shape.alterDelegate(newPath);
                UndoManager.getInstance().add(new MultiCAGUndo("Union",
                        shape, originalDelegate, originalAngle, newPath, null));
                toBeSelected.add(shape);
            }
            else
            {
                // Create a new shape as a sibling of the first selected shape
                DesignableDelegate delegate = workspace.getItemDelegate(null);
                // The new path shape, named Union, goes into the container of the first selected
                // shape; the selected shapes are then removed.
                VisionContainer container = (VisionContainer)delegate.getParent(avs.get(0));
                PathBasedVisionShape newShape = new PathBasedVisionShape(new PathShape(newPath));
                newShape.setName("Union");
                workspace.add(container, newShape);
                toBeSelected.add(newShape);
            }
            //-- Delete all but the master shape
            TopLevelContainer parentWindow = (TopLevelContainer)IgnitionSwingUtilities.
                    getAncestorOfClass(TopLevelContainer.class, avs.get(0));
            // parentWindow is looked up above while the first shape is still attached.
            workspace.getEditActionHandler().
                        doDeleteImpl(parentWindow, topList, toBeDeleted, false, true);
            // The result is selected: either the kept target or the new shape.
            workspace.setSelectedItems(toBeSelected);
        }
    }
    
    /**
     * Adds the area of a path shape, or recursively of each shape under a group. Other children
     * and other shape types add nothing, and a null child iterator counts as no children.
     */
    private void union(AbstractVisionShape comp, 
                             Area union) {
        if (comp instanceof PathBasedVisionShape) {
            PathBasedVisionShape shape = (PathBasedVisionShape)comp;
            union.add(new Area(shape.getShape()));
        }
        else if (comp instanceof ShapeGroup) {
            DesignableDelegate delegate = workspace.getItemDelegate(null);
            Iterator<? extends JComponent> childIter = delegate.findChildren(comp);
            while (childIter != null && childIter.hasNext()) {
                JComponent jc = childIter.next();
                if (jc instanceof AbstractVisionShape)
                    union((AbstractVisionShape)jc, union);
            }
        }
    }
    
    /**
     * Subtract the last selected shape from all the shapes before it.
     * The last shape is the "cookie cutter" so it is deleted. All other
     * shapes are transformed using the binary CAG operation.
     */
    public void handleDifference() {
        List<AbstractVisionShape> avs = getShapes(workspace.getSelectedItems(),
                AbstractVisionShape.class);
        if (avs.size() >= 2) {
            //-- Collect all shapes requiring deletion; if a deletion
            // would break a binding relationship which is not part
            // of this delete operation, post a warning (but only once)
            AbstractVisionShape operatorAVS = avs.get(avs.size()-1);
            List<JComponent> toBeDeleted = findAll(operatorAVS, null);
            //-- Now check to see if any of those objects has a binding target on 
            // an object outside of the delete set
            if (!checkDeleteConditions(toBeDeleted))
                return;
            
            //-- Now we create a shape representing the union of the
            // cookie cutter's subtree, for subtracting from the others
            Area cookieCutter = findUnion(operatorAVS, null);
            
            List<JComponent> toBeSelected = new ArrayList<JComponent>();
            // Every shape before the cutter is cut, and each changed path shape records its own
            // undo entry inside difference.
            for (int i = 0; i < avs.size() - 1; i++)
            {
                AbstractVisionShape target = avs.get(i);
                difference(target, cookieCutter);
                toBeSelected.add(target);
            }
            TopLevelContainer parentWindow = (TopLevelContainer)IgnitionSwingUtilities.
                    getAncestorOfClass(TopLevelContainer.class, avs.get(0));
            List<JComponent> topList = new ArrayList<JComponent>(1);
            topList.add(operatorAVS);
            // Only the cutter is passed as the top-level item, with its whole subtree as the
            // delete set.
            workspace.getEditActionHandler().doDeleteImpl(parentWindow, topList, 
                                                            toBeDeleted, false, true);
            workspace.setSelectedItems(toBeSelected);
        }
    }
    
    /**
     * Cuts a path shape, or recursively every shape under a group. A 100x100 square with a 20x20
     * cutter fully inside becomes a square with a square hole. A target whose area does not reach
     * the cutter's bounding box is left unchanged and gets no undo entry.
     */
    private void difference(AbstractVisionShape comp, 
                             Area cookieCutter) {
        if (comp instanceof PathBasedVisionShape) {
            PathBasedVisionShape shape = (PathBasedVisionShape)comp;
            Area area = new Area(shape.getShape());

            //-- Only subtract when the target shape touches the
            // cookie cutter's bounding rect 2D.
            if (area.intersects(cookieCutter.getBounds2D()) && !area.isEmpty()) {
                area.subtract(cookieCutter);
                GeneralPath newPath = new GeneralPath(area);
                ShapeDelegate originalDelegate = shape.getDelegate();
                double originalAngle = shape.getAngleRadians();
                shape.alterDelegate(newPath);
                UndoManager.getInstance().add(new MultiCAGUndo("Difference",
                        shape, originalDelegate, originalAngle, newPath, null));
            }
        }
        else if (comp instanceof ShapeGroup) {
            DesignableDelegate delegate = workspace.getItemDelegate(null);
            Iterator<? extends JComponent> childIter = delegate.findChildren(comp);
            while (childIter != null && childIter.hasNext()) {
                JComponent jc = childIter.next();
                if (jc instanceof AbstractVisionShape)
                    difference((AbstractVisionShape)jc, cookieCutter);
            }
        }
    }
    
    /**
     * Create a union of all shape areas created in the subtree
     * rooted at shape.
     */
    private Area findUnion(AbstractVisionShape shape, Area area)
    {
        // Callers pass null to start. The recursive calls pass the same Area, so every path shape
        // in the subtree adds into one result.
        if (area == null)
            area = new Area();
        if (shape instanceof PathBasedVisionShape)
            area.add(new Area(((PathBasedVisionShape)shape).getShape()));
        else if (shape instanceof ShapeGroup) {
            DesignableDelegate delegate = workspace.getItemDelegate(null);
            Iterator<? extends JComponent> childIter = delegate.findChildren(shape);
            while (childIter != null && childIter.hasNext()) {
                JComponent jc = childIter.next();
                if (jc instanceof AbstractVisionShape)
                    findUnion((AbstractVisionShape)jc, area);
            }
        }
        return area;
    }

    /**
     * Create a list of all components in the subtree rooted at shape.
     */
    private List<JComponent> findAll(JComponent shape, List<JComponent> destList)
    {
        // Pre-order: each node is added before its children, so the root is always first. Callers
        // pass null to start a new list, or pass an existing list to append to it, as handleUnion
        // does for several roots.
        if (destList == null)
            destList = new ArrayList<JComponent>();
        destList.add(shape);

        DesignableDelegate delegate = workspace.getItemDelegate(null);
        Iterator<? extends JComponent> childIter = delegate.findChildren(shape);
        while (childIter != null && childIter.hasNext()) {
            findAll(childIter.next(), destList);
        }
        return destList;
    }
    
    /**
     * Take the intersection of all of the selected shapes.
     */
    public void handleIntersection() {
        // The first selected path shape is the master that receives the result; handleMultiCAG
        // deletes the others.
        handleMultiCAG(new CAGOp() {
            public Area createNewShape(List<PathBasedVisionShape> shapes) {
                // The first shape is intersected with each of the rest in turn. For example,
                // A ∩ B ∩ C keeps only the parts of A covered by both B and C.
                Area area = new Area(shapes.get(0).getShape());
                for (int i = 1; i < shapes.size(); i++) {
                    PathBasedVisionShape shape = shapes.get(i);
                    area.intersect(new Area(shape.getShape()));
                }
                return area;
            }

            public String getUndoResourceKey() {
                // MultiCAGUndo turns this into fpmi.Actions.Intersection.Name.
                return "Intersection";
            }
        });
    }

    /**
     * Take the symmetric difference of all of the selected shapes.
     */
    public void handleExclusion() {
        handleMultiCAG(new CAGOp() {
            public Area createNewShape(List<PathBasedVisionShape> shapes) {
                // The shapes are combined with exclusiveOr in turn, so the result keeps regions
                // covered by an odd number of shapes. With three overlapping circles, the part all
                // three share is kept, while parts shared by exactly two are removed.
                Area area = new Area(shapes.get(0).getShape());
                for (int i = 1; i < shapes.size(); i++) {
                    PathBasedVisionShape shape = shapes.get(i);
                    area.exclusiveOr(new Area(shape.getShape()));
                }
                return area;
            }

            public String getUndoResourceKey() {
                return "Exclusion";
            }
        });
    }
    
    /**
     * Returns false and shows an error when any interaction whose source is in the delete set has
     * a target outside it. For example, if a deleted shape drives a label that stays on the
     * window, the operation is refused. An empty list passes at once, before get(0) could be
     * reached.
     */
    private boolean checkDeleteConditions(List<JComponent> toBeDeleted)
    {
        if (toBeDeleted.size() < 1)
            return true;

        // All items are checked against the interaction controller of the binding root above the
        // first item.
        BindingRoot root = (BindingRoot)IgnitionSwingUtilities.
                                getAncestorOfClass(BindingRoot.class, toBeDeleted.get(0));
        
        //-- Now check to see if any of those objects has a binding target on 
        // an object outside of the delete set
        boolean allowed = true;
        // Once allowed turns false, the outer loop stops after the current item.
        for (int i = 0; allowed && i < toBeDeleted.size(); i++)
        {
            InteractionDescriptor[] withSource = root.getInteractionController()
                                                            .getInteractionDescriptorsWithSource(toBeDeleted.get(i));
            for (InteractionDescriptor id : withSource)
            {
                if (!toBeDeleted.contains(id.getAdapter().getTarget()))
                {
                    allowed = false;
                    break;
                }
            }
        }
        if (!allowed)
            ErrorUtil.showError("<html><p style=\"width:300px;\">"
                    + BundleUtil.get().getString("fpmi.Actions.CAG.DependencyError"));
        return allowed;        
    }
    
    /**
     * Shared flow for intersection and exclusion: the first path shape is the master and keeps its
     * place, and the rest are deleted.
     */
    private void handleMultiCAG(CAGOp op)
    {
        List<PathBasedVisionShape> shapes = getShapes();
        if (shapes.size() > 1)
        {
            TopLevelContainer parentWindow = (TopLevelContainer)IgnitionSwingUtilities.
                                                getAncestorOfClass(TopLevelContainer.class, shapes.get(0));

            PathBasedVisionShape masterShape = shapes.get(0);
            // The list is copied so removing the master does not touch shapes, which
            // createNewShape still needs in full.
            List<JComponent> toBeDeleted = new ArrayList<JComponent>(shapes);
            toBeDeleted.remove(0);
            // Checked before any change, so a refusal leaves all shapes intact.
            if (!checkDeleteConditions(toBeDeleted))
                return;

            Area newShape = op.createNewShape(shapes);
            // An empty result, such as intersecting two shapes that do not overlap, only shows a
            // status message and leaves every shape as it was.
            if (newShape.isEmpty()) {
                workspace.getDesignerContext().getStatusBar()
                        .setMessage("<html><b>" + BundleUtil.get().getString("fpmi.Actions.CAG.EmptyShape"));
                return;
            }

            GeneralPath newPath = new GeneralPath(newShape);
            ShapeDelegate originalDelegate = masterShape.getDelegate();
            double originalAngle = masterShape.getAngleRadians();
            masterShape.alterDelegate(newPath);
            // The delete's undo action is kept and wrapped in MultiCAGUndo, so one undo restores
            // both the master's geometry and the deleted shapes.
            UndoManager.UndoAction deleteUndo = workspace.getEditActionHandler()
                    .doDeleteImpl(parentWindow, toBeDeleted, toBeDeleted, false, false);
            workspace.setSelectedItems(new JComponent[] {masterShape});
            UndoManager.getInstance().add(new MultiCAGUndo(op.getUndoResourceKey(), 
                    masterShape, originalDelegate, originalAngle, newPath, deleteUndo));
        }
    }

    /**
     * Restores or reapplies a master shape's geometry together with an optional wrapped delete.
     * deleteUndo is null for union and difference, which record only geometry.
     */
    private class MultiCAGUndo extends AbstractUndoAction {
        PathBasedVisionShape masterShape;
        ShapeDelegate originalDelegate;
        double originalAngle;
        GeneralPath newShape;
        UndoManager.UndoAction deleteUndo;

        public MultiCAGUndo(String resourceKey, 
                            PathBasedVisionShape masterShape, 
                            ShapeDelegate originalDelegate, 
                            double originalAngle, 
                            GeneralPath newShape, 
                            UndoManager.UndoAction deleteUndo) {
            // The key is built as fpmi.Actions.<op>.Name; for example, Difference gives
            // fpmi.Actions.Difference.Name.
            super("fpmi.Actions." + resourceKey + ".Name");
            this.masterShape = masterShape;
            this.originalDelegate = originalDelegate;
            this.originalAngle = originalAngle;
            this.newShape = newShape;
            this.deleteUndo = deleteUndo;
        }

        @Override
        public boolean undo() {
            masterShape.alterDelegate(originalDelegate, originalAngle);
            // The wrapped delete's result becomes the result of the whole step.
            if (deleteUndo != null)
                return deleteUndo.undo();
            return true;
        }

        @Override
        public boolean execute() {
            masterShape.alterDelegate(newShape);
            if (deleteUndo != null)
                return deleteUndo.execute();
            return true;
        }
    }

    /**
     * Strategy passed to handleMultiCAG: it supplies the combined area and the operation part of
     * the undo label key.
     */
    private interface CAGOp {
        /**
         * Create the new area for the master shape (the first
         * one selected).
         * @param shapes The shapes to use for the operation.
         * @return The new area.
         */
        Area createNewShape(List<PathBasedVisionShape> shapes);
        /**
         * The resource key that describes this operation.
         */
        String getUndoResourceKey();
    }
    
    /**
     * Split two selected shapes into the first minus the second and
     * their intersection, replacing the originals.
     */
    private void handleDivision() {
        List<PathBasedVisionShape> shapes = getShapes();
        if (shapes.size() == 2) {
            
            //-- Refuse if a binding from either shape targets an object
            // outside of the pair being deleted
            BindingRoot root = (BindingRoot)IgnitionSwingUtilities.
                    getAncestorOfClass(BindingRoot.class, shapes.get(0));
            // Same rule as checkDeleteConditions, applied only to the two shapes.
            boolean allowed = true;
            for (int i = 0; allowed && i < shapes.size(); i++)
            {
                InteractionDescriptor[] withSource = root.getInteractionController()
                                                                .getInteractionDescriptorsWithSource(shapes.get(i));
                for (InteractionDescriptor id : withSource)
                {
                    if (!shapes.contains(id.getAdapter().getTarget()))
                    {
                        allowed = false;
                        break;
                    }
                }
            }
            if (!allowed) {
                ErrorUtil.showError("<html><p style=\"width:300px;\">"
                        + BundleUtil.get().getString("fpmi.Actions.CAG.DependencyError"));
                return;
            }

            TopLevelContainer parentWindow = (TopLevelContainer)IgnitionSwingUtilities.
                    getAncestorOfClass(TopLevelContainer.class, shapes.get(0));
            Shape shape1 = shapes.get(0).getShape();
            Shape shape2 = shapes.get(1).getShape();
            // exclusion holds the first shape minus the second. Two 100x100 squares offset by 50
            // in x give a 50x100 strip from the first square and a 50x100 overlap.
            Area exclusion = new Area(shape1);
            exclusion.subtract(new Area(shape2));
            Area intersection = new Area(shape1);
            intersection.intersect(new Area(shape2));
            // Only an empty intersection aborts, with a status message and nothing changed.
            if (intersection.isEmpty()) {
                workspace.getDesignerContext().getStatusBar()
                        .setMessage("<html><b>" + BundleUtil.get().getString("fpmi.Actions.CAG.EmptyShape"));
                return;
            }

            DesignableDelegate delegate = workspace.getItemDelegate(parentWindow);
            PathBasedVisionShape[] newShapes = new PathBasedVisionShape[] 
                    { new PathBasedVisionShape(new PathShape(new GeneralPath(exclusion))),
                      new PathBasedVisionShape(new PathShape(new GeneralPath(intersection))) };

            // Both results are added to the parent of the first shape before the originals are
            // deleted, and then become the selection.
            JComponent parent = delegate.getParent(shapes.get(0));
            delegate.addObject(parent, newShapes[0], null);
            delegate.addObject(parent, newShapes[1], null);

            List<JComponent> toDelete = new ArrayList<JComponent>(shapes);
            workspace.getEditActionHandler().doDeleteImpl(parentWindow, toDelete, 
                                                          toDelete, false, true);
            workspace.setSelectedItems(newShapes);
        }
        else {
            // Reached when getShapes yields anything other than two path shapes, for example when
            // one of the two sits in a different container.
            ErrorUtil.showError("<html><p style=\"width:300px;\">"
                    + BundleUtil.get().getString("fpmi.Actions.CAG.DivisionTwo"));
        }
    }
}
