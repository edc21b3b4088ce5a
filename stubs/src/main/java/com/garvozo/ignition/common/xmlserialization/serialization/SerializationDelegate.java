// Stand-in for the host platform: writes objects of one type as XML elements.
package com.garvozo.ignition.common.xmlserialization.serialization;

import com.garvozo.ignition.common.xmlserialization.SerializationException;

public interface SerializationDelegate {
    Element serialize(XMLSerializationContext context, Object obj) throws SerializationException;
}
