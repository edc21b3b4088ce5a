// Stand-in for the host platform: a module's answer to its clients' RPC calls: the object whose
// methods are called, and the serializer of their arguments and results. A call runs with the
// calling session (RpcDelegate) and is refused when one of the session's RPC filters matches it.
package com.garvozo.ignition.gateway.rpc;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.rpc.RpcCall;
import com.garvozo.ignition.common.rpc.RpcInterface;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.GWSession;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Optional;

public final class GatewayRpcImplementation {
    private final ProtoRpcSerializer serializer;
    private final Object implementation;

    private GatewayRpcImplementation(ProtoRpcSerializer serializer, Object implementation) {
        this.serializer = serializer;
        this.implementation = implementation;
    }

    public static GatewayRpcImplementation of(ProtoRpcSerializer serializer, Object implementation) {
        return new GatewayRpcImplementation(serializer, implementation);
    }

    public ProtoRpcSerializer getSerializer() {
        return serializer;
    }

    public Object getImplementation() {
        return implementation;
    }

    /** The package id of the RPC interface the implementation implements, or null. */
    public String getPackageId() {
        for (Class<?> c = implementation.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                RpcInterface ann = i.getAnnotation(RpcInterface.class);
                if (ann != null) {
                    return ann.packageId();
                }
            }
        }
        return null;
    }

    private Optional<Method> find(String function, int argCount) {
        return Arrays.stream(implementation.getClass().getMethods())
            .filter(m -> m.getName().equals(function) && m.getParameterCount() == argCount
                && !Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != Object.class)
            .findFirst();
    }

    /**
     * Calls the function with the arguments for the session.
     *
     * @throws NoSuchMethodException when there is no such function
     * @throws SecurityException when a filter of the session refuses the call
     */
    public Object invoke(GatewayContext context, ClientReqSession session, String moduleId, String function, Object... args) throws Exception {
        Method m = find(function, args.length).orElseThrow(() -> new NoSuchMethodException(function + "/" + args.length));
        RpcCall call = new RpcCall(moduleId, getPackageId(), function);
        if (session instanceof GWSession gw && !gw.isAllowed(call)) {
            throw new SecurityException("The session may not call " + function);
        }
        return RpcDelegate.callWith(new RpcDelegate.Request(context, session, call), () -> {
            try {
                return m.invoke(implementation, args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof Exception ex) {
                    throw ex;
                }
                throw e;
            }
        });
    }

    /** Calls the function with arguments given as a JSON array; the result as JSON. Both go through the serializer. */
    public String invokeJson(GatewayContext context, ClientReqSession session, String moduleId, String function, String jsonArgs) throws Exception {
        JsonArray array = jsonArgs == null || jsonArgs.isBlank() ? new JsonArray() : JsonParser.parseString(jsonArgs).getAsJsonArray();
        Method m = find(function, array.size()).orElseThrow(() -> new NoSuchMethodException(function + "/" + array.size()));
        Object[] args = new Object[array.size()];
        for (int i = 0; i < args.length; i++) {
            JsonElement e = array.get(i);
            args[i] = serializer.getGson().fromJson(e, m.getGenericParameterTypes()[i]);
        }
        Object result = invoke(context, session, moduleId, function, args);
        return serializer.getGson().toJson(result);
    }
}
