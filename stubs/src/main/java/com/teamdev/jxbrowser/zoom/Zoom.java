// Stand-in for JxBrowser: the zoom of a browser.
package com.teamdev.jxbrowser.zoom;

public class Zoom {
    private ZoomLevel level = ZoomLevel.of(1.0);

    public void level(ZoomLevel level) {
        this.level = level;
    }

    public ZoomLevel level() {
        return level;
    }
}
