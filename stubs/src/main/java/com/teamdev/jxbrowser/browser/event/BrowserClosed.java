// Stand-in for JxBrowser: fired when a browser is closed.
package com.teamdev.jxbrowser.browser.event;

import com.teamdev.jxbrowser.browser.Browser;

public class BrowserClosed {
    private final Browser browser;

    public BrowserClosed(Browser browser) {
        this.browser = browser;
    }

    public Browser browser() {
        return browser;
    }
}
