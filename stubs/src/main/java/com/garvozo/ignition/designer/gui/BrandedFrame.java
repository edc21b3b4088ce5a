// Stand-in for the host platform: a top-level frame of the designer with the product's window icon.
package com.garvozo.ignition.designer.gui;

import javax.swing.JFrame;

/**
 * This stub sets no window icon, unlike the platform's frame.
 */
public class BrandedFrame extends JFrame {

    public BrandedFrame() {
    }

    public BrandedFrame(String title) {
        super(title);
    }
}
