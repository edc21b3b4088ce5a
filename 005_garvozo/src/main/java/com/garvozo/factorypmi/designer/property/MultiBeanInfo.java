/*
 * Builds a single BeanInfo for one or more selected beans. Its properties are those every bean
 * shares, and its customizers are those every Vision bean offers. It also supplies static helpers
 * that read and write one property on one bean. The constructors fetch each bean's BeanInfo from
 * BeanInfoFactory; initDescriptor then intersects the customizer lists and initProperties
 * intersects the property lists through propsEqual. getBeanValue and setBeanValue re-resolve
 * accessors on the bean's own class and report failures through ErrorUtil. setBeanValue can push a
 * StaticValueSetUndoAction onto the UndoManager, whose undo and redo call setBeanValue again
 * without recording.
 */
package com.garvozo.factorypmi.designer.property;

import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.DynamicPropertyProvider;
import com.garvozo.factorypmi.application.binding.util.DynamicPropertyUtil;
import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.factorypmi.designer.workspace.LayoutManipulator;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;
import com.garvozo.vision.api.designer.beans.VisionBeanDescriptor;

import java.awt.Component;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.beans.BeanInfo;
import java.beans.FeatureDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JComponent;

public class MultiBeanInfo extends SimpleBeanInfo {
    /**
     * Carries the intersected customizers under "customizerDescriptorArray"; left null by the
     * array constructor.
     */
    VisionBeanDescriptor descriptor;
    /**
     * Shared properties in the first bean's order; may mix PropertyDescriptor and
     * DynamicPropertyDescriptor entries.
     */
    FeatureDescriptor[] props;

    /**
     * Each element's runtime class picks its BeanInfo, and an element with none aborts
     * construction with a NullPointerException naming it. An empty list fails in initProperties,
     * which reads element 0.
     */
    public MultiBeanInfo(List beans) {
        ArrayList<BeanInfo> beanInfos = new ArrayList<BeanInfo>(beans.size());

        for (int i = 0; i < beans.size(); i++) {
            BeanInfo bi = BeanInfoFactory.getBeanInfo(beans.get(i).getClass());

            if (bi == null) {
                throw new NullPointerException("No BeanInfo for: " + beans.get(i));
            } else {
                beanInfos.add(bi);
            }
        }
        // Both steps need the BeanInfo list in the same order as the beans, so that index i pairs
        // a bean with its own BeanInfo.
        initDescriptor(beanInfos);
        initProperties(beanInfos, beans);
    }

    /**
     * Single-bean form of the list constructor, so the result holds that bean's own properties and
     * customizers unfiltered.
     */
    public MultiBeanInfo(Object bean) {
        ArrayList<BeanInfo> beanInfos = new ArrayList<BeanInfo>(1);
        ArrayList<Object> beans = new ArrayList<Object>(1);

        beans.add(bean);
        BeanInfo bi = BeanInfoFactory.getBeanInfo(bean.getClass());

        if (bi == null) {
            throw new NullPointerException("No BeanInfo for: " + bean);
        } else {
            beanInfos.add(bi);
        }
        initDescriptor(beanInfos);
        initProperties(beanInfos, beans);
    }

    /**
     * Build from an array of props.
     *
     * @param props The array of props to use as the this BeanInfo's props. Order matters.
     */
    public MultiBeanInfo(PropertyDescriptor[] props) {
        // No BeanInfo lookup happens here, so getBeanDescriptor returns null for an instance built
        // this way.
        this.props = props;
    }

    public boolean equals(Object o) {
        if (!(o instanceof MultiBeanInfo)) {
            return false;
        }
        if (o == this) {
            return true;
        }

        MultiBeanInfo other = (MultiBeanInfo) o;

        // Equality depends only on the property arrays, compared element by element and in order
        // with each descriptor's own equals; the bean descriptor is ignored.
        return Arrays.equals(props, other.props);
    }

