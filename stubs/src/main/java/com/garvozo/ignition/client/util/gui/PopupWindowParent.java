// Stand-in for the host platform: a window (frame or internal frame) that shows popup contents.
package com.garvozo.ignition.client.util.gui;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JButton;

public interface PopupWindowParent {
    void setContents(PopupWindowContents contents);

    Component getComponent();

    void setTitle(String title);

    void open();

    void close();

    void center();

    void setDefaultButton(JButton button);

    void setToolBar(AbstractButton[] buttons);
}
