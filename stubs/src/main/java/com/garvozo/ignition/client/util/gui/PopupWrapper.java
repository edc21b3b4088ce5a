// Stand-in for the host platform: shows one popup of contents below a component at a time
// (client.util.gui).
package com.garvozo.ignition.client.util.gui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class PopupWrapper {
    private JPopupMenu popup;

    /** Shows the contents in a popup below the owner (closing any popup shown before). */
    public void showPopup(JComponent owner, JComponent contents) {
        hidePopup();
        JPopupMenu menu = new JPopupMenu();
        menu.setLayout(new BorderLayout());
        menu.add(contents, BorderLayout.CENTER);
        menu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                if (popup == menu) {
                    popup = null;
                }
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        popup = menu;
        menu.show(owner, 0, owner.getHeight());
    }

    /** Hides the popup; false when none was showing. */
    public boolean hidePopup() {
        JPopupMenu p = popup;
        popup = null;
        if (p != null && p.isVisible()) {
            p.setVisible(false);
            return true;
        }
        return false;
    }

    public boolean isShowing() {
        return popup != null && popup.isVisible();
    }
}
