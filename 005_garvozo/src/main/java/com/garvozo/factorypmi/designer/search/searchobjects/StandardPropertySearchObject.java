/*
 * Makes one ordinary bean property of a component searchable and replaceable. The value is read
 * through the property's read method and rendered as text. A replace converts the text to the
 * property's type and writes it through the write method, then marks the component changed.
 * Failures during writing surface as IllegalArgumentException.
 */
package com.garvozo.factorypmi.designer.search.searchobjects;

import com.garvozo.factorypmi.designer.search.CachedComponent;
import com.garvozo.factorypmi.designer.search.WindowLockedException;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.designer.findreplace.SearchObject;

import java.awt.Component;
import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class StandardPropertySearchObject implements SearchObject {
    CachedComponent comp;
    PropertyDescriptor property;

    public StandardPropertySearchObject(CachedComponent comp, PropertyDescriptor property) {
        this.comp = comp;
        this.property = property;
    }

    public Icon getIcon() {
        Component component;
        try {
            component = comp.component();
        } catch (WindowLockedException e) {
            component = null;
        }

        // A locked window or a missing component gives no icon. Otherwise the icon is the 16x16
        // color icon from the component class's bean info.
        if (component == null) {
            return null;
        }

        BeanInfo beaninfo = BeanInfoFactory.getBeanInfo(component.getClass());
        Image image = beaninfo.getIcon(BeanInfo.ICON_COLOR_16x16);
        return(image == null ? null : new ImageIcon(image));
    }

    public String getOwnerName() {
        return comp.getWindowPath()+" - "+comp.getComponentPath()+'.'+property.getName();
    }

    public String getName() {
        return "Property Value";
    }

    public String getText() {
        try {
            Component component = comp.component();
            if (component == null)
                return "";
            Object o = property.getReadMethod().invoke(component);
            // A null value reads as empty text. Any exception while reading also gives empty text.
            return o == null ? "" : TypeUtilities.toString(o);
        } catch (Exception ignored) { }
        return "";
    }

    public void setText(String value) throws IllegalArgumentException {
        Component component;
        try {
            component = comp.component();
        } catch (WindowLockedException e) {
            // A locked window is reported to the caller as an error, while a missing component
            // makes the replace a silent no-op.
            throw new IllegalArgumentException("Unable to set property value.", e);
        }

        if (component == null)
            return;

        Class type = property.getPropertyType();
        try {
            // The text is converted to the declared property type. For example, "true" becomes a
            // Boolean for a boolean property. A ClassCastException from this step produces the
            // "Unable to cast" message.
            Object o = TypeUtilities.coerce(value, type);
            try {
                // Any failure of the setter, including one thrown inside it, produces the generic
                // message. In that case the component is not marked changed.
                property.getWriteMethod().invoke(component, o);
            } catch (Exception e) {
                throw new IllegalArgumentException("Unable to set property value.", e);
            }
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(String.format("Unable to cast \"%s\" as a %s",
                                                            value, type.getSimpleName()), e);
        }
        comp.changed();
    }

    public void locate() {
        comp.locate();
    }
}
