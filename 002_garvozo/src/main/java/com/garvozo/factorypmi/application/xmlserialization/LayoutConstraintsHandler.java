/*
 * Rebuilds layout constraints from the attributes of one "lc" start tag. startElement parses each
 * attribute that is present into a new FPMI_LC held by the handler, and endElement returns that
 * same object, so startElement must run first for the result to carry any read values.
 */
package com.garvozo.factorypmi.application.xmlserialization;

import com.garvozo.factorypmi.application.components.util.FPMI_LC;
import com.garvozo.ignition.common.xmlserialization.deserialization.AttributesMap;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;

import java.awt.geom.Point2D;

/**
 * Reads the "lc" element that {@link LayoutConstraintsEncoder} writes. Attributes that are absent
 * keep the defaults of a new {@link FPMI_LC}.
 */
public class LayoutConstraintsHandler extends DeserializationHandler {
    /**
     * One FPMI_LC per handler; endElement returns this object itself, not a copy.
     */
    private final FPMI_LC lc = new FPMI_LC();

    public String getElementName() {
        return "lc";
    }

    @Override
    public void startElement(String name, AttributesMap attributes, DeserializationContext context) throws Exception {
        if (attributes.containsKey("f")) {
            // Integer.valueOf throws NumberFormatException on text that is not an integer, so a
            // malformed "f" fails the whole element.
            lc.setFlags(Integer.valueOf(attributes.get("f")));
        }
        if (attributes.containsKey("dfs")) {
            lc.setDisableFontScale(Boolean.valueOf(attributes.get("dfs")));
        }
        if (attributes.containsKey("fx")) {
            lc.setFontRatioX(Float.valueOf(attributes.get("fx")));
        }
        if (attributes.containsKey("fy")) {
            lc.setFontRatioY(Float.valueOf(attributes.get("fy")));
        }
        // The location is set only when both coordinates are present, e.g. px="10" alone leaves
        // the default location.
        if (attributes.containsKey("px") && attributes.containsKey("py")) {
            lc.setPreferredLocation(new Point2D.Double(Double.parseDouble(attributes.get("px")),
                    Double.parseDouble(attributes.get("py"))));
        }
    }

    @Override
    public Object endElement(DeserializationContext context) throws Exception {
        return lc;
    }
}
