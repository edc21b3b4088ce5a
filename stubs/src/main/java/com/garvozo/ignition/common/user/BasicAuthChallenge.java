// Stand-in for the host platform: a challenge of a user name and a password.
package com.garvozo.ignition.common.user;

public class BasicAuthChallenge extends AuthChallenge {
    private static final long serialVersionUID = 1L;

    public BasicAuthChallenge(String username, String password) {
        super(username);
        set(User.Username, username);
        set(User.Password, password);
    }
}
