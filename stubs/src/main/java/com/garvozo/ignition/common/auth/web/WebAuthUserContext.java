// Stand-in for the host platform: the outcome of a login at an identity provider: which provider,
// the user it answered for, the security levels and the security zones of the request.
package com.garvozo.ignition.common.auth.web;

import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class WebAuthUserContext {
    private final String idp;
    private final WebAuthUser user;
    private final SecurityLevelConfig securityLevels;
    private final List<String> securityZones;

    public WebAuthUserContext(String idp, WebAuthUser user, SecurityLevelConfig securityLevels, List<String> securityZones) {
        this.idp = idp;
        this.user = user;
        this.securityLevels = securityLevels;
        this.securityZones = securityZones == null ? List.of() : List.copyOf(securityZones);
    }

    public Optional<String> getIdp() {
        return Optional.ofNullable(idp);
    }

    /** The user; empty when the provider answered without one. */
    public Optional<WebAuthUser> getUser() {
        return Optional.ofNullable(user);
    }

    public SecurityLevelConfig getSecurityLevels() {
        return securityLevels;
    }

    public List<String> getSecurityZones() {
        return securityZones;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WebAuthUserContext c && Objects.equals(idp, c.idp) && Objects.equals(user, c.user)
            && Objects.equals(securityLevels, c.securityLevels) && securityZones.equals(c.securityZones);
    }

    @Override
    public int hashCode() {
        return Objects.hash(idp, user, securityLevels, securityZones);
    }
}
