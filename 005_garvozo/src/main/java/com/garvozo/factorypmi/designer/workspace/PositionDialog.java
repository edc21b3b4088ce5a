package com.garvozo.factorypmi.designer.workspace;

import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.SelectAllOnFocusListener;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A dialog for precisely positioning components.
 */
public class PositionDialog extends JDialog {
    // The list of components we're acting on.
    List<JComponent> components;

    // The parent of the components, or null when working with the top-level component.
    VisionContainer parent;

    JFormattedTextField ftfWidth;
    JFormattedTextField ftfHeight;
    JFormattedTextField ftfX;
    JFormattedTextField ftfY;

    JCheckBox changeWidth;
    JCheckBox changeHeight;
    JCheckBox changeX;
    JCheckBox changeY;

    public PositionDialog(Frame frame) {
        super(frame, true);
        setTitle("Size & Position");
        initComponents();
        pack();
    }

    /**
     * The fields show the first component's rounded bounds. A top-level component shows 0,0 with X
     * and Y disabled. An empty list leaves the fields as they were.
     */
    public void setComponents(List<JComponent> components, VisionContainer parent) {
        this.components = components;
        this.parent = parent;
        boolean isTopLvl = parent == null;
        if (components.size() >= 1) {
            JComponent component = components.get(0);
            Rectangle bounds = DrawingUtilities.round(FPMILayout.getBounds(component));
            ftfWidth.setValue(bounds.width);
            ftfHeight.setValue(bounds.height);
            ftfX.setValue(isTopLvl ? 0 : bounds.x);
            ftfY.setValue(isTopLvl ? 0 : bounds.y);
            ftfX.setEnabled(!isTopLvl);
            ftfY.setEnabled(!isTopLvl);
        }

        // This must follow the setValue calls, because each value change ticks its checkbox
        // through the makeCB listener.
        setBoxesSelected(false);
        // Checkboxes only matter for multiple components, where an unticked field leaves that
        // dimension alone.
        setBoxesVisible(components.size() > 1);
        ftfX.requestFocusInWindow();
    }

    private void setBoxesVisible(boolean b) {
        changeWidth.setVisible(b);
        changeHeight.setVisible(b);
        changeX.setVisible(b);
        changeY.setVisible(b);
    }

    private void setBoxesSelected(boolean b) {
        changeWidth.setSelected(b);
        changeHeight.setSelected(b);
        changeX.setSelected(b);
        changeY.setSelected(b);
    }

    protected void doCommit() {
        // If we have a parent, we're working with components inside a container.
        if (parent != null) {
            // Latch the parent's current sizes before any child is moved.
            LayoutManipulator.validateLayout(parent);

            ComponentMoveResizeUndoAction action = new ComponentMoveResizeUndoAction();

            boolean single = components.size() == 1;

            for (int i = 0; i < components.size(); i++) {
                JComponent jc = components.get(i);

                // Unticked dimensions keep the component's own values, rounded to whole numbers.
                // Fractional bounds are therefore snapped even when not edited.
                Rectangle bounds = DrawingUtilities.round(FPMILayout.getBounds(jc));
                Rectangle newBounds = new Rectangle();

                // If there's only one component, just go to the values
                // and don't bother checking the checkboxes.
                newBounds.x = single || changeX.isSelected() ? getVal(ftfX) : bounds.x;
                newBounds.y = single || changeY.isSelected() ? getVal(ftfY) : bounds.y;
                newBounds.width = single || changeWidth.isSelected() ? getVal(ftfWidth) : bounds.width;
                newBounds.height = single || changeHeight.isSelected() ? getVal(ftfHeight) : bounds.height;

                action.add(jc, newBounds);
                // Layout is delayed for all but the last component, so the container lays out once
                // after the final move.
                LayoutManipulator.repositionComponent(jc, newBounds, i < components.size() - 1);
            }

            // Inform the undo manager.
            UndoManager.getInstance().add(action);
        }
        // If we don't have a parent, we're working with the top-level component.
        else {
            // Only the size applies to the top-level component.
            components.get(0).setSize(getVal(ftfWidth), getVal(ftfHeight));
        }

        // Hide the dialog.
        setVisible(false);
    }

