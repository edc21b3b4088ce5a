// Stand-in for the host platform: a menu whose items are merged into the designer's menu by name and order.
package com.garvozo.ignition.designer.model.menu;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import com.garvozo.ignition.client.util.action.StateChangeAction;
import com.garvozo.ignition.common.BundleUtil;

public class JMenuMerge extends JMenu {

    /** Order given to items added without one: after every ordered item added before. */
    private int lastOrder;
    private final List<Integer> orders = new ArrayList<>();

    /** A menu merged by name; its text is the name, capitalized (e.g. "file" reads "File"). */
    public JMenuMerge(String name) {
        super(name == null || name.isEmpty() ? "" : Character.toUpperCase(name.charAt(0)) + name.substring(1));
        setName(name);
    }

    /** A menu merged by name, titled by the bundle key. */
    public JMenuMerge(String name, String titleKey) {
        super(BundleUtil.i18n(titleKey));
        setName(name);
    }

    /** The order value of the item at the index (items are kept sorted by it). */
    public int getOrder(int index) {
        return orders.get(index);
    }

    private <T extends Component> T insertOrdered(int order, T item) {
        int idx = 0;
        while (idx < orders.size() && orders.get(idx) <= order) {
            idx++;
        }
        orders.add(idx, order);
        lastOrder = Math.max(lastOrder, order);
        getPopupMenu().insert(item, idx);
        return item;
    }

    @Override
    public JMenuItem add(Action a) {
        return add(lastOrder, a);
    }

    public JMenuItem add(int order, Action a) {
        JMenuItem item = createActionComponent(a);
        item.setAction(a);
        return insertOrdered(order, item);
    }

    @Override
    public JMenuItem add(JMenuItem item) {
        return insertOrdered(lastOrder, item);
    }

    public JMenuItem add(int order, JMenuItem item) {
        return insertOrdered(order, item);
    }

    @Override
    public void addSeparator() {
        insertOrdered(lastOrder, new JPopupMenu.Separator());
    }

    public void addSeparator(int order) {
        insertOrdered(order, new JPopupMenu.Separator());
    }

    /** A check box item kept in step with the action's selected state. */
    public JCheckBoxMenuItem addCheckBox(StateChangeAction action) {
        return addCheckBox(lastOrder, action);
    }

    public JCheckBoxMenuItem addCheckBox(int order, StateChangeAction action) {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(action);
        return insertOrdered(order, item);
    }

    /** Radio items of the actions, one selected at a time. */
    public void addRadioGroup(StateChangeAction[] actions) {
        addRadioGroup(lastOrder, actions);
    }

    public void addRadioGroup(int order, StateChangeAction[] actions) {
        ButtonGroup group = new ButtonGroup();
        for (StateChangeAction a : actions) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(a);
            group.add(item);
            insertOrdered(order, item);
        }
    }

    /**
     * Merges the other menu's items into this one: submenus of the same name are merged in turn,
     * everything else is moved over at its order.
     */
    public void merge(JMenuMerge other) {
        Component[] items = other.getMenuComponents();
        for (int i = 0; i < items.length; i++) {
            int order = other.getOrder(i);
            Component c = items[i];
            if (c instanceof JMenuMerge sub) {
                JMenuMerge mine = findSubMenu(sub.getName());
                if (mine != null) {
                    mine.merge(sub);
                    continue;
                }
            }
            insertOrdered(order, c);
        }
        other.orders.clear();
    }

    private JMenuMerge findSubMenu(String name) {
        for (Component c : getMenuComponents()) {
            if (c instanceof JMenuMerge m && name != null && name.equals(m.getName())) {
                return m;
            }
        }
        return null;
    }
}
