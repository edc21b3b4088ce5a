// Stand-in for the host platform: a popup window parent that is a frame of its own. It first opens
// at its contents' preferred size, at least a usable minimum and at most 3/4 of the screen, centered
// on the screen.
package com.garvozo.ignition.client.util.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

public class DefaultPopupWindowParent extends JFrame implements PopupWindowParent {
    private static final Dimension MINIMUM_SIZE = new Dimension(500, 350);

    private PopupWindowContents contents;
    private boolean placed;

    public DefaultPopupWindowParent() {
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (contents != null) {
                    contents.notifyClosed();
                }
                close();
            }
        });
    }

    @Override
    public void setContents(PopupWindowContents contents) {
        this.contents = contents;
        getContentPane().add(contents.getComponent(), BorderLayout.CENTER);
        pack();
    }

    @Override
    public Component getComponent() {
        return this;
    }

    @Override
    public void open() {
        if (!placed) {
            placed = true;
            Dimension pref = getPreferredSize();
            Rectangle screen = getGraphicsConfiguration().getBounds();
            setSize(Math.min(Math.max(pref.width, MINIMUM_SIZE.width), screen.width * 3 / 4),
                Math.min(Math.max(pref.height, MINIMUM_SIZE.height), screen.height * 3 / 4));
            center();
        }
        setVisible(true);
    }

    @Override
    public void close() {
        setVisible(false);
    }

    @Override
    public void center() {
        setLocationRelativeTo(null);
    }

    @Override
    public void setDefaultButton(JButton button) {
        getRootPane().setDefaultButton(button);
    }

    @Override
    public void setToolBar(AbstractButton[] buttons) {
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        for (AbstractButton b : buttons) {
            bar.add(b);
        }
        getContentPane().add(bar, BorderLayout.NORTH);
    }
}
