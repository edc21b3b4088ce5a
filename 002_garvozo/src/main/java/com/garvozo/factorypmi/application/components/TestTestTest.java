/*
 * Opens a 600 by 600 window showing an empty instance of this panel; closing the window exits.
 */
package com.garvozo.factorypmi.application.components;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class TestTestTest extends JPanel {

    public static void main(String[] args) {

        JFrame f = new JFrame();
        f.setContentPane(new TestTestTest());
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setSize(600, 600);
        f.setVisible(true);

    }

}
