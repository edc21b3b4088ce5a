// Stand-in for the host platform: Swing helpers of the launcher.
package com.garvozo.ignition.client.launch;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JFrame;

public class BootstrapSwing {
    private static final Image ICON = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);

    /** Gives the frame the launcher's window icon. */
    public static void brandFrame(JFrame frame) {
        frame.setIconImages(List.of(ICON));
    }
}
