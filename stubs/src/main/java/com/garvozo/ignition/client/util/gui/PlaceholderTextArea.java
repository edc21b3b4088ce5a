// Stand-in for the host platform: a text area in a scroll pane that shows a grey
// placeholder text while it is empty.
package com.garvozo.ignition.client.util.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class PlaceholderTextArea extends JPanel {
    private String placeholderText;
    private final JTextArea textArea;

    public PlaceholderTextArea(int rows, int columns, String placeholder) {
        super(new BorderLayout());
        this.placeholderText = placeholder;
        textArea = new JTextArea(rows, columns) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (getText().isEmpty() && placeholderText != null) {
                    g.setColor(Color.GRAY);
                    g.drawString(placeholderText, getInsets().left + 2, getInsets().top + g.getFontMetrics().getAscent());
                }
            }
        };
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        add(new JScrollPane(textArea), BorderLayout.CENTER);
    }

    public JTextArea getTextArea() {
        return textArea;
    }

    public String getText() {
        return textArea.getText();
    }

    public void setText(String text) {
        textArea.setText(text);
    }

    public String getPlaceholderText() {
        return placeholderText;
    }

    public void setPlaceholderText(String placeholderText) {
        this.placeholderText = placeholderText;
        textArea.repaint();
    }
}
