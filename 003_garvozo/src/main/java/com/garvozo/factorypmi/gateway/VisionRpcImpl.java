/*
 * Handles two kinds of remote call from Vision clients: forwarding a fallback-login cache update
 * to another gateway, and registering a client session against license and session-count limits.
 * Both methods read the gateway context from the current RPC request. `register` marks each
 * session with whether it proved it is local, and `getLocalSessionCount` later reads that mark
 * from other sessions. A rejected registration invalidates the session and removes it from the
 * session manager before returning a restricted response. An accepted one stores the originating
 * license on the session.
 */
package com.garvozo.factorypmi.gateway;

import com.garvozo.factorypmi.gateway.auth.FallbackCacheUpdateMessage;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.rpc.RpcCall;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.EdgeSystemProperties;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;
import com.garvozo.ignition.gateway.servlets.GWSession;
import com.garvozo.ignition.gateway.servlets.GatewaySessionManagerImpl;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerState;
import com.garvozo.vision.gan.FallbackCacheUpdateIntent;
import com.garvozo.factorypmi.common.RegistrationResponse;
import com.garvozo.vision.rpc.VisionRpc;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Session attribute keys; the local flag written here is what getLocalSessionCount counts on other
 * sessions.
 */
@RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
public class VisionRpcImpl implements VisionRpc {

	private static final String LOCAL_CLIENT_ATTRIBUTE = "client-local";
	private static final String ORIGINATING_LICENSE_ATTRIBUTE = "originating-license";
	private static final LoggerEx log = LoggerEx.newBuilder().build("VisionGatewayHook.Rpc");

	/**
	 * Source of the module license read by licenseDetail; may hold a null license.
	 */
	private final VisionGatewayHook hook;


	public VisionRpcImpl(VisionGatewayHook hook) {
		this.hook = hook;
	}

	@Override
	public void notifyFallbackLogin(String systemName, AuthenticatedUser user, String passwordHash) {
		log.tracef("notifyFallbackLogin, systemName=%s, user=%s", systemName, user);
		GatewayContext context = RpcDelegate.getRequest().getGatewayContext();
		if (StringUtils.isNotBlank(systemName)) {
			ServerId destId = ServerId.fromString(systemName);
			ServerInterface conn = context.getGatewayNetworkManager().getServer(destId);
			ServerState state = context.getGatewayNetworkManager().getServerState(destId);
			// Connection state is checked before isAccepting, so a disconnected server is reported
			// as "no connection" even if conn is also not accepting.
			if (!state.connected()) {
				log.debugf("No connection to \"%s\" to send user source cache update message.", systemName);
				return;
			}
			if (!conn.isAccepting()) {
				log.debugf(
						"Error posting to fallback gateway for user source cache - \"%s\" is not accepting messages.",
						systemName);
				return;
			}
			log.debugf("Posting message to fallback gateway \"%s\" for user source cache.", systemName);
			// The message is posted with the "vision-fallback-cache-update" intent so the
			// receiving gateway can store the user and password hash in its cache.
			conn.post(Message.buildWithDiagnosticMsg("vision-fallback-cache-update",
					FallbackCacheUpdateIntent.class,
					new FallbackCacheUpdateMessage(user, passwordHash)));
		}
	}

