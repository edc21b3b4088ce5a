// Stand-in for JxBrowser: fired when the page title changes.
package com.teamdev.jxbrowser.browser.event;

public class TitleChanged {
    private final String title;

    public TitleChanged(String title) {
        this.title = title;
    }

    public String title() {
        return title;
    }
}
