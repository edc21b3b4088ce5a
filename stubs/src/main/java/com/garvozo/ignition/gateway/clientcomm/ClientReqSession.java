// Stand-in for the host platform: the gateway-side session of a client or designer: attributes,
// timeout, scope, and the push notifications queued for it.
package com.garvozo.ignition.gateway.clientcomm;

import com.garvozo.ignition.common.rpc.PushNotificationSerializer;
import com.garvozo.ignition.common.user.AuthenticatedUser;

import java.util.Locale;
import java.util.Optional;

public interface ClientReqSession {
    /** The inactive interval of a client session, in seconds. */
    int SESSION_TIMEOUT = 60;

    /** The private id, which the client sends in the X-Ignition-Session header. */
    String getId();

    /** The id shown to gateway users; it does not let anyone act as the session. */
    String getPublicId();

    /** The application scope: 2 for a designer, 4 for a client. */
    int getScope();

    boolean isDesigner();

    /** False once invalidated or timed out. */
    boolean isValid();

    void invalidate();

    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    long getCreationTime();

    long getLastAccessedTime();

    /** Seconds without access before the session times out; a negative value never times out. */
    int getMaxInactiveInterval();

    void setMaxInactiveInterval(int seconds);

    Locale getLocale();

    void setLocale(Locale locale);

    /** Queues a push notification for the client; a connected client gets it at once. */
    void addNotification(String moduleId, String messageType, Object payload, PushNotificationSerializer serializer);

    /** The user a session logged in with. */
    interface User {
        Optional<AuthenticatedUser> getUser();

        String getUserName();
    }
}
