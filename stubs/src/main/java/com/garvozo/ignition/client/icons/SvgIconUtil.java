// Stand-in for the host platform: icons from the platform's SVG artwork, by name. The stand-in
// has no artwork; it gives the named VectorIcon.
package com.garvozo.ignition.client.icons;

import javax.swing.Icon;

public class SvgIconUtil {
    public static Icon getIcon(String name) {
        return VectorIcons.get(name);
    }
}
