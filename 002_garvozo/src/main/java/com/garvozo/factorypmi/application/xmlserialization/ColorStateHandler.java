package com.garvozo.factorypmi.application.xmlserialization;

import com.garvozo.factorypmi.application.components.util.ColorState;
import com.garvozo.ignition.common.xmlserialization.deserialization.AttributesMap;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;

import java.awt.Color;

/**
 * Reads the "colorstate" element that {@link ColorStateEncoder} writes: the blink flag and rate
 * attributes, then the main and blink colors. A missing blink color leaves the default one.
 */
public class ColorStateHandler extends DeserializationHandler {
    private final ColorState state = new ColorState();
    /**
     * Counts the nested objects ended so far: the first is the main color, the second the blink
     * color, and any later ones are ignored.
     */
    private int colorIndex = 0;

    public String getElementName() {
        return "colorstate";
    }

    @Override
    public void startElement(String name, AttributesMap attributes, DeserializationContext context) throws Exception {
        state.setBlink(Boolean.parseBoolean(attributes.get("blink", "false")));
        // An absent rate keeps the default rate of a new ColorState.
        state.setBlinkRate(attributes.getInt("rate", state.getBlinkRate()));
    }

    @Override
    public void endObject(Object obj) {
        if (colorIndex == 0) {
            // The main color is taken even when it is null.
            state.setMainColor((Color) obj);
        } else if (colorIndex == 1 && obj != null) {
            state.setBlinkColor((Color) obj);
        }
        colorIndex++;
    }

    @Override
    public Object endElement(DeserializationContext context) throws Exception {
        return state;
    }
}
