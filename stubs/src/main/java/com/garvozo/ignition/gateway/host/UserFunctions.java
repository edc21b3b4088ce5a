// Stand-in for the host platform: the user functions of the user and schedule management panels
// (Users.*): the users and roles of the gateway's user sources, which an internal user source lets
// be added, changed and removed, and the gateway's schedules and holidays, held in memory (to start
// with, the schedule "Always": all day, every day). A change answers a UIResponse, with an error for
// what it can't do. The message MSG:121 answers the role names of the session's project's user source.
package com.garvozo.ignition.gateway.host;

import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceDesc;
import com.garvozo.ignition.common.user.UserSourceEditCapability;
import com.garvozo.ignition.common.user.schedule.AbstractScheduleModel;
import com.garvozo.ignition.common.user.schedule.BasicScheduleModel;
import com.garvozo.ignition.common.user.schedule.HolidayModel;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.servlets.GWSession;
import com.garvozo.ignition.gateway.servlets.gateway.functions.GatewayFunctionException;
import com.garvozo.ignition.gateway.user.InternalUserSource;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class UserFunctions {
    private final IgnitionGateway gateway;
    /**
     * Schedules and holidays live only in this object here, so a restart loses every change; the
     * host platform keeps them in its gateway configuration.
     */
    private final Map<String, AbstractScheduleModel> schedules = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, HolidayModel> holidays = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    UserFunctions(IgnitionGateway gateway) {
        this.gateway = gateway;
        BasicScheduleModel always = new BasicScheduleModel();
        always.setName("Always");
        always.setAllDayTime("0:00-24:00");
        schedules.put(always.getName(), always);
    }

    @SuppressWarnings("unchecked")
    void register(Map<String, GatewayFunctions.Function> f) {
        f.put("Users.describeUserSource", (s, a) -> new UserSourceDesc(profile(a[0]).getName(), profile(a[0]) instanceof InternalUserSource
            ? EnumSet.allOf(UserSourceEditCapability.class) : EnumSet.noneOf(UserSourceEditCapability.class)));
        // an internal user source's users have the properties every user has, no others
        f.put("Users.getUserProperties", (s, a) -> new ArrayList<>());
        f.put("Users.getContactTypes", (s, a) -> new ArrayList<>(List.of(ContactType.EMAIL, ContactType.PHONE, ContactType.SMS)));
        f.put("Users.getRoles", (s, a) -> {
            ArrayList<String> names = new ArrayList<>();
            profile(a[0]).getRoles().forEach(r -> names.add(r.getName()));
            return names;
        });
        f.put("Users.getUsers", (s, a) -> new ArrayList<>(profile(a[0]).getUsers()));
        f.put("Users.getUser", (s, a) -> profile(a[0]).getUsers().stream()
            .filter(u -> String.valueOf(a[1]).equalsIgnoreCase(u.getUsername())).findFirst().orElse(null));
        // the numbered message MSG:121 (the designer's component security panel): the roles of the session's project's user source
        GatewayFunctions.Function messages = f.get("Messages.send");
        f.put("Messages.send", (s, a) -> "MSG:121".equals(a[0]) ? projectRoles(s) : messages.apply(s, a));
        f.put("Users.getCurrentUser", (s, a) -> ((ClientReqSession.User) s.getAttribute("authUser")).getUser().orElse(null));
        // (user source, locale, ...)
        f.put("Users.addUser", (s, a) -> answer(a[1], internal(a[0]).addUser((User) a[2]),
            "A user named '" + ((User) a[2]).getUsername() + "' exists already."));
        f.put("Users.alterUser", (s, a) -> answer(a[1], internal(a[0]).alterUser((User) a[2]),
            "Unable to change user '" + ((User) a[2]).getId() + "' to '" + ((User) a[2]).getUsername() + "'."));
        f.put("Users.removeUsers", (s, a) -> all(a[1], (Collection<User>) a[2], u -> internal(a[0]).removeUser(u.getUsername()), "No user "));
        f.put("Users.addRole", (s, a) -> answer(a[1], internal(a[0]).addRole((String) a[2]), "The role '" + a[2] + "' exists already."));
        f.put("Users.renameRole", (s, a) -> answer(a[1], internal(a[0]).renameRole((String) a[2], (String) a[3]),
            "Unable to rename role '" + a[2] + "' to '" + a[3] + "'."));
        f.put("Users.removeRoles", (s, a) -> all(a[1], (Collection<String>) a[2], r -> internal(a[0]).removeRole(r), "No role "));
        f.put("Users.getSchedules", (s, a) -> {
            synchronized (this) {
                return new ArrayList<>(schedules.keySet());
            }
        });
        f.put("Users.getScheduleModel", (s, a) -> {
            synchronized (this) {
                return schedules.get((String) a[0]);
            }
        });
        // (locale, [original name,] schedule)
        f.put("Users.addSchedule", (s, a) -> answer(a[0], put(schedules, null, ((AbstractScheduleModel) a[1]).getName(), a[1]),
            "A schedule named '" + ((AbstractScheduleModel) a[1]).getName() + "' exists already."));
        f.put("Users.editSchedule", (s, a) -> answer(a[0], put(schedules, (String) a[1], ((AbstractScheduleModel) a[2]).getName(), a[2]),
            "Unable to change schedule '" + a[1] + "'."));
        f.put("Users.removeSchedules", (s, a) -> all(a[0], (Collection<String>) a[1], n -> remove(schedules, n), "No schedule "));
        f.put("Users.getHolidays", (s, a) -> {
            synchronized (this) {
                return new ArrayList<>(holidays.values());
            }
        });
        f.put("Users.addHoliday", (s, a) -> answer(a[0], put(holidays, null, ((HolidayModel) a[1]).getName(), a[1]),
            "A holiday named '" + ((HolidayModel) a[1]).getName() + "' exists already."));
        f.put("Users.editHoliday", (s, a) -> answer(a[0], put(holidays, (String) a[1], ((HolidayModel) a[2]).getName(), a[2]),
            "Unable to change holiday '" + a[1] + "'."));
        f.put("Users.removeHolidays", (s, a) -> all(a[0], (Collection<String>) a[1], n -> remove(holidays, n), "No holiday "));
    }

    /** The user source of the name (blank: the gateway's "default" one). */
    private UserSourceProfile profile(Object name) throws GatewayFunctionException {
        String n = name == null || name.toString().isBlank() ? "default" : name.toString();
        UserSourceProfile p = gateway.getUserSourceManager().getProfile(n);
        if (p == null) {
            throw new GatewayFunctionException(404, "No user source " + n);
        }
        return p;
    }

    /** The role names of the user source of the session's project. */
    private String[] projectRoles(GWSession session) throws Exception {
        return profile(gateway.getProjectManager().getProjectProps((String) session.getAttribute("projectName")).getAuthProfileName())
            .getRoles().stream().map(r -> r.getName()).toArray(String[]::new);
    }

    private InternalUserSource internal(Object name) throws GatewayFunctionException {
        if (profile(name) instanceof InternalUserSource u) {
            return u;
        }
        throw new GatewayFunctionException(400, "The users of user source " + name + " can't be changed here");
    }

    private static UIResponse answer(Object locale, boolean done, String error) {
        UIResponse r = new UIResponse((Locale) locale);
        if (!done) {
            r.error(error);
        }
        return r;
    }

    private interface Change<T> {
        boolean apply(T item) throws Exception;
    }

    /** Applies the change to each item; an error for each it can't be applied to. */
    private static <T> UIResponse all(Object locale, Collection<T> items, Change<T> change, String error) throws Exception {
        UIResponse r = new UIResponse((Locale) locale);
        for (T item : items) {
            if (!change.apply(item)) {
                r.error(error + (item instanceof User u ? u.getUsername() : item));
            }
        }
        return r;
    }

    /** Puts the item under the name, in place of the one of the old name (null: a new item); false when the name is taken. */
    @SuppressWarnings("unchecked")
    private synchronized <T> boolean put(Map<String, T> items, String oldName, String name, Object item) {
        boolean taken = name != null && items.containsKey(name) && (oldName == null || !oldName.equalsIgnoreCase(name));
        if (name == null || name.isBlank() || taken || oldName != null && !items.containsKey(oldName)) {
            return false;
        }
        if (oldName != null) {
            items.remove(oldName);
        }
        items.put(name, (T) item);
        return true;
    }

    private synchronized boolean remove(Map<String, ?> items, String name) {
        return items.remove(name) != null;
    }
}
