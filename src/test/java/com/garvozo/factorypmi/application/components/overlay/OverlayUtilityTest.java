/*
 * Tests the quality overlay on a label. updateQuality sets a quality per property, and the label's
 * quality is the worst of them. A per-property change event fires, and the painted label shows a
 * reddish tint while quality is bad. Overlays can also be switched off globally. Pixels are
 * compared by painting off-screen, so no window is needed.
 */
package com.garvozo.factorypmi.application.components.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.components.PMILabel;
import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The quality a component shows: worst of its bound properties' qualities, drawn as an overlay. */
class OverlayUtilityTest {

    @BeforeAll
    static void clientLocalization() {
        new ClientLocalizationManagerImpl(null); // the client's manager, before any translations load
    }

    /**
     * Paints the label into an off-screen RGB image and samples the center pixel, so an overlay
     * tint can be detected without showing the label.
     */
    private static Color center(PMILabel l) {
        BufferedImage img = new BufferedImage(l.getWidth(), l.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        l.paint(g);
        g.dispose();
        return new Color(img.getRGB(l.getWidth() / 2, l.getHeight() / 2));
    }

    @Test
    void componentShowsTheWorstQualityOfItsPropertiesAndRecovers() throws Exception {
        // Swing components are created and painted on the event dispatch thread. A failed
        // assertion arrives wrapped by invokeAndWait, and since the method throws Exception the
        // test still fails.
        SwingUtilities.invokeAndWait(() -> {
            PMILabel l = new PMILabel();
            l.setSize(60, 30);
            l.setOpaque(true);
            // An opaque white background makes the unshaded center have equal red and green, which
            // the check below relies on.
            l.setBackground(Color.WHITE);
            List<Object> textQualities = new ArrayList<>();
            // Listens only for the text property's quality, so each updateQuality on "text" should
            // fire exactly one event here.
            l.addPropertyChangeListener("text" + OverlayUtility.QUALITY_SUFFIX, e -> textQualities.add(e.getNewValue()));

            Color good = center(l);
            l.updateQuality("text", QualityCode.Uncertain);
            l.updateQuality("foreground", QualityCode.Bad_Stale);
            l.updateQuality("a::b", QualityCode.Error); // "::" names do not count toward the overall quality
            // The worst of Uncertain and Bad_Stale is Bad_Stale. The Error on "a::b" is excluded.
            assertEquals(QualityCode.Bad_Stale, l.getQuality());
            assertEquals(List.of(QualityCode.Uncertain), textQualities);
            Color bad = center(l);
            // Bad quality tints the center red, so red must exceed green by more than 50 while the
            // good image stays neutral.
            assertTrue(bad.getRed() > bad.getGreen() + 50 && good.getRed() == good.getGreen(), bad + " " + good);

            // Once foreground recovers, text's Uncertain becomes the worst remaining quality.
            l.updateQuality("foreground", QualityCode.Good);
            assertEquals(QualityCode.Uncertain, l.getQuality());
            l.updateQuality("text", QualityCode.Good);
            assertEquals(QualityCode.Good, l.getQuality());
            // With every quality Good, the painting must match the untinted image exactly.
            assertEquals(good, center(l));

            // The switch is static and global, so the finally block restores it to keep other
            // tests unaffected.
            OverlayUtility.setOverlaysEnabled(false);
            try {
                l.updateQuality("text", QualityCode.Bad);
                assertEquals(good, center(l), "no overlay while overlays are disabled");
            } finally {
                OverlayUtility.setOverlaysEnabled(true);
            }
        });
    }
}
