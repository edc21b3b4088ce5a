// Stand-in for JxBrowser: fired when the render process of a browser ends.
package com.teamdev.jxbrowser.browser.event;

public class RenderProcessTerminated {
    private final TerminationStatus status;

    public RenderProcessTerminated(TerminationStatus status) {
        this.status = status;
    }

    public TerminationStatus status() {
        return status;
    }
}
