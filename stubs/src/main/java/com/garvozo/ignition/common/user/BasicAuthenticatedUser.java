// Stand-in for the host platform: a user with the time it was authenticated.
package com.garvozo.ignition.common.user;

import java.util.Date;

public class BasicAuthenticatedUser extends BasicUser implements AuthenticatedUser {
    private static final long serialVersionUID = 1L;

    private final Date authenticationTimestamp;

    public BasicAuthenticatedUser(User user, Date authenticationTimestamp) {
        super(user);
        this.authenticationTimestamp = authenticationTimestamp;
    }

    @Override
    public Date getAuthenticationTimestamp() {
        return authenticationTimestamp;
    }
}
