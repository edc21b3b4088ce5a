// Stand-in for the host platform: a check box whose text says its state (one text when
// selected, another when not).
package com.garvozo.ignition.client.util.gui;

import javax.swing.JCheckBox;

public class SelfDescribingCheckBox extends JCheckBox {
    private String trueText = "True";
    private String falseText = "False";

    public SelfDescribingCheckBox(boolean selected) {
        super("", selected);
        addItemListener(e -> updateText());
        updateText();
    }

    public void setText(String trueText, String falseText) {
        this.trueText = trueText;
        this.falseText = falseText;
        updateText();
    }

    private void updateText() {
        setText(isSelected() ? trueText : falseText);
    }
}
