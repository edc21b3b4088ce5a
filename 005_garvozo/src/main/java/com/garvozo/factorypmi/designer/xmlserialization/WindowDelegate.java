/*
 * Writes an FPMIWindow to XML as a constructor call with the window's name. Then come two specific
 * client properties when they are set, and then the generic bean-property pass. Constructing the
 * delegate has a side effect: it registers a clean window through the static
 * XMLSerializer.setCleanCopy.
 */
package com.garvozo.factorypmi.designer.xmlserialization;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.DefaultObjectSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;

import javax.swing.JComponent;

public class WindowDelegate extends DefaultObjectSerializationDelegate {

    Class[] string = {String.class};
    protected Class[] putClientProperty = {Object.class,Object.class};


    public WindowDelegate() {
        // register a clean window to compare property values against
        XMLSerializer.setCleanCopy( FPMIWindow.class, new FPMIWindow("--CLEAN--"));

    }

    @Override
    public Element serialize(XMLSerializationContext context,Object obj) throws SerializationException {
        Element elm = startObject(context,obj);
        elm.addChild(writeConstructor(context,string,new Object[]{((FPMIWindow)obj).getName()}));
        // Client properties are written after the constructor call and before the other
        // properties.
        serializeClientProperties(context, elm,(JComponent) obj);
        serializeProperties(context,elm,obj);
        return elm;
    }

    /**
     * Only "vision.custom.functions" and "v.trn" are checked. Each is written as a
     * putClientProperty call only when it is not null.
     */
    protected void serializeClientProperties(XMLSerializationContext context, Element elm, JComponent comp) throws SerializationException {
        Object o = comp.getClientProperty("vision.custom.functions");
        if (o != null)
            elm.addChild(writeCall(context,"putClientProperty", putClientProperty, new Object[]{"vision.custom.functions",o}));
        o = comp.getClientProperty("v.trn");
        if (o != null)
            elm.addChild(writeCall(context,"putClientProperty", putClientProperty, new Object[]{"v.trn",o}));
    }
}
