/*
 * When a component is double-clicked, this either opens the binding dialog (if the edited property
 * is bound) or places a transparent JTextField over the component so its text can be typed in
 * place. The field sits on the design panel's interaction layer. Subclasses decide how text is
 * read, written and aligned. While the field is shown, the component's own text is blanked. At the
 * end, either the field's text or the saved original is written back. Enter, focus loss and a
 * workspace selection change commit the edit, and Esc cancels it. Both paths end in uninstall,
 * which removes the field and the workspace listener. The edit state is held in fields shared with
 * the inner listeners, so one handler runs one edit at a time.
 */
package com.garvozo.vision.api.designer.beans;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.client.util.gui.SelectAllOnFocusListener;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceAdapter;
import com.garvozo.ignition.designer.designable.InteractionLayer;
import com.garvozo.vision.api.designer.NotBindableException;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public abstract class InPlaceEditHandler implements DoubleClickHandler {
    WindowWorkspace workspace;
    InteractionLayer interactionLayer;
    JComponent component;

    /**
     * The overlay field is non-null only while an edit is installed. Commit writes text only while
     * it is non-null, so a commit after uninstall leaves the component untouched.
     */
    JTextField field;
    /**
     * Captured before the component is blanked. Cancel writes it back, and createField seeds the
     * field with it.
     */
    String originalText;
    /**
     * Registered for the duration of one edit. Uninstall unregisters it so later selection changes
     * do not commit an edit that has already ended.
     */
    CancelListener cancelListener;

    LoggerEx log = VisionModule.getLogger("workspace.in-place-edit-handler");


    public void onDoubleClick(final JComponent component, WindowWorkspace workspace) {
        if (isPropertyBound(component)) {
            log.trace("Property bound - editing binding");
            try {
                workspace.getVisionDesigner().openBindingDialog(component, getPropertyName());
            }
            catch (NotBindableException e) {
                ErrorUtil.showError(e);
            }
        }
        else if (workspace.getSelectedDesignPanel().getZoom() != 100) {
            log.debug("Zoom is not 100% - cannot edit in place.");
        }
        else {
            // Kept so that uninstall can later remove the listener from this same workspace.
            this.workspace = workspace;
            DesignPanel dp = workspace.getSelectedDesignPanel();
            DesignableDelegate delegate = workspace.getItemDelegate(workspace.getSelectedContainer());

            this.component = component;

            interactionLayer = dp.getInteractionLayer();

            // Must be read before setText(component, "") below blanks the component, and before
            // createField, which uses this value.
            originalText = getText(component);

            // if we have more than one active at once we'll get into trouble
            uninstall();

            // The component is blanked after the field is created so its own text does not show
            // through the non-opaque field.
            field = createField(component);
            setText(component, "");

            log.tracef("Installing text field, original text=\"%s\"", originalText);

            // The delegate gives the component's bounds in the interaction layer's coordinates.
            // Rounding them to an integer Rectangle lets the field be laid directly over the
            // component.
            Rectangle2D bounds2d = delegate.getBounds(component, interactionLayer, null);
            java.awt.Rectangle bounds = DrawingUtilities.round(bounds2d);
            field.setBounds(bounds);
            interactionLayer.add(field);

            // I need to know when the workspace selection changes
            // so that I can commit the edit.
            cancelListener = new CancelListener();
            workspace.addDesignableWorkspaceListener(cancelListener);

            // Might as well listen to this to save
            field.addActionListener(new EnterListener());

            // Together with the focus listener added in createField, losing focus both commits the
            // edit and hands focus back to the interaction layer.
            field.addFocusListener(new FieldFocusListener());

            // Esc key - cancel
            field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
            // The Esc binding lives in the field's own input map, so it only applies while the
            // field has keyboard focus.
            field.getActionMap().put("cancel",
                                     new AbstractAction("cancel") {
                                         public void actionPerformed(ActionEvent e) {
                                             log.debug("esc pressed - cancel");
                                             cancel();
                                         }
                                     });

            // Focus is requested on a later pass of the event queue, after the field has been
            // added to the layer.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    field.requestFocusInWindow();
                }
            });
        }
    }

    /**
     * Despite its name, a selection change commits the typed text rather than discarding it.
     */
    private class CancelListener extends DesignableWorkspaceAdapter {
        public void itemSelectionChanged(List<JComponent> newSelection) {
            log.debug("selection changed - commit");
            commit();
        }
    }

    private class FieldFocusListener extends FocusAdapter {
        public void focusLost(FocusEvent e) {
            log.debug("focus lost - commit");
            commit();
        }
    }

    private class EnterListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            log.debug("enter pressed - commit");
            commit();
        }
    }

    /**
     * Restores the text captured at the start. The component reference is not cleared, so a later
     * cancel would write the same original again.
     */
    private void cancel() {
        if (component != null)
            setText(component, originalText);

        uninstall();
    }

    private void commit() {
        if (field != null && component != null) {
            setText(component, field.getText());
        }

        uninstall();
    }

    /**
     * Each step is guarded by a null check, so calling this with no edit active does nothing.
     * onDoubleClick relies on that before installing a new field.
     */
    private void uninstall() {
        if (field != null) {
            interactionLayer.remove(field);
            field = null;
        }

        if (cancelListener != null) {
            workspace.removeDesignableWorkspaceListener(cancelListener);
            cancelListener = null;
        }
    }

    /**
     * Looks for the nearest BindingRoot ancestor and asks its interaction controller for an
     * adapter on getPropertyName(). Any adapter counts as bound, and having no BindingRoot
     * ancestor counts as unbound.
     */
    protected boolean isPropertyBound(JComponent component) {
        BindingRoot root = IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class,
                                                                     component);
        if (root != null) {
            PropertyAdapter pa = root.getInteractionController()
                    .getPropertyAdapter(component, getPropertyName());
            return pa != null;
        }
        else return false;
    }

    /** The name of the property we're editing. This is the property we check for bindings. */
    protected String getPropertyName() {
        return "text";
    }

    /**
     * The border is built from the component's insets, and the font and alignment come from the
     * component, so typed text lines up with where the component drew it. Select-all on focus
     * makes typing replace the whole text.
     */
    protected JTextField createField(JComponent component) {
        JTextField field = new JTextField(originalText);
        field.setOpaque(false);

        field.setBorder(new EmptyBorder(getInsets(component)));
        field.setFont(getFont(component));
        field.setHorizontalAlignment(getHorizontalAlignment(component));

        SelectAllOnFocusListener.install(field);

        // When the field loses focus, keyboard focus goes back to the interaction layer.
        field.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent focusEvent) {
                interactionLayer.requestFocusInWindow();
            }
        });

        return field;
    }

    /**
     * Overridable hook; by default it uses the component's own font.
     */
    protected Font getFont(JComponent component) {
        return component.getFont();
    }

    /**
     * Overridable hook; by default the field's empty border copies the component's insets.
     */
    protected Insets getInsets(JComponent component) {
        return component.getInsets();
    }

    /**
     * Must return a JTextField horizontal alignment constant, since the result goes straight to
     * setHorizontalAlignment.
     */
    protected abstract int getHorizontalAlignment(JComponent component);

    protected abstract String getText(JComponent component);

    /**
     * Called with an empty string when editing starts, and with the final or original text when it
     * ends.
     */
    protected abstract void setText(JComponent component, String text);
}
