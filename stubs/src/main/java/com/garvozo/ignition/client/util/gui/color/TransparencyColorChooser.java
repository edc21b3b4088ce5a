// Stand-in for the host platform: a modal colour chooser that also picks the colour's
// transparency (alpha).
package com.garvozo.ignition.client.util.gui.color;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;

public class TransparencyColorChooser {

    /** The chosen colour, or null when cancelled. */
    public static Color showDialog(Component parent, String title, Color initial) {
        Color start = initial != null ? initial : Color.WHITE;
        JColorChooser chooser = new JColorChooser(start);
        JSlider alpha = new JSlider(0, 255, start.getAlpha());
        JPanel alphaPanel = new JPanel(new BorderLayout(4, 0));
        alphaPanel.add(new JLabel("Alpha"), BorderLayout.WEST);
        alphaPanel.add(alpha, BorderLayout.CENTER);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(chooser, BorderLayout.CENTER);
        panel.add(alphaPanel, BorderLayout.SOUTH);
        int option = JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
        if (option != JOptionPane.OK_OPTION) {
            return null;
        }
        Color c = chooser.getColor();
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha.getValue());
    }
}
