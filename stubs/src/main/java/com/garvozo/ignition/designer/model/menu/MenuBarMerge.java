// Stand-in for the host platform: menus to merge into the designer's menu bar.
package com.garvozo.ignition.designer.model.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenuBar;

public class MenuBarMerge {

    private final String moduleId;
    private final List<JMenuMerge> menus = new ArrayList<>();
    private final List<Integer> orders = new ArrayList<>();

    public MenuBarMerge(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getModuleId() {
        return moduleId;
    }

    /** Adds the menu after the ones added before. */
    public void add(JMenuMerge menu) {
        add(orders.isEmpty() ? 0 : orders.get(orders.size() - 1), menu);
    }

    /** Adds the menu at the order; lower orders stand further left. */
    public void add(int order, JMenuMerge menu) {
        int idx = 0;
        while (idx < orders.size() && orders.get(idx) <= order) {
            idx++;
        }
        orders.add(idx, order);
        menus.add(idx, menu);
    }

    /** The menus in order. */
    public List<JMenuMerge> getMenus() {
        return Collections.unmodifiableList(menus);
    }

    public int getOrder(JMenuMerge menu) {
        int i = menus.indexOf(menu);
        return i < 0 ? 0 : orders.get(i);
    }

    /**
     * Puts the menus into the bar: a menu whose name a menu of the bar already has is merged into
     * that one, the others are added at the end.
     */
    public void mergeInto(JMenuBar bar) {
        for (JMenuMerge m : new ArrayList<>(menus)) {
            JMenuMerge existing = null;
            for (int i = 0; i < bar.getMenuCount(); i++) {
                if (bar.getMenu(i) instanceof JMenuMerge jm && m.getName() != null
                        && m.getName().equals(jm.getName())) {
                    existing = jm;
                }
            }
            if (existing != null && existing != m) {
                existing.merge(m);
            } else if (existing == null) {
                bar.add(m);
            }
        }
    }
}
