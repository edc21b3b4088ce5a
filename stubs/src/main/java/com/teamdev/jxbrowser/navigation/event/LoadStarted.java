// Stand-in for JxBrowser: fired when a navigation starts loading.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.navigation.Navigation;

public class LoadStarted {
    private final Navigation navigation;

    public LoadStarted(Navigation navigation) {
        this.navigation = navigation;
    }

    public Navigation navigation() {
        return navigation;
    }
}
