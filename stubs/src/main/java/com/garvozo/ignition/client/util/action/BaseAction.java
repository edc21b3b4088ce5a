// Stand-in for the host platform: an action named and described by bundle keys (client.util.action).
package com.garvozo.ignition.client.util.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

import com.garvozo.ignition.common.BundleUtil;

public abstract class BaseAction extends AbstractAction {

    private final String key;

    /**
     * An action named by a bundle key: the name is the string under "key.Name" (or under the key
     * itself), the tooltip the string under "key.Desc" or "key.Tooltip" when a bundle has one.
     */
    protected BaseAction(String key) {
        this(key, null);
    }

    protected BaseAction(String key, Icon icon) {
        super(nameFor(key), icon);
        this.key = key;
        String tip = BundleUtil.get().getDefinedString(key + ".Desc");
        if (tip == null) {
            tip = BundleUtil.get().getDefinedString(key + ".Tooltip");
        }
        if (tip != null) {
            putValue(Action.SHORT_DESCRIPTION, tip);
        }
    }

    public String getKey() {
        return key;
    }

    /** An action that runs the task when performed. */
    public static BaseAction create(String key, Icon icon, Runnable task) {
        return new BaseAction(key, icon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                task.run();
            }
        };
    }

    /** A button labelled by the bundle key (the caller adds its action listener). */
    public static JButton createButton(String key) {
        JButton b = new JButton(nameFor(key));
        String tip = BundleUtil.get().getDefinedString(key + ".Desc");
        if (tip != null) {
            b.setToolTipText(tip);
        }
        return b;
    }

    private static String nameFor(String key) {
        String name = BundleUtil.get().getDefinedString(key + ".Name");
        return name != null ? name : BundleUtil.i18n(key);
    }
}
