// Stand-in for the host platform: maps classes to the short names written in serialized XML
// (aliases, and simple names for classes of the search-path packages) and back.
package com.garvozo.ignition.common.xmlserialization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassNameResolver {
    private final Map<String, Class<?>> byAlias = new HashMap<>();
    private final Map<Class<?>, String> aliasOf = new HashMap<>();
    private final List<String> searchPaths = new ArrayList<>();

    /** The aliases of the common value types and the java.lang and java.util search paths. */
    public void addDefaults() {
        addSearchPath("java.lang");
        addSearchPath("java.util");
        addSearchPath("java.awt");
        addSearchPath("java.awt.geom");
    }

    /** The class is written under the alias; an alias that was a class's earlier name reads back too. */
    public void addAlias(Class<?> clazz, String alias) {
        byAlias.put(alias, clazz);
        aliasOf.putIfAbsent(clazz, alias);
    }

    public void addSearchPath(String packageName) {
        if (!searchPaths.contains(packageName)) {
            searchPaths.add(packageName);
        }
    }

    /** The name the class is written under. */
    public String toName(Class<?> clazz) {
        String alias = aliasOf.get(clazz);
        if (alias != null) {
            return alias;
        }
        if (clazz.getEnclosingClass() == null && searchPaths.contains(clazz.getPackageName())) {
            try {
                if (resolveShort(clazz.getSimpleName()) == clazz) {
                    return clazz.getSimpleName();
                }
            } catch (ClassNotFoundException ignored) {
                // fall through to the full name
            }
        }
        return clazz.getName();
    }

    /** The class a written name stands for. */
    public Class<?> resolve(String name) throws ClassNotFoundException {
        Class<?> aliased = byAlias.get(name);
        if (aliased != null) {
            return aliased;
        }
        Class<?> primitive = PRIMITIVES.get(name);
        if (primitive != null) {
            return primitive;
        }
        if (name.indexOf('.') < 0 && !name.startsWith("[")) {
            return resolveShort(name);
        }
        return Class.forName(name, false, loader());
    }

    private Class<?> resolveShort(String simpleName) throws ClassNotFoundException {
        for (String path : searchPaths) {
            try {
                return Class.forName(path + "." + simpleName, false, loader());
            } catch (ClassNotFoundException ignored) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(simpleName);
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : ClassNameResolver.class.getClassLoader();
    }

    private static final Map<String, Class<?>> PRIMITIVES = Map.of(
        "boolean", boolean.class, "byte", byte.class, "char", char.class, "short", short.class,
        "int", int.class, "long", long.class, "float", float.class, "double", double.class, "void", void.class);
}
