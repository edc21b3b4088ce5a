// Stand-in for the host platform: reads one kind of element (named by getElementName) back into an
// object. The deserializer makes a fresh handler (clone) for each such element and calls it: start
// of the element, start and end of each of its sub-elements, each nested object read inside it,
// its text, and the end, which gives the object.
package com.garvozo.ignition.common.xmlserialization.deserialization;

public abstract class DeserializationHandler implements Cloneable {

    public abstract String getElementName();

    public void startElement(String name, AttributesMap attributes, DeserializationContext context) throws Exception {
    }

    public void startSubElement(String name, AttributesMap attributes, DeserializationContext context) throws Exception {
    }

    /** A nested object (a value element inside this element or one of its sub-elements) was read. */
    public void endObject(Object obj) {
    }

    /** The text of this element, or of the sub-element being read. */
    public void characters(String text, DeserializationContext context) throws Exception {
    }

    public void endSubElement(String name, DeserializationContext context) throws Exception {
    }

    /** The end of this element: the object read. */
    public abstract Object endElement(DeserializationContext context) throws Exception;

    /** A fresh handler of the same kind, with no state of this one. */
    @Override
    public DeserializationHandler clone() {
        try {
            return getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            try {
                return (DeserializationHandler) super.clone();
            } catch (CloneNotSupportedException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
