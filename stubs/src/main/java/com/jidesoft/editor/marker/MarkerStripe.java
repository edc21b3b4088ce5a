// Stand-in for JIDE Code Editor (commercial, not served): the thin stripe beside a code editor
// that shows its markers.
package com.jidesoft.editor.marker;

import java.awt.Dimension;

import javax.swing.JPanel;

public class MarkerStripe extends JPanel {

    public MarkerStripe() {
        setOpaque(false);
        setPreferredSize(new Dimension(8, 10));
    }
}
