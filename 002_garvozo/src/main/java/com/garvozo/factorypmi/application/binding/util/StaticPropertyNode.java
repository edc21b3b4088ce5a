package com.garvozo.factorypmi.application.binding.util;

import com.garvozo.factorypmi.application.binding.BindingRoot;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.beans.FeatureDescriptor;
import java.beans.PropertyDescriptor;

import javax.swing.JComponent;

/**
 * Binds to one JavaBean property of one component, reading and writing it through the descriptor's
 * read and write methods by reflection.
 */
public class StaticPropertyNode implements PropertyNode {

    PropertyDescriptor property;
    JComponent parent;

    public StaticPropertyNode(PropertyDescriptor p, JComponent parent) {
        this.property = p;
        this.parent = parent;
    }


    /**
     * Nodes match only on the same component instance (identity, not equals) and an equal
     * descriptor; hashCode is not overridden to agree with this.
     */
    public boolean equals(Object o) {
        if(o instanceof StaticPropertyNode) {
            StaticPropertyNode other = (StaticPropertyNode)o;
            return parent == other.parent && property.equals(other.property);
        } else {
            return false;
        }
    }

    public JComponent getParent() {
        return this.parent;
    }

    public FeatureDescriptor getProperty() {
        return property;
    }

    public Class<?> getType() {
        return property.getPropertyType();
    }

    public QualifiedValue getQValue() {
        // Any reflection failure, including a property with no read method, comes back as an
        // unchecked RuntimeException wrapping the cause.
        try { Object value = property.getReadMethod().invoke(parent); return new BasicQualifiedValue(value, OverlayUtility.getQuality(parent, property.getName())); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Sets the value of the property for this node.
     * If the value we're given is not of the proper type (per the
     * PropertyNode's expectation), we try to coerce it.  This probably
     * won't work in all cases, but should work in most.
     *
     * @param value the new value
     * @throws Exception if there is a problem invoking the setter
     *                   for the property
     */
    public void setValue(Object value) throws Exception {

        // Null skips coercion and goes straight to the setter, so a primitive-typed property will
        // make the invoke fail.
        if (value != null) {
            Class<?> type = getType();
            // Exact class check: a subclass value is still coerced, and a boxed value for a
            // primitive type never matches, so it is always coerced.
            if (value.getClass() != type) {
                value = TypeUtilities.coerce(value, type);
            }
        }

        property.getWriteMethod().invoke(parent, value);
    }

    public String toString() {
        return property.getDisplayName();
    }

    public String getPath() {
        // Returns null when the component is not yet inside a BindingRoot, since no window path
        // exists then.
        BindingRoot window = (BindingRoot)IgnitionSwingUtilities.getAncestorOfClass(BindingRoot.class, parent);
        if(window == null) { return null; }
        // For example a window path "Root Container.Label" and property "text" give "Root
        // Container.Label.text".
        return window.getPathForComponent(parent) + "." + property.getName();
    }
}
