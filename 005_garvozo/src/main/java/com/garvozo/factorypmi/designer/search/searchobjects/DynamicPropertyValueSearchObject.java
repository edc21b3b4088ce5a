/*
 * Makes the value of one dynamic property on a component searchable and replaceable, looked up by
 * the property's name. The value is read as text through TypeUtilities. A replace converts the
 * text to the property's declared type. A UDTProperty value is instead updated in place from its
 * text form. After a replace the component is marked changed.
 */
package com.garvozo.factorypmi.designer.search.searchobjects;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.DynamicPropertyProvider;
import com.garvozo.factorypmi.application.binding.UDTProperty;
import com.garvozo.factorypmi.designer.search.CachedComponent;
import com.garvozo.factorypmi.designer.search.WindowLockedException;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.designer.findreplace.SearchObject;

import java.awt.Component;
import java.awt.Image;
import java.beans.BeanInfo;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class DynamicPropertyValueSearchObject implements SearchObject {
    CachedComponent comp;
    DynamicPropertyDescriptor property;

    public DynamicPropertyValueSearchObject(CachedComponent comp, DynamicPropertyDescriptor property) {
        this.comp = comp;
        this.property = property;
    }

    public Icon getIcon() {
        try {
            // The icon is the 16x16 color icon from the component class's bean info, or null if
            // there is none or the window is locked.
            Image icon = BeanInfoFactory.getBeanInfo(comp.component().getClass()).getIcon(BeanInfo.ICON_COLOR_16x16);
            return icon == null ? null : new ImageIcon(icon);
        } catch (WindowLockedException e) {
            return null;
        }
    }

    public String getOwnerName() {
        return comp.getWindowPath()+" - "+comp.getComponentPath()+'.'+property.getName();
    }

    public String getName() {
        return "Dynamic Property Value";
    }

    public String getText() {
        Component component;
        try {
            component = comp.component();
        } catch (WindowLockedException e) {
            component = null;
        }
        // A locked window or a missing component gives empty text.
        if (component != null) {
            // The component must implement DynamicPropertyProvider. The current value is fetched
            // by name, so it reflects changes made after the search.
            DynamicPropertyProvider provider = (DynamicPropertyProvider)component;
            return TypeUtilities.toString(provider.getPropertyValue(property.getName()));
        }
        return "";
    }

    public void setText(String value) throws IllegalArgumentException {
        Component component;
        try {
            component = comp.component();
        } catch (WindowLockedException e) {
            component = null;
        }
        // A locked window or a missing component makes a replace a silent no-op.
        if (component != null) {
            DynamicPropertyProvider provider = (DynamicPropertyProvider)component;

            Class type = property.getPropertyType();

            try {
                Object o;
                if (property.getValue() instanceof UDTProperty) {
                    UDTProperty udt = (UDTProperty)property.getValue();
                    // A UDT value is changed in place and then set back as the same object, not
                    // converted from the text.
                    udt.updateFromToString(value);
                    o = udt;
                } else {
                    // Any other value is converted to the descriptor's declared type. For example,
                    // "12" becomes an Integer for an Integer property.
                    o = TypeUtilities.coerce(value, type);
                }
                provider.setPropertyValue(property.getName(), o);
            } catch (ClassCastException e) {
                throw new IllegalArgumentException(String.format("Unable to cast \"%s\" as a %s",
                                                                value, type.getSimpleName()), e);
            }
            comp.changed();
        }
    }

    public void locate() {
        comp.locate();
    }
}
