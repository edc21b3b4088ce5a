// Stand-in for JIDE Grids (commercial, not served): makes the cells of a table with flash styles blink: on each
// tick of its timer every flash style swaps its look with its alternate style and the table
// repaints.
package com.jidesoft.grid;

import javax.swing.JTable;
import javax.swing.Timer;

public class TableFlashable {
    private final JTable table;
    private FlashCellStyle[] styles;
    private CellStyle[] originals;
    private final Timer timer;
    private boolean on;

    public TableFlashable(JTable table, FlashCellStyle[] styles) {
        this.table = table;
        this.styles = styles;
        this.originals = new CellStyle[styles.length];
        for (int i = 0; i < styles.length; i++) {
            originals[i] = new CellStyle(styles[i]);
        }
        this.timer = new Timer(500, e -> flash());
    }

    public void setInterval(int millis) {
        timer.setDelay(millis);
        timer.setInitialDelay(millis);
    }

    public int getInterval() {
        return timer.getDelay();
    }

    /** One blink: each style takes its alternate look, or back its own. */
    public void flash() {
        on = !on;
        for (int i = 0; i < styles.length; i++) {
            CellStyle alt = styles[i].getFlashCellStyle();
            styles[i].copyFrom(on && alt != null ? alt : originals[i]);
        }
        table.repaint();
    }

    public void startFlashing() {
        timer.start();
    }

    public void stopFlashing() {
        timer.stop();
        if (on) {
            flash();
        }
    }

    /** Blinks these styles from now on; the old ones are left with their own look. */
    public void setFlashCellStyles(FlashCellStyle[] newStyles) {
        boolean running = timer.isRunning();
        stopFlashing();
        styles = newStyles;
        originals = new CellStyle[newStyles.length];
        for (int i = 0; i < newStyles.length; i++) {
            originals[i] = new CellStyle(newStyles[i]);
        }
        if (running) {
            startFlashing();
        }
    }

    public boolean isFlashing() {
        return timer.isRunning();
    }

    public void uninstall() {
        timer.stop();
    }
}
