/*
 * Small Swing window for inspecting Base64 text. The Decode button takes the selected text in the
 * left area, or all of it when nothing is selected, decodes it with the GZIP option of the
 * project's Base64 class, and shows the bytes as text in the right area.
 */
package com.garvozo.factorypmi.application.components.util.testing;

import com.garvozo.ignition.common.Base64;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

public class Base64Inspector extends JFrame implements ActionListener {

    public static void main(String[] args) {
        Base64Inspector app = new Base64Inspector();
        // Replaces the constructor's dispose-on-close, so closing the window started from main
        // ends the program.
        app.setDefaultCloseOperation(EXIT_ON_CLOSE);
    }

    JTextArea tf1;
    JTextArea tf2;

    public Base64Inspector() {
        super("Base64 Inspector");
        initComponents();
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setSize(800, 600);
        setVisible(true);
    }

    protected void initComponents() {
        tf1 = new JTextArea();
        tf2 = new JTextArea();
        JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, new JScrollPane(tf1), new JScrollPane(tf2));
        // Puts the divider in the middle of the 800-pixel-wide window.
        splitter.setDividerLocation(400);

        JButton decodeAction = new JButton("Decode");
        decodeAction.addActionListener(this);

        JPanel main = new JPanel(new BorderLayout());
        main.add(splitter, BorderLayout.CENTER);
        main.add(decodeAction, BorderLayout.SOUTH);
        setContentPane(main);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String sample = tf1.getSelectedText();
        // An empty selection is treated like no selection.
        if (sample == null || sample.equals("")) {
            sample = tf1.getText();
        }

        byte[] decoded = Base64.decode(sample, Base64.GZIP);

        // The bytes are turned into text with the platform default charset.
        tf2.setText(new String(decoded));
    }
}
