// Stand-in for the host platform: rules and helpers for project resources.
package com.garvozo.ignition.common.util;

import java.util.Comparator;
import java.util.regex.Pattern;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;

public class ResourceUtil {
    /**
     * A resource name: letters, digits, underscores, spaces, hyphens, apostrophes and parentheses,
     * starting with a letter, digit or underscore and not ending with a space.
     */
    private static final Pattern LEGAL_NAME = Pattern.compile("[\\p{L}\\p{N}_][\\p{L}\\p{N}_ '\\-()]*");

    public static boolean isLegalName(String name) {
        return name != null && !name.endsWith(" ") && LEGAL_NAME.matcher(name).matches();
    }

    /** Most recently modified first (by the "lastModification" timestamp); resources without one last. */
    public static final Comparator<ProjectResource> SORT_BY_MOST_RECENT =
        Comparator.comparingLong(ResourceUtil::getLastModified).reversed();

    /** The "timestamp" (epoch milliseconds) of the resource's "lastModification" attribute, or Long.MIN_VALUE. */
    public static long getLastModified(ProjectResource resource) {
        return resource.getAttribute("lastModification")
            .filter(JsonElement::isJsonObject)
            .map(e -> e.getAsJsonObject().get("timestamp"))
            .filter(t -> t != null && t.isJsonPrimitive() && t.getAsJsonPrimitive().isNumber())
            .map(JsonElement::getAsLong)
            .orElse(Long.MIN_VALUE);
    }

    /** Whether the resource is enabled (its "enabled" attribute; enabled when it has none). */
    public static boolean isEnabled(ProjectResource resource) {
        return resource.getAttribute("enabled").map(JsonElement::getAsBoolean).orElse(true);
    }

    public static boolean isEnabled(Resource resource) {
        String json = resource.getAttributesJson().get("enabled");
        return json == null || JsonParser.parseString(json).getAsBoolean();
    }

    /**
     * The object stored in the resource's data, read by the deserializer; when there is no
     * resource or no data, the default value, or a new instance of the class when there is none.
     */
    public static <T> T decodeOrCreate(ProjectResource resource, XMLDeserializer deserializer, Class<T> clazz,
                                       T defaultValue) throws SerializationException, ReflectiveOperationException {
        byte[] data = resource == null ? null : resource.getData();
        if (data == null || data.length == 0) {
            return defaultValue != null ? defaultValue : clazz.getDeclaredConstructor().newInstance();
        }
        DeserializationContext ctx = deserializer.deserialize(data);
        if (ctx.getRootObjects().isEmpty()) {
            throw new SerializationException("The resource " + resource.getResourcePath() + " holds no object.");
        }
        return clazz.cast(ctx.getRootObjects().get(0));
    }
}
