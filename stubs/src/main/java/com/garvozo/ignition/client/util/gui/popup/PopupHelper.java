// Stand-in for the host platform: shows an editor component in a popup window over an invoker; the
// close listener runs each time the popup closes. The popup hides itself (auto-hide) on a click in
// its invoker's window outside the popup, or when that window moves or is resized; windows opened
// from the popup's content (a colour chooser dialog) leave it open.
package com.garvozo.ignition.client.util.gui.popup;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class PopupHelper {

    private final JPanel panel = new JPanel(new BorderLayout());
    private Component invoker;
    private PopupLocation location;
    private Runnable closeListener;
    private boolean acceptFocus;
    private JWindow window;
    private Window owner;

    /** Hides the popup on a mouse press in the owner window outside the popup and its invoker. */
    private final AWTEventListener outsideClicks = e -> {
        if (e.getID() == MouseEvent.MOUSE_PRESSED && e.getSource() instanceof Component c && window != null
            && !SwingUtilities.isDescendingFrom(c, window) && !SwingUtilities.isDescendingFrom(c, invoker)
            && SwingUtilities.getWindowAncestor(c) == owner) {
            hidePopup();
        }
    };
    private final ComponentListener ownerMoves = new ComponentAdapter() {
        @Override
        public void componentMoved(ComponentEvent e) {
            ownerChanged();
        }

        @Override
        public void componentResized(ComponentEvent e) {
            ownerChanged();
        }
    };
    private Rectangle ownerBounds;

    /**
     * @param autoHide whether a click outside the popup closes it; these popups always do, so only
     *                 true is accepted
     * @param insets   the space around the content
     */
    public PopupHelper(Component invoker, Component content, boolean autoHide, Insets insets) {
        if (!autoHide) {
            throw new IllegalArgumentException("Only auto-hiding popups are supported.");
        }
        this.invoker = invoker;
        panel.setBorder(new CompoundBorder(UIManager.getBorder("PopupMenu.border"), new EmptyBorder(insets)));
        panel.add(content, BorderLayout.CENTER);
    }

    public void setLocation(PopupLocation location) {
        this.location = location;
    }

    public void setInvoker(Component invoker) {
        this.invoker = invoker;
    }

    public void setCloseListener(Runnable closeListener) {
        this.closeListener = closeListener;
    }

    /**
     * Whether the popup's content can take the keyboard focus (e.g. a text editor).
     */
    public void setAcceptInputFocus(boolean accept) {
        acceptFocus = accept;
    }

    public boolean isShowing() {
        return window != null;
    }

    /**
     * Opens the popup when it is closed (at the event's point, or below the invoker), else closes
     * it.
     */
    public void doTogglePopup(MouseEvent e) {
        if (window != null) {
            hidePopup();
            return;
        }
        Component source = invoker;
        Point at = new Point(0, invoker.getHeight());
        if (location == PopupLocation.AtMouseLocation && e != null) {
            source = e.getComponent() != null ? e.getComponent() : invoker;
            at = e.getPoint();
        }
        SwingUtilities.convertPointToScreen(at, source);
        owner = SwingUtilities.getWindowAncestor(source);
        window = new JWindow(owner);
        window.setFocusableWindowState(acceptFocus);
        window.getContentPane().add(panel);
        window.pack();
        window.setLocation(at);
        Toolkit.getDefaultToolkit().addAWTEventListener(outsideClicks, AWTEvent.MOUSE_EVENT_MASK);
        if (owner != null) {
            ownerBounds = owner.getBounds();
            owner.addComponentListener(ownerMoves);
        }
        window.setVisible(true);
    }

    /** Hides the popup when its owner window was moved or resized since it opened. */
    private void ownerChanged() {
        if (owner != null && !owner.getBounds().equals(ownerBounds)) {
            hidePopup();
        }
    }

    public void hidePopup() {
        if (window == null) {
            return;
        }
        Toolkit.getDefaultToolkit().removeAWTEventListener(outsideClicks);
        if (owner != null) {
            owner.removeComponentListener(ownerMoves);
        }
        JWindow closing = window;
        window = null;
        closing.getContentPane().remove(panel);
        closing.dispose();
        if (closeListener != null) {
            closeListener.run();
        }
    }

    /**
     * Makes the invoker toggle the popup when it is clicked (a button when it's pressed).
     */
    public void bind() {
        if (invoker instanceof AbstractButton) {
            ((AbstractButton) invoker).addActionListener(e -> doTogglePopup(null));
        } else {
            invoker.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    doTogglePopup(e);
                }
            });
        }
    }
}
