/*
 * Base XML delegate for Swing components. Each component first gets a "comm" child holding its
 * preferred size, layout bounds, name and layout constraints. Then come any set client properties
 * from a fixed list, and then the parent's generic bean-property pass. The name, preferredSize and
 * bounds properties are excluded from that generic pass, since the comm block already carries
 * them. Subclasses reuse the typed parameter arrays below when writing their own setter calls.
 */
package com.garvozo.factorypmi.designer.xmlserialization;

import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.factorypmi.application.components.util.FPMI_LC;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.DefaultObjectSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.border.Border;

public class DefaultComponentDelegate extends DefaultObjectSerializationDelegate {

    /**
     * Parameter-type arrays passed to writeCall so each written call names its setter signature.
     * putClientProperty takes two Object arguments.
     */
    protected Class[] putClientProperty = {Object.class,Object.class};
    protected Class[] bool = {boolean.class};
    protected Class[] integer = {int.class};
    protected Class[] string = {String.class};
    protected Class[] treeMap = {TreeMap.class};
    protected Class[] dim = {Dimension.class};
    protected Class[] rect = {Rectangle.class};
    protected Class[] rect2d = {Rectangle2D.class};
    protected Class[] dataSet = {Dataset.class};
    protected Class[] color = {Color.class};
    protected Class[] border = {Border.class};
    protected Class[] cursor = {Cursor.class};
    /**
     * Bean property names that isTransient skips. The set is protected and mutable, so subclasses
     * can add more names.
     */
    protected Set<String> ignore;

    public DefaultComponentDelegate() {
        // Components serialize under the element name "c".
        elementName = "c";
        ignore = new HashSet<String>();
        ignore.add("name");
        ignore.add("preferredSize");
        ignore.add("bounds");
    }

    protected Element serializeComponentCommons(XMLSerializationContext context, JComponent comp) throws SerializationException {
        // Despite its name, dim holds the preferred size as a Point2D from FPMILayout, not a
        // Dimension.
        Point2D dim = FPMILayout._getPrefSize(comp);
        Rectangle2D bounds = FPMILayout.getBounds(comp);
        FPMI_LC lc = FPMILayout.getLayoutConstraints(comp);

        Element elm = new Element(null,elementName,"comm",null);

        elm.addChild(context.serialize(dim));
        elm.addChild(context.serialize(bounds));
        elm.addChild(context.serialize(comp.getName()));
        elm.addChild(context.serialize(lc));

        return elm;
    }

    /**
     * Default client-property keys. The container and shape delegates use their own lists.
     */
    private static final List<String> CLIENT_PROPS = Arrays.asList("vision.custom.functions", "v.lck", "v.sec", "v.per", "v.trn");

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
    protected boolean isTransient(PropertyDescriptor pd) {
        // A property is skipped when the parent already treats it as transient, or when its name
        // is in ignore.
        return super.isTransient(pd) || ignore.contains(pd.getName());
    }

    @Override
    protected void serializeProperties(XMLSerializationContext context,Element elm, Object obj) throws SerializationException {
        // The commons block and client properties are added before the generic properties, so they
        // come first in the element.
        elm.addChild(serializeComponentCommons(context,(JComponent) obj));
        serializeClientProperties(context, elm, (JComponent) obj, CLIENT_PROPS);
        super.serializeProperties(context,elm,obj);
    }
}
