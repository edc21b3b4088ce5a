// Stand-in for the host platform: the client's diagnostics window, in a popup window parent: a
// console tab (the captured log) and a tab of runtime facts (memory, threads, project).
package com.garvozo.ignition.client.util.gui.diagnostics;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.util.gui.PopupWindowContents;
import com.garvozo.ignition.client.util.gui.PopupWindowParent;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.Timer;

public class DiagnosticsDialog implements PopupWindowContents {
    public static final String TITLE = "Diagnostics";

    private final ClientContext context;
    private final PopupWindowParent parent;
    private final JTabbedPane tabs = new JTabbedPane();
    private final ConsoleTab console;
    private final JLabel memory = new JLabel();
    private final JLabel threads = new JLabel();
    private final Timer refresh;
    private boolean visible;

    public DiagnosticsDialog(ClientContext context, PopupWindowParent parent) {
        this.context = context;
        this.parent = parent;
        ConsoleTab.initDiagConsole();
        console = new ConsoleTab();
        JPanel facts = new JPanel(new GridLayout(0, 1));
        String project = context == null || context.getProject() == null ? "" : context.getProject().getName();
        facts.add(new JLabel("Project: " + project));
        facts.add(memory);
        facts.add(threads);
        tabs.addTab("Console", console);
        tabs.addTab("Runtime", facts);
        updateFacts();
        refresh = new Timer(1000, e -> updateFacts());
        parent.setTitle(TITLE);
        parent.setContents(this);
    }

    private void updateFacts() {
        Runtime rt = Runtime.getRuntime();
        long used = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        memory.setText("Memory: " + used + " MB used of " + rt.maxMemory() / (1024 * 1024) + " MB");
        threads.setText("Threads: " + Thread.activeCount());
    }

    public ClientContext getContext() {
        return context;
    }

    /** Opens (and refreshes every second) or closes the window. */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (visible) {
            refresh.start();
            parent.open();
        } else {
            refresh.stop();
            parent.close();
        }
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public Component getComponent() {
        return tabs;
    }

    @Override
    public void notifyClosed() {
        visible = false;
        refresh.stop();
    }
}
