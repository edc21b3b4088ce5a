// Stand-in for JxBrowser: a frame of a browser: its document and HTML.
package com.teamdev.jxbrowser.frame;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;

import java.util.Optional;
import java.util.function.Consumer;

public class Frame {
    private final Browser browser;
    private final boolean main;
    private Document document = new Document();
    private String html = "";

    public Frame(Browser browser, boolean main) {
        this.browser = browser;
        this.main = main;
    }

    public Browser browser() {
        return browser;
    }

    public boolean isMain() {
        return main;
    }

    public Optional<Document> document() {
        return Optional.ofNullable(document);
    }

    public String html() {
        return html;
    }

    /** Replaces the frame's content; called when a page is loaded. */
    public void load(String html) {
        this.html = html == null ? "" : html;
        this.document = new Document();
    }

    /** No script engine runs here: the callback gets null. */
    public <T> void executeJavaScript(String javaScript, Consumer<T> callback) {
        if (callback != null) {
            callback.accept(null);
        }
    }
}
