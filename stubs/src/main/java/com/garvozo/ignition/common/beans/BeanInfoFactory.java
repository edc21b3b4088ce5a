// Stand-in for the host platform: bean info factory (common.beans). Finds a class's explicit bean
// info (named <Class>BeanInfo, beside the class or in a registered search package), else
// introspects the class; results are cached per class.
package com.garvozo.ignition.common.beans;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class BeanInfoFactory {

    private static final List<String> searchPath = new CopyOnWriteArrayList<>();
    private static final Map<Class<?>, BeanInfo> cache = new ConcurrentHashMap<>();

    /**
     * Adds a package to look for bean infos in (as a designer module does at startup).
     */
    public static void addSearchPath(String packageName) {
        if (!searchPath.contains(packageName)) {
            searchPath.add(packageName);
            cache.clear();
        }
    }

    /**
     * The bean info of the class; null when the class can't be introspected.
     */
    public static BeanInfo getBeanInfo(Class<?> beanClass) {
        BeanInfo info = cache.get(beanClass);
        if (info == null) {
            info = findExplicit(beanClass);
            if (info == null) {
                try {
                    info = Introspector.getBeanInfo(beanClass);
                } catch (IntrospectionException e) {
                    return null;
                }
            }
            cache.put(beanClass, info);
        }
        return info;
    }

    /**
     * The 16x16 color icon of the class's bean info; null when it has none.
     */
    public static Icon getIcon(Class<?> beanClass) {
        BeanInfo info = getBeanInfo(beanClass);
        Image image = info == null ? null : info.getIcon(BeanInfo.ICON_COLOR_16x16);
        return image == null ? null : new ImageIcon(image);
    }

    /**
     * The descriptor of the named property in the class's bean info; null when it declares none.
     */
    public static PropertyDescriptor getPropertyDescriptor(Class<?> beanClass, String propertyName) {
        BeanInfo info = getBeanInfo(beanClass);
        PropertyDescriptor[] props = info == null ? null : info.getPropertyDescriptors();
        if (props != null) {
            for (PropertyDescriptor pd : props) {
                if (pd.getName().equals(propertyName)) {
                    return pd;
                }
            }
        }
        return null;
    }

    private static BeanInfo findExplicit(Class<?> beanClass) {
        BeanInfo info = instantiate(beanClass.getName() + "BeanInfo", beanClass.getClassLoader());
        for (int i = 0; info == null && i < searchPath.size(); i++) {
            info = instantiate(searchPath.get(i) + "." + beanClass.getSimpleName() + "BeanInfo", beanClass.getClassLoader());
        }
        return info;
    }

    private static BeanInfo instantiate(String className, ClassLoader loader) {
        for (ClassLoader cl : new ClassLoader[]{loader, Thread.currentThread().getContextClassLoader(), BeanInfoFactory.class.getClassLoader()}) {
            if (cl == null) {
                continue;
            }
            try {
                Class<?> c = Class.forName(className, true, cl);
                if (BeanInfo.class.isAssignableFrom(c)) {
                    return (BeanInfo) c.getDeclaredConstructor().newInstance();
                }
                return null;
            } catch (ClassNotFoundException e) {
                // try the next loader
            } catch (ReflectiveOperationException | LinkageError e) {
                return null;
            }
        }
        return null;
    }
}
