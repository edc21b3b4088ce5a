/*
 * Specializes the native launcher download page for the Client launcher by passing that launcher
 * type to the parent and naming the header logo's CSS class.
 */
package com.garvozo.factorypmi.gateway.web;

import com.garvozo.ignition.gateway.web.pages.NativeLauncherDownloadPage;

public class ClientLauncherDownloadPage extends NativeLauncherDownloadPage
{
    public ClientLauncherDownloadPage()
    {
        super(LauncherType.Client);
    }

    @Override
    protected String getHeaderLogoCssClass()
    {
        return "client-launcher";
    }
}
