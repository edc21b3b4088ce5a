// Stand-in for JIDE Action Framework: a dockable tool bar, here a Swing tool bar with a key and the
// docking context the host's bar manager reads.
package com.jidesoft.action;

import javax.swing.JToolBar;

public class CommandBar extends JToolBar {
    private final DockableBarContext context = new DockableBarContext();

    public CommandBar() {
    }

    public CommandBar(String key) {
        setName(key);
        context.setKey(key);
    }

    public DockableBarContext getContext() {
        return context;
    }
}
