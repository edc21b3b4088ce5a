// Stand-in for the host platform: a popup under a button listing example formats; choosing one
// hands its pattern to the FormatSetter.
package com.garvozo.ignition.designer.gui.table;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public abstract class AbstractFormatPopup extends JPopupMenu {
    private final FormatSetter setter;

    protected AbstractFormatPopup(FormatSetter setter, AbstractButton button, String[] patterns) {
        this.setter = setter;
        for (String pattern : patterns) {
            JMenuItem item = new JMenuItem(describe(pattern));
            item.addActionListener(e -> choose(pattern));
            add(item);
        }
        if (button != null) {
            button.addActionListener(e -> show(button, 0, button.getHeight()));
        }
    }

    /** The menu text of a pattern: the pattern and an example of it. */
    protected abstract String describe(String pattern);

    public void choose(String pattern) {
        setter.setFormatString(pattern);
    }
}
