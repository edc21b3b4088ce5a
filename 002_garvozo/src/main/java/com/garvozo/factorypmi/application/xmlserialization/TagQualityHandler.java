package com.garvozo.factorypmi.application.xmlserialization;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.xmlserialization.deserialization.AttributesMap;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;

/**
 * Reads a tag quality element "tq" into a {@link QualityCode}. The quality is the element's text:
 * a quality name (such as "Bad_Stale") or its numeric code. An empty element is good quality.
 */
public class TagQualityHandler extends DeserializationHandler {
    private String text = "";

    public String getElementName() {
        return "tq";
    }

    @Override
    public void startElement(String name, AttributesMap attributes, DeserializationContext context) throws Exception {
        // A "q" attribute is also accepted; non-blank element text replaces it.
        text = attributes.get("q", "");
    }

    @Override
    public void characters(String text, DeserializationContext context) throws Exception {
        // Whitespace-only text, such as indentation, leaves the quality as it was; each non-blank
        // run replaces the one before.
        if (!text.trim().isEmpty()) {
            this.text = text.trim();
        }
    }

    @Override
    public Object endElement(DeserializationContext context) throws Exception {
        if (text.isEmpty()) {
            return QualityCode.Good;
        }
        // A number outside the int range makes Integer.parseInt throw NumberFormatException.
        if (text.matches("-?\\d+")) {
            return QualityCode.getQualityFor(Integer.parseInt(text));
        }
        QualityCode q = QualityCode.getQualityFor(text);
        if (q == null) {
            throw new IllegalArgumentException("Unknown tag quality \"" + text + "\"");
        }
        return q;
    }
}
