/*
 * Checks that the regex formatter accepts text only when the whole string matches its pattern, and
 * that a pattern which fails to compile leaves the earlier pattern in force.
 */
package com.garvozo.factorypmi.application.components.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.util.regex.PatternSyntaxException;

import org.junit.jupiter.api.Test;

class RegExFormatterTest {

    @Test
    void acceptsOnlyWholeMatches() throws ParseException {
        RegExFormatter f = new RegExFormatter("[A-Z]{2}-\\d{3}");
        assertEquals("AB-123", f.stringToValue("AB-123"));
        // Text with extra characters after or before a match is rejected, so a partial match is
        // not enough.
        assertThrows(ParseException.class, () -> f.stringToValue("AB-1234"));
        assertThrows(ParseException.class, () -> f.stringToValue("xAB-123"));
    }

    @Test
    void invalidPatternKeepsThePreviousOne() throws ParseException {
        RegExFormatter f = new RegExFormatter("\\d+");
        // The syntax error reaches the caller; the checks that follow show "\d+" still applies.
        assertThrows(PatternSyntaxException.class, () -> f.setPattern("(unclosed"));
        assertEquals("42", f.stringToValue("42"));
        assertThrows(ParseException.class, () -> f.stringToValue("4a"));
    }
}