	@Override
	public RegistrationResponse register(UUID localChallenge, LicenseState originatingLicense) throws Exception {
		GatewayContext context = RpcDelegate.getRequest().getGatewayContext();
		GatewaySessionManagerImpl sessionManager = (GatewaySessionManagerImpl) context.getGatewaySessionManager();
		GWSession session = (GWSession) RpcDelegate.session();
		String edition = licenseDetail("edition");
		// Clears any filter from an earlier registration of this session, so the filter is present
		// only if this run adds it again.
		session.removeRpcFilter(PanelEditionFilter.NAME);
		// A client counts as local only if the challenge it sent equals this gateway's instance
		// token.
		boolean local = context.getInstanceToken().equals(localChallenge);
		session.setAttribute(LOCAL_CLIENT_ATTRIBUTE, local);

		// Panel edition: originatingEdition stays null unless the originating license is Activated
		// and has a module license.
		if ("panel".equals(edition)) {
			String originatingEdition = null;
			if (originatingLicense != null &&
				originatingLicense.getLicenseMode() == LicenseMode.Activated &&
				originatingLicense.getModuleLicense() != null) {
				originatingEdition =
						originatingLicense.getModuleLicense().getLicenseDetail("edition");
			}

			// Counts other sessions flagged local; this session is excluded even though its flag
			// was just set.
			int localCount = getLocalSessionCount(context, session);
			EdgeSystemProperties.Visualization visualization = (EdgeSystemProperties.Visualization) context.getSystemPropertiesManager().getEdgePropertyValue(EdgeSystemProperties.VisualizationName);
			// Only the VISION visualization allows other local sessions. Example: with VISION and
			// 1 other local session, 1 < 2 is admitted; with 2 it is rejected. With any other
			// visualization maxCount is 0, so a local client is always rejected as too many.
			int maxCount = EdgeSystemProperties.Visualization.VISION.equals(visualization) ? 2 : 0;

			if (!"standard".equals(originatingEdition)) {
				// without a standard originating license, only local clients up to the session limit are allowed
				if (!context.getInstanceToken().equals(localChallenge)) {
					log.warn("Client provided incorrect local challenge: " + localChallenge);
					session.invalidate();
					sessionManager.remove(session);
					return RegistrationResponse.RESTRICTED_NOT_LOCAL;
				} else if (localCount >= maxCount) {
					session.invalidate();
					sessionManager.remove(session);
					return RegistrationResponse.RESTRICTED_TOO_MANY;
				} else {
					// Admitted panel clients get the PanelEditionFilter attached under its name.
					session.addRpcFilter(PanelEditionFilter.NAME, new PanelEditionFilter());
				}
			}
		} else {
			// Edge ignores the license and uses its own count: "1" for VISION, "-1" otherwise.
			String clientCountStr;
			if (PlatformEdition.isEdge()) {
				EdgeSystemProperties.Visualization visualization = (EdgeSystemProperties.Visualization) context.getSystemPropertiesManager().getEdgePropertyValue(EdgeSystemProperties.VisualizationName);
				if (EdgeSystemProperties.Visualization.VISION.equals(visualization)) {
					clientCountStr = "1";
				} else {
					clientCountStr = "-1"; 
				}
			} else {
				clientCountStr = licenseDetail("clients");
			}
			int defaultSessionsAllowed =
					"limited".equals(edition) ?
							5 : Integer.MAX_VALUE;
			// A null or non-numeric count falls back to the default: 5 for "limited", otherwise
			// unlimited. A count of "-1" makes every registration on this path fail, because
			// sessionCount can fall no lower than -1.
			int sessionsAllowed = NumberUtils.toInt(clientCountStr, defaultSessionsAllowed);

			if (sessionsAllowed < Integer.MAX_VALUE) { // if it's infinite, why bother?
				var sessions = context.getGatewaySessionManager().findSessions(4);
				int sessionCount = sessions.size();
				// This session and one local session are subtracted from the total, so neither
				// uses up the allowance. Example: 6 sessions including this one plus a local
				// client gives 6 - 1 - 1 = 4, and 4 < 5 is admitted.
				if (sessions.contains(session)) {
					sessionCount--;
				}
				int localCount = getLocalSessionCount(context, session);
				if (localCount >= 1 || local) {
					sessionCount--;
				}

				if (sessionCount >= sessionsAllowed) {
					session.invalidate();
					sessionManager.remove(session);
					return RegistrationResponse.RESTRICTED_TOO_MANY;
				}
			}
		}
		// Reached only by admitted clients; a null originating license is stored as is.
		session.setAttribute(ORIGINATING_LICENSE_ATTRIBUTE, originatingLicense);

		// When redundancy is on, a one-off deferred task pushes the current redundancy addresses
		// to clients.
		if (context.getRedundancyManager().isRedundancyEnabled()) {
			context.getExecutionManager()
					.executeOnce(() -> context.getRedundancyManager().updateAddressesInClients(), 100);
		}
		return RegistrationResponse.OK;
	}

	/**
	 * Counts sessions from findSessions(4), other than mySession, whose local attribute is exactly
	 * Boolean.TRUE; sessions with no attribute are not counted.
	 */
	private int getLocalSessionCount(GatewayContext context, ClientReqSession mySession) {
		var sessionManager = context.getGatewaySessionManager();
		var sessions = sessionManager.findSessions(4);
		return (int) sessions.stream()
				.filter(sess -> sess != mySession && Boolean.TRUE.equals(sess.getAttribute(
						LOCAL_CLIENT_ATTRIBUTE)))
				.count();
	}

	/**
	 * Returns null when the hook has no license, the license has no module license, or the key is
	 * absent.
	 */
	private String licenseDetail(String key) {
		return Optional.ofNullable(hook.license)
				.map(LicenseState::getModuleLicense)
				.map(mod -> mod.getLicenseDetail(key))
				.orElse(null);


	}

	/**
	 * In Panel Edition we have limitations on valid RPCs
	 */
	public static class PanelEditionFilter implements Predicate<RpcCall> {
		static final String NAME = "panel-filter";
		static final Set<String> RESTRICTED_FUNCTIONS = Set.of();

		@Override
		public boolean test(RpcCall rpcCall) {
			// Matches only calls whose function name is in RESTRICTED_FUNCTIONS; as declared that
			// set is empty, so test returns false for every call.
			return RESTRICTED_FUNCTIONS.contains(rpcCall.function());
		}
	}
}
