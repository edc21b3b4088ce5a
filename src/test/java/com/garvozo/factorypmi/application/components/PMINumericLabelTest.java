/*
 * Checks how a numeric label builds its text from a decimal pattern, a prefix, a suffix and units,
 * and that an invalid pattern is refused. The US locale is forced so the grouping and decimal
 * marks are fixed. The previous default locale is saved before each test and restored after it, so
 * other tests keep theirs.
 */
package com.garvozo.factorypmi.application.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.factorypmi.application.i18n.ClientLocalizationManagerImpl;

import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PMINumericLabelTest {

    @BeforeAll
    static void clientLocalization() {
        new ClientLocalizationManagerImpl(null); // the client's manager, before any translations load
    }
    private Locale saved;

    @BeforeEach
    void usLocale() {
        saved = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @AfterEach
    void restoreLocale() {
        Locale.setDefault(saved);
    }

    @Test
    void showsTheValueInItsPatternBetweenPrefixSuffixAndUnits() {
        PMINumericLabel l = new PMINumericLabel();
        // Before any setter is called, the text is HTML with the value in bold.
        assertEquals("<HTML><B>0</B>", l.getText());

        l.setPattern("#,##0.0");
        l.setPrefix("[");
        l.setSuffix("] ");
        l.setUnits("psi");
        l.setValue(1234.56);
        // 1234.56 with one decimal place rounds to 1,234.6. The units follow the suffix directly,
        // so the space before psi comes from the suffix.
        assertEquals("[1,234.6] psi", l.getText());

        l.setPattern("0.0.0"); // not a pattern: the last good one stays
        assertEquals("#,##0.0", l.getPattern());
        assertEquals("[1,234.6] psi", l.getText());
    }
}
