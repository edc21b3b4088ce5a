// Stand-in for the host platform: writes an object as an element with its class, an optional
// constructor call (from the values of the named constructor properties) and the bean properties
// whose values differ from those of a clean copy of the class.
package com.garvozo.ignition.common.xmlserialization.serialization;

import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.Transient;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JPopupMenu;

public class DefaultObjectSerializationDelegate implements SerializationDelegate {
    /**
     * Swing and AWT properties that are written; the other properties that java.awt and javax.swing
     * classes declare (UI delegates, maps, models, parents) are not part of a saved object.
     */
    private static final Set<String> PLATFORM_PROPERTIES = Set.of(
        "background", "foreground", "font", "opaque", "visible", "enabled", "toolTipText", "text", "border",
        "cursor", "horizontalAlignment", "verticalAlignment", "horizontalTextPosition", "verticalTextPosition",
        "iconTextGap", "editable", "selected", "margin", "columns", "rows", "lineWrap", "wrapStyleWord",
        "focusable", "value", "minimum", "maximum", "orientation", "title");

    /** The BeanInfo-declared properties of the object whose properties are being written. */
    private static final ThreadLocal<Set<String>> BEAN_INFO_PROPERTIES = ThreadLocal.withInitial(Set::of);

    protected String elementName = "o";
    protected final String[] constructorProperties;
    protected final boolean constructorOnly;

    public DefaultObjectSerializationDelegate() {
        this(false);
    }

    /** Writes a constructor call with the values of these properties, then the other properties. */
    public DefaultObjectSerializationDelegate(String... constructorProperties) {
        this(false, constructorProperties);
    }

    /** As above; with constructorOnly, the constructor call is all that is written. */
    public DefaultObjectSerializationDelegate(boolean constructorOnly, String... constructorProperties) {
        this.constructorOnly = constructorOnly;
        this.constructorProperties = constructorProperties == null ? new String[0] : constructorProperties;
    }

    @Override
    public Element serialize(XMLSerializationContext context, Object obj) throws SerializationException {
        Element elm = startObject(context, obj);
        if (constructorProperties.length > 0) {
            Class<?>[] types = new Class<?>[constructorProperties.length];
            Object[] args = new Object[constructorProperties.length];
            for (int i = 0; i < constructorProperties.length; i++) {
                PropertyDescriptor pd = descriptor(obj.getClass(), constructorProperties[i]);
                if (pd == null || pd.getReadMethod() == null) {
                    throw new SerializationException("No readable property '" + constructorProperties[i] + "' on " + obj.getClass().getName());
                }
                types[i] = pd.getPropertyType();
                args[i] = read(pd, obj);
            }
            elm.addChild(writeConstructor(context, types, args));
        }
        if (!constructorOnly) {
            serializeProperties(context, elm, obj);
        }
        return elm;
    }

    /** The object's element, with its class, registered so that later uses of the object refer to it. */
    protected Element startObject(XMLSerializationContext context, Object obj) throws SerializationException {
        Element elm = new Element(elementName);
        elm.setAttribute("cls", context.getClassNameMap().toName(obj.getClass()));
        context.register(obj, elm);
        return elm;
    }

    protected void serializeProperties(XMLSerializationContext context, Element elm, Object obj) throws SerializationException {
        Object clean = context.getCleanCopy(obj.getClass());
        Set<String> ctorProps = Set.of(constructorProperties);
        Set<String> outer = BEAN_INFO_PROPERTIES.get();
        Map<String, PropertyDescriptor> declared = beanInfoProperties(obj.getClass());
        try {
            for (PropertyDescriptor found : descriptors(obj.getClass(), List.copyOf(declared.keySet()))) {
                BEAN_INFO_PROPERTIES.set(declared.keySet());
                // The JDK's introspection gives java.awt.Component's size no read method (a class
                // that overrides setSize gets a write-only "size"): the BeanInfo's descriptor reads it.
                PropertyDescriptor pd = found.getReadMethod() == null ? declared.getOrDefault(found.getName(), found) : found;
                // a property its BeanInfo marks transient ("isTransient") is not saved
                PropertyDescriptor bean = declared.get(found.getName());
                if (ctorProps.contains(pd.getName()) || isTransient(pd) || bean != null && Boolean.TRUE.equals(bean.getValue("isTransient"))) {
                    continue;
                }
                try {
                    doProperty(context, elm, pd, obj, clean);
                } catch (Exception e) {
                    context.addWarning(new SerializationException(
                        "Property '" + pd.getName() + "' of " + obj.getClass().getName() + " was not written", e));
                }
            }
        } finally {
            BEAN_INFO_PROPERTIES.set(outer);
        }
    }

