// Stand-in for the host platform: writes one object's state into the XML element made for it (its
// attributes, text and children); a deserialization handler of the same element name reads it back.
package com.garvozo.ignition.common.xmlserialization.encoding;

import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

public interface Encoder {
    void encode(Element element, XMLSerializationContext context) throws SerializationException;
}
