// Stand-in for JxBrowser: a form control with a value.
package com.teamdev.jxbrowser.dom;

public class FormControlElement extends Element {
    private String value = "";
    private boolean enabled = true;

    public FormControlElement(Document document) {
        super(document);
    }

    public String value() {
        return value;
    }

    public void value(String value) {
        this.value = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The body is empty here, while JxBrowser removes focus from the element.
     */
    public void blur() {
    }
}
