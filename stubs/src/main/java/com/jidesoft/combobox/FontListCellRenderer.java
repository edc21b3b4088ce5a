// Stand-in for JIDE Grids combo boxes: shows each font name of a list in its own font, through
// the renderer it wraps.
package com.jidesoft.combobox;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class FontListCellRenderer implements ListCellRenderer<Object> {
    private final ListCellRenderer<Object> renderer;

    @SuppressWarnings("unchecked")
    public FontListCellRenderer(ListCellRenderer<?> renderer) {
        this.renderer = (ListCellRenderer<Object>) renderer;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
                                                  boolean focus) {
        @SuppressWarnings("unchecked")
        Component c = renderer.getListCellRendererComponent((JList<Object>) list, value, index, selected, focus);
        if (value != null) {
            c.setFont(new Font(value.toString(), Font.PLAIN, list.getFont().getSize()));
        }
        return c;
    }
}
