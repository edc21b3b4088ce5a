// Stand-in for the host platform: a paint laid out relative to the bounds it fills (client.util.gui.paints).
package com.garvozo.ignition.client.util.gui.paints;

import java.awt.geom.Rectangle2D;

public interface RelativePaint {
    /** Called with the bounds about to be filled, before painting. */
    void beforePaint(Rectangle2D bounds);
}
