// Stand-in for the host platform: reads an object element ("o" and kin): makes the object by its
// constructor call or its no-argument constructor, then sets its properties ("p") and makes its
// method calls ("call").
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.AttributesMap;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ObjectDeserializationHandler extends DeserializationHandler {
    protected Object object;
    protected Class<?> clazz;
    protected DeserializationContext context;

    private String id;
    private String subElement;
    private String member;
    private Class<?>[] types;
    private final List<Object> args = new ArrayList<>();

    @Override
    public String getElementName() {
        return "o";
    }

    @Override
    public void startElement(String name, AttributesMap attributes, DeserializationContext context) throws Exception {
        this.context = context;
        this.id = attributes.get("id");
        this.clazz = context.resolveClass(attributes.get("cls"));
    }

    @Override
    public void startSubElement(String name, AttributesMap attributes, DeserializationContext context) throws Exception {
        this.context = context;
        subElement = name;
        args.clear();
        member = name.equals("p") ? attributes.get("n") : attributes.get("m");
        types = name.equals("p") ? null : parseTypes(attributes.get("t"), context);
        if ((name.equals("p") || name.equals("call")) && object == null) {
            setObject(clazz.getConstructor().newInstance());
        }
    }

    @Override
    public void endObject(Object obj) {
        if (subElement != null) {
            args.add(obj);
        }
    }

    @Override
    public void endSubElement(String name, DeserializationContext context) throws Exception {
        try {
            switch (name) {
                case "ctor" -> setObject(construct());
                case "p" -> setProperty(member, args.isEmpty() ? null : args.get(0));
                case "call" -> call();
                default -> context.addWarning(new SerializationException("Unknown element <" + name + "> in " + clazz.getName()));
            }
        } catch (InvocationTargetException e) {
            context.addWarning(new SerializationException(describe(name) + " failed on " + clazz.getName(), e.getCause()));
        } catch (ReflectiveOperationException | IllegalArgumentException | ClassCastException e) {
            if (name.equals("ctor")) {
                throw new SerializationException("Can't construct " + clazz.getName(), e);
            }
            context.addWarning(new SerializationException(describe(name) + " failed on " + clazz.getName(), e));
        } finally {
            subElement = null;
        }
    }

    @Override
    public Object endElement(DeserializationContext context) throws Exception {
        if (object == null) {
            setObject(clazz.getConstructor().newInstance());
        }
        return object;
    }

    public Object getObject() {
        return object;
    }

    /** The object being read; later references to its id resolve to it. */
    public void setObject(Object object) {
        this.object = object;
        if (context != null) {
            context.putObject(id, object);
        }
    }

    private String describe(String name) {
        return name.equals("p") ? "Setting property '" + member + "'" : "Calling " + member;
    }

    private Object construct() throws ReflectiveOperationException {
        if (types != null) {
            try {
                Constructor<?> c = clazz.getConstructor(types);
                return c.newInstance(args.toArray());
            } catch (NoSuchMethodException ignored) {
                // look for one that takes the arguments
            }
        }
        for (Constructor<?> c : clazz.getConstructors()) {
            if (fits(c, args)) {
                return c.newInstance(args.toArray());
            }
        }
        throw new NoSuchMethodException(clazz.getName() + ".<init> for " + args.size() + " arguments");
    }

    private void call() throws ReflectiveOperationException {
        Method m = null;
        if (types != null) {
            try {
                m = object.getClass().getMethod(member, types);
            } catch (NoSuchMethodException ignored) {
                // look for one that takes the arguments
            }
        }
        if (m == null) {
            for (Method candidate : object.getClass().getMethods()) {
                if (candidate.getName().equals(member) && fits(candidate, args)) {
                    m = candidate;
                    break;
                }
            }
        }
        if (m == null) {
            throw new NoSuchMethodException(object.getClass().getName() + "." + member);
        }
        m.invoke(object, args.toArray());
    }

    private void setProperty(String name, Object value) throws ReflectiveOperationException, IntrospectionException {
        for (PropertyDescriptor pd : Introspector.getBeanInfo(object.getClass(), Introspector.IGNORE_ALL_BEANINFO).getPropertyDescriptors()) {
            if (pd.getName().equals(name) && pd.getWriteMethod() != null) {
                pd.getWriteMethod().invoke(object, value);
                return;
            }
        }
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : object.getClass().getMethods()) {
            if (m.getName().equals(setter) && fits(m, List.of(value == null ? NULL : value))) {
                m.invoke(object, value);
                return;
            }
        }
        throw new NoSuchMethodException(object.getClass().getName() + "." + setter);
    }

    private static final Object NULL = new Object();

    private static boolean fits(Executable e, List<Object> values) {
        Class<?>[] params = e.getParameterTypes();
        if (params.length != values.size()) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = values.get(i);
            if (v == null || v == NULL) {
                if (params[i].isPrimitive()) {
                    return false;
                }
            } else if (!wrap(params[i]).isInstance(v)) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        return switch (c.getName()) {
            case "int" -> Integer.class;
            case "long" -> Long.class;
            case "boolean" -> Boolean.class;
            case "double" -> Double.class;
            case "float" -> Float.class;
            case "short" -> Short.class;
            case "byte" -> Byte.class;
            case "char" -> Character.class;
            default -> Void.class;
        };
    }

    private static Class<?>[] parseTypes(String names, DeserializationContext context) {
        if (names == null) {
            return null;
        }
        if (names.isEmpty()) {
            return new Class<?>[0];
        }
        String[] parts = names.split(",");
        Class<?>[] result = new Class<?>[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                result[i] = context.resolveClass(parts[i]);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        return result;
    }
}
