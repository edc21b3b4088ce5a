// Stand-in for JxBrowser: fired when a frame's document is loaded.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.frame.Frame;

public class FrameDocumentLoadFinished {
    private final Frame frame;

    public FrameDocumentLoadFinished(Frame frame) {
        this.frame = frame;
    }

    public Frame frame() {
        return frame;
    }
}
