// Stand-in for the host platform: reads and writes the bean properties of objects of one class by
// name (case ignored), converting values to the property's type where it plainly can.
package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.TypeUtilities;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeanHelper {
    private static final Map<Class<?>, BeanHelper> CACHE = new ConcurrentHashMap<>();

    private final Class<?> type;
    private final List<PropertyDescriptor> properties = new ArrayList<>();

    private BeanHelper(Class<?> type) {
        this.type = type;
        try {
            BeanInfo info = Introspector.getBeanInfo(type);
            for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                if (!"class".equals(pd.getName())) {
                    properties.add(pd);
                }
            }
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException("Cannot introspect " + type.getName(), e);
        }
    }

    public static BeanHelper forClass(Class<?> type) {
        return CACHE.computeIfAbsent(type, BeanHelper::new);
    }

    public Class<?> getType() {
        return type;
    }

    /** The readable and writable properties of the class. */
    public List<PropertyDescriptor> findAllProperties() {
        List<PropertyDescriptor> ret = new ArrayList<>();
        for (PropertyDescriptor pd : properties) {
            if (pd.getReadMethod() != null && pd.getWriteMethod() != null) {
                ret.add(pd);
            }
        }
        return ret;
    }

    public PropertyDescriptor findProperty(String name) {
        for (PropertyDescriptor pd : properties) {
            if (pd.getName().equalsIgnoreCase(name)) {
                return pd;
            }
        }
        return null;
    }

    public Object get(Object bean, String name) throws Exception {
        PropertyDescriptor pd = findProperty(name);
        if (pd == null || pd.getReadMethod() == null) {
            throw new IllegalArgumentException("No readable property \"" + name + "\" on " + type.getName());
        }
        return pd.getReadMethod().invoke(bean);
    }

    public void set(Object bean, String name, Object value) throws Exception {
        PropertyDescriptor pd = findProperty(name);
        if (pd == null || pd.getWriteMethod() == null) {
            throw new IllegalArgumentException("No writable property \"" + name + "\" on " + type.getName());
        }
        Method w = pd.getWriteMethod();
        Class<?> t = w.getParameterTypes()[0];
        w.invoke(bean, value == null || TypeUtilities.getWrapperType(t).isInstance(value) ? value : TypeUtilities.coerce(value, t));
    }

    /** Sets the property, logging instead of throwing when it cannot. */
    public void setQuiet(Object bean, String name, Object value, LoggerEx log) {
        try {
            set(bean, name, value);
        } catch (Exception e) {
            if (log != null) {
                log.debug("Unable to set property \"" + name + "\" on " + type.getName(), e);
            }
        }
    }
}
