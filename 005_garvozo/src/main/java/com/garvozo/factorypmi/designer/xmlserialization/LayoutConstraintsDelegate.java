/*
 * Registers XML serialization of FPMI_LC layout constraints under the name "lc". Each object is
 * handed to a new LayoutConstraintsEncoder, which does the actual encoding.
 */
package com.garvozo.factorypmi.designer.xmlserialization;

import com.garvozo.factorypmi.application.components.util.FPMI_LC;
import com.garvozo.factorypmi.application.xmlserialization.LayoutConstraintsEncoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.AbstractEncoderDelegate;

public class LayoutConstraintsDelegate extends AbstractEncoderDelegate<FPMI_LC> {

    public LayoutConstraintsDelegate() {
        super("lc");
    }

    @Override
    public Encoder newEncoder(FPMI_LC object) {
        return new LayoutConstraintsEncoder(object);
    }
}
