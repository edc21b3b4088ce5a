/*
 * Checks the Vision layout by giving a container a 200x100 design size and a child a design
 * rectangle, setting the child's flags, resizing the container and running its layout directly.
 * The relative-scaling switch is static, so each test turns it on first.
 */
package com.garvozo.factorypmi.application.components.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** How a Vision container lays out a child designed at (20,10) 40x20 in a 200x100 container. */
class FPMILayoutTest {

    /** A client lays out with relative scaling on; a designer workspace made earlier in this JVM turns it off for all. */
    @BeforeEach
    void asInTheClient() {
        FPMILayout.setRelativeEnabled(true);
    }

    /**
     * The container is never shown: setSize and doLayout alone place the child, and its bounds are
     * returned.
     */
    private static Rectangle layout(int flags, int width, int height) {
        JPanel container = new JPanel(new FPMILayout());
        FPMILayout.setPreferredBounds(container, new Rectangle2D.Double(0, 0, 200, 100));
        JLabel child = new JLabel("x");
        FPMILayout.setPreferredBounds(child, new Rectangle2D.Double(20, 10, 40, 20));
        FPMILayout.getLayoutConstraints(child).setFlags(flags);
        container.add(child);
        container.setSize(width, height);
        container.doLayout();
        return child.getBounds();
    }

    @Test
    void relativeChildrenScaleKeepingTheAspectRatioCenteredUnlessTold() {
        // Twice the design size in both directions scales every value by 2: (20,10,40,20) becomes
        // (40,20,80,40).
        assertEquals(new Rectangle(40, 20, 80, 40), layout(0x10, 400, 200));
        // a wider container: the 2:1 area is 200 wide, centered in 400
        assertEquals(new Rectangle(120, 10, 40, 20), layout(0x10, 400, 100));
        // With 0x80 added, the same scale gives (20,10,40,20) with no centering offset.
        assertEquals(new Rectangle(20, 10, 40, 20), layout(0x10 | 0x80, 400, 100));
        // With 0x200 added, x and width scale by 2 and y and height by 1, giving (40,10,80,20).
        assertEquals(new Rectangle(40, 10, 80, 20), layout(0x10 | 0x200, 400, 100));
    }

    @Test
    void aRelativeChildsFontScalesWithItUnlessFontScalingIsOff() {
        JPanel container = new JPanel(new FPMILayout());
        FPMILayout.setPreferredBounds(container, new Rectangle2D.Double(0, 0, 200, 100));
        JLabel scaled = new JLabel("x");
        JLabel kept = new JLabel("y");
        for (JLabel child : new JLabel[]{scaled, kept}) {
            child.setFont(new Font("Dialog", Font.BOLD, 12));
            FPMILayout.setPreferredBounds(child, new Rectangle2D.Double(20, 10, 40, 20));
            container.add(child);
        }
        FPMILayout.getLayoutConstraints(kept).setDisableFontScale(true);
        container.setSize(400, 200);
        container.doLayout();
        // The container doubled, so the scaled label's 12-point font becomes 12 x 2 = 24 points.
        assertEquals(24f, scaled.getFont().getSize2D());
        assertEquals(12f, kept.getFont().getSize2D());
    }

    @Test
    void anchoredChildrenMoveOrStretchWithTheEdgesTheyAreAnchoredTo() {
        // The container grows by 100 in width and 50 in height. With these flags the child keeps
        // its design rectangle.
        assertEquals(new Rectangle(20, 10, 40, 20), layout(0x8 | 0x1, 300, 150));
        // Here the child moves by the full growth: (20 + 100, 10 + 50) = (120, 60), at the same
        // size.
        assertEquals(new Rectangle(120, 60, 40, 20), layout(0x4 | 0x2, 300, 150));
        // Here the origin stays put and the size grows by the full growth: 40 + 100 = 140 and 20 +
        // 50 = 70.
        assertEquals(new Rectangle(20, 10, 140, 70), layout(0xc | 0x3, 300, 150));
        // Here the child moves by half the growth: 20 + 50 = 70 and 10 + 25 = 35.
        assertEquals(new Rectangle(70, 35, 40, 20), layout(0x20 | 0x40, 300, 150));
    }
}
