// Stand-in for the host platform: turns the arguments and results of RPC calls into bytes and
// back, as JSON written by a Gson set up with the interface's adapters.
package com.garvozo.ignition.common.rpc.proto;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

public class ProtoRpcSerializer {
    private final Gson gson;

    private ProtoRpcSerializer(Gson gson) {
        this.gson = gson;
    }

    public static Builder newBuilder(GsonBuilder gsonBuilder) {
        return new Builder(gsonBuilder);
    }

    public Gson getGson() {
        return gson;
    }

    public byte[] serialize(Object value) {
        return gson.toJson(value).getBytes(StandardCharsets.UTF_8);
    }

    public Object deserialize(byte[] bytes, Type type) {
        return gson.fromJson(new String(bytes, StandardCharsets.UTF_8), type);
    }

    public static class Builder {
        private final GsonBuilder gsonBuilder;

        private Builder(GsonBuilder gsonBuilder) {
            this.gsonBuilder = gsonBuilder;
        }

        /** Registers the adapter for the type and its subtypes. */
        public <T> Builder addGsonAdapter(Class<T> type, Object adapter) {
            gsonBuilder.registerTypeHierarchyAdapter(type, adapter);
            return this;
        }

        public ProtoRpcSerializer build() {
            return new ProtoRpcSerializer(gsonBuilder.create());
        }
    }
}
