/*
 * Edits the layout constraints of a list of components in a modal dialog whose OK button turns the
 * edit into a step in the designer's undo history. setComponents must be called before OK is
 * pressed, since doCommit walks the stored list; the panel is filled from the first component
 * only. doCommit reads the flags and font scaling from the panel and stores each component's old
 * values next to the new ones in a LayoutUndo. It then applies the new values and adds the undo to
 * the manager, so undo and redo replay the same two maps.
 */
package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.factorypmi.application.components.util.FPMI_LC;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.util.gui.LayoutConstraintsPanel;
import com.garvozo.factorypmi.designer.workspace.undo.AbstractUndoAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A dialog for the layout constraints of components: how each is anchored to, or scales with, its
 * container when the container is resized, and whether its font scales. It opens on the first
 * component's constraints; OK gives all of them the chosen constraints, as one undoable step.
 */
public class LayoutDialog extends JDialog {
    /**
     * Holds the chosen values between setComponents and doCommit.
     */
    private final LayoutConstraintsPanel constraints = new LayoutConstraintsPanel();

    // The components being edited and their container.
    List<JComponent> components;
    VisionContainer parent;

    public LayoutDialog(VisionDesignerImpl context) {
        super(context.getDesignerContext().getFrame(), true);
        setTitle("Layout");
        initComponents();
        pack();
    }

    public void setComponents(List<JComponent> components, VisionContainer parent) {
        // The list is copied, so later changes to the caller's list do not change which components
        // a commit touches.
        this.components = new ArrayList<>(components);
        this.parent = parent;
        // With an empty list the panel keeps its previous values, and OK records an undo with no
        // entries.
        if (!components.isEmpty()) {
            FPMI_LC lc = FPMILayout.getLayoutConstraints(components.get(0));
            Integer flags = lc.getFlags();
            // A component with no flags set shows as 0 in the panel.
            constraints.setFlags(flags == null ? 0 : flags);
            // The constraint stores the opposite, whether font scaling is disabled, so null and
            // false both mean fonts scale; only TRUE clears the box.
            constraints.setScaleFont(!Boolean.TRUE.equals(lc.getDisableFontScale()));
        }
    }

    protected void doCommit() {
        int flags;
        try {
            // An IllegalStateException here shows its message as a warning and leaves the dialog
            // open with nothing changed.
            flags = constraints.getFlags();
        } catch (IllegalStateException e) {
            ErrorUtil.showWarning(e.getMessage());
            return;
        }
        boolean scaleFont = constraints.isScaleFont();

        LayoutUndo undo = new LayoutUndo();
        for (JComponent c : components) {
            FPMI_LC lc = FPMILayout.getLayoutConstraints(c);
            // Old values are kept as they are, null flags included, so undo restores the exact
            // prior state rather than 0.
            undo.before.put(c, new Object[]{lc.getFlags(), lc.getDisableFontScale()});
            // Every component gets the same flags; a checked font box is stored as false.
            undo.after.put(c, new Object[]{flags, !scaleFont});
        }
        undo.execute();
        UndoManager.getInstance().add(undo);
        setVisible(false);
    }

    protected void initComponents() {
        JButton okBtn = new JButton("OK");
        okBtn.setMnemonic(KeyEvent.VK_O);
        okBtn.addActionListener(e -> doCommit());

        JButton cancelBtn = new JButton("Cancel");
        cancelBtn.setMnemonic(KeyEvent.VK_C);
        cancelBtn.addActionListener(e -> setVisible(false));
        CommonUI.setupCancelButton(cancelBtn);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttons.add(okBtn);
        buttons.add(cancelBtn);

        JPanel content = new JPanel(new BorderLayout());
        content.add(constraints, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Enter runs doCommit.
        getRootPane().setDefaultButton(okBtn);
    }

    /**
     * Sets each component's layout flags and font scaling to the recorded values, then lays its
     * container out again.
     */
    private static class LayoutUndo extends AbstractUndoAction {
        /**
         * LinkedHashMap keeps list order, so containers are laid out again in the same order on
         * undo and redo.
         */
        final Map<JComponent, Object[]> before = new LinkedHashMap<>();
        final Map<JComponent, Object[]> after = new LinkedHashMap<>();

        LayoutUndo() {
            super("fpmi.Actions.ConfigureLayout.Undo");
        }

        private static boolean apply(Map<JComponent, Object[]> values) {
            for (Map.Entry<JComponent, Object[]> e : values.entrySet()) {
                FPMI_LC lc = FPMILayout.getLayoutConstraints(e.getKey());
                lc.setFlags((Integer) e.getValue()[0]);
                lc.setDisableFontScale((Boolean) e.getValue()[1]);
                // A component with no container still gets the values; only the relayout is
                // skipped.
                if (e.getKey().getParent() != null) {
                    e.getKey().getParent().doLayout();
                }
            }
            return true;
        }

        public boolean undo() {
            return apply(before);
        }

        public boolean execute() {
            return apply(after);
        }
    }
}
