/*
 * Holds editable copies of a User's fields for a bindable UI. setUser copies the values out,
 * defaulting schedule to "Always" and language to "en", and splits the roles into visible and
 * filtered-out lists, then fires an ALL update. Each setter stores its value and calls update().
 * getUser builds a new BasicUser from the current values and adds the filtered-out roles back.
 * Edit permissions need both an enabled edit mode and the matching capability flag.
 */
package com.garvozo.factorypmi.application.components.managementpanel;

import com.garvozo.ignition.common.i18n.LocaleWrapper;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceEditCapability;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;
import com.palantir.ptoss.cinch.core.DefaultBindableModel;
import com.palantir.ptoss.cinch.core.ModelUpdate;
import com.palantir.ptoss.cinch.core.ModelUpdates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class UserModel extends DefaultBindableModel {

    public enum UserUpdates implements ModelUpdate {
        ContactInfo,
        ScheduleAdj
    }

    /**
     * Stays NotInitialized until setUser or setEditMode replaces it.
     */
    EditMode editMode = EditMode.NotInitialized;
    User user;

    String username;
    String password;
    String firstName;
    String lastName;
    String schedule;
    LocaleWrapper language;
    String notes;

    /**
     * The lists start empty so getters return non-null lists even before setUser.
     */
    List<ContactInfo> contactInfo = new ArrayList<>();
    List<String> roles = new ArrayList<>();
    List<String> filteredOutRoles = new ArrayList<>();
    List<ScheduleAdjustment> scheduleAdjustments = new ArrayList<>();

    /**
     * Starts empty, so no field counts as editable before setUser supplies flags.
     */
    Set<UserSourceEditCapability> flags = EnumSet.noneOf(UserSourceEditCapability.class);

    /**
     * With the empty filter passed here, every role counts as filtered out, so the visible roles
     * list ends up empty while getUser still returns all of them.
     */
    public void setUser(User user, Set<UserSourceEditCapability> editFlags, EditMode editMode) {
        setUser(user, editFlags, editMode, new ArrayList<>());
    }

    public void setUser(User user, Set<UserSourceEditCapability> editFlags,
                        EditMode editMode, @Nonnull Collection<String> filterRoles) {
        this.editMode = editMode;
        this.user = user;
        // The caller's set is kept by reference, not copied.
        flags = editFlags;

        username = user.getOrDefault(User.Username);
        password = user.getOrDefault(User.Password);
        lastName = user.getOrDefault(User.LastName);
        firstName = user.getOrDefault(User.FirstName);
        notes = user.getOrDefault(User.Notes);
        schedule = user.getNonNull(User.Schedule, "Always");
        language = new LocaleWrapper(user.getNonNull(User.Language, "en"));

        // Fresh ArrayLists are what the getters hand out for editing and what getUser sends back.
        contactInfo = new ArrayList<>(user.getContactInfo());
        roles = new ArrayList<>(user.getRoles());
        // Roles [admin, ops, guest] with filter {admin, ops} give filteredOutRoles [guest] and
        // visible roles [admin, ops].
        filteredOutRoles = getFilteredOutRoles(roles, filterRoles);
        roles.removeAll(filteredOutRoles);
        scheduleAdjustments = new ArrayList<>(user.getScheduleAdjustments());

        // ALL because every field was just replaced.
        modelUpdated(ModelUpdates.ALL);
    }

    /**
     * setUser must have run first, since user supplies the profile name and id.
     */
    public User getUser() {
        // Visible roles come first and filtered-out roles follow, so the order can differ from the
        // source user's.
        List<String> combinedRoles = new ArrayList<>(roles);
        combinedRoles.addAll(filteredOutRoles);
        BasicUser ret = new BasicUser(user.getProfileName(), user.getId(), combinedRoles)
            .setContactInfo(contactInfo)
            .setScheduleAdjustments(scheduleAdjustments);

        ret.set(User.Username, username);
        // A null or blank password is simply not set on the result.
        if (StringUtils.isNotBlank(password))
            ret.set(User.Password, password);
        ret.set(User.LastName, lastName);
        ret.set(User.FirstName, firstName);
        ret.set(User.Schedule, schedule);
        // The wrapper is stored back as its language code.
        ret.set(User.Language, language.getLangCode());
        ret.set(User.Schedule, schedule);
        ret.set(User.Notes, notes);

        return ret;
    }

    public EditMode getEditMode() {
        return editMode;
    }

    public void setEditMode(EditMode editMode) {
        this.editMode = editMode;
        update();
    }

    /**
     * Editing needs both an enabled edit mode and the source's capability flag.
     */
    public boolean isEditUsername() {
        return editMode.enabled() && flags.contains(UserSourceEditCapability.EDIT_USERNAME);
    }

    public boolean isEditPassword() {
        return editMode.enabled() && flags.contains(UserSourceEditCapability.EDIT_PASSWORD);
    }

    public boolean isEditMeta() { return editMode.enabled() && flags.contains(UserSourceEditCapability.EDIT_USER_META ); }

    /**
     * Returns the live list, so changes made through it are what getUser later passes on.
     */
    public List<ContactInfo> getContactInfo() {
        return contactInfo;
    }

    public List<ScheduleAdjustment> getScheduleAdjustments() {
        return scheduleAdjustments;
    }

    @Nullable
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
        update();
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        update();
    }

    @Nullable
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
        update();
    }

    @Nullable
    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
        update();
    }

    @Nullable
    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
        update();
    }

    public LocaleWrapper getLanguage() {
        return language;
    }

    public void setLanguage(LocaleWrapper language) {
        this.language = language;
        update();
    }

    @Nullable
    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
        update();
    }

    public List<String> getRoles() {
        return roles;
    }

    /**
     * Replaces only the visible roles; filteredOutRoles is untouched and is still appended by
     * getUser.
     */
    public void setRoles(List<String> roles) {
        this.roles = roles;
        update();
    }

    /**
     * Returns the roles that are not contained in the given filter collection.
     */
    @Nonnull
    private List<String> getFilteredOutRoles(@Nonnull List<String> roles, @Nonnull Collection<String> filterRoles) {
        // Keeps the input order and any duplicates of the given roles.
        List<String> rolesFilteredOutList = new ArrayList<>();
        for (String role : roles) {
            if (!filterRoles.contains(role))
                rolesFilteredOutList.add(role);
        }
        return rolesFilteredOutList;
    }
}
