// Stand-in for JxBrowser: loads URLs into a browser and keeps its history.
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.event.Observable;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadStarted;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Loading a URL adds it to the history after the current entry, makes it the browser's URL and
 * fires LoadStarted, FrameDocumentLoadFinished and FrameLoadFinished. A data URL with base64 HTML
 * becomes the main frame's HTML; other pages are not fetched.
 */
public class Navigation {
    private final Browser browser;
    private final Observable events = new Observable();
    private final List<String> entries = new ArrayList<>();
    private int current = -1;

    public Navigation(Browser browser) {
        this.browser = browser;
    }

    public Browser browser() {
        return browser;
    }

    public <E> Subscription on(Class<E> eventType, Observer<E> observer) {
        return events.on(eventType, observer);
    }

    /**
     * Load events fire synchronously before this returns in this stub, unlike JxBrowser, where
     * loadUrl returns at once and the page loads afterwards.
     */
    public void loadUrl(String url) {
        while (entries.size() > current + 1) {
            entries.remove(entries.size() - 1);
        }
        entries.add(url);
        current = entries.size() - 1;
        show(url);
    }

    private void show(String url) {
        browser.url(url);
        events.fire(new LoadStarted(this));
        String prefix = "data:text/html;base64,";
        String html = url != null && url.startsWith(prefix)
                ? new String(Base64.getDecoder().decode(url.substring(prefix.length())), StandardCharsets.UTF_8)
                : "";
        browser.mainFrame().ifPresent(f -> {
            f.load(html);
            events.fire(new FrameDocumentLoadFinished(f));
            events.fire(new FrameLoadFinished(f, url));
        });
    }

    /**
     * This stub always returns false, while JxBrowser returns true while a page is loading.
     */
    public boolean isLoading() {
        return false;
    }

    /**
     * This stub does nothing here, while JxBrowser stops a load in progress.
     */
    public void stop() {
    }

    public int currentEntryIndex() {
        return current;
    }

    public String entryAtIndex(int index) {
        return entries.get(index);
    }

    public boolean canGoBack() {
        return current > 0;
    }

    public boolean canGoForward() {
        return current < entries.size() - 1;
    }

    public void goBack() {
        if (canGoBack()) {
            current--;
            show(entries.get(current));
        }
    }

    public void goForward() {
        if (canGoForward()) {
            current++;
            show(entries.get(current));
        }
    }

    public void reloadAndCheckForRepost() {
        if (current >= 0) {
            show(entries.get(current));
        }
    }
}
