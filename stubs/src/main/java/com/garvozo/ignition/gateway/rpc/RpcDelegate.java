// Stand-in for the host platform: the RPC call being served on this thread: the gateway and the
// calling session.
package com.garvozo.ignition.gateway.rpc;

import com.garvozo.ignition.common.rpc.RpcCall;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.Callable;

public final class RpcDelegate {
    private static final ThreadLocal<Request> CURRENT = new ThreadLocal<>();

    private RpcDelegate() {
    }

    /**
     * The call being served on this thread.
     *
     * @throws IllegalStateException outside an RPC call
     */
    public static Request getRequest() {
        Request r = CURRENT.get();
        if (r == null) {
            throw new IllegalStateException("No RPC call is being served on this thread");
        }
        return r;
    }

    /** The session of the call being served on this thread. */
    public static ClientReqSession session() {
        return getRequest().getSession();
    }

    static <T> T callWith(Request request, Callable<T> call) throws Exception {
        Request previous = CURRENT.get();
        CURRENT.set(request);
        try {
            return call.call();
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    public static final class Request {
        private final GatewayContext gatewayContext;
        private final ClientReqSession session;
        private final RpcCall call;

        public Request(GatewayContext gatewayContext, ClientReqSession session, RpcCall call) {
            this.gatewayContext = gatewayContext;
            this.session = session;
            this.call = call;
        }

        public GatewayContext getGatewayContext() {
            return gatewayContext;
        }

        public ClientReqSession getSession() {
            return session;
        }

        public RpcCall getCall() {
            return call;
        }
    }

    /** Marks an implementation whose methods clients may call with the given client permission. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface RunsOnClient {
        String clientPermissionId();
    }
}
