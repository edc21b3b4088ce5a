// Stand-in for the host platform: shows a popup menu when its invoker (a button) is pressed, and
// keeps it on the window and screen. A press just after the popup closed (the click that closed
// it) does not reopen it.
package com.garvozo.ignition.client.util.gui.popup;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class JPopupMenuHelper {
    protected final Component invoker;
    protected final JPopupMenu popup;
    /** When the popup was last hidden (epoch milliseconds). */
    protected long lastHidden;
    /** A press this soon (milliseconds) after the popup was hidden does not reopen it. */
    protected long threshold = 250;

    public JPopupMenuHelper(Component invoker, JPopupMenu popup) {
        this.invoker = invoker;
        this.popup = popup;
    }

    /** Shows the popup below the invoker whenever the invoker is pressed. */
    public static JPopupMenuHelper bind(Component invoker, JPopupMenu popup) {
        JPopupMenuHelper helper = new JPopupMenuHelper(invoker, popup);
        helper.bind();
        return helper;
    }

    public void bind() {
        invoker.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (invoker.isEnabled()) {
                    doShowPopup(e);
                }
            }
        });
        popup.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                lastHidden = System.currentTimeMillis();
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
                lastHidden = System.currentTimeMillis();
            }
        });
    }

    /** Shows the popup below the invoker, unless it was just hidden. */
    public void doShowPopup(MouseEvent e) {
        if (System.currentTimeMillis() - lastHidden > threshold) {
            Point pt = new Point(0, invoker.getHeight());
            SwingUtilities.convertPointToScreen(pt, invoker);
            Point inWindow = adjustPopupLocationToFitWindow(pt.x, pt.y);
            Point p = adjustPopupLocationToFitScreen(inWindow.x, inWindow.y);
            SwingUtilities.convertPointFromScreen(p, invoker);
            popup.show(invoker, p.x, p.y);
        }
    }

    /** Moves a popup location (screen coordinates) so the popup stays inside the invoker's window. */
    public Point adjustPopupLocationToFitWindow(int x, int y) {
        Window w = SwingUtilities.getWindowAncestor(invoker);
        return w == null || !w.isShowing() ? new Point(x, y) : fit(x, y, new Rectangle(w.getLocationOnScreen(), w.getSize()));
    }

    /** Moves a popup location (screen coordinates) so the popup stays on the invoker's screen. */
    public Point adjustPopupLocationToFitScreen(int x, int y) {
        GraphicsConfiguration gc = invoker.getGraphicsConfiguration();
        Rectangle screen = gc != null ? gc.getBounds() : new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        return fit(x, y, screen);
    }

    private Point fit(int x, int y, Rectangle bounds) {
        Dimension size = popup.getPreferredSize();
        int fx = Math.max(bounds.x, Math.min(x, bounds.x + bounds.width - size.width));
        int fy = Math.max(bounds.y, Math.min(y, bounds.y + bounds.height - size.height));
        return new Point(fx, fy);
    }
}
