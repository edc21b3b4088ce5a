/*
 * Holds a project's client launch settings: default launch mode, which launch buttons to show, Web
 * Start descriptor text and window size, applet size, memory strings, startup window behavior and
 * an SSO flag. Fields are package-private with defaults set at declaration, and the class is
 * Serializable so instances can go through Java serialization. Most accessors pass fields through
 * unchanged, but two hide applet choices: getDefaultLaunchMode reports Applet as WebStart and
 * isShowAppletButton ignores its field. Code in the same package that reads the fields directly
 * sees the stored values, not these mapped ones.
 */
package com.garvozo.factorypmi.common.projectprops;

import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.io.Serializable;

public class LaunchProps implements Serializable {

    /**
     * Links this class to the launch-properties resource type declared in VisionModule.
     */
    public static final ResourceType RESOURCE_TYPE = VisionModule.LAUNCH_PROPS_RESOURCE;
    public static final int SCOPE = 5;

    /**
     * Stored as set, even Applet; only the getter maps it.
     */
    LaunchMode defaultLaunchMode = LaunchMode.WebStart;

    boolean showWindowedButton = false;
    boolean showFullScreenButton = false;
    boolean showAppletButton = false;
    boolean hideFromLaunch = false;

    int screenIndex = 0;

    /**
     * Web Start descriptor strings default to empty; the window defaults below are 1024 wide by
     * 768 high, and the applet defaults are 800 by 600.
     */
    String jwsVendor = "";
    String jwsHomepage = "";
    String jwsImagePath = "";
    int jwsHeight = 768;
    int jwsWidth = 1024;

    int appletWidth = 800;
    int appletHeight = 600;

    /**
     * Memory sizes are kept as text such as 32M and 256M and are not parsed or checked here.
     */
    String initialMemory = "32M";
    String maxMemory = "256M";

    boolean startMaximized = true;
    boolean hideExitButton = false;
    boolean startCentered = false;
    /**
     * No initializer, so Java's default of false applies.
     */
    boolean ssoEnabled;

    /**
     * If Applet was selected as default before, switch to returning WebStart
     */
    public LaunchMode getDefaultLaunchMode() {
        // Example: after setDefaultLaunchMode(Applet) this returns WebStart, while WebStart and
        // WebStart_FullScreen come back unchanged; a stored null also passes through as null.
        if (defaultLaunchMode == LaunchMode.Applet) {
            return LaunchMode.WebStart;
        } else {
            return defaultLaunchMode;
        }
    }

    public void setDefaultLaunchMode(LaunchMode defaultLaunchMode) {
        this.defaultLaunchMode = defaultLaunchMode;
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

    /** Always returns false; the setter still accepts a value. */
    public boolean isShowAppletButton() {
        return false;
    }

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

    public void setInitialMemory(String initialMemory) {
        this.initialMemory = initialMemory;
    }

    public String getMaxMemory() {
        return maxMemory;
    }

    public void setMaxMemory(String maxMemory) {
        this.maxMemory = maxMemory;
    }

    public int getScreenIndex() {
        return screenIndex;
    }

    /**
     * No bounds check, so any int, including a negative one, is stored.
     */
    public void setScreenIndex(int screenIndex) {
        this.screenIndex = screenIndex;
    }

    public boolean isSSOEnabled() {
        return ssoEnabled;
    }

    public void setSSOEnabled(boolean ssoEnabled) {
        this.ssoEnabled = ssoEnabled;
    }

    public enum LaunchMode {
        WebStart,
        WebStart_FullScreen,
        Applet;

        @Override
        public String toString() {
            // Labels are fixed English text rather than bundle lookups; every constant has its own
            // case, so the default branch returns unknown only for a constant not listed.
            switch (this) {
                case WebStart: return "Windowed";
                case WebStart_FullScreen: return "Full Screen";
                case Applet: return "Applet";
                default: return "unknown";
            }
        }
    }
}
