/*
 * Holds general project settings with their defaults. apply pushes only two of them outward: the
 * timezone to the app and the tag history caching flag to the TagHistoryCache singleton. The
 * touchscreen, scrollbar width and publish mode values are only stored and read here.
 */
package com.garvozo.factorypmi.application.model.properties;

import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.sqltags.history.cache.TagHistoryCache;

public class GeneralProps {

    public static final String MODULE_ID = "com.garvozo.vision";
    public static final ResourceType RESOURCE_TYPE = new ResourceType(MODULE_ID, "general-properties");

    public static final int SCOPE = 5;

    String timezone = "Gateway Timezone";
    boolean touchscreenEnabled = false;
    boolean touchscreenDefault = false;
    boolean tagHistCacheDisabled = false;
    int scrollbarWidth = 15;
    String publishMode = "notify";


    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public boolean isTouchscreenEnabled() {
        return touchscreenEnabled;
    }

    public boolean isTagHistoryCacheDisabled() {
        return tagHistCacheDisabled;
    }

    public void setTagHistoryCacheDisabled(boolean isDisabled) {
        tagHistCacheDisabled = isDisabled;
    }

    public void setTouchscreenEnabled(boolean touchscreenEnabled) {
        this.touchscreenEnabled = touchscreenEnabled;
    }

    public String getPublishMode() {
        return publishMode;
    }

    public void setPublishMode(String publishMode) {
        this.publishMode = publishMode;
    }

    /**
     * Setting names are inverted on the way out: with the default tagHistCacheDisabled = false,
     * the cache is given setEnabled(true).
     */
    public void apply(FPMIApp app) {
        // set Time Zone
        app.setDefaultTimeZone(getTimezone());
        // set whether tag history query results are cached or not
        TagHistoryCache.getInstance().setEnabled(!isTagHistoryCacheDisabled());
    }

    public boolean isTouchscreenDefault() {
        return touchscreenDefault;
    }

    public void setTouchscreenDefault(boolean touchscreenDefault) {
        this.touchscreenDefault = touchscreenDefault;
    }

    public int getScrollbarWidth() {
        return scrollbarWidth;
    }

    public void setScrollbarWidth(int scrollbarWidth) {
        this.scrollbarWidth = scrollbarWidth;
    }

}