    protected void doCancel() {
        // We stop doing anything, and hide the dialog.
        setVisible(false);
    }

    protected void initComponents() {
        ftfWidth = makeFtf(0, "Width");
        ftfHeight = makeFtf(0, "Height");
        ftfX = makeFtf(0, "X");
        ftfY = makeFtf(0, "Y");

        changeWidth = makeCB(ftfWidth);
        changeHeight = makeCB(ftfHeight);
        changeX = makeCB(ftfX);
        changeY = makeCB(ftfY);

        // Lay everything out.
        Box sizeBox = Box.createHorizontalBox();
        sizeBox.setBorder(BorderFactory.createTitledBorder("Size"));
        sizeBox.add(makeLbl("["));
        sizeBox.add(changeWidth);
        sizeBox.add(ftfWidth);
        sizeBox.add(makeLbl("X"));
        sizeBox.add(changeHeight);
        sizeBox.add(ftfHeight);
        sizeBox.add(makeLbl("]"));

        Box posBox = Box.createHorizontalBox();
        posBox.setBorder(BorderFactory.createTitledBorder("Position"));
        posBox.add(makeLbl("("));
        posBox.add(changeX);
        posBox.add(ftfX);
        posBox.add(makeLbl(","));
        posBox.add(changeY);
        posBox.add(ftfY);
        posBox.add(makeLbl(")"));

        // Button panel!
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        JButton okBtn = new JButton("OK");
        okBtn.setMnemonic(KeyEvent.VK_O);
        okBtn.setDefaultCapable(true);
        okBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doCommit();
            }
        });

        JButton cancelBtn = new JButton("Cancel");
        cancelBtn.setMnemonic(KeyEvent.VK_C);
        cancelBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        });
        CommonUI.setupCancelButton(cancelBtn);

        buttons.add(okBtn);
        buttons.add(cancelBtn);

        // Finally, lay out everything else.
        Box main = Box.createVerticalBox();
        main.add(posBox);
        main.add(sizeBox);
        main.add(buttons);

        // Wrap everything in a panel and use it as the content pane.
        JPanel buffer = new JPanel(new BorderLayout());
        buffer.add(main, BorderLayout.CENTER);
        setContentPane(buffer);
        getRootPane().setDefaultButton(okBtn);
    }

    /**
     *  Creates a checkbox for the master.  Essentially, this checkbox will be indicated
     *  when the value of a component is changed
     */
    private JCheckBox makeCB(final JFormattedTextField master) {
        final JCheckBox box = new JCheckBox("");
        // The value property fires for committed user edits and for setValue. So a ticked box
        // means the value changed since setComponents cleared the boxes.
        master.addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                box.setSelected(true);
            }
        });
        return box;
    }

    /**
     *  Gets the current value from a formatted text field.  Assumes there will always be an integer value
     */
    private int getVal(JFormattedTextField ftf) {
        // Reads the last committed value, which is an Integer because makeFtf seeds each field
        // with one.
        return ((Number) ftf.getValue()).intValue();
    }

    // Creates a label with the size of that text just a little bit bigger.
    private JLabel makeLbl(String s) {
        JLabel l = new JLabel(s);
        l.setHorizontalAlignment(JLabel.CENTER);
        l.setFont(l.getFont().deriveFont(Font.BOLD, l.getFont().getSize() + 2));
        return l;
    }

    // Creates a formatted text field configured in a commonly used way.
    private JFormattedTextField makeFtf(int val, String tooltip) {
        // The Integer seed makes the field's formatter parse integers, which getVal relies on.
        JFormattedTextField fld = new JFormattedTextField(new Integer(val));
        fld.setHorizontalAlignment(JTextField.TRAILING);
        fld.setToolTipText(tooltip);
        fld.addFocusListener(new SelectAllOnFocusListener());
        // Width is unbounded so fields stretch across the box, while the height is capped at 24 so
        // they do not grow tall.
        fld.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
        return fld;
    }
}
