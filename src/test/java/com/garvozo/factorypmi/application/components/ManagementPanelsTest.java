/*
 * End-to-end tests of the schedule and user management panels, run against a FakeGateway from
 * ClientFixture. Each test registers handlers by remote call name, builds a panel and waits for
 * its tables to load. It then clicks and types through the table and editor on the event dispatch
 * thread. The handlers for the add calls store the saved object in an AtomicReference. Once that
 * is set, the listing handlers return the new item too, so the table's reload after Save can be
 * checked. Lookups that depend on loaded data or on an opened editor go through await.
 */
package com.garvozo.factorypmi.application.components;

import static com.garvozo.factorypmi.application.components.ClientFixture.await;
import static com.garvozo.factorypmi.application.components.ClientFixture.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.factorypmi.application.components.ClientFixture.FakeGateway;
import com.garvozo.ignition.client.util.gui.AbstractCRUDTable;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceDesc;
import com.garvozo.ignition.common.user.UserSourceEditCapability;
import com.garvozo.ignition.common.user.schedule.BasicScheduleModel;

import java.awt.Container;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Adding a schedule and a user through the management panels, as a user does it: the add button of
 * the table, the editor's fields, then Save, which hands the new item to the gateway; the table,
 * loaded again, lists it.
 */
class ManagementPanelsTest {
    @BeforeAll
    static void strings() {
        ClientFixture.bundles();
    }

    /**
     * Picks the first CRUD table whose first item is of the given type. An empty table can't
     * match, so a panel whose items haven't loaded yet ends in the AssertionError.
     */
    static AbstractCRUDTable<?> tableHolding(Container panel, Class<?> itemType) {
        for (AbstractCRUDTable<?> t : find(panel, AbstractCRUDTable.class)) {
            if (!t.getItems().isEmpty() && itemType.isInstance(t.getItems().get(0))) {
                return t;
            }
        }
        throw new AssertionError("no table of " + itemType);
    }

    static void click(Container in, String text) throws Exception {
        // Only visible buttons whose text is exactly the given text count, and the first in find's
        // order is taken. The click runs on the event queue, which waits for its handlers to
        // return.
        JButton b = find(in, JButton.class).stream().filter(x -> text.equals(x.getText()) && x.isVisible())
                .findFirst().orElseThrow(() -> new AssertionError("no button " + text));
        EventQueue.invokeAndWait(b::doClick);
    }

    static UIResponse ok() {
        // The reply the add handlers give back, built from the default locale only.
        return new UIResponse(Locale.getDefault());
    }

    /** Waits until the panel shows its table of the items and the table meets the condition; gives the table. */
    static AbstractCRUDTable<?> awaitTable(Container panel, Class<?> itemType, Predicate<AbstractCRUDTable<?>> ready) throws Exception {
        await(() -> {
            try {
                // tableHolding throws while the table is missing or empty. That error is taken as
                // not ready, so await polls again instead of failing.
                return ready.test(tableHolding(panel, itemType));
            } catch (AssertionError e) {
                return false;
            }
        });
        // The table is looked up again after the wait, since await gives back no value.
        return tableHolding(panel, itemType);
    }

    static List<String> names(AbstractCRUDTable<?> table, Function<Object, String> name) {
        // Names come in the order of getItems.
        return table.getItems().stream().map(name).toList();
    }

    /** Waits for the editor's Save button and clicks it. */
    static void save(Container panel) throws Exception {
        // The editor appears only after the add or edit click has been handled, so the Save button
        // is waited for before clicking.
        await(() -> !find(panel, JButton.class).stream().filter(b -> "Save".equals(b.getText()) && b.isVisible()).toList().isEmpty());
        click(panel, "Save");
    }

    /** Adds the schedule "Day Shift" as a user does: the table's add button, the name entered, Save. */
    static void addSchedule(ScheduleManagementPanel panel) throws Exception {
        // The first button inside the schedule table is its add button, which opens the editor for
        // a new schedule.
        EventQueue.invokeAndWait(find(tableHolding(panel, BasicScheduleModel.class), JButton.class).get(0)::doClick);
        // The first ValidatedTextField in the panel is taken as the name field.
        ValidatedTextField name = find(panel, ValidatedTextField.class).get(0);
        EventQueue.invokeAndWait(() -> name.getField().setText("Day Shift"));
        save(panel);
    }

