/*
 * Overlay that lays itself out as a three-by-three table and places the given panel in the cell
 * addressed as 1,1.
 */
package com.garvozo.factorypmi.application.runtime;

import com.garvozo.ignition.client.util.gui.tablelayout.TableLayout;

import javax.swing.JPanel;

public class ReconnectOverlay extends AbstractOverlayPanel {

    public ReconnectOverlay(JPanel panel) {
        setLayout(new TableLayout(new double[][]{{-1.0D, -2.0D, -1.0D}, {-1.0D, -2.0D, -1.0D}}));
        add(panel, "1,1");
    }
}
