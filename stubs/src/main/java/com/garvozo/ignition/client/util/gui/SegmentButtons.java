// Stand-in for the host platform: a row of toggle buttons, one per action, of which one is
// selected at a time; they show icons unless text is asked for.
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.icons.VectorIcon;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class SegmentButtons extends JPanel {
    private final ButtonGroup group = new ButtonGroup();
    private boolean showText = false;
    private Insets margin;

    public SegmentButtons() {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        setOpaque(false);
    }

    public void addSegment(Action action) {
        JToggleButton b = new JToggleButton(action);
        b.setHideActionText(!showText);
        if (!showText) {
            // the module's images are blank placeholders: each button shows its action's first
            // letter, as the stand-in's named icons do, and its name as the tooltip
            String name = (String) action.getValue(Action.NAME);
            b.setIcon(new VectorIcon(name, 16, null));
            b.setDisabledIcon(new VectorIcon(name, 16, Color.GRAY));
            if (b.getToolTipText() == null) {
                b.setToolTipText(name);
            }
        }
        b.setMargin(margin != null ? margin : new Insets(2, 4, 2, 4));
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
