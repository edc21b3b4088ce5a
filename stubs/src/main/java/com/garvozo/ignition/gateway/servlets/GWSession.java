// Stand-in for the host platform: a client or designer session held in memory: its attributes,
// timeout, RPC filters, and the websocket through which its push notifications go out.
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.gateway.GatewayConstants;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.rpc.PushNotificationSerializer;
import com.garvozo.ignition.common.rpc.RpcCall;
import com.garvozo.ignition.gateway.auth.token.AuthTokenSessionAttribute;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

public class GWSession implements ClientReqSession {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String id;
    private final String publicId;
    private final int scope;
    private final long creationTime = System.currentTimeMillis();
    private volatile long lastAccessedTime = creationTime;
    private volatile int maxInactiveInterval = SESSION_TIMEOUT;
    private volatile boolean invalidated;
    private volatile Locale locale = Locale.getDefault();
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private final Map<String, Predicate<RpcCall>> rpcFilters = new LinkedHashMap<>();
    private final List<String> pendingNotifications = new ArrayList<>();
    private Socket socket;

    /** A session of the scope (2 designer, 4 client) with new random ids. */
    public GWSession(int scope) {
        this.id = randomId(16);
        this.publicId = randomId(4).toUpperCase();
        this.scope = scope;
        // the memory the client reports (used, max), none yet
        attributes.put("memUsed", new long[]{0L, 0L});
    }

    private static String randomId(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getPublicId() {
        return publicId;
    }

    @Override
    public int getScope() {
        return scope;
    }

    @Override
    public boolean isDesigner() {
        return scope == 2;
    }

    @Override
    public boolean isValid() {
        if (invalidated) {
            return false;
        }
        int max = maxInactiveInterval;
        return max < 0 || System.currentTimeMillis() - lastAccessedTime < max * 1000L;
    }

    @Override
    public void invalidate() {
        invalidated = true;
        Socket s;
        synchronized (this) {
            s = socket;
        }
        if (s != null) {
            s.close();
        }
    }

    /** Marks an access, which restarts the inactivity timeout, and that of the auth token the session logged in with. */
    public void beginAccess() {
        lastAccessedTime = System.currentTimeMillis();
        if (attributes.get("auth-token") instanceof AuthTokenSessionAttribute<?, ?, ?, ?> token) {
            token.getAuthTokenManager().getAndTouch(token.getAuthTokenRecordId(), Instant.ofEpochMilli(lastAccessedTime));
        }
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    @Override
    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    @Override
    public void setMaxInactiveInterval(int seconds) {
        this.maxInactiveInterval = seconds;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public void setLocale(Locale locale) {
        if (locale != null) {
            this.locale = locale;
        }
    }

    // RPC filters: a call that a filter matches is refused.

    public synchronized void addRpcFilter(String name, Predicate<RpcCall> filter) {
        rpcFilters.put(name, filter);
    }

    public synchronized void removeRpcFilter(String name) {
        rpcFilters.remove(name);
    }

    /** True when no filter refuses the call. */
    public synchronized boolean isAllowed(RpcCall call) {
        return rpcFilters.values().stream().noneMatch(f -> f.test(call));
    }

    // Push notifications and the websocket.

    @Override
    public void addNotification(String moduleId, String messageType, Object payload, PushNotificationSerializer serializer) {
        JsonObject o = new JsonObject();
        o.addProperty("moduleId", moduleId);
        o.addProperty("messageType", messageType);
        o.addProperty("payload", serializer.serialize(payload));
        if (serializer == PushNotificationSerializer.JAVA) {
            o.addProperty("java", true);
        }
        String text = GatewayConstants.GSON.toJson(o);
        Socket s;
        synchronized (this) {
            s = socket;
            if (s == null || !s.isOpen()) {
                pendingNotifications.add(text);
                return;
            }
        }
        s.send(text);
    }

    /** The notifications queued while no websocket was open. */
    public synchronized List<String> getPendingNotifications() {
        return List.copyOf(pendingNotifications);
    }

    /**
     * The websocket endpoint of this session.
     *
     * @throws IllegalStateException when the session already has one
     */
    public synchronized Socket connect() {
        if (socket != null) {
            throw new IllegalStateException("Session " + publicId + " is already connected");
        }
        socket = new Socket();
        return socket;
    }

    public synchronized Optional<Socket> getSocket() {
        return Optional.ofNullable(socket);
    }

    /** The websocket of the session: it sends the queued notifications once open, then each new one. */
    public class Socket implements Session.Listener.AutoDemanding {
        private volatile Session wsSession;

        @Override
        public void onWebSocketOpen(Session session) {
            this.wsSession = session;
            beginAccess();
            List<String> queued;
            synchronized (GWSession.this) {
                queued = new ArrayList<>(pendingNotifications);
                pendingNotifications.clear();
            }
            queued.forEach(this::send);
        }

        @Override
        public void onWebSocketText(String message) {
            beginAccess();
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            // the socket closes after an error; onWebSocketClose drops it
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            wsSession = null;
            synchronized (GWSession.this) {
                if (socket == this) {
                    socket = null;
                }
            }
        }

        boolean isOpen() {
            Session s = wsSession;
            return s != null && s.isOpen();
        }

        void send(String text) {
            Session s = wsSession;
            if (s != null) {
                s.sendText(text, Callback.NOOP);
            }
        }

        void close() {
            Session s = wsSession;
            if (s != null) {
                s.close();
            }
        }
    }
}
