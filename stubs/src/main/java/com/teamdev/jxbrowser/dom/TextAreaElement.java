// Stand-in for JxBrowser: a text area element.
package com.teamdev.jxbrowser.dom;

public class TextAreaElement extends FormControlElement {
    public TextAreaElement(Document document) {
        super(document);
    }
}
