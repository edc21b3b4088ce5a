package com.garvozo.factorypmi.application.xmlserialization;

import com.garvozo.factorypmi.application.components.util.FPMI_LC;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.awt.geom.Point2D;

/**
 * Writes {@link FPMI_LC} layout constraints as attributes: the flags ("f"), whether font scaling is
 * off ("dfs"), the font ratios ("fx", "fy") and the preferred location ("px", "py"); values that are
 * not set are left out. {@link LayoutConstraintsHandler} reads them back.
 */
public class LayoutConstraintsEncoder implements Encoder {
    private final FPMI_LC lc;

    public LayoutConstraintsEncoder(FPMI_LC lc) {
        this.lc = lc;
    }

    public void encode(Element element, XMLSerializationContext context) throws SerializationException {
        // Each attribute is written only when its value is set, so on reading, an absent attribute
        // keeps the default of a new FPMI_LC.
        if (lc.getFlags() != null) {
            element.setAttribute("f", lc.getFlags());
        }
        if (lc.getDisableFontScale() != null) {
            element.setAttribute("dfs", lc.getDisableFontScale());
        }
        if (lc.getFontRatioX() != null) {
            element.setAttribute("fx", lc.getFontRatioX());
        }
        if (lc.getFontRatioY() != null) {
            element.setAttribute("fy", lc.getFontRatioY());
        }
        Point2D loc = lc.getPreferredLocation();
        // The location is written as both "px" and "py" or not at all; the handler sets it only
        // when both are present.
        if (loc != null) {
            element.setAttribute("px", loc.getX());
            element.setAttribute("py", loc.getY());
        }
    }
}