    /**
     * Beans whose descriptor is not a VisionBeanDescriptor add no list and do not restrict the
     * result. A single Vision bean without customizers stops the scan, leaves intersection null
     * and so leaves the array value unset. A selection with no Vision beans leaves it unset too.
     */
    private void initDescriptor(List<BeanInfo> beanInfos) {
        List<CustomizerDescriptor> intersection = null;
        List<List<CustomizerDescriptor>> allCustomizers = new ArrayList<List<CustomizerDescriptor>>();

        // find an array of customizerDescriptors for each bean
        boolean foundCompNoCust = false;
        for (int i = 0; i < beanInfos.size(); i++) {
            if (beanInfos.get(i).getBeanDescriptor() instanceof VisionBeanDescriptor) {
                if (!((VisionBeanDescriptor) beanInfos.get(i).getBeanDescriptor()).hasCustomizerDescriptors()
                ) {
                    foundCompNoCust = true;
                    break;
                } else {
                    allCustomizers.add(((VisionBeanDescriptor) beanInfos.get(i).getBeanDescriptor()).getCustomizerDescriptors());
                }
            }
        }

        if (!foundCompNoCust) {
            if (allCustomizers.size() == 1) {
                intersection = allCustomizers.get(0);
            }
            else if (allCustomizers.size() > 1) {
                // Starts from the first list and keeps only descriptors that equal, by their
                // equals, one in each later list; lists {A,B,C} and {B,C,D} give {B,C}.
                intersection = allCustomizers.get(0);
                for (int i = 1; i < allCustomizers.size(); i++) {
                    intersection.retainAll(allCustomizers.get(i));
                }
            }
        }

        // The descriptor names Object rather than any bean's class; only its customizer value
        // carries information from the beans.
        descriptor = new VisionBeanDescriptor(Object.class);

        if (intersection != null) {
            descriptor.setValue("customizerDescriptorArray", intersection.toArray(new CustomizerDescriptor[0]));
        }
    }

    /**
     * Starts from the first bean's full property list and removes whatever a later bean lacks, so
     * order follows the first bean: {text, font, x} against {font, text} yields {text, font}.
     */
    private void initProperties(List<BeanInfo> beanInfos, List beans) {
        ArrayList<FeatureDescriptor> properties = getProps(beanInfos.get(0), beans.get(0));

        for (int i = 1; i < beanInfos.size(); i++) {
            intersectProps(properties, getProps(beanInfos.get(i), beans.get(i)));
        }
        properties.trimToSize();
        props = properties.toArray(new FeatureDescriptor[properties.size()]);
    }

    /**
     * Static BeanInfo properties come first, then, for a DynamicPropertyProvider, the instance's
     * own dynamic properties, so two beans of one class can still differ.
     */
    private ArrayList<FeatureDescriptor> getProps(BeanInfo bi, Object bean) {
        ArrayList<FeatureDescriptor> props = new ArrayList<FeatureDescriptor>(Arrays.asList(bi.getPropertyDescriptors()));
        if (bean instanceof DynamicPropertyProvider) {
            props.addAll(Arrays.asList(((DynamicPropertyProvider) bean).getProperties()));
        }
        return props;
    }

    /**
     * Removes through the list iterator, which keeps iteration valid while a shrinks; b is only
     * read. Cost grows with the product of the two sizes.
     */
    private void intersectProps(List a, List b) {
        for (ListIterator iter = a.listIterator(); iter.hasNext();) {
            FeatureDescriptor pdA = (FeatureDescriptor) iter.next();

            if (!containsProp(b, pdA)) {
                iter.remove();
            }
        }
    }

