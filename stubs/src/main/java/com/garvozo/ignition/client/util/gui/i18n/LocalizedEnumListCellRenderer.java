// Stand-in for the host platform: a list cell renderer showing an enum constant by the bundle
// string "<prefix>.<constant>" (the constant's name when the bundle has none).
package com.garvozo.ignition.client.util.gui.i18n;

import com.garvozo.ignition.common.BundleUtil;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class LocalizedEnumListCellRenderer extends DefaultListCellRenderer {
    private final String keyPrefix;

    public LocalizedEnumListCellRenderer(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
        Object text = value;
        if (value instanceof Enum) {
            String name = ((Enum<?>) value).name();
            String s = BundleUtil.get().getDefinedString(keyPrefix + "." + name);
            text = s != null ? s : name;
        }
        return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
    }
}
