/*
 * Tests VerticalGridLayout, which places components in equal cells and fills each column top to
 * bottom before the next. Each case lays out a panel of labels at a fixed size and checks the
 * exact bounds of every cell, including gaps and the case with no components.
 */
package com.garvozo.factorypmi.application.components.calendar.layouts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/** The month view's day boxes stack their event lines with this layout: columns filled top to bottom. */
class VerticalGridLayoutTest {

    static JPanel panel(VerticalGridLayout layout, int count, int width, int height) {
        JPanel p = new JPanel(layout);
        for (int i = 0; i < count; i++) {
            p.add(new JLabel("" + i));
        }
        // No window is shown, so the size is set by hand, and doLayout applies the layout to that
        // size at once.
        p.setSize(width, height);
        p.doLayout();
        return p;
    }

    @Test
    void componentsFillEachColumnTopToBottomBeforeTheNext() {
        // Three rows with zero columns: five components need two columns, so each cell is 200/2 =
        // 100 wide and 90/3 = 30 high, and components 3 and 4 begin the second column at x = 100.
        JPanel p = panel(new VerticalGridLayout(3, 0), 5, 200, 90);
        assertEquals(new Rectangle(0, 0, 100, 30), p.getComponent(0).getBounds());
        assertEquals(new Rectangle(0, 30, 100, 30), p.getComponent(1).getBounds());
        assertEquals(new Rectangle(0, 60, 100, 30), p.getComponent(2).getBounds());
        assertEquals(new Rectangle(100, 0, 100, 30), p.getComponent(3).getBounds());
        assertEquals(new Rectangle(100, 30, 100, 30), p.getComponent(4).getBounds());
    }

    @Test
    void withoutARowCountTheColumnsDecideAndGapsAreLeftBetweenCells() {
        // Zero rows with two columns: four components need two rows. Width is (210 - 10) / 2 = 100
        // and height is (64 - 4) / 2 = 30, so the second column starts at 100 + 10 and the second
        // row at 30 + 4.
        JPanel p = panel(new VerticalGridLayout(0, 2, 10, 4), 4, 210, 64);
        // two columns of two rows: 100 wide, 30 high, 10 and 4 apart
        assertEquals(new Rectangle(0, 0, 100, 30), p.getComponent(0).getBounds());
        assertEquals(new Rectangle(0, 34, 100, 30), p.getComponent(1).getBounds());
        assertEquals(new Rectangle(110, 0, 100, 30), p.getComponent(2).getBounds());
        assertEquals(new Rectangle(110, 34, 100, 30), p.getComponent(3).getBounds());
    }

    @Test
    void anEmptyContainerIsLeftAlone() {
        // The real check is that doLayout inside panel returns normally with no components. The
        // count only confirms nothing was added.
        JPanel p = panel(new VerticalGridLayout(3, 0), 0, 200, 90);
        assertEquals(0, p.getComponentCount());
    }
}
