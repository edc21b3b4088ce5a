package com.garvozo.factorypmi.application.components.util;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.DefaultFormatter;

/**
 * A formatter that accepts only text matching a regular expression. With no pattern set every
 * text is accepted.
 */
public class RegExFormatter extends DefaultFormatter {

    /**
     * Stays null until setPattern is called; while null, stringToValue accepts every text.
     */
    private Pattern pattern;

    public RegExFormatter() {
        super();
    }

    public RegExFormatter(String pattern) {
        this();
        setPattern(pattern);
    }

    /**
     * Compiles and sets the pattern; an invalid expression throws PatternSyntaxException and
     * keeps the previous pattern.
     */
    public void setPattern(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    public Pattern getPattern() {
        return pattern;
    }

    /**
     * The whole text must match the pattern, otherwise a ParseException rejects the edit.
     */
    @Override
    public Object stringToValue(String text) throws ParseException {
        if (pattern != null) {
            // A null text is matched as the empty string, so "\\d*" accepts it and "\\d+" rejects
            // it.
            Matcher matcher = pattern.matcher(text == null ? "" : text);
            // matches() needs the whole text to match: "\\d+" rejects "12a", which find() would
            // accept.
            if (!matcher.matches()) {
                throw new ParseException("Text does not match the pattern " + pattern.pattern(), 0);
            }
        }
        return super.stringToValue(text);
    }
}
