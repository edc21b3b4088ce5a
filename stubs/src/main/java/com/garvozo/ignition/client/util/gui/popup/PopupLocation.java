// Stand-in for the host platform: where a popup helper opens its popup; without one it opens
// below its invoker.
package com.garvozo.ignition.client.util.gui.popup;

public enum PopupLocation {
    /** At the point of the mouse event that opens the popup. */
    AtMouseLocation
}
