// Stand-in for the host platform: the named icons of the platform, 16 pixels, as VectorIcons.
package com.garvozo.ignition.client.icons;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import java.awt.Color;

public class VectorIcons {
    public static final int DEFAULT_SIZE = 16;

    /** The icon of the name, in the component's foreground color. */
    public static VectorIcon get(String name) {
        return new VectorIcon(name, DEFAULT_SIZE, null);
    }

    public static VectorIcon get(String name, Color color) {
        return new VectorIcon(name, DEFAULT_SIZE, color);
    }

    /** The icon for buttons and other things the user clicks (the palette's active color). */
    public static VectorIcon getInteractive(String name) {
        return new VectorIcon(name, DEFAULT_SIZE, IgnitionLookAndFeel.Colors.Active);
    }
}
