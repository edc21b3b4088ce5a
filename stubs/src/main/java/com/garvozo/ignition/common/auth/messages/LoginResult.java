// Stand-in for the host platform: the answer to a successful client login: the user, the id of the
// session, and the auth token for later logins (null when none was issued).
package com.garvozo.ignition.common.auth.messages;

import com.garvozo.ignition.common.user.AuthenticatedUser;

public class LoginResult {
    private final AuthenticatedUser user;
    private final String sessionId;
    private final String authToken;

    public LoginResult(AuthenticatedUser user, String sessionId, String authToken) {
        this.user = user;
        this.sessionId = sessionId;
        this.authToken = authToken;
    }

    public AuthenticatedUser getUser() {
        return user;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getAuthToken() {
        return authToken;
    }
}
