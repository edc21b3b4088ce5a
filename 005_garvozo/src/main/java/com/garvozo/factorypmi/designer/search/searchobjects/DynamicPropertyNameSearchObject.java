/*
 * Makes the name of one dynamic property on a component searchable and replaceable. On rename, the
 * new name is checked against the names already present, the property is renamed through the
 * customizer, and the descriptor is re-keyed in the provider's map. Any returned binding adapter
 * is then attached under the new name, and a property change is fired for that name.
 */
package com.garvozo.factorypmi.designer.search.searchobjects;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.InteractionController;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.factorypmi.designer.search.CachedComponent;
import com.garvozo.factorypmi.designer.search.WindowLockedException;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.vision.api.client.binding.MutableDynamicPropertyProvider;

import java.awt.Component;
import java.awt.Image;
import java.beans.BeanInfo;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class DynamicPropertyNameSearchObject implements SearchObject {
    CachedComponent comp;
    DynamicPropertyDescriptor property;

    public DynamicPropertyNameSearchObject(CachedComponent comp, DynamicPropertyDescriptor property) {
        this.comp = comp;
        this.property = property;
    }

    public Icon getIcon() {
        try {
            Component c = comp.component();
            // The icon is the 16x16 color icon from the component class's bean info. It may be
            // null when the bean info gives none.
            Image icon = BeanInfoFactory.getBeanInfo(c.getClass()).getIcon(BeanInfo.ICON_COLOR_16x16);
            return icon == null ? null : new ImageIcon(icon);
        } catch (WindowLockedException e) {
            return null;
        }
    }

    public String getOwnerName() {
        return comp.getWindowPath()+" - "+comp.getComponentPath()+'.'+property.getName();
    }

    public String getName() {
        return "Dynamic Property Name";
    }

    public String getText() {
        return property.getName();
    }

    public void setText(String newName) throws IllegalArgumentException {
        String oldName = property.getName();
        // Replacing a name with itself does nothing, so it causes no change event and does not
        // mark the component changed.
        if (oldName.equals(newName))
            return;

        Component component;
        try {
            component = comp.component();
        } catch (WindowLockedException e) {
            component = null;
        }
        if (component == null)
            return;
        // The component must implement MutableDynamicPropertyProvider; otherwise the cast throws
        // ClassCastException.
        MutableDynamicPropertyProvider provider = (MutableDynamicPropertyProvider)component;


        // Check new name
        DynamicPropertyDescriptor[] existing = provider.getProperties();
        Set<String> collisions = new HashSet<String>();
        // The set holds every current name, including the old one, and is passed to the
        // customizer's check of the new name.
        for (DynamicPropertyDescriptor dpd : existing)
            collisions.add(dpd.getName());
        DynamicPropertyProviderCustomizer.checkDynamicPropertyName(provider, newName, collisions);

        // We should be good now - set the new name
        PropertyAdapter adapter = DynamicPropertyProviderCustomizer.renameProperty(component, oldName, newName);
        // The map is keyed by name, so the descriptor is removed under the old name before it is
        // renamed, and then added back under the new name.
        TreeMap<String,DynamicPropertyDescriptor> props = provider.getDynamicProps();
        props.remove(oldName);
        property.setName(newName);
        property.setDisplayName(newName);
        props.put(newName, property);
        InteractionController ic = DynamicPropertyUtil.getInteractionController(component);
        // The adapter is attached only when both the interaction controller and the adapter
        // returned by the rename exist.
        if (ic != null && adapter != null)
            ic.setPropertyAdapter(component, newName, adapter);
        // The event uses null as the old value and the property's current value as the new value,
        // under the new name.
        DynamicPropertyUtil.firePropertyChange((JComponent)provider, newName, null, property.getValue());
        comp.changed();
    }

    public void locate() {
        comp.locate();
    }
}
