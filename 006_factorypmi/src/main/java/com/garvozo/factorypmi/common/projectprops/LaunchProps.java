package com.garvozo.factorypmi.common.projectprops;

import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.common.project.resource.ResourceType;

import java.io.Serializable;

/**
 * Serializable launch settings for a project's Vision clients. Fields are package-private and have
 * defaults, so a partly filled instance still gives usable values.
 */
public class LaunchProps implements Serializable {

    public static final ResourceType RESOURCE_TYPE = VisionModule.LAUNCH_PROPS_RESOURCE;
    /**
     * A fixed scope value exposed as a constant; this class does not read it.
     */
    public static final int SCOPE = 5;

    /**
     * Any stored value may be Applet, but the getter never returns it.
     */
    LaunchMode defaultLaunchMode = LaunchMode.WebStart;

    boolean showWindowedButton = false;
    boolean showFullScreenButton = false;
    /**
     * for backwards compatibility.
     */
    boolean showAppletButton = false;

    boolean hideFromLaunch = false;

    /**
     * Zero is the default screen index. The setter accepts any int without checking it.
     */
    int screenIndex = 0;

    /**
     * Property for the name of the vendor: shows up in the java webstart
     * security dialog.
     */
    String jwsVendor = "";

    /**
     * Property for the vendor homepage: shows up in  the java webstart
     * security dialog.
     */
    String jwsHomepage = "";

    /**
     * Property for the relative path to an image: shows up in the java
     * webstart splash screen on launch.
     */
    String jwsImagePath = "";

    /**
     * Property for the initial application window height. Default 768.
     */
    int jwsHeight = 768;

    /**
     * Property for the initial application window width. Default 1024.
     */
    int jwsWidth = 1024;

    /**
     * Property for the initial applet window width. Default 800.
     */
    int appletWidth = 800;

    /**
     * Property for the initial applet window height. Default 600.
     */
    int appletHeight = 600;

    /**
     * Property for the initial memory that java webstart will assign to
     * run Vision with. Default "32M".
     * Should be of the form [0-9]+[kKmMgG]
     */
    String initialMemory = "32M";

    /**
     * Property for the maximum amount of memory that the java webstart /
     * applet will be allowed to allocate. Default "256M".
     * Should be of the form [0-9]+[kKmMgG]
     */
    String maxMemory = "256M";

    /**
     * Property for the initial application window maximized setting.
     * Default true.
     */
    boolean startMaximized = true;

    /**
     * Property for whether to hide the Exit button on the client.
     * Default false.
     */
    boolean hideExitButton = false;

    /**
     * Property for whether the window starts centered on the screen.
     * Default false.
     */
    boolean startCentered = false;

    /**
     * Property for whether SSO is active for Ignition clients.
     */
    boolean ssoEnabled;

    public LaunchProps() {
    }

    /**
     * Applet is mapped to WebStart on read, so existing data that selected Applet now opens as a
     * windowed launch, while the stored field keeps Applet.
     */
    public LaunchMode getDefaultLaunchMode() {
        if (defaultLaunchMode == LaunchMode.Applet) {
            return LaunchMode.WebStart;
        } else {
            return defaultLaunchMode;
        }
    }

    /**
     * Stores the value as given, including Applet and null; the mapping happens only in the
     * getter.
     */
    public void setDefaultLaunchMode(LaunchMode launchMode) {
        defaultLaunchMode = launchMode;
    }

    public boolean isShowWindowedButton() {
        return showWindowedButton;
    }

    public void setShowWindowedButton(boolean showWindowedButton) {
        this.showWindowedButton = showWindowedButton;
    }

    public boolean isShowFullScreenButton() {
        return showFullScreenButton;
    }

    public void setShowFullScreenButton(boolean showFullScreenButton) {
        this.showFullScreenButton = showFullScreenButton;
    }

    /**
     * Always false, whatever was set, so no applet button is offered even if old data stored true.
     */
    public boolean isShowAppletButton() {
        return false;
    }

    /**
     * Kept so that property-based loading of older data can still assign the field.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public void setShowAppletButton(boolean showAppletButton) {
        this.showAppletButton = showAppletButton;
    }

    public boolean isHideFromLaunch() {
        return hideFromLaunch;
    }

    public void setHideFromLaunch(boolean hideFromLaunch) {
        this.hideFromLaunch = hideFromLaunch;
    }

    public String getJwsVendor() {
        return jwsVendor;
    }

    public void setJwsVendor(String jwsVendor) {
        this.jwsVendor = jwsVendor;
    }

    public String getJwsHomepage() {
        return jwsHomepage;
    }

    public void setJwsHomepage(String jwsHomepage) {
        this.jwsHomepage = jwsHomepage;
    }

    public String getJwsImagePath() {
        return jwsImagePath;
    }

    public void setJwsImagePath(String jwsImagePath) {
        this.jwsImagePath = jwsImagePath;
    }

    public int getJwsHeight() {
        return jwsHeight;
    }

    public void setJwsHeight(int jwsHeight) {
        this.jwsHeight = jwsHeight;
    }

    public int getJwsWidth() {
        return jwsWidth;
    }

    public void setJwsWidth(int jwsWidth) {
        this.jwsWidth = jwsWidth;
    }

    public int getAppletWidth() {
        return appletWidth;
    }

    public void setAppletWidth(int appletWidth) {
        this.appletWidth = appletWidth;
    }

    public int getAppletHeight() {
        return appletHeight;
    }

    public void setAppletHeight(int appletHeight) {
        this.appletHeight = appletHeight;
    }

    public boolean isStartMaximized() {
        return startMaximized;
    }

    public void setStartMaximized(boolean startMaximized) {
        this.startMaximized = startMaximized;
    }

    public boolean isHideExitButton() {
        return hideExitButton;
    }


    public void setHideExitButton(boolean hideExitButton) {
        this.hideExitButton = hideExitButton;
    }


    public boolean isStartCentered() {
        return startCentered;
    }

    public void setStartCentered(boolean startCentered) {
        this.startCentered = startCentered;
    }

    public String getInitialMemory() {
        return initialMemory;
    }

    /**
     * The string is stored without checking it against the documented [0-9]+[kKmMgG] form, so
     * callers must validate it.
     */
    public void setInitialMemory(String initialMemory) {
        this.initialMemory = initialMemory;
    }

    public String getMaxMemory() {
        return maxMemory;
    }

    /**
     * No format check is made here, and nothing ensures that it is at least initialMemory.
     */
    public void setMaxMemory(String maxMemory) {
        this.maxMemory = maxMemory;
    }

    public int getScreenIndex() {
        return screenIndex;
    }

    /**
     * The index is not checked against the screens present; a negative or too-large value is
     * stored as is.
     */
    public void setScreenIndex(int screenIndex) {
        this.screenIndex = screenIndex;
    }

    public boolean isSSOEnabled(){
        return ssoEnabled;
    }

    public void setSSOEnabled(boolean ssoEnabled){
        this.ssoEnabled = ssoEnabled;
    }

    public enum LaunchMode {

        WebStart,
        WebStart_FullScreen,
        Applet;

        @Override
        public String toString() {
            // Returns fixed English labels rather than localized text, unlike
            // LoginProps.LocaleSelectorMode. WebStart is shown as "Windowed".
            switch (this) {
                case WebStart:
                    return "Windowed";
                case WebStart_FullScreen:
                    return "Full Screen";
                case Applet:
                    return "Applet";
                // Not reachable with the three current constants; a newly added constant would
                // show as "unknown" until it is given a case.
                default:
                    return "unknown";
            }
        }
    }
}
