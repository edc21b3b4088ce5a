// Stand-in for the host platform: base of design tools. It holds the panel, workspace, container and
// interaction layer the tool is installed on, key bindings that are live while installed, and
// helpers the tools share (drop container lookup, cursor, toolbar spinners).
package com.garvozo.ignition.designer.designable.tools;

import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.designer.designable.AbstractDesignableWorkspace;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.IDesignTool;
import com.garvozo.ignition.designer.designable.ISelectionControl;
import com.garvozo.ignition.designer.designable.InteractionLayer;
import com.garvozo.ignition.designer.designable.highlights.IHighlight;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;

public abstract class AbstractDesignTool implements IDesignTool {
    protected DesignPanel panel;
    protected AbstractDesignableWorkspace workspace;
    protected DesignableContainer designable;
    protected InteractionLayer interactionLayer;

    private boolean installed;
    private final Map<String, Action> actions = new LinkedHashMap<>();
    private final Map<KeyStroke, String> keyBindings = new LinkedHashMap<>();

    private static final ToolbarInitializer NO_TOOLBAR = toolbar -> {
    };

    /**
     * The tool's bound properties; a "handles" change makes the workspace build the controls
     * around the selection again.
     */
    protected final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private final PropertyChangeListener handlesListener = e -> {
        if (installed && workspace != null) {
            workspace.refreshSelectionControls();
        }
    };

    {
        changeSupport.addPropertyChangeListener("handles", handlesListener);
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener l) {
        changeSupport.addPropertyChangeListener(property, l);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener l) {
        changeSupport.removePropertyChangeListener(property, l);
    }

    public void install(DesignPanel panel) {
        this.panel = panel;
        if (panel != null) {
            this.workspace = panel.getWorkspace();
            this.designable = panel.getDesignable();
            this.interactionLayer = panel.getInteractionLayer();
            for (Map.Entry<String, Action> e : actions.entrySet()) {
                interactionLayer.getActionMap().put(e.getKey(), e.getValue());
            }
            for (Map.Entry<KeyStroke, String> e : keyBindings.entrySet()) {
                interactionLayer.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(e.getKey(), e.getValue());
            }
        }
        installed = true;
    }

    /**
     * Takes the tool's key bindings off the layer. The panel and workspace stay set, so a tool can
     * still finish what it was doing after uninstalling itself.
     */
    public void uninstall() {
        if (interactionLayer != null) {
            for (Map.Entry<KeyStroke, String> e : keyBindings.entrySet()) {
                interactionLayer.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(e.getKey());
            }
            for (String name : actions.keySet()) {
                interactionLayer.getActionMap().remove(name);
            }
        }
        installed = false;
    }

    public boolean isInstalled() {
        return installed;
    }

    protected void addAction(String name, Action action) {
        actions.put(name, action);
        if (installed && interactionLayer != null) {
            interactionLayer.getActionMap().put(name, action);
        }
    }

    protected void addKeyBinding(int keyCode, int modifiers, String actionName) {
        KeyStroke ks = KeyStroke.getKeyStroke(keyCode, modifiers);
        keyBindings.put(ks, actionName);
        if (installed && interactionLayer != null) {
            interactionLayer.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, actionName);
        }
    }

    public ToolbarInitializer getToolbarInitializer() {
        return NO_TOOLBAR;
    }

    public String getStatusBarText(List<JComponent> selection, Point point, int inputMask) {
        return "";
    }

    public Cursor getCursor(Point point, int inputEventMask) {
        return Cursor.getDefaultCursor();
    }

    public boolean isRelevantFor(JComponent component) {
        return false;
    }

    public ISelectionControl newSelectionControl() {
        return null;
    }

    public IHighlight getDragHighlight() {
        return null;
    }

    public void onMove(Point point, int modifiers) {
    }

    public void onPress(Point point, int modifiers) {
    }

    public void onClick(Point point, int modifiers) {
    }

    public void onDragStart(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {
    }

    public void onDrag(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {
    }

    public void onDragEnd(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {
    }

    public void onKeyEvent(KeyEvent e, boolean pressed) {
    }

    /** The innermost container under the point (unzoomed coordinates), or null. */
    protected JComponent findDropContainer(Point2D point) {
        if (workspace == null || designable == null) {
            return null;
        }
        DesignableDelegate delegate = workspace.getItemDelegate(designable);
        Point p = new Point((int) Math.floor(point.getX()), (int) Math.floor(point.getY()));
        for (JComponent item : delegate.findObjectsAt(designable, p)) {
            if (delegate.isContainer(item)) {
                return item;
            }
        }
        return null;
    }

    protected JComponent findDropContainer(Point point) {
        return findDropContainer((Point2D) point);
    }

    /**
     * The bounds, on the interaction layer, of the frame that the container's children are placed
     * in: the container itself when it offsets its children, else its offsetting ancestor.
     */
    protected Rectangle2D getOffsettingBounds(DesignableDelegate delegate, JComponent container) {
        JComponent frame = delegate.isOffsettingParent(container) ? container : delegate.getOffsettingParent(container);
        if (frame == null) {
            frame = container;
        }
        return delegate.getBounds(frame, interactionLayer, null);
    }

    /** A right button press leaves this tool for the selection tool. */
    protected boolean onRightClickSwitchToSelectionTool(int modifiers) {
        if ((modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0 && workspace != null) {
            workspace.setCurrentTool(workspace.getSelectionTool());
            return true;
        }
        return false;
    }

    /**
     * Selects the innermost item under the point (zoomed coordinates); with Ctrl or Shift held the
     * item is added to or taken from the selection. A click on nothing clears the selection.
     */
    protected void onClickAlterSelection(Point point, int modifiers) {
        if (workspace == null || designable == null) {
            return;
        }
        DesignableDelegate delegate = workspace.getItemDelegate(designable);
        List<JComponent> hits = delegate.findObjectsAt(designable, panel.unzoom(point));
        JComponent hit = hits.isEmpty() ? null : hits.get(0);
        boolean toggle = (modifiers & (InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK)) != 0;
        List<JComponent> selection = new ArrayList<>(workspace.getSelectedItems());
        if (toggle) {
            if (hit != null) {
                if (!selection.remove(hit)) {
                    selection.add(hit);
                }
            }
        } else {
            selection.clear();
            if (hit != null) {
                selection.add(hit);
            }
        }
        workspace.setSelectedItems(selection);
    }

    /** A cursor made from the image; the default cursor when there is no image or no display. */
    protected Cursor createCursor(ImageIcon icon, String name, int hotX, int hotY) {
        if (icon == null || icon.getImage() == null || GraphicsEnvironment.isHeadless()) {
            return Cursor.getDefaultCursor();
        }
        try {
            return Toolkit.getDefaultToolkit().createCustomCursor(icon.getImage(), new Point(hotX, hotY), name);
        } catch (RuntimeException e) {
            return Cursor.getDefaultCursor();
        }
    }

    protected JSpinner newToolbarSpinner() {
        return newToolbarSpinner(new SpinnerNumberModel(0.0, -Double.MAX_VALUE, Double.MAX_VALUE, 1.0));
    }

    protected JSpinner newToolbarSpinner(SpinnerNumberModel model) {
        return newToolbarSpinner(model, 60);
    }

    /** A spinner for a toolbar, width pixels wide. */
    protected JSpinner newToolbarSpinner(SpinnerNumberModel model, int width) {
        JSpinner spinner = new JSpinner(model);
        Dimension size = new Dimension(width, spinner.getPreferredSize().height);
        spinner.setPreferredSize(size);
        spinner.setMaximumSize(size);
        return spinner;
    }
}
