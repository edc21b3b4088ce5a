package com.garvozo.factorypmi.gateway.auth;

import com.garvozo.ignition.common.user.AuthenticatedUser;

import java.io.Serializable;

/**
 * Record carrying a user and hashed password, posted to a fallback gateway to update its user source cache.
 */
public record FallbackCacheUpdateMessage(AuthenticatedUser user, String hashedPass) implements Serializable {
	/**
	 * Kept fixed so sending and receiving gateways agree on the serialized form.
	 */
	private static final long serialVersionUID = 1L;
}
