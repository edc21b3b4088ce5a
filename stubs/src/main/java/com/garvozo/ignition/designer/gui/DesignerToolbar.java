// Stand-in for the host platform: a tool bar of the designer, with toggle and split buttons made
// from actions. The title is a bundle key.
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.common.BundleUtil;
import com.jidesoft.action.CommandBar;
import com.jidesoft.swing.JideSplitButton;
import com.jidesoft.swing.JideToggleButton;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenuItem;

public class DesignerToolbar extends CommandBar {

    public DesignerToolbar(String key, String titleKey) {
        super(key);
        setName(BundleUtil.i18n(titleKey));
    }

    /** A toggle button for the action; its selection follows the action's SELECTED_KEY. */
    public JideToggleButton addToggleButton(Action action) {
        JideToggleButton button = new JideToggleButton(action);
        button.setHideActionText(button.getIcon() != null);
        add(button);
        return button;
    }

    /** A toggle button for the action, one of the group (one selected at a time). */
    public JideToggleButton addToggleButton(Action action, javax.swing.ButtonGroup group) {
        JideToggleButton button = addToggleButton(action);
        group.add(button);
        return button;
    }

    /** A split button: the action on the button, the others in its drop-down. */
    public JideSplitButton addSplitButton(Action action, Action[] menuActions) {
        JideSplitButton button = new JideSplitButton(action);
        for (Action a : menuActions) {
            button.add(new JMenuItem(a));
        }
        add(button);
        return button;
    }

    public void addSplitButtonMenuItem(JideSplitButton button, Action action) {
        button.add(new JMenuItem(action));
    }

    @Override
    public javax.swing.JButton add(Action action) {
        javax.swing.JButton b = super.add(action);
        AbstractButton ab = b;
        ab.setHideActionText(ab.getIcon() != null);
        return b;
    }
}
