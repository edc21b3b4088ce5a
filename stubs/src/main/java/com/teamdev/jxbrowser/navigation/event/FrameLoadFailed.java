// Stand-in for JxBrowser: fired when a frame failed to load.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.net.NetError;

public class FrameLoadFailed {
    private final Frame frame;
    private final String url;
    private final NetError error;

    public FrameLoadFailed(Frame frame, String url, NetError error) {
        this.frame = frame;
        this.url = url;
        this.error = error;
    }

    public Frame frame() {
        return frame;
    }

    public String url() {
        return url;
    }

    public NetError error() {
        return error;
    }
}
