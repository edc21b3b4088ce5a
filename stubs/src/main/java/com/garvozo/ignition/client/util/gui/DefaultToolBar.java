// Stand-in for the host platform: a tool bar that is not floatable and rolls over its buttons.
package com.garvozo.ignition.client.util.gui;

import javax.swing.JToolBar;

public class DefaultToolBar extends JToolBar {
    public DefaultToolBar() {
        this(HORIZONTAL);
    }

    public DefaultToolBar(int orientation) {
        super(orientation);
        setFloatable(false);
        setRollover(true);
    }
}
