// Stand-in for the host platform: list cell renderer for combo boxes of the platform look and feel (plaf).
package com.garvozo.plaf;

import javax.swing.DefaultListCellRenderer;

/**
 * The plain Swing list cell renderer; the look and feel's combo styling is not rebuilt.
 */
public class ComboListCellRenderer extends DefaultListCellRenderer {
}
