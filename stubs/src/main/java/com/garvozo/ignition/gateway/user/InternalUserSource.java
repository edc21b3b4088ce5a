// Stand-in for the host platform: a user source that keeps its users (name, salted password hash,
// roles) in memory.
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.common.role.BasicRole;
import com.garvozo.ignition.common.role.Role;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.SimpleAuthChallenge;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.SecurityUtils;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class InternalUserSource extends AbstractUserSourceProfile {
    private final Map<String, BasicUser> users = new TreeMap<>();
    private final Map<String, String> passwordHashes = new TreeMap<>();

    public InternalUserSource(UserSourceProfileKernel kernel) {
        super(kernel);
    }

    public synchronized void addUser(String username, String password, Collection<String> roles) {
        String key = username.toLowerCase(Locale.ROOT);
        BasicUser user = new BasicUser(getName(), username, roles);
        user.set(User.Username, username);
        users.put(key, user);
        passwordHashes.put(key, SecurityUtils.sha256PasswordSalt(password));
    }

    @Override
    public synchronized AuthenticatedUser authenticate(AuthChallenge challenge) {
        if (!(challenge instanceof SimpleAuthChallenge c) || c.username() == null) {
            return null;
        }
        String key = c.username().toLowerCase(Locale.ROOT);
        if (isLockedOut(key)) {
            return null;
        }
        BasicUser user = users.get(key);
        if (user == null || !SecurityUtils.sha256PasswordSaltVerify(c.password(), passwordHashes.get(key))) {
            notifyFailedAttempt(key);
            return null;
        }
        notifySuccessfulAttempt(key);
        return new BasicAuthenticatedUser(user, new Date());
    }

    @Override
    public synchronized Collection<User> getUsers() {
        return List.copyOf(users.values());
    }

    @Override
    public synchronized Collection<Role> getRoles() {
        return users.values().stream().flatMap(u -> u.getRoles().stream())
            .map(r -> (Role) new BasicRole(getName(), r)).collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }
}
