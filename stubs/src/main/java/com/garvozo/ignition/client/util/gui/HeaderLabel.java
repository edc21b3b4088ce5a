// Stand-in for the host platform: a bold label heading a group of fields.
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.common.BundleUtil;

import java.awt.Font;

import javax.swing.JLabel;

public class HeaderLabel extends JLabel {
    public static final Font FONT = new Font("Dialog", Font.BOLD, 12);

    public HeaderLabel() {
        this("");
    }

    public HeaderLabel(String text) {
        super(text);
        setFont(FONT);
    }

    /** Makes this the label of the component (for focus mnemonics and screen readers). */
    public void setHeaderFor(java.awt.Component component) {
        setLabelFor(component);
    }

    /** A header label showing the bundle string of the key. */
    public static HeaderLabel forKey(String key) {
        return new HeaderLabel(BundleUtil.get().getStringLenient(key));
    }
}
