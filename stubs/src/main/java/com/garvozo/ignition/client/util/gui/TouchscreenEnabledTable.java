// Stand-in for the host platform: a table that knows its touchscreen mode and how many
// clicks start an edit.
package com.garvozo.ignition.client.util.gui;

public interface TouchscreenEnabledTable {
    int getTouchscreenMode();

    int getClickCountToStart();
}