    private boolean containsProp(List a, FeatureDescriptor pd) {
        for (Iterator iter = a.iterator(); iter.hasNext();) {
            FeatureDescriptor pdA = (FeatureDescriptor) iter.next();

            if (propsEqual(pd, pdA)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Two PropertyDescriptors match when their names agree and both their read and their write
     * methods have the same signature. Two DynamicPropertyDescriptors match on name and property
     * type. A mixed pair, or any other descriptor kind, never matches.
     */
    public static boolean propsEqual(FeatureDescriptor fda, FeatureDescriptor fdb) {
        if ((fda instanceof PropertyDescriptor) && (fdb instanceof PropertyDescriptor)) {
            PropertyDescriptor pda = (PropertyDescriptor) fda;
            PropertyDescriptor pdb = (PropertyDescriptor) fdb;

            Method getA = pda.getReadMethod();
            Method setA = pda.getWriteMethod();
            Method getB = pdb.getReadMethod();
            Method setB = pdb.getWriteMethod();

            return (
                    methsEqual(getA, getB)
                    && methsEqual(setA, setB)
                    && pda.getName().equals(pdb.getName())
            );
        } else if ((fda instanceof DynamicPropertyDescriptor) && (fdb instanceof DynamicPropertyDescriptor)) {
            DynamicPropertyDescriptor pda = (DynamicPropertyDescriptor) fda;
            DynamicPropertyDescriptor pdb = (DynamicPropertyDescriptor) fdb;
            return pda.getName().equals(pdb.getName()) && pda.getPropertyType().equals(pdb.getPropertyType());
        }
        return false;
    }

    /**
     * Compares signatures, not identity: the name, the parameter classes by reference and the
     * return type must agree, while the declaring class is ignored. So setText(String) on two
     * unrelated component classes counts as equal. Two nulls match, meaning both properties lack
     * that accessor; one null does not.
     */
    private static boolean methsEqual(Method a, Method b) {
        if (a == null && b == null) {
            return true;
        }

        if (a == null || b == null) {
            return false;
        } else {
            if (a.getName().equals(b.getName())) {
                Class[] params1 = a.getParameterTypes();
                Class[] params2 = b.getParameterTypes();

                if (params1.length == params2.length) {
                    for (int i = 0; i < params1.length; i++) {
                        if (params1[i] != params2[i]) {
                            return false;
                        }
                    }
                    return a.getReturnType() == b.getReturnType();
                }
            }
            return false;
        }
    }

    public VisionBeanDescriptor getBeanDescriptor() {
        return descriptor;
    }

    public FeatureDescriptor[] getFeatureDescriptors() {
        return props;
    }

    /**
     * Returns the current value, or null when the getter is missing, takes parameters or throws;
     * those failures are shown to the user through ErrorUtil rather than propagated. Any
     * descriptor other than a PropertyDescriptor is cast to DynamicPropertyDescriptor.
     */
    public static Object getBeanValue(Object bean, FeatureDescriptor fd) {
        Object value = null;

        if (fd instanceof PropertyDescriptor) {
            // In a multi-selection the descriptor may come from another bean's BeanInfo, so the
            // getter is resolved on this bean's class. That lookup can throw a RuntimeException,
            // which is not caught here.
            Method getter = getReadMethod(bean, (PropertyDescriptor) fd);

            if (getter != null) {
                if (getter.getParameterTypes().length > 0) {
                    ErrorUtil.showError("Error getting value. " + getter.getName() + " shouldn't accept parameters.");
                } else {
                    try {
                        value = getter.invoke(bean);
                    } catch (Exception ex) {
                        String beanName = "null";

                        if ((bean != null) && (bean instanceof Component)) {
                            beanName = ((Component) bean).getName();
                        }

                        if (ex instanceof InvocationTargetException) {
                            // Unwraps the exception the getter itself threw, so that its message,
                            // not the reflection wrapper's, is shown.
                            Throwable actualEx = ((InvocationTargetException) ex).getTargetException();
                            ErrorUtil.showError("<HTML>Error getting component property <code>"
                                    + beanName + "." + fd.getName()
                                    + "</code><BR>Message:<BR>&nbsp;&nbsp;" + actualEx.getMessage(), actualEx);
                        } else {
                            ErrorUtil.showError("<HTML>Error setting component property <BR><code>"
                                    + beanName + "." + fd.getName(), ex);
                        }
                    }
                }
            }
        }
        else {
            // now it's a dynamic property
            value = ((DynamicPropertyDescriptor) fd).getValue();
        }

        return value;
    }

    /**
     * A setter declared on any class other than the bean's exact runtime class, including one
     * inherited from a superclass, triggers a lookup in the bean's own BeanInfo by property name
     * and type. The first match's setter is used, and it may be null. No match throws a
     * RuntimeException.
     */
    private static Method getWriteMethod(Object bean, PropertyDescriptor pd) {
        Method setter = pd.getWriteMethod();

        if ((setter != null) && (bean.getClass() != setter.getDeclaringClass())) {
            BeanInfo realBI = BeanInfoFactory.getBeanInfo(bean.getClass());
            PropertyDescriptor[] props = realBI.getPropertyDescriptors();
            boolean found = false;

            for (PropertyDescriptor prop : props) {
                if ((prop.getName().equals(pd.getName())) &&
                        (prop.getPropertyType().equals(pd.getPropertyType()))) {
                    found = true;
                    setter = prop.getWriteMethod();
                    break;
                }
            }

            if (!found) {
                throw new RuntimeException("Property " + pd.getName() + " not found on selected component.");
            }
            return setter;
        } else {
            return setter;
        }
    }

    /**
     * Getter counterpart of getWriteMethod with the same lookup and failure rules; its message
     * also includes the bean.
     */
    private static Method getReadMethod(Object bean, PropertyDescriptor pd) {
        Method reader = pd.getReadMethod();

        if ((reader != null) && (bean.getClass() != reader.getDeclaringClass())) {
            BeanInfo realBI = BeanInfoFactory.getBeanInfo(bean.getClass());
            PropertyDescriptor[] props = realBI.getPropertyDescriptors();
            boolean found = false;

            for (PropertyDescriptor prop : props) {
                if ((prop.getName().equals(pd.getName())) &&
                        (prop.getPropertyType().equals(pd.getPropertyType()))) {
                    found = true;
                    reader = prop.getReadMethod();
                    break;
                }
            }

            if (!found) {
                throw new RuntimeException("Property " + pd.getName() + " not found on selected component: " + bean);
            }
            return reader;
        } else {
            return reader;
        }
    }

    /**
     * Writes value through the bean's own setter or, for a dynamic descriptor, through the bean's
     * DynamicPropertyProvider. A null descriptor is ignored, and a null bean only logs to stderr.
     * When addUndo is set, the old value is read first, before anything changes, so the undo entry
     * can restore it.
     */
    public static void setBeanValue(Object bean, Object value, FeatureDescriptor fd, boolean addUndo) {
        if (fd == null) {
            return;
        }
        if (bean == null) {
            System.err.println("Attempting to set " + fd.getName() + "=" + value + " on null component.");
            return;
        }
        Object oldValue = null;
        if (addUndo) {
            oldValue = getBeanValue(bean, fd);
        }
        if (fd instanceof PropertyDescriptor) {
            Method setter = getWriteMethod(bean, (PropertyDescriptor) fd);

            // A read-only property returns here, before any undo entry is recorded.
            if (setter == null) {
                return;
            }
            if (bean instanceof JComponent) {
                JComponent comp = (JComponent) bean;
                // A font change also stores the font size relative to the component's preferred
                // bounds in its layout constraints. Size 12 on a 120 x 24 bound gives ratios 0.1
                // and 0.5, and a zero dimension gives 0 instead of a division by zero.
                if ("font".equals(fd.getName())) {
                    if (value instanceof Font) {
                        LayoutManipulator.validateRoot(comp);
                        Rectangle2D bounds = FPMILayout.getPreferredBounds(comp);
                        double width = bounds.getWidth();
                        double height = bounds.getHeight();
                        float size = ((Font) value).getSize();
                        Float newFontRatioX = (width == 0) ? new Float(0) : new Float(size / width);
                        Float newFontRatioY = (height == 0) ? new Float(0) : new Float(size / height);
                        FPMILayout.getLayoutConstraints(comp).setFontRatioX(newFontRatioX);
                        FPMILayout.getLayoutConstraints(comp).setFontRatioY(newFontRatioY);
                    }
                }
            }

            try {
                // A setter exception is shown to the user and not rethrown, so execution continues
                // to the undo step.
                setter.invoke(bean, value);
            } catch (Exception ex) {
                String beanName = "?";

                if (bean instanceof JComponent) {
                    beanName = ((JComponent) bean).getName();
                }

                if (ex instanceof InvocationTargetException) {
                    Throwable actualEx = ((InvocationTargetException) ex).getTargetException();
                    ErrorUtil.showError("<HTML>Error setting component property. Trying:<BR>&nbsp;&nbsp;<code>"
                            + beanName + "." + fd.getName() + " = " + value
                            + "</code><BR>Message:<BR>&nbsp;&nbsp;" + actualEx.getMessage(), actualEx);
                } else {
                    ErrorUtil.showError("<HTML>Error setting component property. Trying:<BR><code>"
                            + beanName + "." + fd.getName() + " = " + value, ex);
                }
            }
        } else if (fd instanceof DynamicPropertyDescriptor) {
            // A dynamic descriptor on a bean that is not a provider is skipped without any
            // message.
            if (bean instanceof DynamicPropertyProvider) {
                DynamicPropertyDescriptor dpd = (DynamicPropertyDescriptor) fd;
                ((DynamicPropertyProvider) bean).setPropertyValue(dpd.getName(),
                        value);
            }
        }
        // Undo is recorded only for JComponents, since the undo action holds a JComponent.
        if ((bean instanceof JComponent) && addUndo) {
            StaticValueSetUndoAction undoAction = new StaticValueSetUndoAction((JComponent) bean, oldValue, value, fd);
            UndoManager.getInstance().add(undoAction);
        }
    }

    /**
     * Undo entry for one property write, holding the component, both values and the descriptor.
     */
    public static class StaticValueSetUndoAction implements UndoManager.UndoAction {
        JComponent component;
        Object oldValue;
        Object newValue;
        FeatureDescriptor fd;

        public StaticValueSetUndoAction(JComponent component, Object oldValue, Object newValue,
                                        FeatureDescriptor fd) {
            this.component = component;
            this.oldValue = oldValue;
            this.newValue = newValue;
            this.fd = fd;
        }

        /**
         * The label uses the property type's simple name, for example "Set Color Property" for a
         * Color property.
         */
        public String getDescription() {
            return "Set " + getValueClass().getSimpleName() + " Property";
        }

        public boolean undo() {
            // Passes addUndo false so that replaying a change does not push another undo entry,
            // then fires cancel-editing from false to true on the component.
            setBeanValue(component, oldValue, fd, false);
            DynamicPropertyUtil.firePropertyChange(component, "cancel-editing", false, true);

            return true;
        }

        public boolean execute() {
            // Redo path: reapplies the new value under the same rules as undo.
            setBeanValue(component, newValue, fd, false);
            DynamicPropertyUtil.firePropertyChange(component, "cancel-editing", false, true);

            return true;
        }

        /**
         * Any descriptor other than a PropertyDescriptor is treated as a
         * DynamicPropertyDescriptor.
         */
        private Class getValueClass() {
            if (fd instanceof PropertyDescriptor) {
                return ((PropertyDescriptor) fd).getPropertyType();
            }
            return ((DynamicPropertyDescriptor) fd).getPropertyType();
        }

        public boolean isGroupSequenceIndependent() {
            return false;
        }
    }

}
