// Stand-in for the host platform: short ways to run code on user actions (a button's action, a
// double click on a component).
package com.garvozo.ignition.client.util.gui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

public class Listen {
    /** Runs the code whenever the button fires its action. */
    public static void toAction(AbstractButton button, Runnable r) {
        button.addActionListener(e -> r.run());
    }

    /** Runs the code on each double click (left button) on the component. */
    public static void toDoubleClick(Component c, Runnable r) {
        c.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    r.run();
                }
            }
        });
    }
}
