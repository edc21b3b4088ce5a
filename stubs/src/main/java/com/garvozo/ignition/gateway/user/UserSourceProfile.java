// Stand-in for the host platform: a user source: it authenticates users and lists its users and roles.
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.common.role.Role;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.User;

import java.util.Collection;

public interface UserSourceProfile {
    String getName();

    /** The user, or null when the challenge fails. */
    AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception;

    Collection<User> getUsers() throws Exception;

    Collection<Role> getRoles() throws Exception;
}
