/*
 * Holds a term id, such as a property display name or "Style State 0.Text", and its text; both are
 * fixed at construction.
 */
package com.garvozo.factorypmi.designer.i18n.search;

public class TermDescriptor {
    private String termId;
    private String value;

    public TermDescriptor(String termId, String value) {
        this.termId = termId;
        this.value = value;
    }

    public String getTermId() {
        return termId;
    }

    public String getValue() {
        return value;
    }
}
