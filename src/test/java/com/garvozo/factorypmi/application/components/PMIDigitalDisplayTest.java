/*
 * Checks PMIDigitalDisplay by painting it and counting pixels in the glyph color as lit segments.
 * In numeric mode the value is formatted with the number pattern before being shown. In
 * alphanumeric mode the text is shown instead. A pattern the display refuses leaves the old
 * pattern and output unchanged.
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

class PMIDigitalDisplayTest {

    /**
     * Runs once, before any test in the class builds a display.
     */
    @BeforeAll
    static void clientLocalization() {
        new ClientLocalizationManagerImpl(null); // the client's manager, before any translations load
    }

    /** Pixels drawn in the lit-segment color. */
    private static int lit(PMIDigitalDisplay d) {
        BufferedImage img = new BufferedImage(d.getWidth(), d.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        d.paint(g);
        g.dispose();
        int n = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                // Only exact matches count, so anything drawn in another color is not counted.
                if (img.getRGB(x, y) == Color.GREEN.getRGB()) {
                    n++;
                }
            }
        }
        return n;
    }

    /**
     * Seven-segment style with green glyphs. The "0" pattern drops the fraction, so the tests
     * expect 1.2 to show as 1 and 8.4 as 8.
     */
    private static PMIDigitalDisplay display() {
        PMIDigitalDisplay d = new PMIDigitalDisplay();
        d.setSize(60, 40);
        d.setStyle(PMIDigitalDisplay.STYLE_7SEG);
        d.setGlyphForeground(Color.GREEN);
        d.setNumberFormat("0");
        return d;
    }

    @Test
    void numericModeLightsTheSegmentsOfTheFormattedValue() {
        PMIDigitalDisplay d = display();
        d.setValue(1.2);
        int one = lit(d);
        d.setValue(8.4);
        int eight = lit(d);
        // "1" lights two of seven segments, "8" all seven
        assertTrue(eight > 3 * one, one + " / " + eight);

        d.setNumberFormat("0.0.0"); // rejected: the display keeps its pattern and value text
        assertEquals("0", d.getNumberFormat());
        // The same lit count shows the refused pattern did not change what is drawn either.
        assertEquals(eight, lit(d));
    }

    @Test
    void alphanumericModeShowsTheText() {
        PMIDigitalDisplay d = display();
        // The numeric value 8 stays set while the mode shows the text "1". Switching back to
        // numeric shows the 8 again, lighting more than three times as many pixels.
        d.setValue(8);
        d.setMode(PMIDigitalDisplay.MODE_ALPHANUMERIC);
        d.setText("1");
        int one = lit(d);
        d.setMode(PMIDigitalDisplay.MODE_NUMERIC);
        assertTrue(lit(d) > 3 * one);
    }
}
