/*
 * Swing internal frame that acts as a popup window parent inside a desktop pane, for clients
 * running full screen. setContents() puts the popup's component in the center of a border layout,
 * and setToolBar() adds a fixed toolbar above it. Pressing the frame's close button tells the
 * contents first and then only hides the frame, so open() can show it again. center() positions
 * the frame within its parent, and setVisible() also fires a "visible" property change for
 * listeners.
 */
package com.garvozo.factorypmi.application.runtime;

import com.garvozo.ignition.client.util.ClientIconUtil;
import com.garvozo.ignition.client.util.gui.PopupWindowContents;
import com.garvozo.ignition.client.util.gui.PopupWindowParent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Replacement class for DefaultPopupWindowParent that implements
 * PopupWindowParent and operates inside a launcher based project, as full
 * screen application.
 */
public class PopupParentInternalFrame extends JInternalFrame
    implements PopupWindowParent {
    PopupWindowContents panel;

    public PopupParentInternalFrame() {
        // Empty title, resizable and closable, but neither maximizable nor iconifiable.
        super("", true, true, false, false);
        // The frame itself does nothing on close so that the listener below alone decides what
        // closing means.
        setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);

        addInternalFrameListener(new InternalFrameAdapter() {
            public void internalFrameClosing(InternalFrameEvent e) {
                // Reads panel, so setContents must have been called before the user can close the
                // frame.
                panel.notifyClosed();
                close();
            }
        });

        getContentPane().setLayout(new BorderLayout());
        ImageIcon icon = ClientIconUtil.getRootIcon("ProductLogo_16x16.png");
        setFrameIcon(icon);

    }

    /**
     * Close the dialog.
     */
    public void close() {
        setVisible(false);
    }

    /**
     * Open the dialog.
     */
    public void open() {
        setVisible(true);
    }

    public void setContents(PopupWindowContents contents) {
        this.panel = contents;
        getContentPane().add(panel.getComponent(), BorderLayout.CENTER);
    }

    public Component getComponent() {
        return this;
    }

    /**
     * Sets the specified component as the default component in the
     * JRootPane's defaultButton property.
     */
    public void setDefaultButton(JButton button) {
        getRootPane().setDefaultButton(button);
    }

    public void center() {
        Dimension dim = getSize();
        // Requires the frame to be inside a container; e.g. parent 800x600 and frame 200x100 give
        // location (300, 250), while a frame larger than its parent gets negative coordinates.
        Dimension d = getParent().getSize();
        Rectangle rect = new Rectangle(0, 0, d.width, d.height);
        int x = rect.x + (rect.width - dim.width) / 2;
        int y = rect.y + (rect.height - dim.height) / 2;
        setLocation(x, y);
    }

    public void setVisible(boolean visible) {
        boolean oldVal = isVisible();
        super.setVisible(visible);
        // Fired after the change with the previous value; when the value did not change, no event
        // is delivered.
        firePropertyChange("visible", oldVal, visible);
    }

    public void setToolBar(AbstractButton[] buttons) {
        JToolBar tbar = new JToolBar();
        tbar.setFloatable(false);
        tbar.setRollover(true);

        for (AbstractButton button : buttons) {
            tbar.add(button);
        }

        getContentPane().add(tbar, BorderLayout.NORTH);
    }
}
