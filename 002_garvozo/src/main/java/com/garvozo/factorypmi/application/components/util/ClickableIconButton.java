package com.garvozo.factorypmi.application.components.util;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A borderless button that is only an icon. Pressing the left mouse button over it and releasing
 * fires an action event; while pressed the icon can be shifted by one pixel to look pushed in.
 */
public class ClickableIconButton extends JComponent {

    protected Icon icon;
    protected int padding;
    protected boolean press = false;
    protected boolean shiftIconOnClick = true;
    protected String actionCommand = null;

    public ClickableIconButton() {
        this(null, 0);
    }

    /**
     * @param icon    the icon to show
     * @param padding empty space around the icon on every side, in pixels
     */
    public ClickableIconButton(Icon icon, int padding) {
        this.icon = icon;
        this.padding = padding;
        setOpaque(false);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Only a left press on an enabled button arms it.
                if (isEnabled() && e.getButton() == MouseEvent.BUTTON1) {
                    setPress(true);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Swing delivers the release to the component that got the press, so releasing
                // outside the button still fires.
                if (press) {
                    setPress(false);
                }
            }
        });
    }

    /**
     * Called when the button is pressed (true) and released (false). Releasing a pressed button
     * fires the action event.
     */
    protected void setPress(boolean press) {
        // Fires only on the step from pressed to released. A second setPress(false) fires nothing.
        boolean fire = this.press && !press;
        this.press = press;
        repaint();
        // A button disabled between press and release does not fire.
        if (fire && isEnabled()) {
            fireActionPerformed();
        }
    }

    public boolean isPressed() {
        return press;
    }

    protected void fireActionPerformed() {
        // The list holds pairs of class and listener. Walking it backwards notifies the last-added
        // listener first. The event is built only once an action listener is found.
        Object[] listeners = listenerList.getListenerList();
        ActionEvent e = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                if (e == null) {
                    e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
                }
                ((ActionListener) listeners[i + 1]).actionPerformed(e);
            }
        }
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    public ActionListener[] getActionListeners() {
        return listenerList.getListeners(ActionListener.class);
    }

    public String getActionCommand() {
        return actionCommand;
    }

    public void setActionCommand(String actionCommand) {
        this.actionCommand = actionCommand;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
        revalidate();
        repaint();
    }

    public boolean isShiftIconOnClick() {
        return shiftIconOnClick;
    }

    public void setShiftIconOnClick(boolean shiftIconOnClick) {
        this.shiftIconOnClick = shiftIconOnClick;
    }

    @Override
    public Dimension getPreferredSize() {
        // An explicit preferred size, or having no icon, leaves sizing to JComponent.
        if (isPreferredSizeSet() || icon == null) {
            return super.getPreferredSize();
        }
        Insets insets = getInsets();
        return new Dimension(icon.getIconWidth() + 2 * padding + insets.left + insets.right,
                icon.getIconHeight() + 2 * padding + insets.top + insets.bottom);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (icon == null) {
            return;
        }
        // The icon is centered in the component; pressed, it moves one pixel down and right.
        int x = (getWidth() - icon.getIconWidth()) / 2;
        int y = (getHeight() - icon.getIconHeight()) / 2;
        if (press && shiftIconOnClick) {
            x++;
            y++;
        }
        icon.paintIcon(this, g, x, y);
    }
}
