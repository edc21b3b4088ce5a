// Stand-in for JxBrowser: an input element; its type attribute says what kind of field it is.
package com.teamdev.jxbrowser.dom;

public class InputElement extends FormControlElement {
    public InputElement(Document document) {
        super(document);
    }

    private String type() {
        String t = attributes().get("type");
        return t == null ? "text" : t.toLowerCase();
    }

    public boolean isTextField() {
        return type().equals("text");
    }

    public boolean isEmailField() {
        return type().equals("email");
    }

    public boolean isPasswordField() {
        return type().equals("password");
    }
}
