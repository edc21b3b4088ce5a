// Stand-in for the host platform: a user held in memory.
package com.garvozo.ignition.common.user;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BasicUser implements User, Serializable {
    private static final long serialVersionUID = 1L;

    private final String profileName;
    private final Object id;
    private final List<String> roles;
    private List<ContactInfo> contactInfo;
    private List<ScheduleAdjustment> scheduleAdjustments = new ArrayList<>();
    private final Map<String, Object> values = new LinkedHashMap<>();

    public BasicUser(String profileName, Object id, Collection<String> roles) {
        this(profileName, id, roles, List.of());
    }

    public BasicUser(String profileName, Object id, Collection<String> roles, Collection<ContactInfo> contactInfo) {
        this.profileName = profileName;
        this.id = id;
        this.roles = new ArrayList<>(roles == null ? List.of() : roles);
        this.contactInfo = new ArrayList<>(contactInfo == null ? List.of() : contactInfo);
    }

    /** A copy of the user, with its properties. */
    public BasicUser(User user) {
        this(user.getProfileName(), user.getId(), user.getRoles(), user.getContactInfo());
        values.putAll(user.getValues());
        scheduleAdjustments = new ArrayList<>(user.getScheduleAdjustments());
    }

    /** Copies the property values of the other user into this one. */
    public void merge(User other) {
        values.putAll(other.getValues());
    }

    @Override
    public String getProfileName() {
        return profileName;
    }

    @Override
    public Object getId() {
        return id;
    }

    @Override
    public Collection<String> getRoles() {
        return roles;
    }

    @Override
    public Collection<ContactInfo> getContactInfo() {
        return contactInfo;
    }

    @Override
    public List<ScheduleAdjustment> getScheduleAdjustments() {
        return scheduleAdjustments;
    }

    public BasicUser setScheduleAdjustments(List<ScheduleAdjustment> adjustments) {
        this.scheduleAdjustments = new ArrayList<>(adjustments == null ? List.of() : adjustments);
        return this;
    }

    public BasicUser setContactInfo(Collection<ContactInfo> contactInfo) {
        this.contactInfo = new ArrayList<>(contactInfo == null ? List.of() : contactInfo);
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Property<T> property) {
        return (T) values.get(property.getName());
    }

    @Override
    public <T> void set(Property<T> property, T value) {
        if (value == null) {
            values.remove(property.getName());
        } else {
            values.put(property.getName(), value);
        }
    }

    @Override
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return profileName + ":" + getUsername();
    }
}
