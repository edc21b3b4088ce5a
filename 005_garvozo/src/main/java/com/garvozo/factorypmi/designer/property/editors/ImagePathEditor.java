package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.factorypmi.application.components.BasicContainer;
import com.garvozo.factorypmi.application.components.PMIImage;
import com.garvozo.factorypmi.designer.property.editors.components.EditorButton;
import com.garvozo.factorypmi.designer.property.editors.components.EditorTextField;
import com.garvozo.factorypmi.designer.workspace.ComponentMoveResizeUndoAction;
import com.garvozo.factorypmi.designer.workspace.LayoutManipulator;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.images.PathIcon;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.gui.tools.ImageChooser;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.image.ImageObserver;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JTextField;

/**
 *   Used to edit any image paths, provides access to an ImageChooser.
 *   For "path" property of PMIImage, resizes to stretch mode "none" so that the image is not distorted.
 */
public class ImagePathEditor extends ConfiguratorEditorSupport
{
    JTextField pathField;
    JButton pathButton;

    /**
     * One chooser is shared by every instance of this editor and created on first use.
     */
    static ImageChooser chooser;

    protected void initComponents()
    {
        pathField = new EditorTextField();
        // Enter in the field commits the typed path.
        pathField.addActionListener(e -> setValue(pathField.getText()));

        pathButton = new EditorButton(VectorIcons.get("folder-search"));
        pathButton.addActionListener(e -> choosePath());

        panel.add(pathField);
        panel.add(Box.createHorizontalGlue());
        panel.add(Box.createHorizontalStrut(3));
        panel.add(pathButton);
    }

    /**
     * Overridden to set the value of the component.
     */
    public void setValue(Object o)
    {
        if (o != null)
            pathField.setText(o.toString());
        else
            pathField.setText("");
        super.setValue(o);
    }

    public Object getValue()
    {
        return pathField.getText();
    }

    /**
     *  Launch the path chooser.
     */
    protected void choosePath()
    {
        if (chooser == null)
        {
            chooser = new ImageChooser(IgnitionDesigner.getFrame());
        }

        // A null result means the user cancelled, and nothing changes.
        String newPath = chooser.choosePath((String) getValue());
        if (newPath != null)
        {
            setValue(newPath);
            // Resizing happens only for the "path" property; other image path properties just
            // store the text.
            if (getPropertyName().equals("path"))
            {
                resizePMIImage(getBean(), panel, newPath);
            }
        }
    }

    /**
     * If the component passed in is a PMIImage and path can be loaded as an image,
     * resize the PMIImage to the image's size.  This only works for PMIImage's path property.
     */
    public static void resizePMIImage(Object component, ImageObserver imageObserver, String path)
    {
        if (path != null && component instanceof PMIImage)
        {
            PMIImage img = (PMIImage)component;
            PathIcon pi = new PathIcon(imageObserver, path, 0, 0);
            pi.setPath(path);

            // if the path icon can be loaded, resize the PMIImage
            if (pi.getIconWidth() > 0 && pi.getIconHeight() > 0 && img.getParent() instanceof BasicContainer)
            {
                Rectangle rect = img.getBounds();
                rect.width = pi.getIconWidth();
                rect.height = pi.getIconHeight();
                ComponentMoveResizeUndoAction undoAction = new ComponentMoveResizeUndoAction();
                undoAction.add(img, rect);
                // The undo action takes the new bounds before the move, and it is registered only
                // after the move succeeds.
                LayoutManipulator.repositionComponent(img, rect);
                UndoManager.getInstance().add(undoAction);
                // change stretch mode to none (1)
                img.setStretchMode(1);
            }

        }
    }
}
