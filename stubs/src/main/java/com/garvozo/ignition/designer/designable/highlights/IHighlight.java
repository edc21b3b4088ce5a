// Stand-in for the host platform: something painted over a design panel by its interaction layer.
package com.garvozo.ignition.designer.designable.highlights;

import com.garvozo.ignition.designer.designable.DesignPanel;
import com.google.common.base.Optional;

import java.awt.Graphics2D;
import java.awt.Rectangle;

public interface IHighlight {
    /** The area the highlight covers, for repainting. */
    Rectangle getRectangle();

    /** Whether the rectangle is in unzoomed coordinates (scaled with the panel). */
    boolean isZoomed();

    void paint(DesignPanel panel, Graphics2D g);

    Optional<String> getTooltip();
}
