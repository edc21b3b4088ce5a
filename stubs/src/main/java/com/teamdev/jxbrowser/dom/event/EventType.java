// Stand-in for JxBrowser: DOM event types.
package com.teamdev.jxbrowser.dom.event;

public enum EventType {
    CLICK,
    DOUBLE_CLICK,
    CHANGE,
    KEY_DOWN,
    KEY_PRESS,
    KEY_UP
}