    /** Adds the user "bob" (password "s3cret!") as a user does: the table's add button, name and password entered, Save. */
    static void addUser(UserManagementPanel panel) throws Exception {
        EventQueue.invokeAndWait(find(tableHolding(panel, User.class), JButton.class).get(0)::doClick);
        addUserFields(panel);
    }

    /** In the editor of a new user: the name "bob" and password "s3cret!" entered, Save. */
    static void addUserFields(UserManagementPanel panel) throws Exception {
        ValidatedTextField username = find(panel, ValidatedTextField.class).get(0);
        // Both password fields get the same text, so the two entries agree when saved.
        List<JPasswordField> passwords = find(panel, JPasswordField.class);
        EventQueue.invokeAndWait(() -> {
            username.getField().setText("bob");
            passwords.get(0).setText("s3cret!");
            passwords.get(1).setText("s3cret!");
        });
        save(panel);
    }

    @Test
    void aScheduleIsAddedWithTheNameAndHoursEntered() throws Exception {
        BasicScheduleModel always = new BasicScheduleModel();
        always.setName("Always");
        always.setAllDayTime("0:00-24:00");
        AtomicReference<BasicScheduleModel> added = new AtomicReference<>();
        FakeGateway gw = ClientFixture.gateway();
        // "Day Shift" is listed only once addSchedule has stored the saved model. getScheduleModel
        // answers with "Always"'s model, or with the added one for any other name.
        gw.on("Users.getSchedules", a -> new ArrayList<>(added.get() == null ? List.of("Always") : List.of("Always", "Day Shift")))
                .on("Users.getScheduleModel", a -> "Always".equals(a[0]) ? always : added.get())
                .on("Users.getHolidays", a -> new ArrayList<>())
                .on("Users.addSchedule", a -> {
                    // The second argument of the add call is the schedule model being saved.
                    added.set((BasicScheduleModel) a[1]);
                    return ok();
                });

        ScheduleManagementPanel panel = new ScheduleManagementPanel();
        awaitTable(panel, BasicScheduleModel.class, t -> true);
        addSchedule(panel);

        await(() -> added.get() != null);
        assertEquals("Day Shift", added.get().getName());
        // The hours were never typed in this test, so this value is what the editor fills in for a
        // new schedule.
        assertEquals("8:00-17:00", added.get().getAllDayTime());
        // the table is loaded again after the save
        awaitTable(panel, BasicScheduleModel.class, t -> names(t, m -> ((BasicScheduleModel) m).getName()).contains("Day Shift"));
    }

    /** A gateway with the user "ann" (and the user added, once it is); the added user goes into added. */
    static FakeGateway usersGateway(AtomicReference<User> added) throws Exception {
        // The existing user "ann" is in the "default" source, with id 1 and the Operator role.
        BasicUser existing = new BasicUser("default", 1L, Arrays.asList("Operator"));
        existing.set(User.Username, "ann");
        FakeGateway gw = ClientFixture.gateway();
        // The source reports every edit capability, which the add button's enabled state can
        // depend on.
        return gw.on("Users.describeUserSource", a -> new UserSourceDesc("default", EnumSet.allOf(UserSourceEditCapability.class)))
                .on("Users.getUserProperties", a -> new ArrayList<>())
                .on("Users.getUsers", a -> new ArrayList<>(added.get() == null ? List.of(existing) : List.of(existing, added.get())))
                .on("Users.getRoles", a -> new ArrayList<>(Arrays.asList("Operator", "Supervisor")))
                .on("Users.getSchedules", a -> new ArrayList<>(Arrays.asList("Always")))
                .on("Users.getScheduleModel", a -> null)
                .on("Users.getHolidays", a -> new ArrayList<>())
                .on("Users.getContactTypes", a -> new ArrayList<>())
                .on("Users.addUser", a -> {
                    // The third argument of the add call is the user being saved.
                    added.set((User) a[2]);
                    return ok();
                });
    }

