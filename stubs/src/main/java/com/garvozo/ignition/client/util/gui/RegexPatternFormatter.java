// Stand-in for the host platform: a text formatter accepting only text that matches a regular
// expression.
package com.garvozo.ignition.client.util.gui;

import java.text.ParseException;
import java.util.regex.Pattern;

import javax.swing.text.DefaultFormatter;

public class RegexPatternFormatter extends DefaultFormatter {
    private final Pattern pattern;

    public RegexPatternFormatter(Pattern pattern) {
        this.pattern = pattern;
        setOverwriteMode(false);
    }

    public Pattern getPattern() {
        return pattern;
    }

    @Override
    public Object stringToValue(String text) throws ParseException {
        if (text == null || !pattern.matcher(text).matches()) {
            throw new ParseException("Does not match " + pattern.pattern() + ": " + text, 0);
        }
        return super.stringToValue(text);
    }
}
