// Stand-in for the host platform: a frame of the designer that builds its contents the first time
// it is shown, centred over the designer.
package com.garvozo.ignition.designer.gui;

import java.awt.Component;

import javax.swing.JFrame;

public abstract class LazyFrame extends JFrame {
    /** Whether lazyInit has run; clearing it makes the next showing build the contents again. */
    protected boolean _init;

    protected LazyFrame(String title) {
        super(title);
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    }

    /** Builds the contents; called once, before the frame is first shown (nothing by default). */
    protected void lazyInit() {
    }

    /** Shows the frame in front. */
    public void open() {
        setVisible(true);
        toFront();
    }

    public void close() {
        setVisible(false);
    }

    public boolean isOpen() {
        return isVisible();
    }

    /** The component the frame is centred over when first shown; null for the screen. */
    protected Component getCenteringParent() {
        return null;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible && !_init) {
            _init = true;
            lazyInit();
            pack();
            setLocationRelativeTo(getCenteringParent());
        }
        super.setVisible(visible);
    }
}