    static UserManagementPanel usersPanel() throws Exception {
        UserManagementPanel panel = new UserManagementPanel();
        panel.setUserProfile("default");
        // The profile is set before waiting, and the wait lasts until the user table's first
        // button is enabled.
        awaitTable(panel, User.class, t -> find(t, JButton.class).get(0).isEnabled());
        return panel;
    }

    @Test
    void aUserIsAddedWithTheNameAndPasswordEntered() throws Exception {
        AtomicReference<User> added = new AtomicReference<>();
        usersGateway(added);
        UserManagementPanel panel = usersPanel();
        addUser(panel);

        await(() -> added.get() != null);
        assertEquals("bob", added.get().get(User.Username));
        assertEquals("s3cret!", added.get().get(User.Password));
        assertEquals("default", added.get().getProfileName());
        // the editor's schedule preview names its week with the date
        assertTrue(find(panel, JLabel.class).stream().anyMatch(l -> String.valueOf(l.getText()).matches("Week of .*\\d.*")));
        // the table is loaded again after the save
        awaitTable(panel, User.class, t -> names(t, u -> ((User) u).getUsername()).contains("bob"));
    }

    @Test
    void aContactsTypeIsPickedFromTheGatewaysContactTypes() throws Exception {
        AtomicReference<User> added = new AtomicReference<>();
        // This registration for getContactTypes comes after usersGateway's empty-list one. The
        // test relies on the later one being the one answered.
        usersGateway(added).on("Users.getContactTypes", a -> new ArrayList<>(List.of(ContactType.EMAIL, ContactType.PHONE)));
        UserManagementPanel panel = usersPanel();
        EventQueue.invokeAndWait(find(tableHolding(panel, User.class), JButton.class).get(0)::doClick);
        // The contacts table is the one whose first column is headed "Type".
        JTable contacts = find(panel, JTable.class).stream().filter(t -> "Type".equals(t.getColumnName(0))).findFirst().get();
        Container crud = SwingUtilities.getAncestorOfClass(AbstractCRUDTable.class, contacts);
        // Its enclosing CRUD table's first button adds a contact row. The row's cell then goes
        // into editing, which is awaited on the next line.
        EventQueue.invokeAndWait(find(crud, JButton.class).get(0)::doClick);
        await(contacts::isEditing);
        // the new row's type cell offers the gateway's contact types
        JComboBox<?> types = (JComboBox<?>) contacts.getEditorComponent();
        // Two entries, one for each contact type the gateway returned: EMAIL and PHONE.
        assertEquals(2, types.getItemCount());
        EventQueue.invokeAndWait(() -> types.setSelectedItem("phone"));
        addUserFields(panel);

        await(() -> added.get() != null);
        // The type picked in the cell is carried into the saved user's first contact.
        assertEquals("phone", added.get().getContactInfo().iterator().next().getContactType());
        // Two users after the reload: "ann" and the added "bob".
        awaitTable(panel, User.class, t -> t.getItems().size() == 2);
    }

    @Test
    void aRoleSavedUnderItsOwnNameIsSavedAndNotTakenForADuplicate() throws Exception {
        FakeGateway gw = usersGateway(new AtomicReference<>());
        UserManagementPanel panel = usersPanel();
        AbstractCRUDTable<?> roles =
                awaitTable(panel, UserManagementPanel.RoleEntry.class, t -> true);
        JTable rows = find(roles, JTable.class).get(0);
        // The first row is selected so the edit button has a role to act on.
        EventQueue.invokeAndWait(() -> rows.setRowSelectionInterval(0, 0));
        // the table's second button edits the selected role
        EventQueue.invokeAndWait(find(roles, JButton.class).get(1)::doClick);
        // The number of role loads before the save is recorded, so the reload it triggers shows up
        // as a larger count.
        int loads = gw.calls("Users.getRoles").size();
        save(panel);

        // the save goes through, and the role table is loaded again
        await(() -> gw.calls("Users.getRoles").size() > loads);
        // The role was saved under its own name, so no visible uniqueness error may follow.
        assertTrue(find(panel, JLabel.class).stream()
                .noneMatch(l -> "The name must be unique.".equals(l.getText()) && l.isVisible()));
    }
}
