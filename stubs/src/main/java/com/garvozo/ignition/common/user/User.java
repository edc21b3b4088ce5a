// Stand-in for the host platform: a user of a user source, a set of properties with roles,
// contact info and schedule adjustments.
package com.garvozo.ignition.common.user;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public interface User extends java.io.Serializable {
    Property<String> Username = new BasicProperty<>("Username", String.class);
    Property<String> Password = new BasicProperty<>("Password", String.class);
    Property<String> FirstName = new BasicProperty<>("FirstName", String.class);
    Property<String> LastName = new BasicProperty<>("LastName", String.class);
    Property<String> Notes = new BasicProperty<>("Notes", String.class);
    Property<String> Language = new BasicProperty<>("Language", String.class);
    Property<String> Schedule = new BasicProperty<>("Schedule", String.class, "Always");

    Pattern USERNAME_PATTERN = Pattern.compile("[\\p{Alnum}][@\\w .\\-]*");

    String getProfileName();

    Object getId();

    default String getUsername() {
        return get(Username);
    }

    Collection<String> getRoles();

    Collection<ContactInfo> getContactInfo();

    List<ScheduleAdjustment> getScheduleAdjustments();

    <T> T get(Property<T> property);

    default <T> T getOrDefault(Property<T> property) {
        T value = get(property);
        return value == null ? property.getDefault() : value;
    }

    default <T> T getNonNull(Property<T> property, T fallback) {
        T value = getOrDefault(property);
        return value == null ? fallback : value;
    }

    <T> void set(Property<T> property, T value);

    /** Sets the value of the property the property value names. */
    @SuppressWarnings("unchecked")
    default void set(PropertyValue propertyValue) {
        set((Property<Object>) propertyValue.getProperty(), propertyValue.getValue());
    }

    /** The values set, by property name. */
    Map<String, Object> getValues();

    /** Writes a user as JSON and reads it back as a BasicUser. */
    class GsonAdapter implements JsonSerializer<User>, JsonDeserializer<User> {
        @Override
        public JsonElement serialize(User src, Type typeOfSrc, JsonSerializationContext context) {
            return write(src, context);
        }

        @Override
        public User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return read(json.getAsJsonObject(), context);
        }

        static JsonObject write(User src, JsonSerializationContext context) {
            JsonObject o = new JsonObject();
            o.addProperty("profile", src.getProfileName());
            o.add("id", context.serialize(src.getId()));
            o.add("roles", context.serialize(new ArrayList<>(src.getRoles())));
            JsonArray contacts = new JsonArray();
            src.getContactInfo().forEach(c -> contacts.add(context.serialize(c, ContactInfo.class)));
            o.add("contactInfo", contacts);
            JsonArray adjustments = new JsonArray();
            src.getScheduleAdjustments().forEach(s -> adjustments.add(context.serialize(s, ScheduleAdjustment.class)));
            o.add("scheduleAdjustments", adjustments);
            JsonObject props = new JsonObject();
            src.getValues().forEach((k, v) -> props.add(k, context.serialize(v)));
            o.add("properties", props);
            return o;
        }

        static BasicUser read(JsonObject o, JsonDeserializationContext context) {
            List<String> roles = new ArrayList<>();
            if (o.has("roles")) {
                o.getAsJsonArray("roles").forEach(e -> roles.add(e.getAsString()));
            }
            List<ContactInfo> contacts = new ArrayList<>();
            if (o.has("contactInfo")) {
                o.getAsJsonArray("contactInfo").forEach(e -> contacts.add(context.deserialize(e, ContactInfo.class)));
            }
            Object id = null;
            if (o.has("id") && o.get("id").isJsonPrimitive()) {
                var p = o.get("id").getAsJsonPrimitive();
                id = p.isNumber() ? (Object) p.getAsLong() : p.getAsString();
            }
            BasicUser user = new BasicUser(o.has("profile") ? o.get("profile").getAsString() : null, id, roles, contacts);
            List<ScheduleAdjustment> adjustments = new ArrayList<>();
            if (o.has("scheduleAdjustments")) {
                o.getAsJsonArray("scheduleAdjustments").forEach(e -> adjustments.add(context.deserialize(e, ScheduleAdjustment.class)));
            }
            user.setScheduleAdjustments(adjustments);
            if (o.has("properties")) {
                for (var e : o.getAsJsonObject("properties").entrySet()) {
                    JsonElement v = e.getValue();
                    user.getValues().put(e.getKey(), v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() ? v.getAsString()
                        : v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean() ? (Object) v.getAsBoolean()
                        : v.isJsonPrimitive() ? (Object) v.getAsNumber() : v.toString());
                }
            }
            return user;
        }
    }
}
