// Stand-in for the host platform: a delegate that writes an object through an Encoder, into an
// element of a fixed name that a deserialization handler of that name reads back.
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.SerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

public abstract class AbstractEncoderDelegate<T> implements SerializationDelegate {
    protected final String elementName;

    protected AbstractEncoderDelegate(String elementName) {
        this.elementName = elementName;
    }

    public abstract Encoder newEncoder(T object);

    @Override
    @SuppressWarnings("unchecked")
    public Element serialize(XMLSerializationContext context, Object obj) throws SerializationException {
        Element elm = new Element(elementName);
        newEncoder((T) obj).encode(elm, context);
        return elm;
    }
}
