package com.garvozo.factorypmi.application.components;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class PMIBarcodeTest {

    private static int darkPixels(PMIBarcode b) {
        BufferedImage img = new BufferedImage(b.getWidth(), b.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        b.paint(g);
        g.dispose();
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if ((img.getRGB(x, y) & 0xFF) < 0x40) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    void code39WithCheckDigitIsDrawnAsBars() {
        PMIBarcode b = new PMIBarcode();
        b.setSize(300, 100);
        b.setShowText(false);
        b.setBarcodeType(PMIBarcode.CODE39);
        b.setCheckDigit(true);
        b.setCode("ABC");
        PMIBarcode.Encoded enc = b.getEncoded();
        assertNull(enc.error);
        // A=10, B=11, C=12: 33 mod 43 is X.
        assertEquals("ABCX", enc.text);
        // Start, four characters and stop, nine elements each, with a narrow gap between them.
        assertEquals(6 * 9 + 5, enc.widths.length);
        assertTrue(Arrays.stream(enc.widths).allMatch(w -> w == 1 || w == 3));
        assertTrue(darkPixels(b) > 0);

        b.setBarcodeType(PMIBarcode.CODE39_NARROW);
        assertTrue(Arrays.stream(b.getEncoded().widths).allMatch(w -> w == 1 || w == 2));
    }

    @Test
    void codeTheFormatCannotHoldShowsTheReasonInsteadOfBars() {
        PMIBarcode b = new PMIBarcode();
        b.setSize(300, 100);
        b.setBarcodeType(PMIBarcode.CODE39);
        b.setCode("lower");
        assertNotNull(b.getEncoded().error);
        // Extended Code 39 shifts lower case and symbols into the basic set.
        assertEquals("+A$A/D", PMIBarcode.toExtendedCode39("a\u0001$"));
        b.setBarcodeType(PMIBarcode.EXT_CODE39);
        assertNull(b.getEncoded().error);

        b.setBarcodeType(PMIBarcode.EAN13);
        b.setCode("5901234123457");
        assertNull(b.getEncoded().error);
        b.setCode("5901234123458");
        assertNotNull(b.getEncoded().error);
    }

    @Test
    void checkDigitsOfNumericFormats() {
        assertEquals(6, PMIBarcode.mod10Check("123"));
        assertEquals(4, PMIBarcode.msiCheck("1234"));
        // A and B count 16 and 17, the digits 10: 43 needs 5 to reach a multiple of 16.
        assertEquals("A12345B", PMIBarcode.codabarWithCheck("A1234B"));
        // MSI: start, four bits per digit, stop.
        assertArrayEquals(new int[]{2, 1, 1, 2, 1, 2, 1, 2, 2, 1, 1, 2, 1}, PMIBarcode.msiWidths("1"));

        PMIBarcode b = new PMIBarcode();
        b.setBarcodeType(PMIBarcode.INTERLEAVED_25);
        b.setCheckDigit(true);
        b.setCode("123");
        assertEquals("1236", b.getEncoded().text);
    }

    @Test
    void qrCodeUsesTheChosenVersionAndScalesToFit() {
        PMIBarcode b = new PMIBarcode();
        b.setSize(120, 120);
        b.setBarcodeType(PMIBarcode.QR_CODE);
        b.setQrCodeVersion(5);
        b.setQrEcLevel(PMIBarcode.QR_EC_H);
        b.setCode("HELLO");
        assertEquals(37, b.getEncoded().matrix.getWidth());
        assertTrue(darkPixels(b) > 0);

        b.setBarcodeBackground(Color.WHITE);
        b.setCode("");
        assertNotNull(b.getEncoded().error);
    }
}
