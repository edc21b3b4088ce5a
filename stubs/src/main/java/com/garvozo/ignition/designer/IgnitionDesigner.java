// Stand-in for the host platform: the designer application; holds its main frame.
package com.garvozo.ignition.designer;

import javax.swing.JFrame;

public class IgnitionDesigner {

    private static volatile JFrame frame;

    /**
     * The designer's main frame; null until one is set (e.g. headless).
     */
    public static JFrame getFrame() {
        return frame;
    }

    public static void setFrame(JFrame mainFrame) {
        frame = mainFrame;
    }
}