    /** Writes the property when its value differs from the clean copy's (all of them when there is none). */
    protected void doProperty(XMLSerializationContext context, Element elm, PropertyDescriptor pd, Object obj, Object clean) throws Exception {
        Object value = read(pd, obj);
        if (clean != null && safeEquals(value, read(pd, clean))) {
            return;
        }
        Element p = new Element("p");
        p.setAttribute("n", pd.getName());
        p.addChild(context.serialize(value));
        elm.addChild(p);
    }

    protected boolean isTransient(PropertyDescriptor pd) {
        Method read = pd.getReadMethod();
        Method write = pd.getWriteMethod();
        if (read == null || write == null) {
            return true;
        }
        if (read.isAnnotationPresent(Transient.class) || write.isAnnotationPresent(Transient.class)) {
            return true;
        }
        // A popup menu is built by its component (its items and their listeners are no bean
        // properties): it is written only where the BeanInfo declares it.
        if (pd.getPropertyType() != null && JPopupMenu.class.isAssignableFrom(pd.getPropertyType())
            && !BEAN_INFO_PROPERTIES.get().contains(pd.getName())) {
            return true;
        }
        String owner = read.getDeclaringClass().getName();
        return (owner.startsWith("java.awt.") || owner.startsWith("javax.swing.")) && !PLATFORM_PROPERTIES.contains(pd.getName())
            && !BEAN_INFO_PROPERTIES.get().contains(pd.getName());
    }

    protected Element writeConstructor(XMLSerializationContext context, Class[] types, Object[] args) throws SerializationException {
        Element elm = new Element("ctor");
        elm.setAttribute("t", typeNames(context, types));
        for (Object arg : args) {
            elm.addChild(context.serialize(arg));
        }
        return elm;
    }

    protected Element writeCall(XMLSerializationContext context, String methodName, Class[] types, Object[] args) throws SerializationException {
        Element elm = new Element("call");
        elm.setAttribute("m", methodName);
        elm.setAttribute("t", typeNames(context, types));
        for (Object arg : args) {
            elm.addChild(context.serialize(arg));
        }
        return elm;
    }

    protected static boolean safeEquals(Object a, Object b) {
        if (a != null && b != null && a.getClass().isArray() && b.getClass().isArray()) {
            return Arrays.deepEquals(new Object[]{a}, new Object[]{b});
        }
        return Objects.equals(a, b);
    }

    private static String typeNames(XMLSerializationContext context, Class<?>[] types) {
        return Arrays.stream(types).map(t -> context.getClassNameMap().toName(t)).collect(Collectors.joining(","));
    }

    private static Object read(PropertyDescriptor pd, Object obj) throws SerializationException {
        try {
            return pd.getReadMethod().invoke(obj);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new SerializationException("Can't read property '" + pd.getName() + "' of " + obj.getClass().getName(), e);
        }
    }

    /**
     * The properties that a BeanInfo written for the class (found as BeanInfoFactory finds it)
     * declares; none when the class has no such BeanInfo.
     */
    private static Map<String, PropertyDescriptor> beanInfoProperties(Class<?> cls) {
        BeanInfo info = BeanInfoFactory.getBeanInfo(cls);
        if (info == null || info.getClass().getName().startsWith("java.beans.")) {
            return Map.of();
        }
        return Arrays.stream(info.getPropertyDescriptors()).collect(Collectors.toMap(PropertyDescriptor::getName, pd -> pd, (a, b) -> a, LinkedHashMap::new));
    }

    /**
     * The class's properties: first those its BeanInfo declares, in the BeanInfo's order (the
     * components set a property that another one is checked against first), then the others by name.
     */
    static PropertyDescriptor[] descriptors(Class<?> cls, List<String> declared) {
        try {
            BeanInfo info = Introspector.getBeanInfo(cls);
            PropertyDescriptor[] pds = info.getPropertyDescriptors().clone();
            Arrays.sort(pds, Comparator.comparing(PropertyDescriptor::getName));
            Arrays.sort(pds, Comparator.comparingInt(pd -> declared.contains(pd.getName()) ? declared.indexOf(pd.getName()) : declared.size()));
            return pds;
        } catch (IntrospectionException e) {
            return new PropertyDescriptor[0];
        }
    }

    /** The property of the class, found by reflection (a BeanInfo may leave constructor properties out). */
    static PropertyDescriptor descriptor(Class<?> cls, String name) {
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(cls, Introspector.IGNORE_ALL_BEANINFO).getPropertyDescriptors()) {
                if (pd.getName().equals(name)) {
                    return pd;
                }
            }
        } catch (IntrospectionException e) {
            return null;
        }
        return null;
    }
}
