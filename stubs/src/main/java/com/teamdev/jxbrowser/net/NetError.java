// Stand-in for JxBrowser: network error codes.
package com.teamdev.jxbrowser.net;

public enum NetError {
    FAILED,
    ABORTED,
    CONNECTION_REFUSED,
    NAME_NOT_RESOLVED,
    TIMED_OUT
}
