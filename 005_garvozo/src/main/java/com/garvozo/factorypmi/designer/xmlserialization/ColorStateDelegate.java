/*
 * Registers XML serialization of ColorState values under the name "colorstate". The encoding
 * itself is handed to a new ColorStateEncoder built for each object.
 */
package com.garvozo.factorypmi.designer.xmlserialization;

import com.garvozo.factorypmi.application.components.util.ColorState;
import com.garvozo.factorypmi.application.xmlserialization.ColorStateEncoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.AbstractEncoderDelegate;

public class ColorStateDelegate extends AbstractEncoderDelegate<ColorState> {

    public ColorStateDelegate() {
        super("colorstate");
    }

    @Override
    public Encoder newEncoder(ColorState object) {
        return new ColorStateEncoder(object);
    }
}
