// Stand-in for JxBrowser: a registered event observer that can be removed.
package com.teamdev.jxbrowser.event;

public interface Subscription {
    void unsubscribe();
}
