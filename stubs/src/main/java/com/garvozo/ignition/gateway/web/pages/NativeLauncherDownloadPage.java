// Stand-in for the host platform: the page from which the native launcher of one kind is downloaded.
package com.garvozo.ignition.gateway.web.pages;

public abstract class NativeLauncherDownloadPage {
    public enum LauncherType {
        Client,
        Designer
    }

    private final LauncherType launcherType;

    protected NativeLauncherDownloadPage(LauncherType launcherType) {
        this.launcherType = launcherType;
    }

    public LauncherType getLauncherType() {
        return launcherType;
    }

    /** The CSS class of the page header's logo. */
    protected abstract String getHeaderLogoCssClass();
}
