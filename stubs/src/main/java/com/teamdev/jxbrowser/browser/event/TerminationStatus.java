// Stand-in for JxBrowser: why a render process ended.
package com.teamdev.jxbrowser.browser.event;

public enum TerminationStatus {
    NORMAL_TERMINATION,
    ABNORMAL_TERMINATION,
    PROCESS_WAS_KILLED,
    PROCESS_CRASHED,
    OUT_OF_MEMORY
}
