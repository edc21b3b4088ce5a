// Stand-in for the host platform: a colour field: a swatch of the selected colour that opens
// the colour chooser when clicked. Change listeners hear of each new colour.
package com.garvozo.ignition.client.util.gui.color;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class ColorEditor extends JPanel {
    private Color selectedColor = Color.WHITE;
    private boolean changing;
    private final JButton chooserButton;

    public ColorEditor() {
        super(new BorderLayout());
        chooserButton = createChooserButton();
        configureChooserButton(chooserButton);
        chooserButton.addActionListener(e -> chooseColor());
        add(chooserButton, BorderLayout.CENTER);
    }

    /** With nullColorEnabled, a button beside the swatch chooses no colour (null). */
    public ColorEditor(boolean nullColorEnabled) {
        this();
        if (nullColorEnabled) {
            JButton none = new JButton("\u2715");
            none.setMargin(new Insets(1, 3, 1, 3));
            none.setToolTipText("No color");
            none.addActionListener(e -> setSelectedColor(null));
            add(none, BorderLayout.EAST);
        }
    }

    /** The button opening the chooser; it shows the colour. */
    protected JButton createChooserButton() {
        JButton button = new JButton(new SwatchIcon());
        button.setMargin(new Insets(1, 1, 1, 1));
        return button;
    }

    /** Hook for subclasses to dress the chooser button. */
    protected void configureChooserButton(JButton button) {
    }

    /** Opens the chooser; a colour chosen there becomes the selected one. */
    protected void chooseColor() {
        Color c = TransparencyColorChooser.showDialog(this, "Choose Color", selectedColor);
        if (c != null) {
            setSelectedColor(c);
        }
    }

    public Color getSelectedColor() {
        return selectedColor;
    }

    /** Selects the colour; the listeners are told when it differs from the one selected. */
    public void setSelectedColor(Color color) {
        if (java.util.Objects.equals(selectedColor, color)) {
            return;
        }
        selectedColor = color;
        repaint();
        fireStateChanged();
    }

    /** Whether the colour is still being changed (a choice in progress). */
    public boolean isChanging() {
        return changing;
    }

    protected void setChanging(boolean changing) {
        this.changing = changing;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        chooserButton.setEnabled(enabled);
    }

    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    protected void fireStateChanged() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
            l.stateChanged(event);
        }
    }

    /** A table cell editor for Color cells; a chosen colour ends the edit. */
    public static TableCellEditor createTableCellEditor() {
        return new ColorCellEditor();
    }

    /** A table cell renderer drawing Color cells as swatches. */
    public static TableCellRenderer createTableCellRenderer() {
        return (table, value, isSelected, hasFocus, row, column) -> {
            ColorEditor editor = new ColorEditor();
            editor.selectedColor = value instanceof Color ? (Color) value : null;
            return editor;
        };
    }

    private static class ColorCellEditor extends AbstractCellEditor implements TableCellEditor {
        private final ColorEditor editor = new ColorEditor();
        private boolean settingUp;

        ColorCellEditor() {
            editor.addChangeListener(e -> {
                if (!settingUp) {
                    stopCellEditing();
                }
            });
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
                                                     int column) {
            settingUp = true;
            try {
                editor.setSelectedColor(value instanceof Color ? (Color) value : null);
            } finally {
                settingUp = false;
            }
            return editor;
        }

        @Override
        public Object getCellEditorValue() {
            return editor.getSelectedColor();
        }
    }

    /** Draws the selected colour, over a checkerboard so transparency shows. */
    private class SwatchIcon implements Icon {
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            int w = Math.max(getIconWidth(), c.getWidth() - 8);
            g.setColor(Color.LIGHT_GRAY);
            for (int i = 0; i < w; i += 4) {
                for (int j = 0; j < getIconHeight(); j += 4) {
                    if (((i + j) / 4) % 2 == 0) {
                        g.fillRect(x + i, y + j, 4, 4);
                    }
                }
            }
            if (selectedColor != null) {
                g.setColor(selectedColor);
                g.fillRect(x, y, w, getIconHeight());
            }
            g.setColor(Color.DARK_GRAY);
            g.drawRect(x, y, w - 1, getIconHeight() - 1);
        }

        @Override
        public int getIconWidth() {
            return 24;
        }

        @Override
        public int getIconHeight() {
            return 12;
        }
    }
}
