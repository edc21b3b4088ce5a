// Stand-in for the host platform: what a popup window shows: a component, told when the window closes.
package com.garvozo.ignition.client.util.gui;

import java.awt.Component;

public interface PopupWindowContents {
    Component getComponent();

    void notifyClosed();
}
