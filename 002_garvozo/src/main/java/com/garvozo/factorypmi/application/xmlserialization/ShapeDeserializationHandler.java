package com.garvozo.factorypmi.application.xmlserialization;

import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.ignition.common.xmlserialization.deserialization.AttributesMap;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.handlers.ObjectDeserializationHandler;

import javax.swing.JComponent;

/**
 * Reads a shape element "s": a component element whose layout flags ("lc") and name are
 * attributes rather than a "comm" block. The rest (constructor, properties, calls) is read as for
 * any object.
 */
public class ShapeDeserializationHandler extends ObjectDeserializationHandler {
    private String shapeName;
    private Integer layoutFlags;

    @Override
    public String getElementName() {
        return "s";
    }

    @Override
    public void startElement(String name, AttributesMap attributes, DeserializationContext context) throws Exception {
        // Read before super.startElement, which begins building the object that endElement then
        // names.
        shapeName = attributes.get("name");
        if (attributes.containsKey("lc")) {
            layoutFlags = Integer.valueOf(attributes.get("lc"));
        }
        super.startElement(name, attributes, context);
    }

    @Override
    public Object endElement(DeserializationContext context) throws Exception {
        Object obj = super.endElement(context);
        // Only a JComponent result gets the name and flags; any other object is returned
        // unchanged.
        if (obj instanceof JComponent) {
            JComponent comp = (JComponent) obj;
            comp.setName(shapeName);
            if (layoutFlags != null) {
                // Only the flags of the component's constraints change; its other constraint
                // values are kept.
                FPMILayout.getLayoutConstraints(comp).setFlags(layoutFlags);
            }
        }
        return obj;
    }
}
