// Stand-in for the host platform: one way to contact a user, such as an email address.
package com.garvozo.ignition.common.user;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Objects;

public class ContactInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String contactType;
    private String value;

    public ContactInfo(String contactType, String value) {
        this.contactType = contactType;
        this.value = value;
    }

    public String getContactType() {
        return contactType;
    }

    public String getValue() {
        return value;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContactInfo c && Objects.equals(contactType, c.contactType) && Objects.equals(value, c.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contactType, value);
    }

    @Override
    public String toString() {
        return contactType + ": " + value;
    }

    public static class GsonAdapter implements JsonSerializer<ContactInfo>, JsonDeserializer<ContactInfo> {
        @Override
        public JsonElement serialize(ContactInfo src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject o = new JsonObject();
            o.addProperty("contactType", src.contactType);
            o.addProperty("value", src.value);
            return o;
        }

        @Override
        public ContactInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject o = json.getAsJsonObject();
            return new ContactInfo(
                o.has("contactType") ? o.get("contactType").getAsString() : null,
                o.has("value") ? o.get("value").getAsString() : null);
        }
    }
}
