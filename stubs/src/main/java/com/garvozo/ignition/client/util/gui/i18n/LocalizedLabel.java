// Stand-in for the host platform: a label whose text is a bundle key, resolved when set.
package com.garvozo.ignition.client.util.gui.i18n;

import com.garvozo.ignition.common.BundleUtil;

import javax.swing.JLabel;

public class LocalizedLabel extends JLabel {
    private String key;

    public LocalizedLabel(String key) {
        setKey(key);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
        setText(key);
    }

    /** The text set is a bundle key too (the pen editor relabels its parameter with one). */
    @Override
    public void setText(String text) {
        super.setText(BundleUtil.get().getStringLenient(text));
    }
}
