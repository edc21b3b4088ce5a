// Stand-in for the host platform: an action running a check in the background and showing its
// findings (info, good, warning, error lines) in a dialog as they arrive.
package com.garvozo.ignition.designer.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public abstract class AbstractDiagnosticAction extends AbstractAction {
    private final Component parent;

    public AbstractDiagnosticAction(Component parent) {
        super("Test");
        this.parent = parent;
    }

    /** Runs the checks, reporting through the callback; must call finished() at the end. */
    protected abstract void runDiagnostics(Callback callback);

    /** Lines written before the checks start. */
    protected void appendIntro(Callback callback) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JTextArea area = new JTextArea();
        area.setEditable(false);
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(parent), "Diagnostics");
        dialog.getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
        dialog.setSize(new Dimension(450, 300));
        dialog.setLocationRelativeTo(parent);
        TextCallback callback = new TextCallback(area);
        appendIntro(callback);
        dialog.setVisible(true);
        new Thread(() -> {
            try {
                runDiagnostics(callback);
            } catch (RuntimeException ex) {
                callback.error(ex.toString());
                callback.finished();
            }
        }, "diagnostics").start();
    }

    /** Receives the findings of a check. */
    public interface Callback {
        void info(String message);

        void good(String message);

        void warning(String message);

        void error(String message);

        void finished();
    }

    /** Writes each finding as a line of text. */
    protected static class TextCallback implements Callback {
        private final JTextArea area;

        public TextCallback(JTextArea area) {
            this.area = area;
        }

        private void append(String prefix, String message) {
            SwingUtilities.invokeLater(() -> area.append(prefix + message + "\n"));
        }

        @Override
        public void info(String message) {
            append("", message);
        }

        @Override
        public void good(String message) {
            append("[OK] ", message);
        }

        @Override
        public void warning(String message) {
            append("[WARNING] ", message);
        }

        @Override
        public void error(String message) {
            append("[ERROR] ", message);
        }

        @Override
        public void finished() {
            append("", "Done.");
        }
    }
}
