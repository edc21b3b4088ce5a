/*
 * Collects a component's translatable text as TermDescriptors. It reads String bean properties
 * first, then dynamic properties, then style state texts when the component is a StyleProvider.
 * Properties typed other than String, flagged "not-translatable" or hidden are skipped, as are
 * null or unreadable values. All terms are appended to the caller's list in that order.
 */
package com.garvozo.factorypmi.designer.i18n.search;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.DynamicPropertyProvider;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.vision.api.client.binding.StyleProvider;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.util.List;

import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

public class ComponentPropertyTermFinder implements ComponentTermFinder {
    static final int PROP_BINDING_FLAG = 0x02;

    public void getTermsFor(JComponent component, List<TermDescriptor> results) {
        addFromBasicProperties(results, component);

        addFromDynamicProperties(results, component);

        if (component instanceof StyleProvider) {
            addFromStyles(results, ((StyleProvider) component).getStyles());
        }
    }

    /**
     * Both overloads apply the same test: the type must be exactly String, with no true
     * "not-translatable" flag and not hidden.
     */
    private boolean isValid(PropertyDescriptor pd) {
        Class type = pd.getPropertyType();
        return type != null &&
                type == String.class &&
                !Boolean.TRUE.equals(pd.getValue("not-translatable")) &&
                !pd.isHidden();
    }

    private boolean isValid(DynamicPropertyDescriptor pd) {
        Class type = pd.getPropertyType();
        return type != null &&
                type == String.class &&
                !Boolean.TRUE.equals(pd.getValue("not-translatable")) &&
                !pd.isHidden();
    }

    /**
     * Reads the value through the getter by reflection. Any exception, including a missing read
     * method, yields null, and callers drop that result.
     */
    private TermDescriptor createTermDescriptorFor(JComponent component, PropertyDescriptor pd) {
        try {
            Object val = pd.getReadMethod().invoke(component);
            String value = (String) val;
            return value == null ? null : new TermDescriptor(pd.getDisplayName(), value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the value the dynamic descriptor holds directly, rather than calling a getter on the
     * component.
     */
    private TermDescriptor createTermDescriptorFor(JComponent component, DynamicPropertyDescriptor pd) {
        try {
            Object val = pd.getValue();
            String value = (String) val;
            return value == null ? null : new TermDescriptor(pd.getDisplayName(), value);
        } catch (Exception e) {
            return null;
        }
    }

    protected void addFromBasicProperties(List<TermDescriptor> ret, JComponent component) {
        BeanInfo bi = BeanInfoFactory.getBeanInfo(component.getClass());

        PropertyDescriptor[] properties = bi.getPropertyDescriptors();

        if (properties != null) {
            for (PropertyDescriptor pd : properties) {
                if (isValid(pd)) {
                    TermDescriptor td = createTermDescriptorFor(component, pd);
                    if (td != null) {
                        ret.add(td);
                    }
                }

            }
        }
    }

    protected void addFromDynamicProperties(List<TermDescriptor> ret, JComponent component) {
        if (component instanceof DynamicPropertyProvider) {
            DynamicPropertyDescriptor[] props =
                    ((DynamicPropertyProvider)component).getProperties();

            if (props != null) {
                for (DynamicPropertyDescriptor pd : props) {
                    if (isValid(pd)) {
                        TermDescriptor td = createTermDescriptorFor(component, pd);
                        if (td != null) {
                            ret.add(td);
                        }
                    }
                }
            }
        }
    }

    /**
     * A null dataset, or one without a "text" column (a negative index or an
     * ArrayIndexOutOfBoundsException), adds nothing.
     */
    protected void addFromStyles(List<TermDescriptor> ret, Dataset styleDs) {
        int textNdx = -1;

        try {
            textNdx = styleDs == null ? -1 : styleDs.getColumnIndex("text");
        } catch(ArrayIndexOutOfBoundsException noCol) {
            textNdx = -1;
        }

        if (textNdx < 0) {
            return;
        }

        for (int i = 0; i < styleDs.getRowCount(); i++) {
            String txtVal = (String) styleDs.getValueAt(i, textNdx);

            // Only non-blank texts are kept. For example, row 2 with text "Alarm" becomes term
            // "Style State 2.Text" with value "Alarm".
            if (!StringUtils.isBlank(txtVal)) {
                ret.add(new TermDescriptor(String.format("Style State %d.Text", i), txtVal));
            }
        }
    }
}
