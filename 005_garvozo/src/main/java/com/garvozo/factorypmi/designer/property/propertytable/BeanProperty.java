/*
 * Adapts one bean feature descriptor, shared by a list of selected components, into a JIDE grid
 * Property row. The constructor copies name, type, category and the expert, hidden and preferred
 * flags from the descriptor and builds an HTML description. Reads such as getValue, isBound and
 * isStyleDriven look only at the first component, while setValue writes to every component.
 * getFlags packs binding, dynamic and style state into the bit mask PropertyTableModel uses to
 * pick a cell style, and cell editors and renderers come from static per-type maps for Font or
 * else from the shared pair passed in.
 */
package com.garvozo.factorypmi.designer.property.propertytable;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.StyleListener;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.designer.model.VisionDesignerImpl;
import com.garvozo.factorypmi.designer.property.MultiBeanInfo;
import com.garvozo.ignition.common.beans.DescriptorComparator;
import com.garvozo.ignition.designer.gui.table.ArbitraryEditorTableCellRenderer;
import com.garvozo.vision.api.client.binding.StyleProvider;
import com.jidesoft.comparator.ObjectComparatorManager;
import com.jidesoft.grid.Property;

import java.awt.Font;
import java.beans.FeatureDescriptor;
import java.beans.PropertyDescriptor;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.CellEditor;
import javax.swing.JComponent;
import javax.swing.table.TableCellRenderer;

public class BeanProperty extends Property {

    /**
     * Per-type editors, consulted only when the descriptor names no custom editor class; the
     * static block registers only Font.
     */
    private static Map<Class, CellEditor> plainEditors = new HashMap<Class, CellEditor>();
    private static Map<Class, TableCellRenderer> plainRenderers = new HashMap<Class, TableCellRenderer>();

    static {
        plainEditors.put(Font.class, new SimpleFontCellEditor());
        plainRenderers.put(Font.class, new ArbitraryEditorTableCellRenderer(new SimpleFontCellEditor()));

        // Makes JIDE comparisons of BeanProperty rows go through their feature descriptors via
        // DescriptorComparator.
        ObjectComparatorManager.registerComparator(BeanProperty.class, new Comparator<BeanProperty>() {
            DescriptorComparator delegate = new DescriptorComparator();
            // compare in terms of the feature descriptors
            public int compare(BeanProperty o1, BeanProperty o2) {
                FeatureDescriptor f1 = o1.getFeatureDescriptor();
                FeatureDescriptor f2 = o2.getFeatureDescriptor();
                return delegate.compare(f1, f2);
            }
        });
    }

    VisionDesignerImpl fpmi;
    List<JComponent> components;
    FeatureDescriptor fd;
    PropertyValueEditor sharedEditor;
    PropertyValueEditor sharedRenderer;

    public Class<?> getType() {
        return super.getType();
    }


    /**
     * components must hold at least one element, because the single-value reads call
     * components.get(0); the category is the descriptor's "prop.category" attribute cast to
     * String.
     */
    public BeanProperty(VisionDesignerImpl fpmi, List<JComponent> components, FeatureDescriptor fd, PropertyValueEditor sharedEditor, PropertyValueEditor sharedRenderer) {
        // TODO: display name OR name?
        super(fd.getDisplayName(), null, BindUtilities.getPropertyType(fd), (String) fd.getValue("prop.category"));
        setDescription(createDescription(fd));
        setExpert(fd.isExpert());
        setHidden(fd.isHidden());
        setPreferred(fd.isPreferred());
        this.fpmi = fpmi;
        this.components = components;
        this.fd = fd;
        this.sharedEditor = sharedEditor;
        this.sharedRenderer = sharedRenderer;
    }

    public String toString() {
        return getName();
    }

    private String createDescription(FeatureDescriptor prop) {

        // For short description "Text", type String and name "text" this yields Text<BR>Property
        // Type: <code>String</code><BR>Property Scripting Name: "<code>text</code>"; a null or
        // empty short description drops the first part and its <BR>.
        StringBuilder sb = new StringBuilder();
        String shortDesc = prop.getShortDescription();
        if (shortDesc != null && shortDesc.length() > 0) {
            sb.append(shortDesc);
            sb.append("<BR>");
        }
        sb.append("Property Type: <code>");
        Class propType = BindUtilities.getPropertyType(prop);
        // "?" is printed when BindUtilities yields no type for the descriptor.
        sb.append(propType == null ? "?" : propType.getSimpleName());
        sb.append("</code><BR>");

        sb.append("Property Scripting Name: \"<code>");
        sb.append(prop.getName());
        sb.append("</code>\"");

        return sb.toString();
    }

    public boolean isCustomEditor() {
        // Only a PropertyDescriptor can carry an editor class, so every other FeatureDescriptor
        // kind counts as having no custom editor.
        if (fd instanceof PropertyDescriptor) {
            return ((PropertyDescriptor) fd).getPropertyEditorClass() != null;
        } else {
            return false;
        }
    }

    public Class getCustomEditorClass() {
        if (fd instanceof PropertyDescriptor) {
            return ((PropertyDescriptor) fd).getPropertyEditorClass();
        }
        return null;
    }

    public FeatureDescriptor getFeatureDescriptor() {
        return fd;
    }

    public int getFlags() {
        // Example: a bound, dynamic property gives 2 | 1 = 3, which PropertyTableModel maps to its
        // blue, bold style with the link icon.
        int flags = 0;
        if (isBound()) flags |= PropertyTableModel.PROP_BINDING_FLAG;
        if (isDynamic()) flags |= PropertyTableModel.DYNAMIC_FLAG;
        if (isStyleDriven()) flags |= PropertyTableModel.STYLES_FLAG;
        return flags;
    }

    public boolean isBound() {
        JComponent obj = components.get(0);
        return BindUtilities.isBound(obj, fd.getName());
    }

    public boolean isStyleDriven() {
        JComponent obj = components.get(0);
        if (obj instanceof StyleProvider) {
            Set<String> drivenProps = StyleListener.getDrivenProperties((StyleProvider) obj);
            // The property name is lower-cased before the lookup, so the driven set must hold
            // lower-case names to match.
            return drivenProps.contains(fd.getName().toLowerCase());
        } else {
            return false;
        }
    }

    public boolean isDynamic() {
        return (Object) fd instanceof DynamicPropertyDescriptor;
    }

    public Object getValue() {
        return MultiBeanInfo.getBeanValue(components.get(0), fd);
    }

    public boolean hasValue() {
        // TODO: determine if the bean getter throws a non-existing property exception
        return true;
    }

    public void setValue(Object val) {
        // Writes go to every selected component, while getValue reads only the first, so a mixed
        // selection shows the first component's value.
        for (JComponent c : components) {
            MultiBeanInfo.setBeanValue(c, val, fd, true);
        }
    }

    public CellEditor getCellEditor() {
        // A descriptor with a custom editor class always gets sharedEditor, even for Font; any
        // type missing from the map also falls back to sharedEditor.
        if (!isCustomEditor() && plainEditors.containsKey(getType())) {
            return plainEditors.get(getType());
        } else {
            return sharedEditor;
        }
    }

    public TableCellRenderer getTableCellRenderer() {
        if (!isCustomEditor() && plainRenderers.containsKey(getType())) {
            return plainRenderers.get(getType());
        } else {
            return sharedRenderer;
        }
    }

    public List<JComponent> getComponents() {
        // Callers get a read-only view; changes made to the underlying list still show through it.
        return Collections.unmodifiableList(components);
    }
}
