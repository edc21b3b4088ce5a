// Stand-in for the host platform: a user source that keeps its users (name, salted password hash,
// roles, properties) and roles in memory; users and roles can be added, changed and removed.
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
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class InternalUserSource extends AbstractUserSourceProfile {
    private final Map<String, BasicUser> users = new TreeMap<>();
    private final Map<String, String> passwordHashes = new TreeMap<>();
    /** The roles added on their own (a user's roles are roles of the source too). */
    private final Set<String> roles = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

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

    /** Adds a user of the user's name, password and other properties, roles and contact info; false when the name is taken. */
    public synchronized boolean addUser(User user) {
        String name = user.get(User.Username);
        if (name == null || users.containsKey(name.toLowerCase(Locale.ROOT))) {
            return false;
        }
        put(name, user, user.get(User.Password));
        return true;
    }

    /** Changes the user of the user's id (its name) to the user; its password only when one is given. False when there is none. */
    public synchronized boolean alterUser(User user) {
        String old = String.valueOf(user.getId()).toLowerCase(Locale.ROOT);
        String name = user.get(User.Username);
        if (!users.containsKey(old) || name == null || !old.equals(name.toLowerCase(Locale.ROOT)) && users.containsKey(name.toLowerCase(Locale.ROOT))) {
            return false;
        }
        users.remove(old);
        String hash = passwordHashes.remove(old);
        String password = user.get(User.Password);
        put(name, user, password == null || password.isEmpty() ? null : password);
        passwordHashes.putIfAbsent(name.toLowerCase(Locale.ROOT), hash);
        return true;
    }

    private void put(String name, User user, String password) {
        BasicUser u = new BasicUser(getName(), name, user.getRoles(), user.getContactInfo());
        u.getValues().putAll(user.getValues());
        u.set(User.Password, null);
        u.set(User.Username, name);
        u.setScheduleAdjustments(user.getScheduleAdjustments());
        users.put(name.toLowerCase(Locale.ROOT), u);
        if (password != null) {
            passwordHashes.put(name.toLowerCase(Locale.ROOT), SecurityUtils.sha256PasswordSalt(password));
        }
    }

    public synchronized boolean removeUser(String username) {
        passwordHashes.remove(username.toLowerCase(Locale.ROOT));
        return users.remove(username.toLowerCase(Locale.ROOT)) != null;
    }

    /** False when the source has the role already. */
    public synchronized boolean addRole(String role) {
        return !getRoleNames().contains(role) && roles.add(role);
    }

    /** Renames the role, also in its users' roles; false when there is no such role or the new name is taken. */
    public synchronized boolean renameRole(String role, String newName) {
        Set<String> names = getRoleNames();
        if (!names.contains(role) || !role.equalsIgnoreCase(newName) && names.contains(newName)) {
            return false;
        }
        roles.remove(role);
        roles.add(newName);
        for (BasicUser u : users.values()) {
            if (u.getRoles().removeIf(role::equalsIgnoreCase)) {
                u.getRoles().add(newName);
            }
        }
        return true;
    }

    /** Removes the role, also from its users; false when there is no such role. */
    public synchronized boolean removeRole(String role) {
        boolean had = getRoleNames().contains(role);
        roles.remove(role);
        users.values().forEach(u -> u.getRoles().removeIf(role::equalsIgnoreCase));
        return had;
    }

    private Set<String> getRoleNames() {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(roles);
        users.values().forEach(u -> names.addAll(u.getRoles()));
        return names;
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
        return getRoleNames().stream().map(r -> (Role) new BasicRole(getName(), r)).toList();
    }
}
