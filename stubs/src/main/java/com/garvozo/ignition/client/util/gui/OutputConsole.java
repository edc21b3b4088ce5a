// Stand-in for the host platform: the client's output console, shown in a popup window: it keeps
// the text written to it.
package com.garvozo.ignition.client.util.gui;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class OutputConsole implements PopupWindowContents {
    private static volatile OutputConsole instance;

    private final PopupWindowParent parent;
    private final JTextArea text = new JTextArea(20, 80);
    private final JScrollPane scroll = new JScrollPane(text);

    private OutputConsole(PopupWindowParent parent) {
        this.parent = parent;
        text.setEditable(false);
        parent.setTitle("Output Console");
        parent.setContents(this);
    }

    public static void init(PopupWindowParent parent) {
        instance = new OutputConsole(parent);
    }

    public static OutputConsole getInstance() {
        return instance;
    }

    public void append(String s) {
        SwingUtilities.invokeLater(() -> text.append(s));
    }

    public void open() {
        parent.open();
    }

    @Override
    public Component getComponent() {
        return scroll;
    }

    @Override
    public void notifyClosed() {
        parent.close();
    }
}
