// Stand-in for the host platform: the client's connection to its gateway: addresses, session,
// logged-in user, timeouts, push notifications and property changes ("connectionUp", ...).
package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Function;

public interface GatewayConnection extends GatewayConnectionManager {
    /** Connection modes as the callers read them: 1 disconnected (gateway comm off), 2 read-only, 3 read/write (default). */
    int MODE_DISCONNECTED = 1;
    int MODE_READ_ONLY = 2;
    int MODE_READ_WRITE = 3;

    void connect(List<HttpURL> addresses) throws GatewayException;

    void disconnect();

    boolean isConnected();

    boolean isConnectionUp();

    boolean isSessionValid();

    GatewayInterface getGatewayInterface();

    AuthenticatedUser login(String projectName, AuthChallenge challenge) throws GatewayException;

    /** Ends the user's session (a gateway that cannot be told is logged; the client forgets the user anyway). */
    void logout();

    String getProjectName();

    String getUsername();

    List<String> getRoles();

    AuthChallenge getAuthChallenge();

    HttpURL getGatewayAddress();

    List<HttpURL> getAllAddresses();

    /** "http" or "https". */
    String getScheme();

    /** The gateway's web address, "http://host:port". */
    String getGatewayWebURL();

    TimeZone getGatewayTimeZone();

    String getGatewayNodeRole();

    int getConnectionMode();

    void setConnectionMode(int mode);

    int getConnectTimeout();

    void setConnectTimeout(int millis);

    int getSocketTimeout();

    void setSocketTimeout(int millis);

    int getOpcBrowseTimeout();

    void setOpcBrowseTimeout(int millis);

    void setHttpConcurrency(int concurrency);

    void addPushNotificationListener(PushNotificationListener listener);

    /** Adds a listener to notifications whose message comes as bytes, read by the deserializer. */
    void addPushNotificationListener(PushNotificationListener listener, Function<byte[], ?> deserializer);

    void removePushNotificationListener(PushNotificationListener listener);

    void addPropertyChangeListener(PropertyChangeListener listener);

    void addPropertyChangeListener(String property, PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(String property, PropertyChangeListener listener);
}
