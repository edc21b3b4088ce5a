/*
 * Logs a client into the gateway, then registers it with a module, sending an optional
 * local-machine challenge and originating license state, and refuses the login when registration
 * reports a restricted outcome. After registering, login records the project, adds a project
 * monitor when the panel's app is running, hands salted login details to a fallback-cache loader
 * and, on mobile, sets session attributes. Meta-info refreshes rebroadcast each module's license
 * state as push notifications and can switch the platform edition to Edge. The panel given through
 * setClientPanel is shared by login, version-mismatch handling and the remote-termination
 * listener.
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
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class ClientGatewayConnection extends AbstractGatewayConnection {
	/**
	 * Launch-context attribute holding a Base64-encoded serialized LicenseState; when it is absent
	 * or blank, registration receives null instead.
	 */
	public static final String ORIGINATING_LICENSE_ATTRIBUTE_KEY = "originating-license";
	/**
	 * Stays null until setClientPanel is called; doLogin and onVersionMismatch check it before
	 * use.
	 */
	ClientPanel clientPanel;

	public ClientGatewayConnection(LaunchContext launchContext) {
		super(launchContext);

		addPushNotificationListener(new RemoteTerminationListener());
	}

	protected int getScope() {
		return 4;
	}

	/**
	 * Steps run in order: the gateway login call, then module registration, then setup that only
	 * happens after registration succeeds; a restricted registration throws GatewayException 318
	 * and no user is returned.
	 */
	protected AuthenticatedUser doLogin(GatewayInterface gatewayInterface, String projectName, AuthChallenge challenge) throws GatewayException {
		// Stays empty when the host lookup fails, and the login still goes ahead with that empty
		// name.
		String hostname = "";
		try {
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			log.error("Could not retrieve localhost hostname!", e);
		}

		int buildNumber = BundleUtil.get().getPlatformVersion().getBuildNumber();

		String tz = TimeZone.getDefault().getID();

		String challengeJson = challenge.toJSON();

		// Falls back to "Unknown" when the JVM reports no version.
		String jvmVersion = System.getProperty("java.version") != null ? System.getProperty("java.version") : "Unknown";
		AuthenticatedUser user = (AuthenticatedUser) gatewayInterface.invoke("Login.client", new Serializable[]{projectName, buildNumber, tz, hostname, challengeJson, jvmVersion});

		UUID localChallengeID = null;

		// Only attempt the local challenge if the gateway home folder is present on this machine
		File gwHomeFolder = (File) gatewayInterface.invoke("LocalCheck.getGatewayHome", new Serializable[]{});
		if (gwHomeFolder.exists() && gwHomeFolder.isDirectory()) {
			File[] challengeFiles = gwHomeFolder.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return ".context.tmp".equals(name);
				}
			});

			// The file is read only when it is exactly 16 bytes, the size of a UUID; otherwise
			// localChallengeID stays null and is sent to registration as null.
			if (challengeFiles.length >= 1 && challengeFiles[0].length() == 16L) {
				try {
					byte[] challengeBytes = FileUtils.readFileToByteArray(challengeFiles[0]);
					localChallengeID = TypeUtilities.toUUID(challengeBytes);
				} catch (IOException e) {
					log.warn("Local challenge file exists, but could not read.", e);
				}
			} else {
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
		RegistrationResponse response = (RegistrationResponse) gatewayInterface.moduleInvokeSafe(
				"com.garvozo.vision",
				"register",
				new Class[]{UUID.class, LicenseState.class},
				new Serializable[]{localChallengeID, originatingLicenseState}
		);
		// Only the two restricted codes stop the login; any other response code falls through and
		// is treated as success.
		switch (response.getResponseCode()) {
			case RESTRICTED_NOT_LOCAL:
				throw new GatewayException(318, new LocalizedMessageException("fpmi.Licensing.PanelNotLocal"));
			case RESTRICTED_TOO_MANY:
				throw new GatewayException(318, new LocalizedMessageException("fpmi.Licensing.TooManyClients"));
		}

		// On successful registration, store the project name
		setProjectName(projectName);

		if (clientPanel != null) {
			// If the app is already running, add a project monitor so that project updates are received.
			if (clientPanel.isAppRunning()) {
				try {
					// A failed monitor registration is logged, not rethrown, so the login still
					// returns the user.
					gatewayInterface.invoke("Projects.addMonitor", new Serializable[]{projectName, 4});
				} catch (GatewayException ex) {
					log.error("Unable to register project monitor. Project updates will not be received.", ex);
				}
			}
		}

		// Send the hashed login to the gateway for the local fallback cache
		new LocalFallbackInfo.Loader() {
			// Runs when the loader delivers the info: it decrypts the challenge and sends only
			// when the challenge holds a username and password and the system name is non-blank,
			// and the password goes out salted-hashed, never in plain text.
			protected void onInfoLoaded(LocalFallbackInfo info) {
				challenge.decrypt();
				if (challenge.containsUsernameAndPassword() && StringUtils.isNotBlank(info.getSystemName())) {
					String password = (String) challenge.get(User.Password);
					String hashPass = SecurityUtils.sha256PasswordSalt(password);
					try {
						gatewayInterface.moduleInvokeSafe(
								"com.garvozo.vision",
								"notifyFallbackLogin",
								new Class[]{String.class, AuthenticatedUser.class, String.class},
								new Serializable[]{info.getSystemName(), user, hashPass}
						);
					} catch (GatewayException e) {
						// Failures here are only logged and do not affect the user already
						// returned from doLogin.
						ClientGatewayConnection.this.log.warn("Unable to send fallback cache message.", e);
					}
				}
			}
		}.execute();


		if (FPMISystem.isMobile()) {
			// Pass the mobile session details to the gateway
			String uuid = System.getProperty("mobile.uuid");
			String remoteAddr = System.getProperty("mobile.remoteAddr");
			// These values come from JVM system properties, and client.pid is the runtime MXBean
			// name.
			gatewayInterface.invoke("Login.setSessionAttribute", new Serializable[]{"mobile.uuid", uuid});
			gatewayInterface.invoke("Login.setSessionAttribute", new Serializable[]{"mobile.remoteAddr", remoteAddr});
			gatewayInterface.invoke("Login.setSessionAttribute", new Serializable[]{"client.pid", ManagementFactory.getRuntimeMXBean().getName()});
		}
		return user;
	}

	/**
	 * The base refresh runs first; the module and edition lookups run only while connected, the
	 * link is up and the session is valid, each with its own catch so one failure doesn't skip the
	 * other.
	 */
	public void updateGatewayMetaInfo() {
		super.updateGatewayMetaInfo();
		if (isConnected() && isConnectionUp() && isSessionValid()) {
			try {
				List<ModuleInfo> modules = getGatewayInterface().getModules();
				for (ModuleInfo mi : modules) {
					// Each module gets its own notification, with the module id used both as the
					// notification source and inside the license message.
					PushNotification notification = new PushNotification(mi.getId(), "module-license-updated", new LicenseUpdatedMessage(mi.getId(), mi.getLicenseState()));
					firePushNotification(notification);
				}
			} catch (GatewayException e) {
				log.error("Error listing modules for license update.", e);
			}
			try {
				String editionStr = getGatewayInterface().getPlatformEdition();

				// Only the exact string "edge" re-initialises the edition; any other value leaves
				// PlatformEdition unchanged.
				if ("edge".equals(editionStr)) {
					log.info("Setting platform edition to Edge as per Gateway configuration");
					PlatformEdition edition = PlatformEdition.from(editionStr);
					PlatformEdition.init(edition);
				}


			} catch (GatewayException e) {
				log.error("Error retrieving platform edition from Gateway.", e);
			}
		}
	}

	/**
	 * One-way latch so mismatch handling runs at most once per connection; nothing in this class
	 * resets it.
	 */
	private boolean versionMismatchHit = false;

	/**
	 * Synchronized so that concurrent mismatch reports cannot both pass the check; the flag is set
	 * before the exception path, so later calls return quietly.
	 */
	protected synchronized void onVersionMismatch() {
		if (!versionMismatchHit) {
			versionMismatchHit = true;
			setConnected(false);
			// If clientPanel is null, we really have no recourse left but to throw an exception
			if (clientPanel == null) {
				throw new RuntimeException("The client version or cached module versions are not compatible with the gateway version. Please re-launch the client.");
			} else {
				clientPanel.onVersionMismatch();
			}
		}
	}

	public void setClientPanel(ClientPanel clientPanel) {
		this.clientPanel = clientPanel;
	}

	private class RemoteTerminationListener extends FilteredPushNotificationListener {
		RemoteTerminationListener() {
			// Filters push notifications down to the "remote-terminate" type.
			super("", new String[]{"remote-terminate"});
		}

		/**
		 * The notification message is passed to the panel as the termination text; on mobile the
		 * JVM exits right after the panel has been told.
		 */
		protected void receive(PushNotification notification) {
			if (FPMISystem.isMobile()) System.out.println("Session terminated remotely.");
			clientPanel.terminate((String) notification.getMessage());
			if (FPMISystem.isMobile()) System.exit(0);
		}

		/**
		 * Returning true has the notification delivered on the Swing event dispatch thread, where
		 * the panel can be updated.
		 */
		protected boolean dispatchOnEDT() {
			return true;
		}
	}

}
