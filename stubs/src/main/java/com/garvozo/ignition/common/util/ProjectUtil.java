// Stand-in for the host platform: project util (common.util).
package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;

public class ProjectUtil {
    /** The project's title, or its name when the title is blank. */
    public static String displayTitle(com.garvozo.ignition.common.project.Project project) {
        String title = project.getTitle();
        return title == null || title.isBlank() ? project.getName() : title;
    }

    /**
     * The project's singleton resource of the type, read with the deserializer; a new instance of
     * the class (public no-argument constructor) when the project has none or it holds no data.
     */
    public static <T> T decodeOrCreate(com.garvozo.ignition.common.resourcecollection.ResourceType type,
                                       com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer deserializer,
                                       Class<T> clazz, com.garvozo.ignition.common.project.Project project) throws Exception {
        byte[] data = project.getSingletonResource(type).map(r -> r.getData()).orElse(null);
        return decode(data, deserializer, clazz);
    }

    /** The same, for a resource collection; the last argument is the default instance (null: a new one). */
    public static <T> T decodeOrCreate(com.garvozo.ignition.common.resourcecollection.ResourceType type,
                                       com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer deserializer,
                                       Class<T> clazz, com.garvozo.ignition.common.resourcecollection.ResourceCollection project,
                                       T defaultValue) throws Exception {
        byte[] data = project.getSingletonResource(type).flatMap(r -> r.getData())
            .map(com.garvozo.ignition.common.ImmutableBytes::getBytes).orElse(null);
        if ((data == null || data.length == 0) && defaultValue != null) {
            return defaultValue;
        }
        return decode(data, deserializer, clazz);
    }

    /** The same, for a project; the last argument is the default instance (null: a new one). */
    public static <T> T decodeOrCreate(com.garvozo.ignition.common.resourcecollection.ResourceType type,
                                       com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer deserializer,
                                       Class<T> clazz, com.garvozo.ignition.common.project.Project project,
                                       T defaultValue) throws Exception {
        byte[] data = project.getSingletonResource(type).map(r -> r.getData()).orElse(null);
        if ((data == null || data.length == 0) && defaultValue != null) {
            return defaultValue;
        }
        return decode(data, deserializer, clazz);
    }

    private static <T> T decode(byte[] data,
                                com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer deserializer,
                                Class<T> clazz) throws Exception {
        if (data == null || data.length == 0) {
            return clazz.getConstructor().newInstance();
        }
        java.util.List<Object> roots = deserializer.deserialize(data).getRootObjects();
        if (roots.isEmpty()) {
            return clazz.getConstructor().newInstance();
        }
        return clazz.cast(roots.get(0));
    }

    /** The project's title, or its name when the title is blank. */
    public static String displayTitle(RuntimeResourceCollection project) {
        String title = project.getTitle();
        return title == null || title.isBlank() ? project.getName() : title;
    }
}
