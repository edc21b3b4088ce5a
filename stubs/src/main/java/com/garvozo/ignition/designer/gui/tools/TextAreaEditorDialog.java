// Stand-in for the host platform: a modal dialog editing a long text in a text area; OK hands the
// text to the callback.
package com.garvozo.ignition.designer.gui.tools;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextAreaEditorDialog extends JDialog {
    private final JTextArea area = new JTextArea(20, 60);
    private final TextEditCallback callback;

    public TextAreaEditorDialog(Frame owner, TextEditCallback callback) {
        super(owner, "Text Editor", true);
        this.callback = callback;
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            setVisible(false);
            callback.setText(area.getText());
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(area), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    /** Shows the dialog with the text. */
    public void show(String text) {
        area.setText(text);
        area.setCaretPosition(0);
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    public interface TextEditCallback {
        void setText(String text);
    }
}
