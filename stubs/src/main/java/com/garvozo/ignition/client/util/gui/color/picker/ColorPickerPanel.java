// Stand-in for the host platform: a small colour picker bound to a colour selection model
// (client.util.gui.color.picker): a grid of swatches (a row of greys over rows of hues, pale to
// dark), the selected colour beside a "More..." button that opens a full chooser with transparency.
package com.garvozo.ignition.client.util.gui.color.picker;

import com.garvozo.ignition.client.util.gui.color.TransparencyColorChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeListener;

public class ColorPickerPanel extends JPanel {
    private static final int COLUMNS = 12, ROWS = 8, CELL = 17;
    private static final float[][] TINTS = {{.25f, 1}, {.5f, 1}, {.75f, 1}, {1, 1}, {1, .75f}, {1, .5f}, {1, .3f}};
    private ColorSelectionModel model;
    private final JComponent swatches = new JComponent() {
        @Override
        protected void paintComponent(Graphics g) {
            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLUMNS; c++) {
                    g.setColor(swatch(r, c));
                    g.fillRect(c * CELL, r * CELL, CELL - 1, CELL - 1);
                }
            }
        }
    };
    private final JComponent current = new JComponent() {
        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(model.getSelectedColor());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    };
    private final JButton more = new JButton("More...");
    private final ChangeListener showSelected = e -> current.repaint();

    /** A picker that reads and sets the colour of the selection model. */
    public ColorPickerPanel(ColorSelectionModel model) {
        super(new BorderLayout(0, 4));
        swatches.setPreferredSize(new Dimension(COLUMNS * CELL, ROWS * CELL));
        swatches.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int r = e.getY() / CELL, c = e.getX() / CELL;
                if (isEnabled() && r < ROWS && c < COLUMNS) {
                    getModel().setSelectedColor(swatch(r, c));
                }
            }
        });
        more.addActionListener(e -> {
            Color chosen = TransparencyColorChooser.showDialog(this, "Color", getModel().getSelectedColor());
            if (chosen != null) {
                getModel().setSelectedColor(chosen);
            }
        });
        JPanel row = new JPanel(new BorderLayout(4, 0));
        row.add(current, BorderLayout.CENTER);
        row.add(more, BorderLayout.EAST);
        add(swatches, BorderLayout.NORTH);
        add(row, BorderLayout.SOUTH);
        setModel(model);
    }

    /** Row 0 runs from white to black; each other row holds the hues at one saturation and brightness. */
    private static Color swatch(int r, int c) {
        if (r == 0) {
            return Color.getHSBColor(0, 0, 1 - c / (COLUMNS - 1f));
        }
        return Color.getHSBColor(c / (float) COLUMNS, TINTS[r - 1][0], TINTS[r - 1][1]);
    }

    public ColorSelectionModel getModel() {
        return model;
    }

    /** Makes the picker read and set the colour of another model. */
    public void setModel(ColorSelectionModel model) {
        if (this.model != null) {
            this.model.removeChangeListener(showSelected);
        }
        this.model = model;
        model.addChangeListener(showSelected);
        current.repaint();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        more.setEnabled(enabled);
    }
}
