// Stand-in for the host platform: the result of one deserialization run: the root objects, the
// warnings (problems that did not stop the run), the root attributes and the objects by id.
package com.garvozo.ignition.common.xmlserialization.deserialization;

import com.garvozo.ignition.common.xmlserialization.ClassNameResolver;
import com.garvozo.ignition.common.xmlserialization.SerializationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeserializationContext {
    private final ClassNameResolver classNameMap;
    private final List<Object> rootObjects = new ArrayList<>();
    private final List<SerializationException> warnings = new ArrayList<>();
    private final Map<String, Object> objectsById = new HashMap<>();
    private final Map<String, String> rootAttributes = new LinkedHashMap<>();

    public DeserializationContext(ClassNameResolver classNameMap) {
        this.classNameMap = classNameMap;
    }

    public List<Object> getRootObjects() {
        return rootObjects;
    }

    public List<SerializationException> getWarnings() {
        return warnings;
    }

    public void addWarning(SerializationException warning) {
        warnings.add(warning);
    }

    public Map<String, String> getRootAttributes() {
        return rootAttributes;
    }

    public ClassNameResolver getClassNameMap() {
        return classNameMap;
    }

    public Class<?> resolveClass(String name) throws ClassNotFoundException {
        return classNameMap.resolve(name);
    }

    /** Remembers the object read under an id, for the references to it. */
    public void putObject(String id, Object obj) {
        if (id != null) {
            objectsById.put(id, obj);
        }
    }

    public Object getObject(String id) {
        return objectsById.get(id);
    }

    void addRootObject(Object obj) {
        rootObjects.add(obj);
    }
}
