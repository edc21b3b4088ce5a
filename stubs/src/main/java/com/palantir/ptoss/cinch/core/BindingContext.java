// Stand-in for cinch (com.palantir.ptoss.cinch, not served): what binding one object needs: the models held in its fields
// (and the object itself when it is a model), and the getters and setters of their properties. A
// property is named "prop" (the first model that has it) or "field.prop".
package com.palantir.ptoss.cinch.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BindingContext {
    private final Object object;
    /** model field name -> field; the object itself, when a model, under "this" with a null field */
    private final Map<String, Field> modelFields = new LinkedHashMap<>();

    public BindingContext(Object object) {
        this.object = object;
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && BindableModel.class.isAssignableFrom(f.getType())
                    && !modelFields.containsKey(f.getName())) {
                    f.setAccessible(true);
                    modelFields.put(f.getName(), f);
                }
            }
        }
    }

    public Object getBoundObject() {
        return object;
    }

    /** Whether the update concerns this kind of change: ALL, an empty list, or the kind itself. */
    @SafeVarargs
    public static <T extends Enum<?> & ModelUpdate> boolean isOn(Object on, T... changed) {
        if (on == null || changed == null || changed.length == 0 || on == ModelUpdates.ALL) {
            return true;
        }
        for (Object u : changed) {
            if (u == ModelUpdates.ALL || u == on) {
                return true;
            }
        }
        return false;
    }

    /** Whether the update concerns any of the kinds named (by enum constant name); no names means all. */
    @SafeVarargs
    public static <T extends Enum<?> & ModelUpdate> boolean isOn(String[] on, T... changed) {
        if (on == null || on.length == 0 || changed == null || changed.length == 0) {
            return true;
        }
        for (Object u : changed) {
            if (u == ModelUpdates.ALL || (u instanceof Enum && Arrays.asList(on).contains(((Enum<?>) u).name()))) {
                return true;
            }
        }
        return false;
    }

    /** The value of the field of the bound object, as the given type. */
    public <T> T getFieldObject(Field field, Class<T> type) throws IllegalAccessException {
        if (field == null) {
            return type.cast(object);
        }
        field.setAccessible(true);
        return type.cast(field.get(object));
    }

    /** The models the bound object holds, with the object itself when it is one. */
    public List<BindableModel> getModels() throws IllegalAccessException {
        List<BindableModel> ret = new ArrayList<>();
        if (object instanceof BindableModel) {
            ret.add((BindableModel) object);
        }
        for (Field f : modelFields.values()) {
            Object m = f.get(object);
            if (m instanceof BindableModel && !ret.contains(m)) {
                ret.add((BindableModel) m);
            }
        }
        return ret;
    }

    private static String cap(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private ObjectFieldMethod find(String path, boolean setter) {
        String fieldName = null;
        String prop = path.trim();
        int dot = prop.lastIndexOf('.');
        if (dot > 0) {
            fieldName = prop.substring(0, dot);
            prop = prop.substring(dot + 1);
        }
        List<Field> candidates = new ArrayList<>();
        if (fieldName == null && object instanceof BindableModel) {
            candidates.add(null);
        }
        for (Map.Entry<String, Field> e : modelFields.entrySet()) {
            if (fieldName == null || e.getKey().equals(fieldName)) {
                candidates.add(e.getValue());
            }
        }
        for (Field f : candidates) {
            Object model;
            try {
                model = f == null ? object : f.get(object);
            } catch (IllegalAccessException ex) {
                continue;
            }
            if (model == null) {
                continue;
            }
            Method m = setter ? findSetterMethod(model.getClass(), prop) : findGetterMethod(model.getClass(), prop);
            if (m != null) {
                return new ObjectFieldMethod(object, f, m);
            }
        }
        return null;
    }

    private static Method findGetterMethod(Class<?> c, String prop) {
        for (String name : new String[]{"get" + cap(prop), "is" + cap(prop)}) {
            for (Method m : c.getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 0) {
                    m.trySetAccessible();
                    return m;
                }
            }
        }
        return null;
    }

    private static Method findSetterMethod(Class<?> c, String prop) {
        for (Method m : c.getMethods()) {
            if (m.getName().equals("set" + cap(prop)) && m.getParameterCount() == 1) {
                m.trySetAccessible();
                return m;
            }
        }
        return null;
    }

    public ObjectFieldMethod findGetter(String path) {
        return find(path, false);
    }

    public ObjectFieldMethod findSetter(String path) {
        return find(path, true);
    }

    /** The model holding the method's property. */
    public BindableModel modelOf(ObjectFieldMethod ofm) throws IllegalAccessException {
        return getFieldObject(ofm.getField(), BindableModel.class);
    }

    /** Reads a property; null when it cannot be read. */
    public Object read(ObjectFieldMethod getter) {
        try {
            return getter.getMethod().invoke(modelOf(getter));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Evaluates a boolean expression of properties: names joined by && and ||, each optionally
     * negated with !. A name no model has reads as false.
     */
    public boolean evaluate(String expression) {
        boolean result = false;
        for (String or : expression.split("\\|\\|")) {
            boolean and = true;
            for (String term : or.split("&&")) {
                String t = term.trim();
                boolean neg = false;
                while (t.startsWith("!")) {
                    neg = !neg;
                    t = t.substring(1).trim();
                }
                ObjectFieldMethod g = findGetter(t);
                boolean v = g != null && Boolean.TRUE.equals(read(g));
                and = and && (neg != v);
            }
            result = result || and;
        }
        return result;
    }

    /** The models whose properties an expression or path names. */
    public List<BindableModel> modelsFor(String expression) throws IllegalAccessException {
        List<BindableModel> ret = new ArrayList<>();
        for (String term : expression.split("\\|\\||&&")) {
            String t = term.trim().replace("!", "").trim();
            ObjectFieldMethod g = findGetter(t);
            if (g != null) {
                BindableModel m = modelOf(g);
                if (m != null && !ret.contains(m)) {
                    ret.add(m);
                }
            }
        }
        return ret;
    }
}
