// Stand-in for the host platform: the base of a client's gateway connection. It keeps the
// addresses, the gateway interface, the session (user, auth challenge or token), timeouts, push
// notification listeners and bound properties. Calls go through an Invoker made per address by the
// invoker factory (the transport), else over HTTP: POST {address}/system/gateway, the function
// name and arguments Java-serialized, the session in the X-Ignition-Session header, the client's
// memory use in the X-Ignition-Memory header ("used,max" bytes), the answer Java-serialized (a
// failure: its message, its code in the X-Ignition-Code header). A call that doesn't reach the
// gateway, or that a gateway which doesn't know the session answers (a restarted one, or a
// timed-out session), marks the connection down, a good one up (a logged-in connection's new
// session only once it has logged in again); other errors the gateway answers are no lost
// connection. Over HTTP, a client session also holds a websocket to the gateway
// (/system/vws): the gateway's push notifications come in through it, and a keep-alive message
// goes out every few seconds so that an idle client keeps its session; a designer's session, which
// has none, calls Gateway.keepAlive as often. A monitor thread connects anew (a new session, the
// modules' versions checked, then the module's re-login) while the connection is down.
package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.gateway.messages.PushNotification;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.util.LoggerEx;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractGatewayConnection implements GatewayConnection {
    protected static final LoggerEx log = LoggerEx.newBuilder().build(AbstractGatewayConnection.class);

    private static volatile Function<HttpURL, GatewayInterface.Invoker> invokerFactory;
    /** How often the monitor looks at the connection (and tries to connect anew while it is down). */
    private static final long MONITOR_MILLIS = 1000;
    /** How often a keep-alive message goes to the gateway. */
    private static final long KEEP_ALIVE_MILLIS = 5000;
    /** How long idpLoginFinish waits for the user to sign in at the identity provider. */
    private static final long IDP_LOGIN_WAIT_MILLIS = 300_000;

    /** Thrown when an identity-provider session can no longer be resumed. */
    public static class UnrecoverableIdpAuthSessionException extends Exception {
        private static final long serialVersionUID = 1L;

        public UnrecoverableIdpAuthSessionException() {
            super("The identity provider session cannot be recovered.");
        }
    }

    protected final LaunchContext launchContext;
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private final List<PushNotificationListener> pushListeners = new CopyOnWriteArrayList<>();
    private final java.util.Map<PushNotificationListener, Function<byte[], ?>> pushDeserializers =
        new java.util.concurrent.ConcurrentHashMap<>();

    private volatile List<HttpURL> addresses = Collections.emptyList();
    private volatile HttpURL currentAddress;
    /** Before a session opens (no gateway named), calls fail as at a gateway that is down (503). */
    private volatile GatewayInterface gatewayInterface = new GatewayInterface(null, null);
    private volatile boolean connected;
    private volatile boolean connectionUp;
    private volatile String projectName;
    private volatile AuthenticatedUser user;
    private volatile AuthChallenge authChallenge;
    private volatile String encodedAuthToken;
    private volatile TimeZone gatewayTimeZone;
    private volatile String gatewayNodeRole;
    private volatile int connectionMode = MODE_READ_WRITE;
    private volatile int connectTimeout = 10000;
    private volatile int socketTimeout = 60000;
    private volatile int opcBrowseTimeout = 60000;
    private volatile int httpConcurrency = 2;
    /** The module versions of the gateway at connect, by module id. */
    private volatile Map<String, String> moduleVersions;
    private volatile Thread monitor;
    private volatile WebSocket pushSocket;
    private volatile boolean reconnecting;

    protected AbstractGatewayConnection(LaunchContext launchContext) {
        this.launchContext = launchContext;
    }

    /** Sets how calls are carried to a gateway address (the transport); null: over HTTP. */
    public static void setInvokerFactory(Function<HttpURL, GatewayInterface.Invoker> factory) {
        invokerFactory = factory;
    }

    /** The application scope of this connection (4 for a client). */
    protected abstract int getScope();

    protected abstract AuthenticatedUser doLogin(GatewayInterface gatewayInterface, String projectName,
                                                 AuthChallenge challenge) throws GatewayException;

    /** Logs in with an encoded auth token; gives the user and a renewed token. */
    protected Pair<AuthenticatedUser, String> doTokenLogin(GatewayInterface gatewayInterface, String projectName,
                                                           String encodedAuthToken) throws GatewayException {
        throw new GatewayException(501, "Token login is not supported by this connection.");
    }

    /** Starts an identity-provider login; gives the address the user is sent to. */
    public URI idpLoginStart(String projectName) throws GatewayException {
        throw new GatewayException(501, "Identity provider login is not supported by this connection.");
    }

    /** Finishes an identity-provider login the user completed at the provider; gives the user and the auth token. */
    public Pair<AuthenticatedUser, String> doIdpLoginFinish(String projectName) throws GatewayException {
        throw new GatewayException(501, "Identity provider login is not supported by this connection.");
    }

    /**
     * Finishes the identity-provider login (doIdpLoginFinish) once the provider has answered: while the gateway answers
     * 302 (the user has not signed in there yet) it asks again each second, for up to five minutes. The user and auth
     * token become the connection's.
     */
    public AuthenticatedUser idpLoginFinish(String projectName) throws GatewayException {
        long end = System.currentTimeMillis() + IDP_LOGIN_WAIT_MILLIS;
        while (true) {
            try {
                return setTokenLogin(doIdpLoginFinish(projectName));
            } catch (GatewayException e) {
                if (e.getErrorCode() != 302 || System.currentTimeMillis() > end) {
                    throw e;
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new GatewayException(500, "The identity provider login was interrupted.");
            }
        }
    }

    /** Logs in with an auth token the gateway issued earlier (doTokenLogin); its user and renewed token become the connection's. */
    public AuthenticatedUser tokenLogin(String projectName, String encodedAuthToken) throws GatewayException {
        return setTokenLogin(doTokenLogin(gatewayInterface, projectName, encodedAuthToken));
    }

    private AuthenticatedUser setTokenLogin(Pair<AuthenticatedUser, String> login) {
        setEncodedAuthToken(login.getRight());
        setUser(login.getLeft());
        return login.getLeft();
    }

    /** True when the exception comes from the connection (I/O, or a gateway that is down). */
    public static boolean isConnectionRelated(Exception e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof IOException) {
                return true;
            }
            if (t instanceof GatewayException g && (g.getErrorCode() == 503 || g.getErrorCode() == 504)) {
                return true;
            }
            // a gateway that doesn't know the session (restarted, or the session timed out); "Session ended." (the gateway ended it) is an answer
            if (t instanceof GatewayException g && g.getErrorCode() == 403 && String.valueOf(g.getMessage()).startsWith("No session")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void connect(List<HttpURL> addresses) throws GatewayException {
        if (addresses == null || addresses.isEmpty()) {
            throw new GatewayException(400, "No gateway address to connect to.");
        }
        this.addresses = new ArrayList<>(addresses);
        setConnected(true);
        GatewayException last = null;
        for (HttpURL url : addresses) {
            try {
                openSession(url);
                moduleVersions = moduleVersions();
                updateGatewayMetaInfo();
                startMonitor();
                return;
            } catch (GatewayException e) {
                last = e;
                log.warn("Unable to connect to gateway at " + url + ": " + e.getMessage());
            }
        }
        setConnectionUp(false);
        if (last != null && !isConnectionRelated(last)) {
            throw last;
        }
    }

    /** Opens a new session at the address (and its push websocket). */
    private void openSession(HttpURL url) throws GatewayException {
        if (gatewayInterface == null || url != currentAddress) {
            gatewayInterface = new GatewayInterface(url, trackingInvoker(url));
        }
        currentAddress = url;
        Object session = gatewayInterface.invoke("Gateway.connect", getScope());
        if (session instanceof String s) {
            gatewayInterface.setCookie(s);
        }
        setConnectionUp(true);
        openPushSocket();
    }

    /** The gateway's module versions by module id; null when it doesn't list them. */
    private Map<String, String> moduleVersions() {
        try {
            Map<String, String> versions = new TreeMap<>();
            for (ModuleInfo m : gatewayInterface.getModules()) {
                versions.put(m.getId(), m.getVersion());
            }
            return versions;
        } catch (GatewayException | RuntimeException e) {
            return null;
        }
    }

    private synchronized void startMonitor() {
        if (monitor == null) {
            monitor = new Thread(this::monitor, "GatewayConnectionMonitor");
            monitor.setDaemon(true);
            monitor.start();
        }
    }

    /** While connected: connects anew when the connection is down, else keeps the session alive. */
    private void monitor() {
        long lastKeepAlive = System.currentTimeMillis();
        while (connected && monitor == Thread.currentThread()) {
            try {
                Thread.sleep(MONITOR_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            if (!connected || monitor != Thread.currentThread()) {
                return;
            }
            if (!connectionUp) {
                try {
                    reconnecting = true;
                    reconnect();
                } finally {
                    reconnecting = false;
                }
            } else if (System.currentTimeMillis() - lastKeepAlive >= KEEP_ALIVE_MILLIS) {
                lastKeepAlive = System.currentTimeMillis();
                keepAlive();
            }
        }
    }

    /**
     * A keep-alive message over a client's websocket; a designer's session (HTTP transport) calls
     * Gateway.keepAlive.
     */
    private void keepAlive() {
        WebSocket ws = pushSocket;
        if (ws != null) {
            ws.sendText("keep-alive", true);
        } else if (invokerFactory == null && getScope() != 4) {
            try {
                gatewayInterface.invoke("Gateway.keepAlive");
            } catch (GatewayException e) {
                log.debug("Keep-alive failed: " + e.getMessage());
            }
        }
    }

    /**
     * A new session at the first address that answers. A gateway whose modules changed versions
     * needs a restarted client (onVersionMismatch); else a user who was logged in logs in again.
     */
    private void reconnect() {
        for (HttpURL url : addresses) {
            try {
                openSession(url);
            } catch (GatewayException e) {
                continue;
            }
            log.info("Reconnected to the gateway at " + url + ".");
            Map<String, String> versions = moduleVersions();
            if (versions != null && moduleVersions != null && !versions.equals(moduleVersions)) {
                log.warn("The gateway's modules changed: " + moduleVersions + " -> " + versions);
                moduleVersions = versions;
                markConnectionUp(true);
                java.awt.EventQueue.invokeLater(this::onVersionMismatch);
                return;
            }
            try {
                if (isSessionValid() && !tryToLogin()) {
                    log.warn("Unable to log in again after reconnecting.");
                }
            } catch (UnrecoverableIdpAuthSessionException e) {
                onUnrecoverableIdpAuthSession();
                return;
            } finally {
                markConnectionUp(true);
            }
            updateGatewayMetaInfo();
            return;
        }
    }

    /** Opens the websocket of a client's session (HTTP transport only); push notifications come in through it. */
    private void openPushSocket() {
        closePushSocket();
        if (invokerFactory != null || getScope() != 4) {
            return;
        }
        URI uri = URI.create(currentAddress.toString().replaceFirst("^http", "ws") + "/system/vws");
        try {
            pushSocket = HttpClient.newHttpClient().newWebSocketBuilder()
                .header("X-Ignition-Session", gatewayInterface.getCookie())
                .buildAsync(uri, new PushListener()).get(connectTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.warn("No push notifications from the gateway at " + currentAddress + ": " + e.getMessage());
        }
    }

    private void closePushSocket() {
        WebSocket old = pushSocket;
        pushSocket = null;
        if (old != null) {
            old.abort();
        }
    }

    /**
     * Takes the gateway's push notifications (JSON: moduleId, messageType, payload; a payload marked
     * "java" is a Java-serialized object in Base64); a socket lost (not closed normally by the gateway,
     * as it does when it ends the session) marks the connection down.
     */
    private final class PushListener implements WebSocket.Listener {
        private final StringBuilder text = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                try {
                    JsonObject o = JsonParser.parseString(text.toString()).getAsJsonObject();
                    JsonElement payload = o.get("payload");
                    Serializable message = payload == null || payload.isJsonNull() ? null : payload.getAsString();
                    if (message != null && o.has("java")) {
                        message = SerializationUtils.deserialize(Base64.getDecoder().decode((String) message));
                    }
                    firePushNotification(new PushNotification(o.get("moduleId").getAsString(), o.get("messageType").getAsString(), message));
                } catch (RuntimeException e) {
                    log.warn("Unreadable push notification: " + text);
                }
                text.setLength(0);
            }
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            // closed normally, by the gateway that ended the session: an answer, no lost connection
            lost(ws, statusCode != WebSocket.NORMAL_CLOSURE);
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            lost(ws, true);
        }

        private void lost(WebSocket ws, boolean down) {
            if (pushSocket == ws) {
                pushSocket = null;
                if (down) {
                    setConnectionUp(false);
                }
            }
        }
    }

    private GatewayInterface.Invoker trackingInvoker(HttpURL url) {
        Function<HttpURL, GatewayInterface.Invoker> f = invokerFactory;
        GatewayInterface.Invoker inner = f == null ? httpInvoker(url) : f.apply(url);
        return (function, args, timeout) -> {
            if (inner == null) {
                setConnectionUp(false);
                throw new GatewayException(503, "No transport to the gateway at " + url + ".");
            }
            try {
                Object ret = inner.invoke(function, args, timeout);
                setConnectionUp(true);
                return ret;
            } catch (GatewayException e) {
                if (isConnectionRelated(e)) {
                    setConnectionUp(false);
                }
                throw e;
            }
        };
    }

    private GatewayInterface.Invoker httpInvoker(HttpURL url) {
        return (function, args, timeout) -> {
            try {
                HttpURLConnection con = (HttpURLConnection) URI.create(url + "/system/gateway").toURL().openConnection();
                con.setConnectTimeout(connectTimeout);
                con.setReadTimeout(timeout);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-java-serialized-object");
                String session = gatewayInterface == null ? null : gatewayInterface.getCookie();
                if (session != null) {
                    con.setRequestProperty("X-Ignition-Session", session);
                }
                Runtime rt = Runtime.getRuntime();
                con.setRequestProperty("X-Ignition-Memory", (rt.totalMemory() - rt.freeMemory()) + "," + rt.maxMemory());
                try (ObjectOutputStream out = new ObjectOutputStream(con.getOutputStream())) {
                    out.writeObject(function);
                    out.writeObject(args);
                }
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // the gateway's message: the body (an error stream only from status 400 on)
                    InputStream err = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
                    throw new GatewayException(con.getHeaderFieldInt("X-Ignition-Code", con.getResponseCode()),
                        err == null ? con.getResponseMessage() : new String(err.readAllBytes(), StandardCharsets.UTF_8));
                }
                try (ObjectInputStream in = new ObjectInputStream(con.getInputStream())) {
                    return in.readObject();
                }
            } catch (IOException e) {
                throw new GatewayException(503, "Unable to reach the gateway at " + url + ": " + e.getMessage(), e);
            } catch (ClassNotFoundException e) {
                throw new GatewayException(500, "Unreadable answer of " + function + ": " + e.getMessage(), e);
            }
        };
    }

    @Override
    public void disconnect() {
        monitor = null;
        closePushSocket();
        setConnectionUp(false);
        setConnected(false);
    }

    protected void setConnected(boolean connected) {
        boolean old = this.connected;
        this.connected = connected;
        changes.firePropertyChange("connected", old, connected);
    }

    /**
     * A logged-in connection's new session (reconnect) is marked up only once it has logged in again
     * (the module's queries run again when it is up).
     */
    protected void setConnectionUp(boolean up) {
        if (!up || !reconnecting || !isSessionValid()) {
            markConnectionUp(up);
        }
    }

    /** One caller at a time (calls on several threads), so the change fired last is the state the connection holds. */
    private synchronized void markConnectionUp(boolean up) {
        boolean old = this.connectionUp;
        this.connectionUp = up;
        changes.firePropertyChange("connectionUp", old, up);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isConnectionUp() {
        return connected && connectionUp;
    }

    @Override
    public boolean isSessionValid() {
        return user != null;
    }

    @Override
    public GatewayInterface getGatewayInterface() {
        return gatewayInterface;
    }

    /** Reads the gateway's time zone and redundancy role. */
    public void updateGatewayMetaInfo() {
        if (!isConnectionUp()) {
            return;
        }
        try {
            Object tz = gatewayInterface.invoke("Platform.getTimeZone");
            gatewayTimeZone = tz instanceof TimeZone t ? t : tz instanceof String s ? TimeZone.getTimeZone(s) : null;
            String oldRole = gatewayNodeRole;
            gatewayNodeRole = (String) gatewayInterface.invoke("Redundancy.getNodeRole");
            changes.firePropertyChange("gatewayNodeRole", oldRole, gatewayNodeRole);
        } catch (GatewayException | ClassCastException e) {
            log.warn("Unable to read gateway information: " + e.getMessage());
        }
    }

    @Override
    public AuthenticatedUser login(String projectName, AuthChallenge challenge) throws GatewayException {
        AuthenticatedUser u = doLogin(gatewayInterface, projectName, challenge);
        if (u != null) {
            this.authChallenge = challenge;
            setUser(u);
        }
        return u;
    }

    /** Logs in again with the stored challenge or token; false when there is neither. */
    protected boolean tryToLogin() throws UnrecoverableIdpAuthSessionException {
        try {
            if (authChallenge != null) {
                return login(projectName, authChallenge) != null;
            }
            if (encodedAuthToken != null) {
                return tokenLogin(projectName, encodedAuthToken) != null;
            }
        } catch (GatewayException e) {
            log.warn("Re-login failed: " + e.getMessage());
        }
        return false;
    }

    private void setUser(AuthenticatedUser u) {
        String oldName = getUsername();
        List<String> oldRoles = getRoles();
        this.user = u;
        changes.firePropertyChange("username", oldName, getUsername());
        changes.firePropertyChange("roles", oldRoles, getRoles());
        changes.firePropertyChange("sessionValid", oldName != null, u != null);
    }

    /** Logs out at the gateway, which ends the session (and revokes its auth token); a new session (and its websocket) is opened for the next login. */
    @Override
    public void logout() {
        try {
            if (user != null && gatewayInterface != null) {
                // the websocket closes with the session that ends here: no lost connection
                pushSocket = null;
                gatewayInterface.invoke("Login.logout");
                openSession(currentAddress);
            }
        } catch (GatewayException e) {
            org.slf4j.LoggerFactory.getLogger(AbstractGatewayConnection.class).warn("Logout could not reach the gateway", e);
        } finally {
            authChallenge = null;
            setEncodedAuthToken(null);
            setUser(null);
        }
    }

    protected String getEncodedAuthToken() {
        return encodedAuthToken;
    }

    /** Sets the auth token (a bound property, "authToken", which the launcher keeps for later launches). */
    protected void setEncodedAuthToken(String token) {
        String old = this.encodedAuthToken;
        this.encodedAuthToken = token;
        changes.firePropertyChange("authToken", old, token);
    }

    /** Called when the gateway and client versions do not fit. */
    protected void onVersionMismatch() {
        setConnected(false);
    }

    /** Called when an identity-provider session cannot be resumed. */
    protected void onUnrecoverableIdpAuthSession() {
        setConnected(false);
    }

    @Override
    public String getProjectName() {
        return projectName;
    }

    protected void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    @Override
    public String getUsername() {
        return user == null ? null : user.getUsername();
    }

    @Override
    public List<String> getRoles() {
        return user == null ? Collections.emptyList() : new ArrayList<>(user.getRoles());
    }

    @Override
    public AuthChallenge getAuthChallenge() {
        return authChallenge;
    }

    @Override
    public HttpURL getGatewayAddress() {
        return currentAddress;
    }

    @Override
    public List<HttpURL> getAllAddresses() {
        return new ArrayList<>(addresses);
    }

    @Override
    public String getScheme() {
        return currentAddress == null ? "http" : currentAddress.getProtocol();
    }

    @Override
    public String getGatewayWebURL() {
        return currentAddress == null ? null : currentAddress.toString();
    }

    @Override
    public TimeZone getGatewayTimeZone() {
        return gatewayTimeZone;
    }

    @Override
    public String getGatewayNodeRole() {
        return gatewayNodeRole;
    }

    @Override
    public int getConnectionMode() {
        return connectionMode;
    }

    @Override
    public void setConnectionMode(int mode) {
        if (mode < MODE_DISCONNECTED || mode > MODE_READ_WRITE) {
            throw new IllegalArgumentException("Invalid connection mode: " + mode);
        }
        int old = connectionMode;
        connectionMode = mode;
        changes.firePropertyChange("connectionMode", old, mode);
    }

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    public void setConnectTimeout(int millis) {
        this.connectTimeout = millis;
    }

    @Override
    public int getSocketTimeout() {
        return socketTimeout;
    }

    @Override
    public void setSocketTimeout(int millis) {
        this.socketTimeout = millis;
    }

    @Override
    public int getOpcBrowseTimeout() {
        return opcBrowseTimeout;
    }

    @Override
    public void setOpcBrowseTimeout(int millis) {
        this.opcBrowseTimeout = millis;
    }

    @Override
    public void setHttpConcurrency(int concurrency) {
        this.httpConcurrency = concurrency;
    }

    public int getHttpConcurrency() {
        return httpConcurrency;
    }

    @Override
    public void addPushNotificationListener(PushNotificationListener listener) {
        pushListeners.add(listener);
    }

    @Override
    public void addPushNotificationListener(PushNotificationListener listener, Function<byte[], ?> deserializer) {
        pushDeserializers.put(listener, deserializer);
        pushListeners.add(listener);
    }

    @Override
    public void removePushNotificationListener(PushNotificationListener listener) {
        if (listener == null) {
            return;
        }
        pushListeners.remove(listener);
        pushDeserializers.remove(listener);
    }

    /** Hands a notification from the gateway to every listener. */
    public void firePushNotification(PushNotification notification) {
        for (PushNotificationListener l : pushListeners) {
            try {
                Function<byte[], ?> d = pushDeserializers.get(l);
                if (d != null && notification.getMessage() instanceof byte[] bytes) {
                    l.receiveNotification(new PushNotification(notification.getModuleId(), notification.getMessageType(),
                        (Serializable) d.apply(bytes)));
                    continue;
                }
                l.receiveNotification(notification);
            } catch (RuntimeException e) {
                log.error("Push notification listener failed.", e);
            }
        }
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }

    @Override
    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        changes.addPropertyChangeListener(property, listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changes.removePropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        changes.removePropertyChangeListener(property, listener);
    }

}
