/*
 * XML delegate for shape components, using the element name "s". The start element carries the
 * layout-constraint flags and the component name as attributes. These are followed by any set
 * client properties from a fixed list, and then the generic bean-property pass. The name is
 * excluded from that pass because it already sits in an attribute.
 */
package com.garvozo.factorypmi.designer.xmlserialization;

import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.factorypmi.application.components.util.FPMI_LC;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.DefaultObjectSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

public class ShapeComponentDelegate extends DefaultObjectSerializationDelegate {

    protected Class[] putClientProperty = {Object.class,Object.class};

    /**
     * Unlike the generic component list, this list omits "v.trn".
     */
    private static final List<String> CLIENT_PROPS = Arrays.asList("vision.custom.functions", "v.lck", "v.sec", "v.per");

    protected Set<String> ignore;

    /**
     * The ctorOnly flag and the property names go straight to the parent delegate. The no-argument
     * constructor passes false with no names.
     */
    public ShapeComponentDelegate( boolean ctorOnly, String... properties) {
        super(ctorOnly, properties);
        elementName = "s";
        ignore = new HashSet<String>();
        ignore.add("name");
    }

    public ShapeComponentDelegate() {
        this(false);
    }

    @Override
    protected boolean isTransient(PropertyDescriptor pd) {
       return super.isTransient(pd) || ignore.contains(pd.getName());
    }

    @Override
    protected Element startObject(XMLSerializationContext context,Object obj) throws SerializationException {
        Element elm = super.startObject(context,obj);
        FPMI_LC lc = FPMILayout.getLayoutConstraints((JComponent)obj);
        // The flags are stored as an int attribute. getFlags is called on the result of
        // FPMILayout.getLayoutConstraints without a null check, so every shape must have
        // constraints.
        elm.setAttribute("lc",lc.getFlags().intValue());
        elm.setAttribute("name",((JComponent)obj).getName());
        return elm;
    }

    protected void serializeClientProperties(XMLSerializationContext context, Element elm, JComponent comp, List<String> propsToSerialize) throws SerializationException {
        // only client properties that are set are written
        for (String propName : propsToSerialize) {
            Object o = comp.getClientProperty(propName);
            if (o != null) {
                elm.addChild(writeCall(context,"putClientProperty", putClientProperty, new Object[]{propName,o}));
            }
        }
    }

    @Override
    protected void serializeProperties(XMLSerializationContext context,Element elm,Object obj) throws SerializationException {
        // Client properties are written before the generic properties in the element.
        serializeClientProperties(context, elm, (JComponent) obj, CLIENT_PROPS);
        super.serializeProperties(context,elm,obj);
    }
    
}
