// Stand-in for the host platform: a challenge of a user name and password.
package com.garvozo.ignition.common.user;

public class SimpleAuthChallenge extends AuthChallenge {
    private final String password;

    public SimpleAuthChallenge(String username, String password) {
        super(username);
        this.password = password;
    }

    public String username() {
        return getActor();
    }

    public String password() {
        return password;
    }

    @Override
    public String toString() {
        return "SimpleAuthChallenge[" + getActor() + "]";
    }
}
