// Stand-in for the host platform: small shared builders for designer dialogs and toolbars.
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.common.BundleUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class CommonUI {

    public static final String BUTTONTEXT_OK = "OK";
    public static final String BUTTONTEXT_CANCEL = "Cancel";
    public static final int MNEMONIC_OK = KeyEvent.VK_O;
    public static final int MNEMONIC_CANCEL = KeyEvent.VK_C;

    public static JButton createButton(String text, ActionListener listener, int mnemonic) {
        JButton button = new JButton(text);
        button.setMnemonic(mnemonic);
        if (listener != null) {
            button.addActionListener(listener);
        }
        return button;
    }

    public static JButton createButton(String text, ActionListener listener, int mnemonic, String actionCommand) {
        JButton button = createButton(text, listener, mnemonic);
        button.setActionCommand(actionCommand);
        return button;
    }

    /** A small icon-only button for an action, with the action's name as its tooltip. */
    public static JButton createAccessoryButton(Action action) {
        JButton button = new JButton(action);
        if (button.getIcon() != null) {
            button.setText(null);
        }
        Object name = action.getValue(Action.SHORT_DESCRIPTION);
        if (name == null) {
            name = action.getValue(Action.NAME);
        }
        button.setToolTipText(name == null ? null : name.toString());
        button.setMargin(new Insets(1, 1, 1, 1));
        button.setFocusable(false);
        return button;
    }

    /** An icon-only toolbar button for an action, named for UI automation. */
    public static JButton createToolbarButton(Action action, String name) {
        JButton button = createAccessoryButton(action);
        button.setName(name);
        return button;
    }

    /** A label with the (bundle-resolved) text, centered. */
    public static JLabel createLabel(String text) {
        return new JLabel(BundleUtil.get().getStringLenient(text), SwingConstants.CENTER);
    }

    /** The component in a panel with a titled border; the title is a bundle key or plain text. */
    public static JPanel wrapInTitledPanel(JComponent comp, String titleKey) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder(BundleUtil.get().getStringLenient(titleKey)));
        panel.add(comp, BorderLayout.CENTER);
        return panel;
    }

    /** Puts the buttons in one group, the first one selected. */
    public static void initButtonGroup(AbstractButton[] buttons) {
        ButtonGroup group = new ButtonGroup();
        for (AbstractButton b : buttons) {
            group.add(b);
        }
        if (buttons.length > 0) {
            buttons[0].setSelected(true);
        }
    }

    /** Makes Escape in the button's window press the button. */
    public static void setupCancelButton(JButton button) {
        button.addHierarchyListener(e -> {
            JRootPane root = SwingUtilities.getRootPane(button);
            if (root != null) {
                root.registerKeyboardAction(ev -> button.doClick(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                        JComponent.WHEN_IN_FOCUSED_WINDOW);
            }
        });
    }

    /** Centers the component over the other one, or on the screen when that is null. */
    public static void centerComponent(Component comp, Component over) {
        Rectangle bounds = over != null && over.isShowing()
                ? new Rectangle(over.getLocationOnScreen(), over.getSize())
                : new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        Dimension size = comp.getSize();
        comp.setLocation(bounds.x + (bounds.width - size.width) / 2, bounds.y + (bounds.height - size.height) / 2);
    }

    /** Moves a popup's screen location so the contents stay on the owner's screen. */
    public static Point adjustPopupLocationToFitScreen(int x, int y, Component contents, Component owner) {
        Rectangle screen;
        GraphicsConfiguration gc = owner == null ? null : owner.getGraphicsConfiguration();
        if (gc != null) {
            screen = gc.getBounds();
        } else {
            screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        }
        Dimension size = contents.getPreferredSize();
        int nx = Math.max(screen.x, Math.min(x, screen.x + screen.width - size.width));
        int ny = Math.max(screen.y, Math.min(y, screen.y + screen.height - size.height));
        return new Point(nx, ny);
    }

    /** The html start of a tooltip of the given width, to which the text is appended. */
    public static String getTooltipPrefix(int width) {
        return "<html><div style='width:" + width + "px'>";
    }

    public static void setWaitCursor(Component comp) {
        setCursor(comp, Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public static void setDefaultCursor(Component comp) {
        setCursor(comp, Cursor.getDefaultCursor());
    }

    private static void setCursor(Component comp, Cursor cursor) {
        if (comp == null) {
            return;
        }
        Window w = comp instanceof Window ? (Window) comp : SwingUtilities.getWindowAncestor(comp);
        (w != null ? w : comp).setCursor(cursor);
    }
}
