// Stand-in for the host platform: a row of toggle buttons, one per action, of which one is
// selected at a time.
package com.garvozo.ignition.client.util.gui;

import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class SegmentButtons extends JPanel {
    private final ButtonGroup group = new ButtonGroup();
    private boolean showText = true;
    private Insets margin;

    public SegmentButtons() {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        setOpaque(false);
    }

    public void addSegment(Action action) {
        JToggleButton b = new JToggleButton(action);
        b.setHideActionText(!showText);
        if (margin != null) {
            b.setMargin(margin);
        }
        b.setFont(getFont());
        group.add(b);
        add(b);
    }

    public boolean isShowText() {
        return showText;
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
    }

    public void setMargin(Insets margin) {
        this.margin = margin;
    }
}
