// Stand-in for the host platform: a user as scripts see it: its properties read by name.
package com.garvozo.ignition.common.user;

import com.garvozo.ignition.common.config.BasicProperty;

import java.util.ArrayList;
import java.util.List;

public class PyUser {
    private final User user;

    public PyUser(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public String getUsername() {
        return user.get(User.Username);
    }

    public List<String> getRoles() {
        return new ArrayList<>(user.getRoles());
    }

    /** The value of the user property of that name, or null. */
    public Object get(String propertyName) {
        return user.getValues().get(propertyName) != null ? user.getValues().get(propertyName)
            : user.get(new BasicProperty<>(propertyName, Object.class));
    }

    @Override
    public String toString() {
        return String.valueOf(getUsername());
    }
}
