// Stand-in for the host platform: an action, named by a bundle key, with a selected state (for
// toggle buttons and radio groups); a change of the state is handed to itemStateChanged.
package com.garvozo.ignition.client.util.action;

import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.event.EventListenerList;

import com.garvozo.ignition.common.BundleUtil;

public abstract class StateChangeAction extends AbstractAction implements ItemListener, ItemSelectable {
    private final EventListenerList itemListeners = new EventListenerList();

    /**
     * An action named by a bundle key: the name is the string under "key.Name" (or under the key,
     * or the key itself), the tooltip the string under "key.Desc" or "key.Tooltip".
     */
    protected StateChangeAction(String key) {
        this(key, null);
    }

    protected StateChangeAction(String key, Icon icon) {
        super(nameFor(key), icon);
        if (key != null) {
            String tip = BundleUtil.get().getDefinedString(key + ".Desc");
            if (tip == null) {
                tip = BundleUtil.get().getDefinedString(key + ".Tooltip");
            }
            if (tip != null) {
                putValue(Action.SHORT_DESCRIPTION, tip);
            }
        }
        init();
    }

    private static String nameFor(String key) {
        if (key == null) {
            return null;
        }
        String name = BundleUtil.get().getDefinedString(key + ".Name");
        return name != null ? name : BundleUtil.get().getStringLenient(key);
    }

    private void init() {
        putValue(Action.SELECTED_KEY, Boolean.FALSE);
        addPropertyChangeListener(evt -> {
            if (Action.SELECTED_KEY.equals(evt.getPropertyName())
                && !java.util.Objects.equals(evt.getOldValue(), evt.getNewValue())) {
                ItemEvent ie = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, this,
                    Boolean.TRUE.equals(evt.getNewValue()) ? ItemEvent.SELECTED : ItemEvent.DESELECTED);
                itemStateChanged(ie);
                for (ItemListener l : itemListeners.getListeners(ItemListener.class)) {
                    l.itemStateChanged(ie);
                }
            }
        });
    }

    public boolean isSelected() {
        return Boolean.TRUE.equals(getValue(Action.SELECTED_KEY));
    }

    public void setSelected(boolean selected) {
        putValue(Action.SELECTED_KEY, selected);
    }

    /** A button bound to this action keeps the selected state in step itself. */
    @Override
    public void actionPerformed(ActionEvent e) {
    }

    /** A radio menu item of this action, in the group. */
    public javax.swing.JRadioButtonMenuItem createMenuItem(javax.swing.ButtonGroup group) {
        javax.swing.JRadioButtonMenuItem item = new javax.swing.JRadioButtonMenuItem(this);
        if (group != null) {
            group.add(item);
        }
        return item;
    }

    @Override
    public Object[] getSelectedObjects() {
        return isSelected() ? new Object[]{this} : null;
    }

    @Override
    public void addItemListener(ItemListener l) {
        itemListeners.add(ItemListener.class, l);
    }

    @Override
    public void removeItemListener(ItemListener l) {
        itemListeners.remove(ItemListener.class, l);
    }
}
