// Stand-in for the host platform: system key (common.i18n.keyboard).
package com.garvozo.ignition.common.i18n.keyboard;

public enum SystemKey {
    BACKSPACE,
    CANCEL,
    SHIFT,
    SPACE,
    SUBMIT
    ;
}
