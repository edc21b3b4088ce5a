/*
 * Connects a launched client to the gateway, logs it in, and registers the session with the vision
 * module before the login result is returned. The challenge, token and identity-provider-finish
 * logins all go through loginClient. It puts client details ahead of the call's own arguments,
 * reads a local challenge file when the gateway home folder is visible, and turns restricted
 * registrations into a GatewayException. The clientPanel field is shared state filled by
 * setClientPanel, and tryToLogin, restart handling and remote termination all use it.
 * Restart-required events act at most once per instance, through a synchronized flag.
 */
package com.garvozo.factorypmi.application.runtime;

import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.factorypmi.common.RegistrationResponse;
import com.garvozo.ignition.client.gateway_interface.AbstractGatewayConnection;
import com.garvozo.ignition.client.gateway_interface.FilteredPushNotificationListener;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.util.LocalFallbackInfo;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.LocalizedMessageException;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.gateway.messages.PushNotification;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.licensing.LicenseUpdatedMessage;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.SecurityUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ClientGatewayConnection extends AbstractGatewayConnection {

    /**
     * Launch-context key for a Base64-encoded serialized LicenseState; loginClient decodes it for
     * registration and sends null when the value is blank or absent.
     */
    public static final String ORIGINATING_LICENSE_ATTRIBUTE_KEY = "originating-license";

    /**
     * Null until setClientPanel is called; loginClient checks for null, but tryToLogin and
     * RemoteTerminationListener dereference it directly, so it must be set before those run.
     */
    ClientPanel clientPanel;

    public ClientGatewayConnection(LaunchContext launchContext) {
        super(launchContext);

        // Registered in the constructor so remote-terminate pushes are handled for the whole life
        // of the connection.
        addPushNotificationListener(new RemoteTerminationListener());
    }

    @Override
    protected int getScope() {
        // The same value is passed as the monitor scope to Projects.addMonitor in loginClient.
        return 4;
    }

    /**
     * The result is an unchecked cast of whatever the named function returns, so the caller's
     * assignment picks T and a mismatch fails as a ClassCastException at the caller.
     */
    private <T> T loginClient(GatewayInterface gatewayInterface, String projectName, String function, Serializable... args) throws GatewayException {
        // Stays empty if the lookup fails, so login still proceeds.
        String hostname = "";
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e) {
            log.warn("Could not retrieve localhost hostname", e);
        }

        int buildNumber = BundleUtil.get().getPlatformVersion().getBuildNumber();
        String tz = TimeZone.getDefault().getID();

        String jvmVersion = (System.getProperty("java.version") != null)
            ? System.getProperty("java.version")
            : "Unknown";

        // The five fixed values always lead, in this order; for example, Login.client with one
        // challenge JSON sends six values: project, build, zone, host, JVM version, JSON.
        List<Serializable> argsList = new ArrayList<>(args == null ? 5 : args.length + 5);
        argsList.add(projectName);
        argsList.add(buildNumber);
        argsList.add(tz);
        argsList.add(hostname);
        argsList.add(jvmVersion);

        if (args != null) {
            Collections.addAll(argsList, args);
        }

        // The login call comes first; if registration below throws, this result is discarded and
        // setProjectName is never reached.
        T result = (T) gatewayInterface.invoke(function, argsList.toArray(Serializable[]::new));

        // Check with the gateway to confirm that we're allowed to run here.
        UUID localChallengeID = null;
        // exists() is checked on this machine's file system, so the challenge is found only when
        // the gateway's home path is reachable locally.
        File gwHomeFolder = (File) gatewayInterface.invoke("LocalCheck.getGatewayHome", new Serializable[0]);
        if (gwHomeFolder.exists() && gwHomeFolder.isDirectory()) {
            File[] challengeFiles = gwHomeFolder.listFiles((dir, name) -> (".context.tmp".equals(name)));
            // Only a file of exactly 16 bytes is read, which is what toUUID converts; the first
            // match is used.
            if (challengeFiles != null && challengeFiles.length >= 1 && challengeFiles[0].length() == 16) {
                try {
                    byte[] challengeBytes = FileUtils.readFileToByteArray(challengeFiles[0]);
                    localChallengeID = TypeUtilities.toUUID(challengeBytes);
                } catch (IOException ex) {
                    log.warn("Local challenge file exists, but could not read.", ex);
                }
            } else {
                // Also reached when the file exists but its length is not 16.
                log.info("Skipping local challenge - file doesn't exist.");
            }
        } else {
            log.info("Skipping local challenge - directory doesn't exist.");
        }

        String originatingLicenseStateString = (String) launchContext.getAttribute(ORIGINATING_LICENSE_ATTRIBUTE_KEY);
        LicenseState originatingLicenseState = null;
        if (!StringUtils.isBlank(originatingLicenseStateString)) {
            originatingLicenseState = (LicenseState) Base64.decodeToObject(originatingLicenseStateString);
        }

        // Either argument may be null when the challenge or the originating license is
        // unavailable.
        RegistrationResponse response = (RegistrationResponse) gatewayInterface.moduleInvokeSafe(
            "com.garvozo.vision",
            "register",
            new Class[]{UUID.class, LicenseState.class},
            new Serializable[]{localChallengeID, originatingLicenseState}
        );

        // Only these two codes abort the login; any other code falls through and login continues.
        switch(response.getResponseCode()) {
            case RESTRICTED_NOT_LOCAL:
                throw new GatewayException(318, new LocalizedMessageException("fpmi.Licensing.PanelNotLocal"));
            case RESTRICTED_TOO_MANY:
                throw new GatewayException(318, new LocalizedMessageException("fpmi.Licensing.TooManyClients"));
        }

        setProjectName(projectName);

        // Register the currently loaded project as a monitored project.
        if (clientPanel != null && clientPanel.isAppRunning()) {
            // A failure here is logged and swallowed, so login succeeds without project update
            // notifications.
            try {
                gatewayInterface.invoke(
                    "Projects.addMonitor",
                    new Serializable[]{projectName, 4});
            }
            catch (GatewayException ex) {
                log.error("Unable to register project monitor. Project updates will not be received.", ex);
            }
        }

        // In mobile emulation mode, store identifying attributes in the session.
        if (FPMISystem.isMobile()) {
            // These properties may be null and are stored as-is.
            String uuid = System.getProperty("mobile.uuid");
            String remoteAddr = System.getProperty("mobile.remoteAddr");
            gatewayInterface.invoke("Login.setSessionAttribute", new Serializable[]{"mobile.uuid", uuid});
            gatewayInterface.invoke("Login.setSessionAttribute", new Serializable[]{"mobile.remoteAddr", remoteAddr});
            gatewayInterface.invoke("Login.setSessionAttribute", new Serializable[]{"client.pid", ManagementFactory.getRuntimeMXBean().getName()});
        }

        return result;
    }

    @Override
    protected AuthenticatedUser doLogin(GatewayInterface gatewayInterface, String projectName, AuthChallenge challenge) throws GatewayException {
        String challengeJson = challenge.toJSON();
        AuthenticatedUser user = loginClient(gatewayInterface, projectName, "Login.client", challengeJson);

        // Caching the fallback credentials runs after the gateway login; its early returns and
        // logged failures never change the user returned below.
        new LocalFallbackInfo.Loader() {
            @Override
            protected void onInfoLoaded(LocalFallbackInfo info) {
                // GW needs to know our credentials to cache them
                challenge.decrypt();

                if (!challenge.containsUsernameAndPassword()) {
                    return;
                }

                // The fallback message is sent only when a system name is available.
                if (StringUtils.isNotBlank(info.getSystemName())) {
                    String password = (String) challenge.get(User.Password);

                    if (password == null) {
                        ClientGatewayConnection.log.warn("Unable to send fallback cache message: Password is null");
                        return;
                    }

                    // Only the salted SHA-256 hash of the password is sent, together with the
                    // authenticated user.
                    String hashPass = SecurityUtils.sha256PasswordSalt(password);
                    try {
                        gatewayInterface.moduleInvokeSafe(
                                "com.garvozo.vision",
                                "notifyFallbackLogin",
                                new Class[]{String.class, AuthenticatedUser.class, String.class},
                                new Serializable[]{info.getSystemName(), user, hashPass});
                    } catch (GatewayException gwe) {
                        ClientGatewayConnection.log.warn("Unable to send fallback cache message.", gwe);
                    }
                }
            }
        }.execute();

        return user;
    }

    @Override
    protected Pair<AuthenticatedUser, String> doTokenLogin(GatewayInterface gatewayInterface, String projectName, String encodedAuthToken) throws GatewayException {
        // The token login returns the gateway's user/string pair through loginClient's unchecked
        // cast.
        return loginClient(gatewayInterface, projectName, "Login.clientToken", encodedAuthToken);
    }

    @Override
    public void updateGatewayMetaInfo() {
        super.updateGatewayMetaInfo();

        // The module and edition queries run only with a live, logged-in session; otherwise only
        // the base update happens.
        if (isConnected() && isConnectionUp() && isSessionValid()) {
            try {
                List<ModuleInfo> modules = getGatewayInterface().getModules();
                for (ModuleInfo mi : modules) {
                    // Each module's license state is rebroadcast as a local push notification, so
                    // listeners on that module id and topic refresh their view.
                    PushNotification notification = new PushNotification(mi.getId(), "module-license-updated", new LicenseUpdatedMessage(mi.getId(), mi.getLicenseState()));
                    firePushNotification(notification);
                }
            } catch (GatewayException e) {
                log.error("Error listing modules for license update.", e);
            }

            try {
                String editionStr = getGatewayInterface().getPlatformEdition();

                PlatformEdition edition = PlatformEdition.from(editionStr);
                // The edition is reinitialized only when the gateway reports a different one.
                if (PlatformEdition.get() != edition) {
                    log.info(String.format("Setting platform edition to %s as per Gateway configuration", editionStr));
                    PlatformEdition.init(edition);
                }

            } catch (GatewayException e) {
                log.error("Error retrieving platform edition from Gateway.", e);
            }
        }
    }

    @Override
    protected boolean tryToLogin() throws AbstractGatewayConnection.UnrecoverableIdpAuthSessionException {
        // Requires clientPanel to be set.
        AuthenticationStrategy authenticationStrategy = clientPanel.getClientContext().getLoginProps().getAuthenticationStrategy();
        // With identity-provider auth and no stored token, this signals an unrecoverable session
        // instead of running the base login attempt.
        if (AuthenticationStrategy.IDENTITY_PROVIDER.equals(authenticationStrategy) &&
            getEncodedAuthToken() == null) {
            throw new UnrecoverableIdpAuthSessionException();
        }

        return super.tryToLogin();
    }

    /**
     * Set by the first version-mismatch or unrecoverable-session event and never cleared, so any
     * later event does nothing.
     */
    private boolean restartRequiredHit = false;

    private synchronized void onRestartRequired(String missingClientPanelMessage) {
        if (!restartRequiredHit) {
            restartRequiredHit = true;
            setConnected(false);

            if (clientPanel == null) {
                // With no panel to notify, the message surfaces as a RuntimeException.
                throw new RuntimeException(missingClientPanelMessage);
            } else {
                // Called for both causes, version mismatch and unrecoverable identity session.
                clientPanel.onVersionMismatch();
            }
        }
    }

    @Override
    protected synchronized void onVersionMismatch() {
        onRestartRequired("The client version or cached module versions are not compatible with the gateway version. Please re-launch the client.");
    }

    @Override
    protected synchronized void onUnrecoverableIdpAuthSession() {
        onRestartRequired("The client session cannot be recovered. Please re-launch the client.");
    }

    public void setClientPanel(ClientPanel clientPanel) {
        this.clientPanel = clientPanel;
    }

    @Nullable
    @Override
    public URI idpLoginStart(String projectName) throws GatewayException {
        GatewayInterface gatewayInterface = getGatewayInterface();
        String hostname = "";
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e) {
            log.warn("Could not retrieve localhost hostname", e);
        }

        int buildNumber = BundleUtil.get().getPlatformVersion().getBuildNumber();

        // Unlike loginClient, this sends only three values and does no registration; the returned
        // URI may be null.
        return (URI) gatewayInterface.invoke(
            "Login.clientIdpStart",
            new Serializable[]{
                projectName,
                buildNumber,
                hostname});
    }

    public Pair<AuthenticatedUser, String> doIdpLoginFinish(String projectName) throws GatewayException {
        GatewayInterface gatewayInterface = getGatewayInterface();
        // No extra arguments, so the gateway receives only the five fixed client values before
        // registration.
        return loginClient(gatewayInterface, projectName, "Login.clientIdpFinish");
    }

    private class RemoteTerminationListener extends FilteredPushNotificationListener {
        RemoteTerminationListener() {
            // Passes only notifications whose topic is remote-terminate on to receive.
            super("", new String[]{"remote-terminate"});
        }

        protected void receive(PushNotification notification) {
            // In mobile mode, also report on stdout and exit the process.
            if (FPMISystem.isMobile()) {
                System.out.println("Session terminated remotely.");
            }
            // The notification message is expected to be a String and is passed to the panel as
            // the termination reason.
            clientPanel.terminate((String) notification.getMessage());
            if (FPMISystem.isMobile()) {
                // In mobile mode the process ends right after the panel is terminated.
                System.exit(0);
            }
        }

        protected boolean dispatchOnEDT() {
            // Returning true makes receive run on the event dispatch thread, where the panel's UI
            // can be touched.
            return true;
        }
    }
}
