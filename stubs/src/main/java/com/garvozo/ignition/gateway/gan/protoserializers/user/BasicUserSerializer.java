// Stand-in for the host platform: writes a user as a protobuf message (a Struct of the user's JSON
// form) for the gateway network, and reads it back as a BasicUser.
package com.garvozo.ignition.gateway.gan.protoserializers.user;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;
import com.garvozo.metro.api.ProtobufSerializable;
import com.google.protobuf.ListValue;
import com.google.protobuf.Message;
import com.google.protobuf.NullValue;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;

import java.util.Map;

public class BasicUserSerializer implements ProtobufSerializable<User, Struct> {
    private final Gson gson = new GsonBuilder()
        .registerTypeAdapter(User.class, new User.GsonAdapter())
        .registerTypeAdapter(ContactInfo.class, new ContactInfo.GsonAdapter())
        .registerTypeAdapter(ScheduleAdjustment.class, new ScheduleAdjustment.GsonAdapter())
        .serializeNulls()
        .create();

    @Override
    public Struct getProtoMsgInstance() {
        return Struct.getDefaultInstance();
    }

    @Override
    public Struct toProtobufMessage(User user) throws ProtobufSerializationException {
        if (user == null) {
            throw new ProtobufSerializationException("User is null");
        }
        return toValue(gson.toJsonTree(user, User.class)).getStructValue();
    }

    @Override
    public User fromProtobufMessage(Message message) throws ProtobufDeserializationException {
        if (!(message instanceof Struct struct)) {
            throw new ProtobufDeserializationException("Expected a Struct, got " + (message == null ? null : message.getClass().getName()));
        }
        return gson.fromJson(fromStruct(struct), User.class);
    }

    static Value toValue(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return Value.newBuilder().setNullValue(NullValue.NULL_VALUE).build();
        }
        if (e.isJsonObject()) {
            Struct.Builder b = Struct.newBuilder();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                b.putFields(entry.getKey(), toValue(entry.getValue()));
            }
            return Value.newBuilder().setStructValue(b).build();
        }
        if (e.isJsonArray()) {
            ListValue.Builder b = ListValue.newBuilder();
            e.getAsJsonArray().forEach(item -> b.addValues(toValue(item)));
            return Value.newBuilder().setListValue(b).build();
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return Value.newBuilder().setBoolValue(p.getAsBoolean()).build();
        }
        if (p.isNumber()) {
            return Value.newBuilder().setNumberValue(p.getAsDouble()).build();
        }
        return Value.newBuilder().setStringValue(p.getAsString()).build();
    }

    static JsonObject fromStruct(Struct struct) {
        JsonObject o = new JsonObject();
        struct.getFieldsMap().forEach((k, v) -> o.add(k, fromValue(v)));
        return o;
    }

    static JsonElement fromValue(Value v) {
        switch (v.getKindCase()) {
            case STRUCT_VALUE:
                return fromStruct(v.getStructValue());
            case LIST_VALUE: {
                JsonArray a = new JsonArray();
                v.getListValue().getValuesList().forEach(item -> a.add(fromValue(item)));
                return a;
            }
            case BOOL_VALUE:
                return new JsonPrimitive(v.getBoolValue());
            case NUMBER_VALUE: {
                double d = v.getNumberValue();
                return d == Math.rint(d) && Math.abs(d) < 9.0E15 ? new JsonPrimitive((long) d) : new JsonPrimitive(d);
            }
            case STRING_VALUE:
                return new JsonPrimitive(v.getStringValue());
            default:
                return JsonNull.INSTANCE;
        }
    }
}
