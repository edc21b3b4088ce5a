package com.garvozo.factorypmi.application.xmlserialization;

import com.garvozo.factorypmi.application.components.util.ColorState;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

/**
 * Writes a {@link ColorState}: the blink flag and rate as attributes, then the main color and the
 * blink color as child values, in that order. {@link ColorStateHandler} reads it back.
 */
public class ColorStateEncoder implements Encoder {
    private final ColorState state;

    public ColorStateEncoder(ColorState state) {
        this.state = state;
    }

    public void encode(Element element, XMLSerializationContext context) throws SerializationException {
        // Keep these attribute names and the child order below in step with ColorStateHandler,
        // which reads this element back.
        element.setAttribute("blink", state.isBlink());
        element.setAttribute("rate", state.getBlinkRate());
        // Main color first, blink color second.
        element.addChild(context.serialize(state.getMainColor()));
        element.addChild(context.serialize(state.getBlinkColor()));
    }
}
