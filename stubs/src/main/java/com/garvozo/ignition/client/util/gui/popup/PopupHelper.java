// Stand-in for the host platform: shows an editor component in a popup over an invoker; the close
// listener runs each time the popup closes.
package com.garvozo.ignition.client.util.gui.popup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class PopupHelper {

    private final JPopupMenu popup = new JPopupMenu();
    private Component invoker;
    private PopupLocation location;
    private Runnable closeListener;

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
        popup.setLayout(new BorderLayout());
        popup.setBorder(new EmptyBorder(insets));
        popup.add(content, BorderLayout.CENTER);
        popup.setFocusable(false);
        popup.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                if (closeListener != null) {
                    closeListener.run();
                }
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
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
        popup.setFocusable(accept);
    }

    public boolean isShowing() {
        return popup.isVisible();
    }

    /**
     * Opens the popup when it is closed (at the event's point, or below the invoker), else closes
     * it.
     */
    public void doTogglePopup(MouseEvent e) {
        if (popup.isVisible()) {
            hidePopup();
        } else if (location == PopupLocation.AtMouseLocation && e != null) {
            Component source = e.getComponent() != null ? e.getComponent() : invoker;
            popup.show(source, e.getX(), e.getY());
        } else {
            popup.show(invoker, 0, invoker.getHeight());
        }
    }

    public void hidePopup() {
        popup.setVisible(false);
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
