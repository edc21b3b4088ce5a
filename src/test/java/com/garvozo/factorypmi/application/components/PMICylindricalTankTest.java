/*
 * Checks PMICylindricalTank by painting it into an image and measuring how many rows of one pixel
 * column show the liquid color. The level tracks value over capacity. A value above capacity keeps
 * the tank full and tints it red. A negative rotation paints the same pixels as the equal positive
 * one, and a capacity of 0 is refused.
 */
package com.garvozo.factorypmi.application.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PMICylindricalTankTest {

    /**
     * Runs once, before any test in the class builds a tank.
     */
    @BeforeAll
    static void clientLocalization() {
        new ClientLocalizationManagerImpl(null); // the client's manager, before any translations load
    }

    /**
     * Nearly pure blue, so its shades stand out from the light gray tank body by their blue minus
     * green.
     */
    private static final Color LIQUID = new Color(0, 0, 200);

    /**
     * Fills the image white first so pixels the tank leaves unpainted have a known color.
     */
    private static BufferedImage paint(PMICylindricalTank t) {
        BufferedImage img = new BufferedImage(t.getWidth(), t.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        t.paint(g);
        g.dispose();
        return img;
    }

    /** Rows of one column of the tank painted in a shade of the (blue) liquid. */
    private static int liquidRows(BufferedImage img) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            // For the 150 px wide tank this samples x = 60, inside the body.
            Color c = new Color(img.getRGB(img.getWidth() * 2 / 5, y));
            // LIQUID gives 200 - 0, while gray or white gives 0. A margin above 60 still catches
            // the liquid's lighter or darker shading.
            if (c.getBlue() - c.getGreen() > 60) {
                n++;
            }
        }
        return n;
    }

    /**
     * Percent text is off so no digits land in the sampled column; a capacity of 200 makes 50 a
     * quarter and 150 three quarters.
     */
    private static PMICylindricalTank tank() {
        PMICylindricalTank t = new PMICylindricalTank();
        t.setSize(150, 300);
        t.setShowPercent(false);
        t.setTankColor(Color.LIGHT_GRAY);
        t.setLiquidColor(LIQUID);
        t.setForeground(Color.BLACK);
        t.setCapacity(200);
        return t;
    }

    @Test
    void liquidLevelFollowsTheValueAsAShareOfTheCapacity() {
        PMICylindricalTank t = tank();
        t.setValue(50);
        // Going from 25 % to 75 % raises the liquid by half the body: 0.5 × (300 − 18) = 141 rows,
        // give or take 6.
        int quarter = liquidRows(paint(t));
        t.setValue(150);
        int threeQuarters = liquidRows(paint(t));
        // half the tank body (300 px high, less its two 9 px end caps) lies between the two levels
        assertEquals(0.5 * (300 - 2 * 9), threeQuarters - quarter, 6);

        t.setCapacity(0); // ignored: the capacity stays 200
        assertEquals(200.0, t.getCapacity());
    }

    @Test
    void valueOutsideTheCapacityIsFullAndShownOutOfRange() {
        PMICylindricalTank t = tank();
        // A value of 200 is exactly full. At 260 the level matches full within 3 rows, while the
        // pixel at (60, 150) gains more than 50 of red.
        t.setValue(200);
        BufferedImage full = paint(t);
        t.setValue(260);
        BufferedImage over = paint(t);
        // the level stays at full, and the out-of-range overlay tints the component red
        assertEquals(liquidRows(full), liquidRows(over), 3);
        int x = t.getWidth() * 2 / 5;
        int y = t.getHeight() / 2;
        assertTrue(new Color(over.getRGB(x, y)).getRed() > new Color(full.getRGB(x, y)).getRed() + 50);
    }

    @Test
    void aNegativeRotationDrawsAsItsPositiveTurn() {
        PMICylindricalTank t = tank();
        t.setValue(100);
        // 315 and -45 name the same turn. getRotation keeps -45 as given, but every pixel must
        // match the 315 painting.
        t.setRotation(315);
        BufferedImage clockwise = paint(t);
        t.setRotation(-45);
        BufferedImage counter = paint(t);
        assertEquals(-45, t.getRotation());
        for (int y = 0; y < t.getHeight(); y++) {
            for (int x = 0; x < t.getWidth(); x++) {
                assertEquals(clockwise.getRGB(x, y), counter.getRGB(x, y), "pixel " + x + "," + y);
            }
        }
    }
}
