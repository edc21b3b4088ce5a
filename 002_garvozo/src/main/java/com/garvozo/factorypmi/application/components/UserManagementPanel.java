/*
 * Shows and edits the users and roles of one user profile, sending each saved change to the
 * gateway. In manage mode a sliding pane shows a user table over a role table, or the user table
 * alone, and their add and edit actions slide to the UserEdit or RoleEdit editor; the two
 * single-user modes show only UserEdit, filled by a background loader. Gateway requests run in
 * SwingWorker subclasses or in table and dropdown load hooks, and the workers apply their results
 * in done(). Script extension functions filter users, roles and schedules and can veto creates,
 * saves and deletes through PySaveContext. The capabilities fetched for userProfile decide which
 * table actions are offered.
 */
package com.garvozo.factorypmi.application.components;

import static java.lang.Boolean.TRUE;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.components.calendar.common.EventItem;
import com.garvozo.factorypmi.application.components.calendar.weekview.EventBox;
import com.garvozo.factorypmi.application.components.event.VisionWindowEvent;
import com.garvozo.factorypmi.application.components.event.VisionWindowListener;
import com.garvozo.factorypmi.application.components.managementpanel.AbstractManagerPanel;
import com.garvozo.factorypmi.application.components.managementpanel.EditMode;
import com.garvozo.factorypmi.application.components.managementpanel.SavablePanel;
import com.garvozo.factorypmi.application.components.managementpanel.ScheduleView;
import com.garvozo.factorypmi.application.components.managementpanel.UserModel;
import com.garvozo.factorypmi.application.components.table.ColumnAttributes;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.common.VisionModule;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.model.LocaleListener;
import com.garvozo.ignition.client.util.gui.AbstractCRUDTable;
import com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.ScrollablePanel;
import com.garvozo.ignition.client.util.gui.SelfDescribingCheckBox;
import com.garvozo.ignition.client.util.gui.SlidingPane;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.i18n.LocaleWrapper;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.PyUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceDesc;
import com.garvozo.ignition.common.user.UserSourceEditCapability;
import com.garvozo.ignition.common.user.schedule.AbstractScheduleModel;
import com.garvozo.ignition.common.user.schedule.HolidayModel;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.ExtensibleComponent;
import com.garvozo.vision.api.client.components.model.ExtensionFunction;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;
import com.garvozo.vision.api.client.components.touchscreen.TouchscreenAutoResizingTextArea;
import com.garvozo.vision.api.client.components.touchscreen.TouchscreenMouseListener;
import com.garvozo.vision.api.client.components.touchscreen.TouchscreenTextField;
import com.jidesoft.swing.CheckBoxList;
import com.jidesoft.swing.CheckBoxListCellRenderer;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.JideTitledBorder;
import com.jidesoft.swing.PartialEtchedBorder;
import com.palantir.ptoss.cinch.core.Binding;
import com.palantir.ptoss.cinch.core.BindingContext;
import com.palantir.ptoss.cinch.core.Bindings;
import com.palantir.ptoss.cinch.core.DefaultBindableModel;
import com.palantir.ptoss.cinch.core.ModelUpdate;
import com.palantir.ptoss.cinch.core.ModelUpdates;
import com.palantir.ptoss.cinch.swing.Bound;
import com.palantir.ptoss.cinch.swing.BoundSelection;
import com.palantir.ptoss.cinch.swing.EnabledIf;
import com.palantir.ptoss.cinch.swing.VisibleIf;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Interval;

/**
 * The panel keeps three kinds of state: the profile and mode it works on, display and policy flags
 * exposed as bean properties, and the four child panels built from them. Its enabled state
 * combines a component flag with a permissions client property, it holds the extension functions
 * used by the script hooks, and it passes locale changes down to every child that shows text.
 */
@SuppressWarnings("serial")
@PropertyAmendments(
        removals = @PropRemoved("antialias"),
        renames = {}
)
public class UserManagementPanel extends AbstractManagerPanel implements EnabledEx, ExtensibleComponent, LocaleListener {
    // Values for the mode property. MODE_MANAGE shows the tables, MODE_EDIT_CURRENT loads the
    // logged-in user into UserEdit, and MODE_EDIT_SINGLE loads the user named by userProfile and
    // username. setupSlider shows the tables only for MODE_MANAGE and the user editor for every
    // other value.
    public static final int MODE_MANAGE = 0;
    public static final int MODE_EDIT_CURRENT = 1;
    public static final int MODE_EDIT_SINGLE = 2;

    // Profile whose users and roles are listed and to which adds, renames and deletes are sent. It
    // starts empty; setUserProfile reacts only to a real change, and EditCurrentUser overwrites it
    // with the logged-in user's profile.
    protected String userProfile = "";
    // Username loaded in MODE_EDIT_SINGLE. The public setter stores it without an event, while
    // setUsernameInternal also fires a username property change when an editor load publishes a
    // name.
    protected String username = "";

    // Visibility flags for the five UserTable columns, read by each column's isVisible. Their
    // setters fire property changes whose names start with "column", which UserTable listens for
    // to call updateColumns.
    private boolean columnUsername;
    private boolean columnName;
    private boolean columnRoles;
    private boolean columnContactInfo;
    private boolean columnSchedule;

    // Policy flags. allowRoleManagement decides in setupSlider whether the role table is shown;
    // the other four are read by UserEdit.PolicyModel to enable or show parts of the editor. Only
    // username editing starts switched off.
    private boolean allowRoleManagement = true;
    private boolean allowUsernameEditing = false;
    private boolean allowRoleAssigning = true;
    private boolean allowContactInfoEditing = true;
    private boolean allowScheduleModifications = true;

    // Colour the split pane paints over its divider; setWindowBackground sets it to the window
    // background whenever a slider exists.
    private Color dividerColor = SystemColor.window;

    private int mode = MODE_MANAGE;
    // Row height handed to the user and role tables and to the contact and schedule tables inside
    // UserEdit.
    private int rowHeight = 16;

    private LoggerEx log = VisionModule.getLogger("Components.UserManagementPanel");

    // userEdit and roleEdit are created in the constructor, userTable and roleTable in initPanels;
    // methods that can run before all four exist check the fields for null.
    private UserEdit userEdit;
    private UserTable userTable;
    private RoleTable roleTable;
    private RoleEdit roleEdit;
    private JideSplitPane usersAndRoles;

    // Description of the current profile's user source. It is null until DescribeUserProfileTask
    // succeeds and again after a failed describe; editFlags then reports no capabilities, so
    // neither table offers add, edit or delete.
    private UserSourceDesc userSourceDesc;


    // Builds both editors. Their construction reads touchscreenMode and log, which already hold
    // their values because this class's field initialisers run before the constructor body.
    public UserManagementPanel() {
        super();

        userEdit = new UserEdit();
        roleEdit = new RoleEdit();
    }

    // Gives the font to each child that exists; the null checks cover calls made before the tables
    // or editors are built.
    public void setFont(Font font) {
        super.setFont(font);
        if (userTable != null)
            userTable.setFont(font);
        if (roleTable != null)
            roleTable.setFont(font);
        if (roleEdit != null)
            roleEdit.setFont(font);
        if (userEdit != null)
            userEdit.setFont(font);
    }

    // / Component Overrides

    private boolean componentEnabled = true;

    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    // Stores the flag and recomputes the effective enabled state at once.
    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        evaluateEnabled();
    }

    // The effective state is the component flag and not a Boolean.TRUE
    // "vision-disabled-permissions" client property; e.g. flag true with that property TRUE gives
    // false, and a missing property counts as not disabled. The result goes to all four children,
    // then the policy model is refreshed because its username and password checks call isEnabled.
    public void evaluateEnabled() {
        boolean en = isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions"));

        setEnabled(en);
        userTable.setEnabled(en);
        roleTable.setEnabled(en);
        userEdit.setEnabled(en);
        roleEdit.setEnabled(en);
        userEdit.policyModel.update();
    }

    // / Component Overrides

    // Extension Functions
    Map<String, ExtensionFunction> extensionFunctions = null;

    @Override
    public Map<String, ExtensionFunction> getExtensionFunctions() {
        return extensionFunctions;
    }

    // Replaces the script functions; when the component is already running the tables and schedule
    // options reload at once, so new filterUser, filterRole and filterSchedule functions take
    // effect without waiting for a window open.
    @Override
    public void setExtensionFunctions(Map<String, ExtensionFunction> map) {
        this.extensionFunctions = map;
        if (isComponentRunning())
            updateTables();
    }

    // / Extension Functions

    protected void initPanels(SlidingPane slider) {
        // Resets the column and role-management flags to true, creates both tables, and fills the
        // inherited slider without the removal and relayout pass.
        columnUsername = true;
        columnName = true;
        columnRoles = true;
        columnContactInfo = true;
        columnSchedule = true;
        allowRoleManagement = true;
        userTable = new UserTable();
        roleTable = new RoleTable();
        setupSlider(false);
    }

    // Rebuilds the slider's content for the current mode. With refresh, old children are removed
    // first and the slider is revalidated and repainted afterwards so the new layout shows;
    // without it, children are only added.
    private void setupSlider(boolean refresh) {
        if (refresh)
            slider.removeAll();

        // Manage mode: with role management both tables get titled borders and share a vertical
        // split, otherwise the user table fills the slider alone. A new split pane is built on
        // every call, so the tables move into a fresh container each time.
        if (mode == MODE_MANAGE) {
            String userLabel = TranslationUtils._t(this, "words.users");

            if (allowRoleManagement) {
                userTable.setBorder(newTitledBorder(userLabel));
                roleTable.setBorder(newTitledBorder(TranslationUtils._t(this, "words.roles")));

                // The split pane paints a white backdrop, lets Jide paint, then overdraws divider
                // 0 with dividerColor, which is read at paint time so a later colour change shows
                // on the next repaint.
                usersAndRoles = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT) {
                    @Override
                    protected void paintComponent(Graphics g) {
                        g.setColor(Color.WHITE);
                        g.fillRect(0, 0, getWidth(), getHeight());
                        super.paintComponent(g);
                        g.setColor(UserManagementPanel.this.dividerColor);
                        g.fillRect(getDividerAt(0).getX(), getDividerAt(0).getY(), getDividerAt(0).getWidth(), getDividerAt(0).getHeight());
                    }
                };
                usersAndRoles.setName(userLabel);
                usersAndRoles.add(userTable);
                usersAndRoles.add(roleTable);
                // Proportional layout with 0.65 gives the users about 65 percent of the height;
                // e.g. a 400-pixel pane splits into roughly 260 pixels of users and 140 of roles.
                usersAndRoles.setProportionalLayout(true);
                usersAndRoles.setProportions(new double[]{0.65});

                slider.add(usersAndRoles);
            } else {
                userTable.setBorder(null);
                roleTable.setBorder(null);
                userTable.setName(userLabel);
                slider.add(userTable);
            }
        } else {
            // Both edit modes, and any other mode value, show only the user editor.
            slider.add(userEdit);
        }

        if (refresh) {
            slider.revalidate();
            slider.repaint();
        }
    }

    // Startup order: describe the profile and fetch custom properties in the background, reload
    // the tables and schedule options, then apply the mode, which may start an editor load. Last,
    // the listener field is registered with the enclosing window so each window open reloads the
    // data.
    protected void onStartup() {
        log.debug("Starting up");

        fetchUserSourceDescription();

        updateTables();
        userEdit.schedule.refresh();

        // Custom property definitions are fetched once per startup, not on each window open.
        new FetchCustomPropsTask().execute();
        updateMode();

        // add a listener to the window that will load when we are opened
        FPMIWindow window = (FPMIWindow) IgnitionSwingUtilities.getAncestorOfClass(FPMIWindow.class, UserManagementPanel.this);
        // The panel may have no FPMIWindow ancestor, in which case no open listener is registered
        // and data reloads only at startup and on property changes.
        if (window != null) {
            window.addVisionWindowListener(windowListener);
        }
    }

    // Removes the exact listener instance added in onStartup; it is kept in a field because a
    // newly created anonymous listener would never match the registered one.
    @Override
    protected void onShutdown() {
        // remove the listener from the window
        FPMIWindow window = (FPMIWindow) IgnitionSwingUtilities.getAncestorOfClass(FPMIWindow.class, UserManagementPanel.this);
        if (window != null) {
            window.removeVisionWindowListener(windowListener);
        }
    }

    // On each window open it repeats the reloads of onStartup except the profile describe and the
    // custom property fetch; closing needs no action.
    private VisionWindowListener windowListener = new VisionWindowListener() {
        public void visionWindowOpened(VisionWindowEvent e) {
            updateTables();
            userEdit.schedule.refresh();
            updateMode();
        }

        public void visionWindowClosed(VisionWindowEvent e) {
        }
    };

    // Starts an asynchronous describe of the profile current at call time; the result lands in
    // userSourceDesc.
    private void fetchUserSourceDescription() {
        new DescribeUserProfileTask(userProfile).execute();
    }

    // Passes the new locale to both editors, both tables and the inherited title; each child
    // refreshes its own texts.
    @Override
    public void localeChanged(Locale newLocale) {
        super.localeChanged(newLocale);
        roleEdit.localeChanged(newLocale);
        userEdit.localeChanged(newLocale);
        userTable.localeChanged(newLocale);
        roleTable.localeChanged(newLocale);
        title.localeChanged(newLocale);
    }

    public int getRowHeight() {
        return rowHeight;
    }

    // The user table gets the field and the others the parameter; both hold the same number.
    public void setRowHeight(int height) {
        rowHeight = height;
        if (userTable != null)
            userTable.setRowHeight(rowHeight);
        if (roleTable != null)
            roleTable.setRowHeight(height);
        if (userEdit != null)
            userEdit.setRowHeight(height);
    }

    // Fetches the UserSourceDesc for the profile name captured at construction, so a later profile
    // change does not alter this request.
    private class DescribeUserProfileTask extends SwingWorker<UserSourceDesc, Void> {
        private String userProfile;

        DescribeUserProfileTask(String profileName) {
            this.userProfile = profileName;
        }

        /**
         * Runs off the event thread; the name is cast to Serializable so it passes as the single
         * argument of the gateway call.
         */
        @Override
        protected UserSourceDesc doInBackground() throws Exception {
            GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
            return (UserSourceDesc) gi.invoke("Users.describeUserSource",
                    (Serializable) userProfile);
        }

        /**
         * Runs on the event thread. Success stores the description and marks quality key
         * "userProfile$DESCRIBE" Good; any failure clears it and marks Uncertain. Both tables then
         * call updateEnabled so their actions follow the new capability set.
         */
        @Override
        protected void done() {
            try {
                userSourceDesc = get();
                updateQuality("userProfile$DESCRIBE", QualityCode.Good);
            } catch (Exception ex) {
                log.errorf("Unable to describe user profile \"%s\"", userProfile, ex);
                userSourceDesc = null;
                updateQuality("userProfile$DESCRIBE", QualityCode.Uncertain);
            }

            userTable.updateEnabled();
            roleTable.updateEnabled();
        }
    }

    // Loads the custom user property definitions and hands them to UserEdit.setUserProps, which
    // builds one widget per property; a failure is only logged and leaves that section as it was.
    private class FetchCustomPropsTask extends SwingWorker<Collection<ConfigurationProperty<?>>, Void> {

        @Override
        protected Collection<ConfigurationProperty<?>> doInBackground() throws Exception {
            GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
            return (Collection<ConfigurationProperty<?>>) gi.invoke("Users.getUserProperties");
        }

        @Override
        protected void done() {
            try {
                userEdit.setUserProps(get());
            } catch (Exception ex) {
                log.warn("Unable to load custom user properties.", ex);
            }
        }
    }

    // Returns the source's capability set, or an empty EnumSet when no description is loaded, so
    // every contains test fails before the describe finishes.
    private Set<UserSourceEditCapability> editFlags() {
        Set<UserSourceEditCapability> capabilities = EnumSet.noneOf(UserSourceEditCapability.class);

        if (userSourceDesc != null) {
            capabilities = userSourceDesc.getCapabilities();
        }

        return capabilities;
    }

    // ///////////////////////
    // Binding Properties

    public String getUserProfile() {
        return userProfile;
    }

    // Acts only on a real change, compared null-safely: re-describes the source, reloads the
    // single user in MODE_EDIT_SINGLE, and reloads the tables. EditCurrentUser also calls it, so
    // loading a logged-in user from another profile switches the whole panel to that profile.
    public void setUserProfile(String userProfile) {
        if (!Objects.equals(this.userProfile, userProfile)) {
            this.userProfile = userProfile;
            fetchUserSourceDescription();

            if (mode == MODE_EDIT_SINGLE) {
                new EditSingleUser(userProfile, getUsername()).execute();
            }

            updateTables();
        }
    }

    public int getMode() {
        return mode;
    }

    // Applies a new mode and fires a "mode" property change with old and new values; an equal
    // value does nothing. A mode set while context is null is applied later, because onStartup
    // calls updateMode.
    public void setMode(int mode) {
        if (this.mode != mode) {
            int oldMode = this.mode;
            this.mode = mode;

            // only send the get if we are already running.
            if (context != null) {
                updateMode();
            }

            firePropertyChange("mode", oldMode, mode);
        }
    }

    // Starts the loader for the current edit mode and resets the other mode's quality key to Good,
    // so an error left by an earlier mode does not linger; e.g. leaving MODE_EDIT_SINGLE after a
    // missing user turns "mode$SINGLE_USER" from Bad_NotFound back to Good. It then refreshes the
    // policy model, which hides role assigning in MODE_EDIT_CURRENT, and rebuilds the slider.
    private void updateMode() {
        // force an update to userEdit.
        if (this.mode == MODE_EDIT_CURRENT) {
            new EditCurrentUser().execute();
        } else {
            updateQuality("mode$CURRENT_USER", QualityCode.Good);
        }

        if (this.mode == MODE_EDIT_SINGLE) {
            new EditSingleUser(userProfile, getUsername()).execute();
        } else {
            updateQuality("mode$SINGLE_USER", QualityCode.Good);
        }

        userEdit.policyModel.update();
        setupSlider(true);
    }

    public String getUsername() {
        return username;
    }

    // Stores the name without firing a property change and, only in MODE_EDIT_SINGLE, starts
    // loading that user from the current profile; in other modes the name waits until the mode
    // changes.
    public void setUsername(String username) {
        this.username = username;

        if (mode == MODE_EDIT_SINGLE) {
            new EditSingleUser(userProfile, username).execute();
        }
    }

    // Publishes the edited user's name with a "username" property change, so bindings see names
    // that came from the gateway, from addUser as an empty string, or from a failed load.
    private void setUsernameInternal(String username) {
        String old = this.username;
        this.username = username;
        firePropertyChange("username", old, username);
    }

    // Loads the logged-in user. Success first adopts the user's profile through setUserProfile,
    // then loads the user into the editor and marks "mode$CURRENT_USER" Good. Failure, including a
    // null result that throws on getProfileName inside the try, resets the editor to
    // NotInitialized and marks Error_Configuration.
    private class EditCurrentUser extends SwingWorker<User, Void> {

        protected User doInBackground() throws Exception {
            GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
            return (User) gi.invoke("Users.getCurrentUser");
        }

        @Override
        protected void done() {
            try {
                User user = get();
                setUserProfile(user.getProfileName());
                userEdit.editUser(user);
                updateQuality("mode$CURRENT_USER", QualityCode.Good);
            } catch (Exception e) {
                log.error("Unable to load the current user for editing.", e);
                userEdit.userModel.setEditMode(EditMode.NotInitialized);
                updateQuality("mode$CURRENT_USER", QualityCode.Error_Configuration);
            }
        }
    }

    // Loads one named user from one profile; both are captured at construction so the outcome
    // matches the request that started it.
    private class EditSingleUser extends SwingWorker<User, Void> {
        String userProfile;
        String username;

        EditSingleUser(String userProfile, String username) {
            this.userProfile = userProfile;
            this.username = username;
        }

        @Override
        protected User doInBackground() throws Exception {
            GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
            return (User) gi.invoke("Users.getUser", userProfile, username);
        }

        @Override
        protected void done() {
            try {
                User user = get();
                // A null result means the user was not found: the requested name is still
                // published, the editor is reset and quality becomes Bad_NotFound; an exception
                // below gives Error_Configuration instead.
                if (user != null) {
                    userEdit.editUser(user);

                    updateQuality("mode$SINGLE_USER", QualityCode.Good);

                } else {
                    setUsernameInternal(username);
                    log.errorf("User \"%s/%s\" not found.", userProfile, username);
                    userEdit.userModel.setEditMode(EditMode.NotInitialized);
                    updateQuality("mode$SINGLE_USER", QualityCode.Bad_NotFound);
                }
            } catch (Exception e) {
                setUsernameInternal(username);
                log.errorf("Unable to load user \"%s/%s\" for editing.", userProfile, username, e);
                userEdit.userModel.setEditMode(EditMode.NotInitialized);
                updateQuality("mode$SINGLE_USER", QualityCode.Error_Configuration);
            }
        }
    }

    public boolean isColumnUsername() {
        return columnUsername;
    }

    // Each column setter stores the flag and fires a property change; firePropertyChange drops
    // events whose old and new values are equal, so UserTable refreshes columns only on real
    // changes.
    public void setColumnUsername(boolean columnUsername) {
        boolean old = this.columnUsername;
        this.columnUsername = columnUsername;
        firePropertyChange("columnUsername", old, columnUsername);
    }

    public boolean isColumnName() {
        return columnName;
    }

    public void setColumnName(boolean columnName) {
        boolean old = this.columnName;
        this.columnName = columnName;
        firePropertyChange("columnName", old, columnName);
    }

    public boolean isColumnRoles() {
        return columnRoles;
    }

    public void setColumnRoles(boolean columnRoles) {
        boolean old = this.columnRoles;
        this.columnRoles = columnRoles;
        firePropertyChange("columnRoles", old, columnRoles);
    }

    public boolean isColumnContactInfo() {
        return columnContactInfo;
    }

    public void setColumnContactInfo(boolean columnContactInfo) {
        boolean old = this.columnContactInfo;
        this.columnContactInfo = columnContactInfo;
        firePropertyChange("columnContactInfo", old, columnContactInfo);
    }

    public boolean isColumnSchedule() {
        return columnSchedule;
    }

    public void setColumnSchedule(boolean columnSchedule) {
        boolean old = this.columnSchedule;
        this.columnSchedule = columnSchedule;
        firePropertyChange("columnSchedule", old, columnSchedule);
    }

    public boolean isAllowRoleManagement() {
        return allowRoleManagement;
    }

    // Only a real change rebuilds the slider, switching between the split view and the lone user
    // table.
    public void setAllowRoleManagement(boolean allowRoleManagement) {
        if (this.allowRoleManagement != allowRoleManagement) {
            this.allowRoleManagement = allowRoleManagement;
            setupSlider(true);
        }
    }

    public boolean isAllowUsernameEditing() {
        return allowUsernameEditing;
    }

    // The four editor policy setters store their flag and refresh the PolicyModel, so the
    // @EnabledIf and @VisibleIf bindings in UserEdit re-read it at once.
    public void setAllowUsernameEditing(boolean allowUsernameEditing) {
        this.allowUsernameEditing = allowUsernameEditing;
        userEdit.policyModel.update();
    }

    public boolean isAllowRoleAssigning() {
        return allowRoleAssigning;
    }

    public void setAllowRoleAssigning(boolean allowRoleAssigning) {
        this.allowRoleAssigning = allowRoleAssigning;
        userEdit.policyModel.update();
    }

    public boolean isAllowContactInfoEditing() {
        return allowContactInfoEditing;
    }

    public void setAllowContactInfoEditing(boolean allowContactInfoEditing) {
        this.allowContactInfoEditing = allowContactInfoEditing;
        userEdit.policyModel.update();
    }

    public boolean isAllowScheduleModifications() {
        return allowScheduleModifications;
    }

    public void setAllowScheduleModifications(boolean allowScheduleModifications) {
        this.allowScheduleModifications = allowScheduleModifications;
        userEdit.policyModel.update();
    }

    // // Touchscreen support
    private int touchscreenMode = 1;

    public int getTouchscreenMode() {
        return touchscreenMode;
    }

    // The field must be set before forwarding, because the editors' tables read touchscreenMode
    // itself rather than an argument. The value doubles as the click count that starts a table
    // edit; e.g. the default 1 starts editing on a single click.
    public void setTouchscreenMode(int touchscreenMode) {
        this.touchscreenMode = touchscreenMode;

        userEdit.setTouchscreenMode(this.touchscreenMode);
        roleEdit.setTouchscreenMode(this.touchscreenMode);
    }

    // Passed to the onCreate, onSave and onDelete extension functions; a script calls rejectSave
    // to veto, and the caller checks isReject afterwards and shows the reason as a warning. Each
    // call site makes a fresh instance, so a rejection never carries over to another action.
    public static class PySaveContext {
        private boolean reject = false;
        private String reason;

        public void rejectSave(String reason) {
            reject = true;
            this.reason = reason;
        }

        public boolean isReject() {
            return reject;
        }

        public String getReason() {
            return reason;
        }
    }

    // ///////////////////////////////
    // User Edit
    // ///////////////////////////////

    private class UserEdit extends JScrollPane implements SavablePanel, LocaleListener {

        /**
         * Model of the user being edited. The annotated fields below read and write its properties
         * once Bindings.standard().bind(this) runs at the end of the constructor, and the two
         * tables and the calendar bind to it for updates.
         */
        private final UserModel userModel = new UserModel();
        /**
         * Derived enable and visibility flags; it updates on every userModel change and when the
         * outer policy setters, updateMode or evaluateEnabled call update.
         */
        final PolicyModel policyModel = new PolicyModel();

        /**
         * Editable only while the usernameEnabled condition holds; the field is wrapped by
         * usernameValidator, and that wrapper, not the bare field, is placed in the layout.
         */
        @Bound(to = "username")
        @EnabledIf(to = "usernameEnabled")
        TouchscreenTextField username = new TouchscreenTextField(20);

        /**
         * When adding, save checks this password whenever password editing is enabled; when
         * editing, only if the editor has been expanded, since editUser collapses it on load.
         */
        @Bound(to = "password")
        @EnabledIf(to = "passwordEnabled")
        PasswordEditor password = new PasswordEditor(true);

        @Bound(to = "firstName")
        @EnabledIf(to = "editMeta")
        TouchscreenTextField firstName = new TouchscreenTextField(20);

        @Bound(to = "lastName")
        @EnabledIf(to = "editMeta")
        TouchscreenTextField lastName = new TouchscreenTextField(20);

        /**
         * Filled in the constructor with every locale the JVM reports, wrapped and sorted.
         */
        @BoundSelection(to = "language")
        @EnabledIf(to = "editMeta")
        JComboBox language = new JComboBox();

        /**
         * Schedule names load in the background with no blank entry allowed; each name is kept
         * only if the filterSchedule extension function returns true, with TRUE passed as the
         * default result.
         */
        @BoundSelection(to = "schedule")
        @EnabledIf(to = "editMeta")
        AbstractProfileOptionDropdown schedule = new AbstractProfileOptionDropdown(false) {
            {
                setAllowNone(false);
                setLoadInBackground(true);
            }

            // Runs in the dropdown's loader and copies the gateway's collection into a list before
            // filtering.
            @Override
            protected List<String> getOptions() throws Exception {
                GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
                List<String> scheduleList = new ArrayList<String>((Collection<String>) gi.invoke("Users.getSchedules"));

                // Collections2.filter returns a lazy view, so it is copied into an ArrayList
                // below; the script then runs once per name here and the dropdown gets a stable
                // list.
                Collection<String> filteredList = Collections2.filter(
                        scheduleList,
                        new Predicate<String>() {
                            @Override
                            public boolean apply(String input) {
                                return ExtensionFunction.invoke(UserManagementPanel.this, UserManagementPanel.this.log,
                                        "filterSchedule", Boolean.class, TRUE, input);
                            }
                        }
                );

                return new ArrayList<String>(filteredList);

            }
        };

        // Translatable list cell renderer for the dropdowns
        TranslatableListCellRenderer renderer = new TranslatableListCellRenderer();

        @Bound(to = "notes")
        @EnabledIf(to = "editMeta")
        TouchscreenAutoResizingTextArea notes = new TouchscreenAutoResizingTextArea(2, 10, 20);

        /**
         * Shown only while allowRoleAssigning holds, which PolicyModel turns off in
         * MODE_EDIT_CURRENT.
         */
        @VisibleIf(to = "allowRoleAssigning")
        JPanel roleEditingPanel;

        /**
         * Multi-select of role names bound to the user's roles; its model is replaced with a new
         * RoleListModel on each editUser and addUser. Painting white before the list background
         * lets a translucent background colour show over white rather than over what lies beneath.
         */
        @EnabledIf(to = "editMeta")
        @BoundSelection(to = "roles", multi = true)
        CheckBoxList roles = new CheckBoxList() {
            protected void paintComponent(Graphics gr) {
                Graphics g = gr;
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(roles.getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());
                super.paintComponent(g);
            }
        };

        /**
         * Shown only while allowContactInfoEditing holds, and editable under the same editMeta
         * condition as the other user fields.
         */
        @EnabledIf(to = "editMeta")
        @VisibleIf(to = "allowContactInfoEditing")
        ContactInfoTable contactInfoTable = new ContactInfoTable();

        /**
         * Shown only while allowScheduleModifications holds, exposed to the binding as
         * allowScheduleAdjustments.
         */
        @EnabledIf(to = "editMeta")
        @VisibleIf(to = "allowScheduleAdjustments")
        ScheduleAdjustmentTable scheduleAdjustmentTable = new ScheduleAdjustmentTable();

        /**
         * Week preview of the user's schedule with adjustments and holidays; it carries no
         * annotation but sits in schedulePreviewPanel, which is shown under the same condition as
         * the adjustment table.
         */
        ScheduleAdjustmentCalendar scheduleAdjustmentCalendar = new ScheduleAdjustmentCalendar();

        @VisibleIf(to = "allowScheduleAdjustments")
        JPanel schedulePreviewPanel;

        /**
         * Wraps the username field with the uniqueness and pattern checks that save consults
         * through isDataValid.
         */
        ValidatedTextField usernameValidator;

        /**
         * Shows the Monday of the calendar's current week, set by updatePreviewWeekText.
         */
        JLabel previewWeekOf = new JLabel("");

        JPanel customPropsPanel;
        /**
         * One widget per custom property in layout order; save validates and SaveTask writes
         * through this list, so it must stay in step with what setUserProps laid out.
         */
        List<CustomPropField> customFields = new ArrayList<CustomPropField>();
        JPanel metaPanel;

        ScrollablePanel panel;

        HeaderLabel userNameLabel;
        HeaderLabel passwordLabel;
        HeaderLabel firstNameLabel;
        HeaderLabel lastNameLabel;
        HeaderLabel scheduleLabel;
        HeaderLabel languageLabel;
        HeaderLabel notesLabel;
        HeaderLabel rolenameLabel;

        LinkButton prevWeekButton;
        LinkButton nextWeekButton;

        /**
         * Moves the preview back seven days. The calendar holds a 1-based month and Calendar a
         * 0-based one, hence -1 going in and +1 coming out; e.g. day 5 of month 1 becomes day 29
         * of month 12 in the previous year. Setting year, month and day each fires the listeners
         * that refresh the week label.
         */
        private Action prevWeek = new AbstractAction("< " + TranslationUtils._t(UserManagementPanel.this, "words.previous")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                Calendar cal = Calendar.getInstance();
                cal.set(scheduleAdjustmentCalendar.getYear(), scheduleAdjustmentCalendar.getMonth() - 1, scheduleAdjustmentCalendar.getDay(),
                        0, 0, 0);
                cal.add(Calendar.DAY_OF_MONTH, -7);
                scheduleAdjustmentCalendar.setYear(cal.get(Calendar.YEAR));
                scheduleAdjustmentCalendar.setMonth(cal.get(Calendar.MONTH) + 1);
                scheduleAdjustmentCalendar.setDay(cal.get(Calendar.DAY_OF_MONTH));
                UserEdit.this.prevWeekButton.setForeground(previewWeekOf.getForeground());
            }
        };

        /**
         * Same as the previous-week action but seven days forward; e.g. day 28 of month 12 becomes
         * day 4 of month 1 in the next year.
         */
        private Action nextWeek = new AbstractAction(TranslationUtils._t(UserManagementPanel.this, "words.next") + " >") {
            public void actionPerformed(ActionEvent e) {
                Calendar cal = Calendar.getInstance();
                cal.set(scheduleAdjustmentCalendar.getYear(), scheduleAdjustmentCalendar.getMonth() - 1, scheduleAdjustmentCalendar.getDay(),
                        0, 0, 0);
                cal.add(Calendar.DAY_OF_MONTH, 7);
                scheduleAdjustmentCalendar.setYear(cal.get(Calendar.YEAR));
                scheduleAdjustmentCalendar.setMonth(cal.get(Calendar.MONTH) + 1);
                scheduleAdjustmentCalendar.setDay(cal.get(Calendar.DAY_OF_MONTH));
                UserEdit.this.nextWeekButton.setForeground(metaPanel.getForeground());
            }
        };

        /**
         * Builds the editor: the locale list, the username validator, a MigLayout panel of user
         * fields, the role list, the contact and schedule tables, and the week preview. Binding
         * must come after every annotated field exists; the preview listeners and touchscreen
         * setup follow it.
         */
        UserEdit() {
            super();

            setName(TranslationUtils._t(UserManagementPanel.this, "fpmi.Components.UserManagementPanel.EditUser"));

            // LocaleWrapper's natural order sorts the choices; the list is sized to the locale
            // count.
            Locale[] array = Locale.getAvailableLocales();
            List<LocaleWrapper> list = new ArrayList<LocaleWrapper>(array.length);

            for (Locale l : array)
                list.add(new LocaleWrapper(l));

            Collections.sort(list);
            language.setModel(new DefaultComboBoxModel(list.toArray()));

            // Returns an error text, or null when valid. Uniqueness is tested only while the
            // username is editable, and when editing the loaded user is excluded so its own name
            // passes; e.g. typing "ADMIN" fails if another row holds "admin", since collides
            // ignores case. The pattern check runs when uniqueness passes or is not tested.
            usernameValidator = new ValidatedTextField(username) {
                @Override
                protected String validate(String s) {
                    if (policyModel.isUsernameEnabled() &&
                            userTable.collides(s, userModel.getEditMode() == EditMode.Editing ? userModel.getUser() : null)) {
                        return TranslationUtils._t(UserManagementPanel.this, "phrase.NameUnique");
                    } else if (!User.USERNAME_PATTERN.matcher(s).matches()) {
                        return TranslationUtils._t(UserManagementPanel.this, "fpmi.Components.UserManagementPanel.InvalidUsername");
                    }

                    return null;
                }
            };

            // Rows alternate a label pair and a field pair: "wrap 0" closes a label row with no
            // gap, "wrap u" closes a field row with an unrelated gap, and "sgx same" keeps paired
            // columns the same width.
            metaPanel = new JPanel(new MigLayout("ins 0 1mm 0 0"));

            userNameLabel = new HeaderLabel(TranslationUtils._t(UserManagementPanel.this, "words.username"));
            passwordLabel = new HeaderLabel(TranslationUtils._t(UserManagementPanel.this, "words.password"));
            firstNameLabel = new HeaderLabel(TranslationUtils._t(UserManagementPanel.this, "words.firstname"));
            lastNameLabel = new HeaderLabel(TranslationUtils._t(UserManagementPanel.this, "words.lastname"));
            scheduleLabel = new HeaderLabel(TranslationUtils._t(UserManagementPanel.this, "words.schedule"));
            languageLabel = new HeaderLabel(TranslationUtils._t(UserManagementPanel.this, "words.language"));
            notesLabel = new HeaderLabel(TranslationUtils._t(UserManagementPanel.this, "words.notes"));
            rolenameLabel = new HeaderLabel(TranslationUtils._t(UserManagementPanel.this, "words.rolename"));

            metaPanel.add(userNameLabel);
            metaPanel.add(passwordLabel, "gapleft 2mm, wrap 0");
            metaPanel.add(usernameValidator, "pushx, growx, ay 0%, gapleft 1mm");
            metaPanel.add(password, "pushx, growx, gapleft 3mm, wrap u");
            metaPanel.add(firstNameLabel);
            metaPanel.add(lastNameLabel, "gapleft 2mm, wrap 0");
            metaPanel.add(firstName, "pushx, growx, sgx same, gapleft 1mm");
            metaPanel.add(lastName, "pushx, growx, sgx same, gapleft 3mm, wrap u");
            metaPanel.add(scheduleLabel);
            metaPanel.add(languageLabel, "gapleft 2mm, wrap 0");

            // one translating renderer shared by the dropdowns and the role list
            schedule.getDropdown().setRenderer(renderer);
            roles.setCellRenderer(renderer);
            language.setRenderer(renderer);

            metaPanel.add(schedule, "pushx, growx, sgx same, wmin 2cm, gapleft 1mm");
            metaPanel.add(language, "pushx, growx, sgx same, wmin 2cm, gapleft 3mm, wrap u");
            metaPanel.add(notesLabel, "spanx 2, wrap 0");
            metaPanel.add(new JScrollPane(notes), "push, grow, height pref!, spanx 2, gapleft 1mm");

            // the container for custom user props
            customPropsPanel = new JPanel(new MigLayout("ins 0, fillx"));
            customPropsPanel.setVisible(false); // false until props are added by setUserProps()

            // added to the meta panel
            metaPanel.add(customPropsPanel, "newline, pushx, growx, spanx 2 ,hidemode 3");

            // Role list panel; the list grows to fill it inside its own scroll pane.
            roleEditingPanel = new JPanel(new MigLayout("ins 0 1mm 0 0, fill"));
            roleEditingPanel.add(new JScrollPane(roles), "push, grow");

            // The link buttons take their text and behaviour from the week actions; their colour
            // starts from metaPanel so they match the labels until setForeground recolours them.
            prevWeekButton = new LinkButton(prevWeek);
            prevWeekButton.setForeground(metaPanel.getForeground());
            nextWeekButton = new LinkButton(nextWeek);
            nextWeekButton.setForeground(metaPanel.getForeground());
            // The top row holds the previous link, the centred week label and the next link; the
            // calendar spans all three columns below and takes spare height.
            schedulePreviewPanel = new JPanel(new MigLayout("ins 0, fill"));
            previewWeekOf.setHorizontalAlignment(SwingConstants.CENTER);
            schedulePreviewPanel.add(prevWeekButton);
            schedulePreviewPanel.add(previewWeekOf, "pushx, growx, ax 50%");
            schedulePreviewPanel.add(nextWeekButton, "ax 100%,wrap r");
            schedulePreviewPanel.add(scheduleAdjustmentCalendar, "spanx 3, pushy, grow");

            // setComponentBorder swaps a border while keeping any title colour already set on a
            // compound one.
            setComponentBorder(metaPanel, title(TranslationUtils._t(UserManagementPanel.this, "fpmi.Components.UserManagementPanel.UserProps")));
            setComponentBorder(roleEditingPanel, title(TranslationUtils._t(UserManagementPanel.this, "words.roles")));
            setComponentBorder(contactInfoTable, title(TranslationUtils._t(UserManagementPanel.this, "fpmi.Components.UserManagementPanel.ContactInfo")));
            setComponentBorder(scheduleAdjustmentTable, title(TranslationUtils._t(UserManagementPanel.this, "fpmi.Components.UserManagementPanel.ScheduleModifications")));
            // The preview has a compound border, title outside and a 5-pixel left pad inside;
            // setComponentBorder and setBorderTextColor reach the title through getOutsideBorder.
            setComponentBorder(schedulePreviewPanel, new CompoundBorder(
                    title(TranslationUtils._t(UserManagementPanel.this, "words.schedule")),
                    new EmptyBorder(0, 5, 0, 0))
            );

            // The panel follows the viewport height only while it prefers less height than the
            // scroll pane, so short content stretches and tall content scrolls; width always
            // follows, as set below.
            panel = new ScrollablePanel(new MigLayout("fill, ins 0 0 0 1mm, hidemode 3")) {
                @Override
                public boolean getScrollableTracksViewportHeight() {
                    return this.getPreferredSize().height < UserEdit.this.getHeight();
                }

                @Override
                protected void paintComponent(Graphics gr) {
                    Graphics g = gr;
                    g.setColor(Color.WHITE);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    super.paintComponent(g);
                }
            };

            // Child panels are transparent so the white-then-background fill painted by the
            // container shows through them.
            metaPanel.setOpaque(false);
            roleEditingPanel.setOpaque(false);
            contactInfoTable.setOpaque(false);
            scheduleAdjustmentTable.setOpaque(false);
            schedulePreviewPanel.setOpaque(false);
            schedule.setOpaque(false);
            password.setOpaque(false);

            // metaPanel and roleEditingPanel share size group a, so the role list matches the
            // height of the user fields; the tables and preview each take a full row below.
            panel.add(metaPanel, "gap 0 1mm 0 0, pushx, grow, height pref!, sgy a, ay 0%");
            panel.add(roleEditingPanel, "gap 1mm 0 0 0, pushx, grow, sgy a, ay 0%, wmin 3cm");
            panel.add(contactInfoTable, "newline, push,grow,spanx 2");
            panel.add(scheduleAdjustmentTable, "newline, push,grow,spanx 2");
            panel.add(schedulePreviewPanel, "newline, push,grow,spanx 2");
            panel.setScrollableTracksViewportWidth(true);

            setBorder(null);
            setViewportView(panel);

            // Connects every annotated field of this editor to the models it holds; it must run
            // after all those fields and models exist.
            Bindings.standard().bind(this);

            // Any change of year, month or day on the calendar recomputes the week label.
            PropertyChangeListener previewWeekListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    updatePreviewWeekText();
                }
            };

            scheduleAdjustmentCalendar.addPropertyChangeListener("year", previewWeekListener);
            scheduleAdjustmentCalendar.addPropertyChangeListener("month", previewWeekListener);
            scheduleAdjustmentCalendar.addPropertyChangeListener("day", previewWeekListener);

            // Sets the initial week label, then attaches touchscreen listeners once and applies
            // the current touchscreen mode.
            updatePreviewWeekText();
            setTouchscreenListeners();
            setTouchscreenMode(touchscreenMode);
        }


        /**
         * Passes the font to each part that exists; the null checks matter because the JScrollPane
         * constructor installs look-and-feel fonts and colours through these setters before this
         * class's fields are assigned. The role table also receives the font here.
         */
        public void setFont(Font font) {
            super.setFont(font);
            if (usernameValidator != null)
                usernameValidator.getField().setFont(font);
            if (password != null)
                password.setFont(font);
            if (lastName != null)
                lastName.setFont(font);
            if (firstName != null)
                firstName.setFont(font);
            if (language != null)
                language.setFont(font);
            if (schedule != null)
                schedule.setFont(font);
            if (contactInfoTable != null)
                contactInfoTable.setFont(font);
            if (scheduleAdjustmentTable != null)
                scheduleAdjustmentTable.setFont(font);
            if (scheduleAdjustmentCalendar != null)
                scheduleAdjustmentCalendar.setFont(font);
            if (roleTable != null)
                roleTable.setFont(font);
            if (roleEditingPanel != null)
                roleEditingPanel.setFont(font);
            if (roles != null)
                roles.setFont(font);
            if (notes != null)
                notes.setFont(font);
            if (schedulePreviewPanel != null)
                schedulePreviewPanel.setFont(font);
        }

        /**
         * Sends the window background to the inner panels, the tables' window areas, the calendar
         * and the dropdowns; the null checks cover calls made during superclass construction.
         */
        public void setBackground(Color color) {
            if (metaPanel != null)
                metaPanel.setBackground(color);
            if (customPropsPanel != null)
                customPropsPanel.setBackground(color);
            if (contactInfoTable != null)
                contactInfoTable.setWindowBackground(color);
            if (scheduleAdjustmentTable != null)
                scheduleAdjustmentTable.setWindowBackground(color);
            if (scheduleAdjustmentCalendar != null)
                scheduleAdjustmentCalendar.setBackground(color);
            if (roleEditingPanel != null)
                roleEditingPanel.setBackground(color);
            if (schedulePreviewPanel != null)
                schedulePreviewPanel.setBackground(color);
            if (password != null)
                password.setBackground(color);
            if (schedule != null)
                schedule.setBackground(color);
            if (panel != null)
                panel.setBackground(color);
        }

        /**
         * Recolours texts and titled-border captions. Header labels in customPropsPanel are
         * created later by setUserProps, so they are found by scanning its children; the
         * userNameLabel check stands for all labels and both link buttons, which the constructor
         * creates together.
         */
        public void setForeground(Color color) {
            if (metaPanel != null) {
                metaPanel.setForeground(color);
                setBorderTextColor(metaPanel, color);
            }
            if (customPropsPanel != null) {
                customPropsPanel.setForeground(color);
                setBorderTextColor(customPropsPanel, color);

                //also need to set the color of the header labels created dynamically
                for (Component component : customPropsPanel.getComponents()) {
                    if (component instanceof HeaderLabel) {
                        component.setForeground(color); //set the color on each header if applicable
                    }
                }
            }
            if (contactInfoTable != null) {
                contactInfoTable.setForeground(color);
                setBorderTextColor(contactInfoTable, color);
            }
            if (scheduleAdjustmentTable != null) {
                scheduleAdjustmentTable.setForeground(color);
                setBorderTextColor(scheduleAdjustmentTable, color);
            }
            if (scheduleAdjustmentCalendar != null) {
                scheduleAdjustmentCalendar.setForeground(color);
                setBorderTextColor(scheduleAdjustmentCalendar, color);
            }
            if (roleEditingPanel != null) {
                roleEditingPanel.setForeground(color);
                setBorderTextColor(roleEditingPanel, color);
            }
            if (schedulePreviewPanel != null) {
                schedulePreviewPanel.setForeground(color);
                setBorderTextColor(schedulePreviewPanel, color);
            }
            if (userNameLabel != null) {
                userNameLabel.setForeground(color);
                firstNameLabel.setForeground(color);
                languageLabel.setForeground(color);
                lastNameLabel.setForeground(color);
                notesLabel.setForeground(color);
                passwordLabel.setForeground(color);
                rolenameLabel.setForeground(color);
                scheduleLabel.setForeground(color);
                nextWeekButton.setForeground(color);
                prevWeekButton.setForeground(color);
                previewWeekOf.setForeground(color);
            }
            if (password != null)
                password.setForeground(color);
        }

        /**
         * Table body colour; the role list counts as a table here, and its background is also what
         * UserEdit.paintComponent and the list renderer paint with.
         */
        public void setTableBackground(Color color) {
            if (contactInfoTable != null)
                contactInfoTable.setTableBackground(color);
            if (scheduleAdjustmentTable != null)
                scheduleAdjustmentTable.setTableBackground(color);
            if (scheduleAdjustmentCalendar != null)
                scheduleAdjustmentCalendar.setTableBackground(color);
            if (roles != null)
                roles.setBackground(color);
        }

        /**
         * The week preview panel takes the table foreground too, so its labels share the table
         * text colour.
         */
        public void setTableForeground(Color color) {
            if (contactInfoTable != null)
                contactInfoTable.setTableForeground(color);
            if (scheduleAdjustmentTable != null)
                scheduleAdjustmentTable.setTableForeground(color);
            if (schedulePreviewPanel != null)
                schedulePreviewPanel.setForeground(color);
            if (scheduleAdjustmentCalendar != null)
                scheduleAdjustmentCalendar.setTableForeground(color);
            if (roles != null)
                roles.setForeground(color);
        }

        /**
         * Header colours reach only the two CRUD tables; the calendar is not given one.
         */
        public void setHeaderBackground(Color color) {
            if (contactInfoTable != null)
                contactInfoTable.setHeaderBackground(color);
            if (scheduleAdjustmentTable != null)
                scheduleAdjustmentTable.setHeaderBackground(color);
        }

        public void setHeaderTextColor(Color color) {
            if (contactInfoTable != null)
                contactInfoTable.setHeaderTextColor(color);
            if (scheduleAdjustmentTable != null)
                scheduleAdjustmentTable.setHeaderTextColor(color);
        }

        /**
         * The available colour marks available time in the preview; createComponent compares event
         * colours with it to choose text colours.
         */
        public void setAvailableHighlightColor(Color color) {
            if (scheduleAdjustmentCalendar != null)
                scheduleAdjustmentCalendar.setAvailableHighlightColor(color);
        }

        public Color getAvailableHighlightColor() {
            return scheduleAdjustmentCalendar.getAvailableHighlightColor();
        }

        /**
         * Event foreground is the text colour of events drawn in the available colour.
         */
        public void setEventForeground(Color color) {
            scheduleAdjustmentCalendar.setEventForeground(color);
        }

        public Color getEventForeground() {
            return scheduleAdjustmentCalendar.getEventForeground();
        }

        /**
         * Row height applies to the contact and schedule tables only; the role list keeps its own.
         */
        public void setRowHeight(int height) {
            if (contactInfoTable != null)
                contactInfoTable.setRowHeight(height);
            if (scheduleAdjustmentTable != null)
                scheduleAdjustmentTable.setRowHeight(height);
        }

        /**
         * Touchscreen mouse listeners are attached once here, whereas setTouchscreenMode can run
         * many times.
         */
        private void setTouchscreenListeners() {
            username.addMouseListener(new TouchscreenMouseListener(username));
            firstName.addMouseListener(new TouchscreenMouseListener(firstName));
            lastName.addMouseListener(new TouchscreenMouseListener(lastName));
            notes.addMouseListener(new TouchscreenMouseListener(notes));
        }

        /**
         * The table editors are rebuilt because they are made for the click count current when
         * built; setColumnEditors reads the outer touchscreenMode field, not this argument.
         */
        public void setTouchscreenMode(int x) {
            username.setTouchscreenMode(x);
            firstName.setTouchscreenMode(x);
            lastName.setTouchscreenMode(x);
            notes.setTouchscreenMode(x);
            password.setTouchscreenMode(x);
            contactInfoTable.setColumnEditors();
            scheduleAdjustmentTable.setColumnEditors();
        }

        /**
         * Builds a Joda date at midnight from the calendar's year, 1-based month and day, moves it
         * to that week's Monday with withDayOfWeek(1), and formats it in the default MEDIUM date
         * style into the WeekOf format string; e.g. a Thursday gives the Monday three days
         * earlier, and a Sunday the Monday six days earlier.
         */
        private void updatePreviewWeekText() {
            DateTime date = new DateTime(
                    scheduleAdjustmentCalendar.getYear(),
                    scheduleAdjustmentCalendar.getMonth(),
                    scheduleAdjustmentCalendar.getDay(),
                    0, 0);
            date = date.withDayOfWeek(1);
            DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
            previewWeekOf.setText(String.format(TranslationUtils._t(UserManagementPanel.this, "fpmi.Components.ScheduleManagementPanel.WeekOf"), format.format(new Date(date.getMillis()))));
        }

        /**
         * Rebuilds the custom property section from scratch. Sorting by getHeader keeps properties
         * of one category together, since the header starts with the category name. Both lists are
         * cleared together so customFields keeps matching the widgets on screen.
         */
        public void setUserProps(Collection<ConfigurationProperty<?>> userProps) {
            // clear the old props, if any
            customFields.clear();
            customPropsPanel.removeAll();

            // lay the props out two per row, sorted by header
            List<ConfigurationProperty<?>> sorted = new ArrayList<ConfigurationProperty<?>>(userProps);
            Collections.sort(sorted, new Comparator<ConfigurationProperty<?>>() {
                public int compare(ConfigurationProperty<?> o1, ConfigurationProperty<?> o2) {
                    return getHeader(o1).compareTo(getHeader(o2));
                }
            });

            // i steps by two and second is null on the last pass when the count is odd; e.g. five
            // properties give pairs (0,1), (2,3) and (4, none).
            for (int i = 0; i < sorted.size(); i += 2) {
                ConfigurationProperty<?> first = sorted.get(i);

                ConfigurationProperty<?> second = i < sorted.size() - 1 ? sorted.get(i + 1) : null;

                List<String> col1MiG = new ArrayList<String>(3);

                // Each pair after the first starts a new layout row; the test is true from i = 2
                // on.
                if (i > 1) col1MiG.add("newline");

                // A lone label ends its own row since no second label follows to add the wrap; for
                // the first full pair the list stays empty and joins to an empty constraint.
                if (second == null) col1MiG.add("wrap 0");

                HeaderLabel label1 = new HeaderLabel(getHeader(first));
                label1.setForeground(getForeground()); // - set the foreground when first creating the label
                customPropsPanel.add(label1, StringUtils.join(col1MiG, ","));

                if (second != null) {
                    HeaderLabel label2 = new HeaderLabel(getHeader(second));
                    label2.setForeground(getForeground()); //set the color when creating the label
                    customPropsPanel.add(label2, "gapleft 2mm, wrap 0");
                }

                // add the fields in, respective of labels added before
                CustomPropField field1 = new CustomPropField(first);
                // Fields are stored in the same order they are laid out.
                customFields.add(field1);
                // The shared size group custom gives all custom fields one width.
                customPropsPanel.add(field1, "gapleft 1mm, pushx, growx, sgx custom");
                if (second != null) {
                    CustomPropField field2 = new CustomPropField(second);
                    customFields.add(field2);
                    customPropsPanel.add(field2, "gapleft 3mm, pushx, growx, sgx custom");
                }
            }

            // hide the panel when there are no props
            customPropsPanel.setVisible(!userProps.isEmpty());
            // Revalidate and repaint make Swing lay out and draw the replaced children.
            customPropsPanel.revalidate();
            customPropsPanel.repaint();
        }

        /**
         * The header is "category - name" when the category is non-blank, else the display name;
         * the display name falls back to the property name. E.g. category "Site" with display name
         * "Badge" gives "Site - Badge". It is used for sorting and to prefix validation errors.
         */
        private String getHeader(ConfigurationProperty<?> prop) {
            LocalizedString category = prop.getCategory();
            String displayName;
            if (prop.getDisplayName() == null) {
                displayName = prop.getName();
            } else {
                displayName = prop.getDisplayName().toString();
            }

            if (category != null && !StringUtils.isBlank(category.toString())) {
                return String.format("%s - %s", category.toString(), displayName);
            } else {
                return StringUtils.defaultString(displayName, "null");
            }
        }

        /**
         * Re-reads all label texts and border titles for the new locale, passing through
         * setComponentBorder so title colours survive, then refreshes the table headers, the week
         * actions and their buttons, the reload tooltip and the week label.
         */
        @Override
        public void localeChanged(Locale newLocale) {
            userNameLabel.setText(TranslationUtils._t(UserManagementPanel.this, "words.username"));
            passwordLabel.setText(TranslationUtils._t(UserManagementPanel.this, "words.password"));
            firstNameLabel.setText(TranslationUtils._t(UserManagementPanel.this, "words.firstname"));
            lastNameLabel.setText(TranslationUtils._t(UserManagementPanel.this, "words.lastname"));
            scheduleLabel.setText(TranslationUtils._t(UserManagementPanel.this, "words.schedule"));
            languageLabel.setText(TranslationUtils._t(UserManagementPanel.this, "words.language"));
            notesLabel.setText(TranslationUtils._t(UserManagementPanel.this, "words.notes"));
            rolenameLabel.setText(TranslationUtils._t(UserManagementPanel.this, "words.rolename"));
            usernameValidator.updateErrorMessage();
            setComponentBorder(metaPanel, title(TranslationUtils._t(UserManagementPanel.this, "fpmi.Components.UserManagementPanel.UserProps")));
            setComponentBorder(roleEditingPanel, title(TranslationUtils._t(UserManagementPanel.this, "words.roles")));
            setComponentBorder(contactInfoTable,
                    title(TranslationUtils._t(UserManagementPanel.this, "fpmi.Components.UserManagementPanel.ContactInfo")));
            contactInfoTable.localeChanged(newLocale);
            setComponentBorder(scheduleAdjustmentTable,
                    title(TranslationUtils._t(UserManagementPanel.this, "fpmi.Components.UserManagementPanel.ScheduleModifications")));
            scheduleAdjustmentTable.localeChanged(newLocale);
            setComponentBorder(schedulePreviewPanel, new CompoundBorder(
                    title(TranslationUtils._t(UserManagementPanel.this, "words.schedule")),
                    new EmptyBorder(0, 5, 0, 0))
            );
            String prevWeekText = "< " + TranslationUtils._t(UserManagementPanel.this, "words.previous");
            prevWeek.putValue(AbstractAction.NAME, prevWeekText);
            prevWeekButton.setText(prevWeekText);
            String nextWeekText = TranslationUtils._t(UserManagementPanel.this, "words.next") + " >";
            nextWeek.putValue(AbstractAction.NAME, nextWeekText);
            nextWeekButton.setText(nextWeekText);
            password.localeChanged(newLocale);
            scheduleAdjustmentCalendar.localeChanged(newLocale);
            schedule.setReloadToolTipText(TranslationUtils._t(UserManagementPanel.this, "words.refresh"));
            updatePreviewWeekText();
        }

        // from savable panel
        public void save(SaveContext context) {
            // Checks stop at the first failure, which goes to context.validationError: username,
            // then password, then each custom field's coercion. Only when all pass does
            // saveStarted run and SaveTask start.
            if (!usernameValidator.isDataValid()) {
                context.validationError(TranslationUtils._t(UserManagementPanel.this,
                        "fpmi.Components.UserManagementPanel.UsernameNotValid"));
                return;
            }

            EditMode mode = userModel.getEditMode();
            // Adding a user needs a valid password whenever password editing is enabled.
            if (mode == EditMode.Adding && policyModel.isPasswordEnabled() && !password.isPasswordValid()) {
                context.validationError(TranslationUtils._t(UserManagementPanel.this,
                        "fpmi.Components.UserManagementPanel.PasswordNotValid"));
                return;
            }

            // When editing, the password is checked only if its editor is expanded; editUser
            // collapses it on load.
            if (mode == EditMode.Editing && policyModel.isPasswordEnabled() && password.isExpanded() && !password.isPasswordValid()) {
                context.validationError(TranslationUtils._t(UserManagementPanel.this,
                        "fpmi.Components.UserManagementPanel.PasswordNotValid"));
                return;
            }

            // Custom fields are checked in layout order and only the first error is shown.
            for (CustomPropField field : customFields) {
                String error = field.isEditValid();
                if (error != null) {
                    context.validationError(error);
                    return;
                }
            }

            // saveStarted is called before the worker starts, and the worker's done reports the
            // finish to the same context.
            context.saveStarted();

            new SaveTask(context).execute();
        }

        /**
         * Loads an existing user: a new role list model from the role table's current entries, a
         * collapsed password editor, roles filtered by filterRole, then userModel set to Editing
         * with the source capabilities. The saved schedule is selected before the dropdown
         * refreshes. The validator then re-checks, the username is published, and each custom
         * field reads its value.
         */
        public void editUser(User user) {
            setName(BundleUtil.get().getStringLenient("fpmi.Components.UserManagementPanel.EditUser"));

            roles.setModel(new RoleListModel());

            password.setExpanded(false);

            // only show the roles that pass the filterRole extension function
            Collection<String> filtered = Collections2.filter(
                    user.getRoles(),
                    new Predicate<String>() {
                        @Override
                        public boolean apply(String input) {
                            return ExtensionFunction.invoke(UserManagementPanel.this, log,
                                    "filterRole", Boolean.class, TRUE, input);
                        }
                    }
            );

            // userModel gets the lazy filtered view, so the filterRole script runs each time the
            // view is iterated.
            userModel.setUser(user, editFlags(), EditMode.Editing, filtered);

            // select only selects the item, does not refresh the options
            schedule.setSelectedItem(userModel.getSchedule());
            schedule.refresh(false);

            // Re-checks the name now that the edit mode and the excluded user have changed.
            usernameValidator.reevaluate();
            setUsernameInternal((String) user.get(User.Username));

            for (CustomPropField field : customFields) {
                field.read(user);
            }
        }

        /**
         * Prepares a blank user for the current profile with id -1, no roles and no contact info,
         * opens the password editor and puts userModel in Adding mode. The custom fields read
         * their values from this blank user and an empty username is published.
         */
        public void addUser() {
            setName(BundleUtil.i18n("fpmi.Components.UserManagementPanel.AddUser"));

            roles.setModel(new RoleListModel());
            password.setExpanded(true);
            Collection<String> roles = Collections.emptyList();
            List<ContactInfo> contactInfo = Collections.emptyList();
            User user = new BasicUser(userProfile, -1L, roles, contactInfo);

            userModel.setUser(user, editFlags(), EditMode.Adding);

            for (CustomPropField field : customFields) {
                field.read(user);
            }

            setUsernameInternal("");
        }

        /**
         * Titled etched border in the header label font; setComponentBorder may then copy an
         * earlier title colour onto it.
         */
        private Border title(String title) {
            JideTitledBorder titledBorder = new JideTitledBorder(
                    new PartialEtchedBorder(PartialEtchedBorder.LOWERED, 1),
                    title
            );
            titledBorder.setTitleFont(HeaderLabel.FONT);
            return titledBorder;
        }

        /**
         * Fills with the role list's background before painting, so areas outside the inner panel
         * take the table background.
         */
        protected void paintComponent(Graphics gr) {
            Graphics g = gr;
            g.setColor(roles.getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            super.paintComponent(g);
        }

        /**
         * When the panel's current border is compound, its title colour is copied onto the new
         * border's title before the swap, so a colour set through setBorderTextColor survives a
         * locale change.
         */
        public void setComponentBorder(JPanel panel, Border border) {
            if (panel.getBorder() != null && (panel.getBorder() instanceof CompoundBorder)) {
                if (border instanceof CompoundBorder) {
                    Color old = ((JideTitledBorder) ((CompoundBorder) panel.getBorder()).getOutsideBorder()).getTitleColor();
                    ((JideTitledBorder) ((CompoundBorder) border).getOutsideBorder()).setTitleColor(old);
                } else {
                    Color old = ((JideTitledBorder) panel.getBorder()).getTitleColor();
                    ((JideTitledBorder) border).setTitleColor(old);
                }

            }
            panel.setBorder(border);
        }

        /**
         * Colours the title of a plain JideTitledBorder or the outside part of a compound one; a
         * panel without a border is left alone.
         */
        public void setBorderTextColor(JPanel panel, Color color) {
            Border panelBorder = panel.getBorder();
            if (panelBorder != null) {
                if (panelBorder instanceof CompoundBorder) {
                    ((JideTitledBorder) ((CompoundBorder) panelBorder).getOutsideBorder()).setTitleColor(color);
                } else if (panelBorder instanceof JideTitledBorder) {
                    ((JideTitledBorder) panelBorder).setTitleColor(color);
                }
            }
        }

        // This is a custom field widget 
        private class CustomPropField extends JPanel {
            /**
             * Widget for one custom property: a read-only dropdown when the property lists
             * options, a checkbox for Boolean properties, else a text field coerced to the
             * property type. Exactly one of field, dropdown and checkbox is set, and read, write
             * and isEditValid branch on the same tests in the same order.
             */
            ConfigurationProperty<?> property;
            JTextField field;
            JComboBox dropdown;
            JCheckBox checkbox;

            public CustomPropField(ConfigurationProperty<?> property) {
                super(new BorderLayout());
                this.property = property;
                JComponent component;
                LocalizedString description = property.getDescription();

                if (property.getOptions().isPresent()) {
                    // Dropdown items are the Option objects themselves, so read selects and write
                    // returns Option instances.
                    Object[] items = property.getOptions().map(List::toArray).orElse(null);
                    dropdown = new JComboBox<>(items);
                    dropdown.setEditable(false);
                    component = dropdown;
                } else if (property.getType() == Boolean.class) {
                    checkbox = new SelfDescribingCheckBox(false);
                    component = checkbox;
                } else {
                    // check when saving to see if the field will coerce to the property type
                    field = new JTextField(20);
                    component = field;
                }

                // A tooltip is set only for a non-blank description.
                if (description != null && StringUtils.isNotBlank(description.toString())) {
                    component.setToolTipText(description.toString());
                }

                add(component, BorderLayout.CENTER);
            }

            /**
             * Copies the user's value into the widget. For options, the Option whose value equals
             * the current value is selected and the loop stops at the first match; a null value
             * clears the selection, and a value matching no option leaves the selection as it was.
             */
            public void read(User user) {
                if (property.getOptions().isPresent()) {
                    Object curVal = user.getOrDefault(property);

                    if (curVal != null) {
                        for (ConfigurationProperty.Option<?> opt : property.getOptions().get()) {
                            if (Objects.equals(curVal, opt.getOptionValue())) {
                                dropdown.setSelectedItem(opt);
                                break;
                            }
                        }
                    } else {
                        dropdown.setSelectedItem(null);
                    }
                } else if (property.getType() == Boolean.class) {
                    checkbox.setSelected((Boolean) user.getOrDefault(property));
                } else {
                    field.setText(TypeUtilities.toStringLocalized(user.getOrDefault(property)));
                }
            }

            /**
             * Writes the widget back into the user. An empty dropdown or blank text stores null;
             * other text is coerced to the property type, and a ClassCastException shows an error
             * and leaves the old value. SaveTask calls it after save has run isEditValid on the
             * same text.
             */
            public void write(User user) {
                if (property.getOptions().isPresent()) {
                    ConfigurationProperty.Option<?> opt = (ConfigurationProperty.Option<?>) dropdown.getSelectedItem();
                    if (opt == null) {
                        user.set(property, null);
                    } else {
                        user.set(new PropertyValue((Property<Object>) property, opt.getOptionValue()));
                    }
                } else if (property.getType() == Boolean.class) {
                    user.set(new PropertyValue((Property<Object>) property, checkbox.isSelected()));
                } else {
                    String text = field.getText();

                    if (StringUtils.isNotBlank(text)) {
                        try {
                            Object coerced = TypeUtilities.coerce(text, property.getType());
                            user.set(new PropertyValue((Property<Object>) property, coerced));
                        } catch (ClassCastException ex) {
                            ErrorUtil.showError(ex);
                        }
                    } else {
                        user.set(property, null);
                    }
                }
            }

            /**
             * Returns null when valid, else the header, a colon and the exception text. Only text
             * fields are checked, and blank text counts as valid because write stores null for it.
             */
            public String isEditValid() {
                if (field != null) {
                    String text = field.getText();
                    if (StringUtils.isNotBlank(text)) {
                        try {
                            TypeUtilities.coerce(text, property.getType());
                        } catch (ClassCastException ex) {
                            return getHeader(property) + ": " + ex.toString();
                        }
                    }
                }

                return null;
            }
        }

        /**
         * Saves the edited user through the gateway interface that GatewayInvokeWorker hands to
         * doInBackground.
         */
        private class SaveTask extends GatewayInvokeWorker {
            SaveContext context;

            SaveTask(SaveContext context) {
                this.context = context;
            }

            /**
             * Custom fields are written into the user first so the onSaveUser script sees final
             * values. A veto returns a warning without any gateway call; otherwise Editing calls
             * Users.alterUser and Adding calls Users.addUser with the default locale, and any
             * other edit mode throws.
             */
            @Override
            protected UIResponse doInBackground(GatewayInterface gi) throws Exception {
                UIResponse response;
                String rejectReason = null;

                User user = userModel.getUser();

                for (CustomPropField field : customFields) {
                    field.write(user);
                }

                // let the onSaveUser extension function reject the save
                PySaveContext ctx = new PySaveContext();
                ExtensionFunction.invoke(UserManagementPanel.this, log, "onSaveUser", Void.class,
                        null, ctx, new PyUser(user));

                if (ctx.isReject()) {
                    rejectReason = ctx.getReason();
                    log.info("User save rejected: " + rejectReason);

                    response = new UIResponse(Locale.getDefault());
                    response.warn(rejectReason);
                } else {
                    // The profile is read when the save runs, not when editing began.
                    String userProfile = getUserProfile();

                    if (mode == MODE_EDIT_CURRENT) { // user profile may not match our current user
                        userProfile = user.getProfileName();
                    }

                    if (userModel.getEditMode() == EditMode.Editing) {
                        response = (UIResponse) gi.invoke("Users.alterUser", userProfile, Locale.getDefault(), user);
                    } else if (userModel.getEditMode() == EditMode.Adding) {
                        response = (UIResponse) gi.invoke("Users.addUser", userProfile, Locale.getDefault(), user);
                    } else {
                        throw new IllegalArgumentException("Not initialized");
                    }
                }

                return response;
            }

            /**
             * Passes the response to showUIResponse and reports success, so a vetoed save also
             * finishes successfully with its warning shown; an exception, including the
             * not-initialised case, is logged and reported as an error. In manage mode the editor
             * is reset and the tables reload either way.
             */
            @Override
            protected void done() {
                try {
                    UIResponse response = get();

                    showUIResponse(response);
                    context.saveFinishedSuccessfully();
                } catch (Exception ex) {
                    log.error("Error saving user.", ex);
                    context.saveFinishedWithError(ex);
                }

                if (mode == MODE_MANAGE) {
                    userModel.setEditMode(EditMode.NotInitialized);
                    updateTables();
                }
            }
        }

        /**
         * List model of role names drawn from roleTable's entries when constructed; a new one is
         * made on each editUser and addUser so reloaded roles appear.
         */
        private class RoleListModel extends AbstractListModel {
            List<RoleEntry> roles;

            RoleListModel() {
                roles = roleTable.getItems();
            }

            public int getSize() {
                return roles.size();
            }

            public Object getElementAt(int index) {
                return roles.get(index).getRolename();
            }
        }

        /**
         * Bindable flags combining userModel capabilities with the outer allow settings. Binding
         * to userModel makes every model change call update, so cinch re-reads the conditions.
         */
        public class PolicyModel extends DefaultBindableModel {
            PolicyModel() {
                userModel.bind(new Binding() {
                    public <T extends Enum<?> & ModelUpdate> void update(T... changed) {
                        PolicyModel.this.update();
                    }
                });
            }

            /**
             * e.g. on an enabled panel, adding a user with the edit-username capability enables
             * the field even when allowUsernameEditing is false, while editing a user keeps it
             * disabled in that case.
             */
            public boolean isUsernameEnabled() {
                EditMode editMode = userModel.getEditMode();
                // Both cases need the panel enabled and the edit-username capability; the Editing
                // case also needs allowUsernameEditing.
                return isEnabled() && userModel.isEditUsername() && (editMode == EditMode.Adding || (editMode == EditMode.Editing && allowUsernameEditing));
            }

            /**
             * Needs the editor enabled and the edit-password capability carried by userModel.
             */
            public boolean isPasswordEnabled() {
                return isEnabled() && userModel.isEditPassword();
            }

            /**
             * Role assigning is hidden while editing the current user, whatever allowRoleAssigning
             * says.
             */
            public boolean isAllowRoleAssigning() {
                return mode != MODE_EDIT_CURRENT && allowRoleAssigning;
            }

            public boolean isAllowContactInfoEditing() {
                return allowContactInfoEditing;
            }

            /**
             * The binding name allowScheduleAdjustments maps to the outer
             * allowScheduleModifications flag.
             */
            public boolean isAllowScheduleAdjustments() {
                return allowScheduleModifications;
            }
        }

        // Schedule Adjustment Table
        // ///////////////////////////
        private class ScheduleAdjustmentTable extends AbstractCRUDTable<ScheduleAdjustment> implements LocaleListener {
            /**
             * Lists the user's schedule adjustments straight from userModel's list. It reloads
             * when a model update reports ModelUpdates.ALL, deletes without confirmation, and
             * builds its cell editors at once for the current touchscreen mode.
             */
            ScheduleAdjustmentTable() {
                super();

                // A preferred viewport of 275 by 80 pixels keeps the table short in the scrolled
                // layout.
                table.setPreferredScrollableViewportSize(new Dimension(275, 80));

                userModel.bind(new Binding() {
                    public <T extends Enum<?> & ModelUpdate> void update(T... changed) {
                        if (BindingContext.isOn(ModelUpdates.ALL, changed)) {
                            ScheduleAdjustmentTable.this.update();
                        }
                    }
                });

                requireConfirmOnDelete = false;
                setColumnEditors();
            }

            /**
             * The click count to start editing equals touchscreenMode, e.g. 1 for a single click
             * and 2 for a double click. String columns, here the note column, get an editor from
             * ColumnEditorResolver.
             */
            public void setColumnEditors() {
                table.setClickCountToStart(touchscreenMode);
                table.setTouchScreenMode(table.getConvertedMode(touchscreenMode));
                for (int i = 0; i < table.getColumnCount(); i++) {
                    TableColumn column = table.getColumnModel().getColumn(i);
                    Class columnClass = table.getColumnClass(i);
                    if (columnClass == String.class) {
                        ColumnEditorResolver resolver = new ColumnEditorResolver(table);
                        TableCellEditor editor = resolver.getEditorForColumn(columnClass, new ColumnAttributes());
                        column.setCellEditor(editor);
                    }
                }
            }

            protected String getNoun() {
                return TranslationUtils._t(UserManagementPanel.this, "fpmi.Components.UserManagementPanel.ScheduleAdjustment");
            }

            protected String migInsets() {
                return "ins 0 1mm 0 0";
            }

            /**
             * Four editable columns: start, end, available and note. Each edit writes into the
             * ScheduleAdjustment in place and fires ScheduleAdj on userModel, which makes the
             * calendar preview redraw through initUI.
             */
            @Override
            protected void initColumns(List<Column> columns) {
                columns.add(new Column<Date>(this, Date.class, TranslationUtils._t(UserManagementPanel.this, "words.start"), false) {
                    public Date getValue(ScheduleAdjustment item) {
                        return item.getStart();
                    }

                    @Override
                    public boolean isEditable() {
                        return true;
                    }

                    @Override
                    public void onCellEdited(ScheduleAdjustment item, Date value) {
                        item.setStart(value);
                        userModel.modelUpdated(UserModel.UserUpdates.ScheduleAdj);
                    }
                });

                columns.add(new Column<Date>(this, Date.class, TranslationUtils._t(UserManagementPanel.this, "words.end"), false) {
                    public Date getValue(ScheduleAdjustment item) {
                        return item.getEnd();
                    }

                    @Override
                    public boolean isEditable() {
                        return true;
                    }

                    @Override
                    public void onCellEdited(ScheduleAdjustment item, Date value) {
                        item.setEnd(value);
                        userModel.modelUpdated(UserModel.UserUpdates.ScheduleAdj);
                    }
                });

                columns.add(new Column<Boolean>(this, Boolean.class, TranslationUtils._t(UserManagementPanel.this,
                        "fpmi.Components.UserManagementPanel.ScheduleAvailable"), false) {
                    public Boolean getValue(ScheduleAdjustment item) {
                        return item.isAvailable();
                    }

                    @Override
                    public boolean isEditable() {
                        return true;
                    }

                    @Override
                    public void onCellEdited(ScheduleAdjustment item, Boolean value) {
                        item.setAvailable(value);
                        userModel.modelUpdated(UserModel.UserUpdates.ScheduleAdj);
                    }
                });

                columns.add(new Column<String>(this, String.class, TranslationUtils._t(UserManagementPanel.this, "words.note"), false) {
                    public String getValue(ScheduleAdjustment item) {
                        return item.getNote();
                    }

                    @Override
                    public boolean isEditable() {
                        return true;
                    }

                    @Override
                    public void onCellEdited(ScheduleAdjustment item, String value) {
                        item.setNote(value);
                        userModel.modelUpdated(UserModel.UserUpdates.ScheduleAdj);
                    }
                });
            }

            /**
             * Header indexes follow the order of initColumns; fireTableStructureChanged makes the
             * JTable rebuild its columns with the new names.
             */
            protected void updateColumnNames() {
                tableColumns.get(0).setHeader(TranslationUtils._t(UserManagementPanel.this, "words.start"));
                tableColumns.get(1).setHeader(TranslationUtils._t(UserManagementPanel.this, "words.end"));
                tableColumns.get(2).setHeader(TranslationUtils._t(UserManagementPanel.this,
                        "fpmi.Components.UserManagementPanel.ScheduleAvailable"));
                tableColumns.get(3).setHeader(TranslationUtils._t(UserManagementPanel.this, "words.note"));

                model.fireTableStructureChanged();
            }

            /**
             * Cells are edited in place, so the edit action is off and its toolbar button is not
             * created.
             */
            protected boolean canEdit() {
                return false;
            }

            // don't display edit button
            protected JButton createToolbarButton(Action action) {
                if (action == editAction) {
                    return null;
                } else {
                    return super.createToolbarButton(action);
                }
            }

            /**
             * Set by onAdd and consumed by onAfterLoad, which starts editing the new last row once
             * the reload finishes.
             */
            boolean beginEditing = false;

            /**
             * A new adjustment starts now, or at the end of the last one when any exist, and lasts
             * one hour (3,600,000 ms); e.g. a last end of 14:00 gives 14:00 to 15:00, available,
             * with an empty note.
             */
            protected void onAdd() {
                beginEditing = true;

                Date startDate = new Date();

                List<ScheduleAdjustment> adjustments = userModel.getScheduleAdjustments();

                if (!adjustments.isEmpty()) {
                    ScheduleAdjustment last = adjustments.get(adjustments.size() - 1);
                    startDate = last.getEnd();
                }

                Date endDate = new Date(startDate.getTime() + 1000 * 60 * 60);

                adjustments.add(new ScheduleAdjustment(startDate, endDate, true, ""));
                userModel.modelUpdated(UserModel.UserUpdates.ScheduleAdj);
                update();
            }

            /**
             * Opens the start cell of the last row, the one onAdd appended.
             */
            protected void onAfterLoad() {
                if (beginEditing) {
                    beginEditing = false;
                    table.editCellAt(model.getRowCount() - 1, 0);
                }
            }

            protected void onEdit(List<ScheduleAdjustment> toEdit) {
            }

            /**
             * Removes by equality from the model's list, fires ScheduleAdj so the preview drops
             * them, then reloads the table.
             */
            @Override
            protected void onDelete(List<ScheduleAdjustment> toDelete) {
                userModel.getScheduleAdjustments().removeAll(toDelete);
                userModel.modelUpdated(UserModel.UserUpdates.ScheduleAdj);
                update();
            }

            /**
             * Returns the model's live list, which onAdd and onDelete change in place.
             */
            protected Collection<ScheduleAdjustment> items() throws Exception {
                return userModel.getScheduleAdjustments();
            }

            /**
             * Button texts come from format patterns filled with the noun; a pattern that
             * String.format rejects is logged and the old text stays.
             */
            @Override
            public void localeChanged(Locale newLocale) {
                String addFormatText = TranslationUtils._t(UserManagementPanel.this, "CRUDTable.Add");
                String deleteFormatText = TranslationUtils._t(UserManagementPanel.this, "CRUDTable.Delete");

                try {
                    updateAddText(String.format(addFormatText,
                            getNoun()));
                } catch (IllegalFormatException ex) {
                    if (log != null)
                        log.warn(addFormatText
                                + " is not formatted correctly.");
                }
                try {
                    updateDeleteText(String.format(deleteFormatText,
                            getNoun()));
                } catch (IllegalFormatException ex) {
                    if (log != null)
                        log.warn(deleteFormatText
                                + " is not formatted correctly.");
                }
                updateColumnNames();
            }
        }

        // #############
        // ScheduleAdjustmentCalendar
        // #############
        private class ScheduleAdjustmentCalendar extends ScheduleView {
            /**
             * schedule mirrors userModel's schedule name, model is the loaded schedule model or
             * null, and holidayList is filled by HolidayLoader.
             */
            String schedule = null;
            AbstractScheduleModel model = null;
            Collection<HolidayModel> holidayList = new ArrayList<HolidayModel>();

            /**
             * A changed schedule name reloads the schedule model; an unchanged name with
             * adjustment changes only rebuilds the view through initUI.
             */
            ScheduleAdjustmentCalendar() {
                super(UserManagementPanel.this.log);

                setPreferredSize(new Dimension(500, 436));
                setUseLocaleTimeFormat(true);

                userModel.bind(new Binding() {
                    public <T extends Enum<?> & ModelUpdate> void update(T... changed) {
                        String newSchedule = userModel.getSchedule();

                        if (!Objects.equals(schedule, newSchedule)) {
                            schedule = newSchedule;
                            reload();
                        } else if (BindingContext.isOn(UserModel.UserUpdates.ScheduleAdj, changed)) {
                            initUI();
                        }
                    }
                });
            }

            protected void paintComponent(Graphics gr) {
                Graphics g = gr;
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, getWidth(), getHeight());
                super.paintComponent(g);
            }

            @Override
            protected AbstractScheduleModel getModel() {
                return model;
            }

            /**
             * Collects the day's events: adjustments clipped to the day, a holiday bar when the
             * schedule observes holidays, then the base schedule's events from ScheduleView.
             */
            @Override
            protected List<EventItem> findEventsForDay(Date day) {
                List<EventItem> list = new ArrayList<EventItem>();

                // The window runs from local midnight to the next midnight; plusDays keeps it one
                // calendar day even across a daylight-saving change.
                DateTime dayStart = new DateTime(new DateMidnight(day));
                DateTime dayEnd = dayStart.plusDays(1);

                // day window for testing overlap
                final Interval dayInterval = new Interval(dayStart, dayEnd);

                for (ScheduleAdjustment adjustment : userModel.getScheduleAdjustments()) {
                    // Adjustments with a missing bound or an end before the start are skipped.
                    if (adjustment.getStart() == null || adjustment.getEnd() == null || adjustment.getEnd().before(adjustment.getStart())) {
                        continue; // invalid specification, ignoring
                    }

                    Interval adjustmentInterval = new Interval(adjustment.getStart().getTime(), adjustment.getEnd().getTime());

                    // Joda's overlaps ignores intervals that only touch, so an adjustment ending
                    // exactly at midnight does not show on the next day.
                    if (dayInterval.overlaps(adjustmentInterval)) {
                        // trim the adjustment window to only show during this day
                        Interval overlap = dayInterval.overlap(adjustmentInterval);

                        // Moving each end one millisecond inward keeps the piece strictly inside
                        // the day; e.g. 22:00 to 02:00 the next day shows 22:00:00.001 to
                        // 23:59:59.999 on the first day and 00:00:00.001 to 01:59:59.999 on the
                        // second.
                        Date adjStart = new Date(overlap.getStartMillis() + 1);
                        Date adjEnd = new Date(overlap.getEndMillis() - 1);

                        // The first argument differs per kind, 3 here, 5 for holidays and 0 for
                        // base schedule blocks, and getLayer layers events by getID.
                        EventItem event = new EventItem(3, adjStart, adjEnd,
                                StringUtils.defaultString(adjustment.getNote(), ""),
                                adjustment.isAvailable() ? getAdjAvailableColor() : getAdjUnavailableColor()
                        );

                        list.add(event);
                    }
                }

                // Holidays are checked only when a model is loaded, it observes holidays, and a
                // non-empty list has arrived.
                if (model != null && getModel().isObserveHolidays() && holidayList != null && !holidayList.isEmpty()) {
                    boolean isHoliday = false;

                    String holidayName = "";

                    for (HolidayModel holiday : holidayList) {
                        DateTime holidayDate = new DateTime(holiday.getDate());

                        // A holiday matches when its date, cut to local midnight, equals the day
                        // start; the first match wins.
                        if (holidayDate.toDateMidnight().isEqual(dayStart)) {
                            isHoliday = true;
                            holidayName = holiday.getName();
                            break;
                        }
                    }

                    if (isHoliday) {
                        // The holiday bar covers the whole day less one millisecond at each end.
                        EventItem event = new EventItem(5, dayStart.plusMillis(1).toDate(),
                                dayEnd.minusMillis(1).toDate(), StringUtils.defaultString(holidayName, ""),
                                getHolidayColor());
                        list.add(event);
                    }
                }

                // The base schedule's events from ScheduleView are added last.
                list.addAll(super.findEventsForDay(day));
                return list;
            }

            /**
             * Events in the available colour, which base schedule blocks and available adjustments
             * use, keep the configured event text colour; others, such as unavailable adjustments
             * and holidays, get unselected opacity 255 and white text.
             */
            protected JComponent createComponent(EventItem item, Date startDate, Date endDate) {
                EventBox box = (EventBox) super.createComponent(item, startDate, endDate);
                if (item.getColor().equals(getAvailableHighlightColor())) {
                    box.setUnselectedFontColor(getEventForeground());
                } else {
                    box.setUnselectedOpacity(255);
                    box.setUnselectedFontColor(Color.WHITE);
                }
                return box;
            }

            public void setCurrentEvent(EventBox currentEvent) {
                // selecting events is not supported in this preview
            }

            /**
             * Uses the event id as its layer.
             */
            @Override
            protected int getLayer(EventItem event) {
                return event.getID();
            }

            /**
             * Base schedule blocks get id 0, the schedule name as text and the available colour.
             */
            protected EventItem createScheduleEvent(Date start, Date end) {
                return new EventItem(0, start, end, schedule, getAvailableHighlightColor());
            }

            /**
             * Stores the model and, when it is non-null and not equal to the previous one, starts
             * a holiday load; the view is rebuilt either way.
             */
            private void setScheduleModel(AbstractScheduleModel model) {
                AbstractScheduleModel oldModel = this.model;
                this.model = model;

                if (this.model != null && !this.model.equals(oldModel)) {
                    new HolidayLoader().execute();
                }

                initUI();
            }

            /**
             * A blank schedule name clears the model at once; otherwise ScheduleLoader fetches it
             * in the background.
             */
            public void reload() {
                if (StringUtils.isBlank(schedule)) {
                    setScheduleModel(null);
                } else {
                    new ScheduleLoader().execute();
                }
            }

            private void setHolidayList(Collection<HolidayModel> holidays) {
                holidayList = holidays;
            }

            /**
             * Loads the holiday list; a failure shows an error dialog and keeps the previous list.
             * The view is not rebuilt on arrival, so holidays apply from the next event lookup.
             */
            private class HolidayLoader extends SwingWorker<Collection<HolidayModel>, Void> {
                @Override
                protected Collection<HolidayModel> doInBackground() throws Exception {
                    GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
                    return (Collection<HolidayModel>) gi.invoke("Users.getHolidays");
                }

                @Override
                protected void done() {
                    try {
                        setHolidayList(get());
                    } catch (Exception ex) {
                        ErrorUtil.showError(ex);
                    }
                }
            }

            /**
             * Fetches the model for the schedule name current when the background step runs; a
             * failure shows the error and clears the model.
             */
            private class ScheduleLoader extends SwingWorker<AbstractScheduleModel, Void> {
                @Override
                protected AbstractScheduleModel doInBackground() throws Exception {
                    GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
                    return (AbstractScheduleModel) gi.invoke("Users.getScheduleModel", schedule);
                }

                @Override
                protected void done() {
                    try {
                        setScheduleModel(get());
                    } catch (Exception ex) {
                        ErrorUtil.showError(ex);
                        setScheduleModel(null);
                    }
                }
            }

            public void setTableBackground(Color color) {
                super.setCalendarBackground(color);
                super.setWeekDaysBackground(color);
            }

            public void setTableForeground(Color color) {
                super.setWeekDaysForeground(color);
                super.setHourForeground(color);
            }

            /**
             * updateSchedule redraws the schedule blocks so they take the new colour.
             */
            public void setAvailableHighlightColor(Color color) {
                super.setAdjAvailable(color);
                super.updateSchedule();
            }

            public Color getAvailableHighlightColor() {
                return super.getAdjAvailableColor();
            }

        }

        // ContactInfoTable
        // ///////////////////////////
        private class ContactInfoTable extends AbstractCRUDTable<ContactInfo> implements LocaleListener {
            /**
             * Ordered list of the user's contact entries with up and down moves; like the schedule
             * table it reloads on ModelUpdates.ALL and deletes without confirmation.
             */
            ContactInfoTable() {
                super();

                table.setPreferredScrollableViewportSize(new Dimension(275, 80));

                userModel.bind(new Binding() {
                    public <T extends Enum<?> & ModelUpdate> void update(T... changed) {
                        if (BindingContext.isOn(ModelUpdates.ALL, changed)) {
                            ContactInfoTable.this.update();
                        }
                    }
                });

                requireConfirmOnDelete = false;
                setColumnEditors();
            }

            /**
             * Starts at column 1, so the type column keeps its option editor and only the value
             * column gets a resolver editor; the click count follows touchscreenMode as in the
             * schedule table.
             */
            public void setColumnEditors() {
                table.setClickCountToStart(touchscreenMode);
                table.setTouchScreenMode(table.getConvertedMode(touchscreenMode));
                for (int i = 1; i < table.getColumnCount(); i++) {
                    TableColumn column = table.getColumnModel().getColumn(i);
                    Class columnClass = table.getColumnClass(i);
                    if (columnClass == String.class) {
                        ColumnEditorResolver resolver = new ColumnEditorResolver(table);
                        TableCellEditor editor = resolver.getEditorForColumn(columnClass, new ColumnAttributes());
                        column.setCellEditor(editor);
                    }
                }
            }

            protected String getNoun() {
                return TranslationUtils._t(UserManagementPanel.this, "fpmi.Components.UserManagementPanel.ContactInfo");
            }

            protected String migInsets() {
                return "ins 0 1mm 0 0";
            }

            /**
             * Marks this table as ordered; onMoveUp and onMoveDown below perform the moves.
             */
            protected boolean ordered() {
                return true;
            }

            protected boolean canEdit() {
                return false;
            }

            // don't display edit button
            protected JButton createToolbarButton(Action action) {
                if (action == editAction) {
                    return null;
                } else {
                    return super.createToolbarButton(action);
                }
            }

            /**
             * The type column offers the gateway's contact type names, loaded by loadOptions; the
             * value column is free text. Edits write straight into the ContactInfo objects held by
             * userModel, which SaveTask later sends; unlike the schedule table, no model update is
             * fired.
             */
            @Override
            protected void initColumns(List<Column> columns) {
                columns.add(new Column<String>(this, String.class, TranslationUtils._t(UserManagementPanel.this,
                        "words.type"), false) {
                    public String getValue(ContactInfo item) {
                        return item.getContactType();
                    }

                    @Override
                    public boolean isEditable() {
                        return true;
                    }

                    public boolean isLoadOptions() {
                        return true;
                    }

                    // Called from the column's option loading; keeps each ContactType's name in
                    // gateway order.
                    public List<String> loadOptions() throws Exception {
                        Collection<ContactType> contactTypes = (Collection<ContactType>) GatewayConnectionManager.getInstance().getGatewayInterface()
                                .invoke("Users.getContactTypes");
                        List<String> options = new ArrayList<String>(contactTypes.size());
                        for (ContactType contactType : contactTypes) {
                            options.add(contactType.getContactType());
                        }
                        return options;
                    }

                    @Override
                    public void onCellEdited(ContactInfo item, String value) {
                        item.setContactType(value);
                    }
                });

                columns.add(new Column<String>(this, String.class, TranslationUtils._t(UserManagementPanel.this,
                        "words.value"), false) {
                    public String getValue(ContactInfo item) {
                        return item.getValue();
                    }

                    @Override
                    public boolean isEditable() {
                        return true;
                    }

                    @Override
                    public void onCellEdited(ContactInfo item, String value) {
                        item.setValue(value);
                    }
                });
            }

            public void updateColumnNames() {
                tableColumns.get(0).setHeader(TranslationUtils._t(UserManagementPanel.this, "words.type"));
                tableColumns.get(1).setHeader(TranslationUtils._t(UserManagementPanel.this, "words.value"));
                model.fireTableStructureChanged();
            }

            boolean beginEditing = false;

            /**
             * Appends an entry with empty type and value to the model's list and reloads;
             * onAfterLoad then opens that row's type cell.
             */
            protected void onAdd() {
                beginEditing = true;
                userModel.getContactInfo().add(new ContactInfo("", ""));
                update();
            }

            protected void onAfterLoad() {
                if (beginEditing) {
                    beginEditing = false;
                    table.editCellAt(model.getRowCount() - 1, 0);
                }
            }

            protected void onEdit(List<ContactInfo> toEdit) {
            }

            /**
             * Removes by equality from the model's list and reloads.
             */
            protected void onDelete(List<ContactInfo> toDelete) {
                userModel.getContactInfo().removeAll(toDelete);
                update();
            }

            /**
             * Removes the entry and reinserts it one index earlier; e.g. moving b in [a, b, c]
             * gives [b, a, c]. An entry that is not found leaves the list unchanged.
             */
            protected void onMoveUp(ContactInfo toMove) {
                List<ContactInfo> list = userModel.getContactInfo();
                int i = list.indexOf(toMove);
                if (i >= 0) {
                    list.remove(i);
                    list.add(i - 1, toMove);
                }
                update();
            }

            /**
             * After removal the entry goes back at i + 1 in the shortened list; e.g. moving b in
             * [a, b, c] gives [a, c, b].
             */
            protected void onMoveDown(ContactInfo toMove) {
                List<ContactInfo> list = userModel.getContactInfo();
                int i = list.indexOf(toMove);
                if (i >= 0) {
                    list.remove(i);
                    list.add(i + 1, toMove);
                }
                update();
            }

            /**
             * Returns the model's live list, which the add, delete and move handlers change in
             * place.
             */
            protected Collection<ContactInfo> items() throws Exception {
                return userModel.getContactInfo();
            }

            /**
             * Same pattern as the schedule table, plus the up and down button texts.
             */
            @Override
            public void localeChanged(Locale newLocale) {
                String addFormatText = TranslationUtils._t(UserManagementPanel.this, "CRUDTable.Add");
                String upFormatText = TranslationUtils._t(UserManagementPanel.this, "CRUDTable.Up");
                String downFormatText = TranslationUtils._t(UserManagementPanel.this, "CRUDTable.Down");
                String deleteFormatText = TranslationUtils._t(UserManagementPanel.this, "CRUDTable.Delete");

                try {
                    updateAddText(String.format(addFormatText, getNoun()));
                } catch (IllegalFormatException ex) {
                    if (log != null)
                        log.warn(addFormatText + " is not formatted correctly.");
                }
                try {
                    updateDeleteText(String.format(deleteFormatText,
                            getNoun()));
                } catch (IllegalFormatException ex) {
                    if (log != null)
                        log.warn(deleteFormatText + " is not formatted correctly.");
                }
                try {
                    updateUpText(String.format(upFormatText, getNoun()));
                } catch (IllegalFormatException ex) {
                    if (log != null)
                        log.warn(upFormatText
                                + " is not formatted correctly.");
                }
                try {
                    updateDownText(String.format(downFormatText, getNoun()));
                } catch (IllegalFormatException ex) {
                    if (log != null)
                        log.warn(downFormatText + " is not formatted correctly.");
                }
                updateColumnNames();
            }
        }

        // this class is the renderer for all the translatable jcombo in UserManagementPanel
        private class TranslatableListCellRenderer extends JLabel implements ListCellRenderer {
            /**
             * One JLabel renders every cell of the schedule dropdown, the language dropdown and
             * the role list. Inside a CheckBoxList it takes the role list's colours so its rows
             * match the list.
             */
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                //set the look of the component to match the parent because we are using a single renderer for a JCombo inside a JList
                Color background = roles.getBackground(); //this is the color set for the parent list
                Color foreground = roles.getForeground();

                // The value's string form, "null" for a null value, goes through
                // TranslationUtils.t and the result becomes the label text.
                String listText = Objects.toString(value);
                setText(TranslationUtils.t(UserManagementPanel.this, listText));

                //if value is inside a CheckBoxList (which is a special kind of JList) then we need to set the bg and fg for this label
                if (list instanceof CheckBoxList) {
                    this.setBackground(background);
                    this.setForeground(foreground);
                }

                return this;
            }

            /**
             * Inside a CheckBoxListCellRenderer it paints white and then the panel's table
             * background, so a translucent table colour blends over white; elsewhere only the
             * label's own painting runs.
             */
            @Override
            protected void paintComponent(Graphics g) {
                if (this.getParent() instanceof CheckBoxListCellRenderer) { //we need to paint the bg if parent is CheckBoxListCellRenderer
                    g.setColor(Color.WHITE);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.setColor(getTableBackground());
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
                super.paintComponent(g);
            }
        }

    }

    // ///////////////////////////////
    // User Table
    // ///////////////////////////////

    private class UserTable extends AbstractCRUDTable<User> implements LocaleListener {

        /**
         * Lists users of the current profile. It listens on the outer panel for property names
         * starting with "column" and refreshes column visibility.
         */
        UserTable() {
            super(false);
            initialize(false);

            UserManagementPanel.this.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().startsWith("column"))
                        updateColumns();
                }
            });
        }

        /**
         * Paints white under the table so translucent colours blend over white.
         */
        protected void paintComponent(Graphics gr) {
            Graphics g = gr;
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, getWidth(), getHeight());
            super.paintComponent(g);
        }

        // Tests if username collides with an existing username in the table
        // Pass in the current User object to ignore
        public boolean collides(String username, User exclude) {
            for (User u : model.getItems()) {
                // Skips the excluded user by id and any user whose name differs, ignoring case;
                // e.g. "Admin" collides with an existing "admin" unless that row is the one being
                // edited. Only rows currently loaded count, which filterUser may have reduced.
                if ((exclude != null && Objects.equals(exclude.getId(), u.getId())) ||
                        (!StringUtils.equalsIgnoreCase(u.get(User.Username), username))) {
                    continue; // ignore the one's we're modifying
                }

                return true; // collides
            }

            return false;
        }

        protected String getNoun() {
            return TranslationUtils._t(UserManagementPanel.this, "words.user");
        }

        /**
         * Five read-only columns whose isVisible reads the outer column flags, so updateColumns
         * after a flag change shows or hides them.
         */
        protected void initColumns(List<Column> columns) {
            columns.add(new Column<String>(this, String.class, TranslationUtils._t(UserManagementPanel.this, "words.username"), false) {
                public String getValue(User user) {
                    return user.get(User.Username);
                }

                @Override
                public boolean isVisible() {
                    return columnUsername;
                }
            });

            columns.add(new Column<String>(this, String.class, TranslationUtils._t(UserManagementPanel.this, "words.name"), false) {
                public String getValue(User user) {
                    // Blank first or last names become empty, so a user with only a last name
                    // shows it after a leading space.
                    return String.format("%s %s", StringUtils.defaultIfBlank(user.get(User.FirstName), ""), StringUtils.defaultIfBlank(user.get(User.LastName), ""));
                }

                @Override
                public boolean isVisible() {
                    return columnName;
                }
            });

            columns.add(new Column<String>(this, String.class, TranslationUtils._t(UserManagementPanel.this, "words.roles"), false) {
                public String getValue(User user) {
                    return StringUtils.join(user.getRoles(), ", ");
                }

                @Override
                public boolean isVisible() {
                    return columnRoles;
                }
            });

            columns.add(new Column<String>(this, String.class, TranslationUtils._t(UserManagementPanel.this,
                    "fpmi.Components.UserManagementPanel.ContactInfo"), false) {
                public String getValue(User user) {
                    return StringUtils.join(user.getContactInfo(), ", ");
                }

                @Override
                public boolean isVisible() {
                    return columnContactInfo;
                }
            });

            columns.add(new Column<String>(this, String.class, TranslationUtils._t(UserManagementPanel.this, "words.schedule"), false) {
                public String getValue(User user) {
                    // A user without a schedule shows "Always".
                    return user.getNonNull(User.Schedule, "Always");
                }

                @Override
                public boolean isVisible() {
                    return columnSchedule;
                }
            });
        }

        /**
         * Header indexes follow the order of initColumns.
         */
        protected void updateColumnNames() {
            tableColumns.get(0).setHeader(TranslationUtils._t(UserManagementPanel.this, "words.username"));
            tableColumns.get(1).setHeader(TranslationUtils._t(UserManagementPanel.this, "words.name"));
            tableColumns.get(2).setHeader(TranslationUtils._t(UserManagementPanel.this, "words.roles"));
            tableColumns.get(3).setHeader(TranslationUtils._t(UserManagementPanel.this,
                    "fpmi.Components.UserManagementPanel.ContactInfo"));
            tableColumns.get(4).setHeader(TranslationUtils._t(UserManagementPanel.this, "words.schedule"));

            model.fireTableStructureChanged();
        }

        /**
         * Asks onCreateUser first; unless vetoed, prepares a blank user and slides to the editor.
         * A veto shows the reason as a warning and stays on the table.
         */
        protected void onAdd() {
            PySaveContext ctx = new PySaveContext();
            ExtensionFunction.invoke(UserManagementPanel.this, log, "onCreateUser", Void.class, null, ctx);

            if (!ctx.isReject()) {
                userEdit.addUser();
                slideToEditor(userEdit);
            } else {
                log.infof("User not added: %s", ctx.getReason());
                UIResponse response = new UIResponse(Locale.getDefault());
                response.warn(ctx.getReason());
                showUIResponse(response);
            }
        }

        /**
         * Editing needs one of the username, password or meta edit capabilities and exactly one
         * selected row; before the source is described editFlags is empty, so no edit is offered.
         */
        protected boolean canEdit() {
            return (editFlags().contains(UserSourceEditCapability.EDIT_USERNAME) ||
                    editFlags().contains(UserSourceEditCapability.EDIT_PASSWORD) ||
                    editFlags().contains(UserSourceEditCapability.EDIT_USER_META)) &&
                    getSelected().size() == 1;
        }

        /**
         * Adding needs the ADD_USER capability.
         */
        protected boolean canAdd() {
            return editFlags().contains(UserSourceEditCapability.ADD_USER);
        }

        /**
         * Deleting needs DELETE_USER as well as whatever the base class requires.
         */
        @Override
        protected boolean canDelete() {
            return editFlags().contains(UserSourceEditCapability.DELETE_USER) && super.canDelete();
        }

        /**
         * canEdit allows a single selection only, so the first entry is the user.
         */
        protected void onEdit(List<User> toEdit) {
            userEdit.editUser(toEdit.get(0));
            slideToEditor(userEdit);
        }

        protected void onDelete(List<User> toDelete) {
            new DeleteUserAction(toDelete).execute();
        }

        /**
         * Refreshes the delete confirmation, the titled border (setBorder keeps the title colour),
         * the headers and the button texts; a bad format pattern is logged and skipped.
         */
        public void localeChanged(Locale newLocale) {
            String deleteConfirmText = TranslationUtils._t(UserManagementPanel.this, "CRUDTable.ConfirmDeleteOne");
            String yesText = TranslationUtils._t(UserManagementPanel.this, "words.yes");
            String noText = TranslationUtils._t(UserManagementPanel.this, "words.no");
            updateDeleteConfirm(deleteConfirmText, yesText, noText, log);

            setBorder(newTitledBorder(TranslationUtils._t(UserManagementPanel.this, "words.users")));
            updateColumnNames();

            String userText = getNoun();
            String addFormatText = TranslationUtils._t(UserManagementPanel.this, "CRUDTable.Add");
            String editFormatText = TranslationUtils._t(UserManagementPanel.this, "CRUDTable.Edit");
            String deleteFormatText = TranslationUtils._t(UserManagementPanel.this, "CRUDTable.Delete");
            String upFormatText = TranslationUtils._t(UserManagementPanel.this, "CRUDTable.Up");
            String downFormatText = TranslationUtils._t(UserManagementPanel.this, "CRUDTable.Down");

            try {
                updateAddText(String.format(addFormatText, userText));
            } catch (IllegalFormatException ex) {
                if (log != null)
                    log.warn(addFormatText + " is not formatted correctly.");
            }
            try {
                updateEditText(String.format(editFormatText, userText));
            } catch (IllegalFormatException ex) {
                if (log != null)
                    log.warn(editFormatText + " is not formatted correctly.");
            }
            try {
                updateDeleteText(String.format(deleteFormatText, userText));
            } catch (IllegalFormatException ex) {
                if (log != null)
                    log.warn(deleteFormatText + " is not formatted correctly.");
            }
            try {
                updateUpText(String.format(upFormatText, userText));
            } catch (IllegalFormatException ex) {
                if (log != null)
                    log.warn(upFormatText + " is not formatted correctly.");
            }
            try {
                updateDownText(String.format(downFormatText, userText));
            } catch (IllegalFormatException ex) {
                if (log != null)
                    log.warn(downFormatText + " is not formatted correctly.");
            }
        }

        /**
         * Fetches the profile's users during the table's load; the lazy Guava view calls
         * filterUser with a PyUser wrapper whenever it is iterated.
         */
        protected Collection<User> items() throws Exception {
            GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
            Collection<User> users = (Collection<User>) gi.invoke("Users.getUsers", userProfile);

            return Collections2.filter(
                    users,

                    new Predicate<User>() {
                        public boolean apply(User user) {
                            PyUser wrapped = new PyUser(user);
                            return ExtensionFunction.invoke(UserManagementPanel.this, log,
                                    "filterUser", Boolean.class, TRUE, wrapped);
                        }
                    });
        }

        /**
         * Ignores null borders and carries the current title color over to the new border.
         */
        @Override
        public void setBorder(Border border) {
            if (border == null)
                return;

            Border currentBorder = getBorder();

            // Only a compound current border passes on its title colour, and the new border is
            // then cast as compound as well.
            if (currentBorder != null && currentBorder instanceof CompoundBorder) {
                Color old = ((JideTitledBorder) ((CompoundBorder) getBorder()).getOutsideBorder()).getTitleColor();
                ((JideTitledBorder) ((CompoundBorder) border).getOutsideBorder()).setTitleColor(old);
            }

            super.setBorder(border);
        }

        /**
         * Expects a compound border whose outside part is a JideTitledBorder.
         */
        public void setBorderTextColor(Color color) {
            if (getBorder() != null) {
                ((JideTitledBorder) ((CompoundBorder) (getBorder())).getOutsideBorder()).setTitleColor(color);
            }
        }

        /**
         * Deletes users after offering each one to onDeleteUser.
         */
        private class DeleteUserAction extends GatewayInvokeWorker {
            List<User> toDelete;

            DeleteUserAction(List<User> toDelete) {
                super();
                this.toDelete = toDelete;
            }

            /**
             * Accepted users are removed in one Users.removeUsers call; each veto reason is then
             * added as a warning, on a fresh response when no call was made. E.g. three users with
             * one vetoed gives a removal of two plus one warning.
             */
            @Override
            protected UIResponse doInBackground(GatewayInterface gi) throws Exception {
                List<String> rejectReasons = new LinkedList<String>();
                List<User> savedDeletions = new ArrayList<User>(Math.max(1, toDelete.size()));
                for (User user : toDelete) {
                    // let the onDeleteUser extension function reject the deletion
                    PySaveContext ctx = new PySaveContext();
                    ExtensionFunction.invoke(UserManagementPanel.this, log, "onDeleteUser", Void.class,
                            null, ctx, new PyUser(user));

                    if (ctx.isReject()) {
                        String reason = ctx.getReason();
                        log.infof("User %s deletion rejected: %s", user.get(User.Username), reason);
                        rejectReasons.add(reason);
                    } else {
                        savedDeletions.add(user);
                    }
                }

                UIResponse response = null;

                if (!savedDeletions.isEmpty()) {
                    response = (UIResponse) gi.invoke("Users.removeUsers", userProfile, Locale.getDefault(), (Serializable) savedDeletions);
                }

                for (String reason : rejectReasons) {
                    if (response == null)
                        response = new UIResponse(Locale.getDefault());
                    response.warn(reason);
                }

                return response;
            }

            /**
             * After the base class's done, reloads both tables and the schedule options, so member
             * counts in the role table follow too.
             */
            @Override
            protected void done() {
                super.done();
                updateTables();
            }
        }
    }

    // Reloads users, roles and schedule options. The role table reloads with the users because its
    // member counts are built from the user list.
    public void updateTables() {
        userTable.update();
        roleTable.update();
        userEdit.schedule.refresh();
    }

    // ///////////////////////////////
    // Role Edit/Table
    // ///////////////////////////////

    private class RoleEdit extends JPanel implements SavablePanel, LocaleListener {
        /**
         * Bound to editingEntry's name, so typing changes the entry in memory until save.
         */
        @Bound(to = "rolename")
        TouchscreenTextField field = new TouchscreenTextField(20);
        /**
         * Members are shown only when the role has at least one.
         */
        @VisibleIf(to = "membersNonEmpty")
        HeaderLabel membersLabel = new HeaderLabel(
                TranslationUtils._t(UserManagementPanel.this, "fpmi.Components.UserManagementPanel.MembersList"));
        @Bound(to = "members")
        JList members = new JList();
        @VisibleIf(to = "membersNonEmpty")
        JScrollPane membersScroll = new JScrollPane(members);

        /**
         * Name when editing began; save compares it with the edited name to choose add, rename or
         * no call.
         */
        private String originalRolename;
        /**
         * One model for the editor's whole life; editRole copies roles into it with set, so the
         * bindings never need redoing. Index -1 marks a new role.
         */
        private final RoleEntry editingEntry = new RoleEntry(-1, "");
        private HeaderLabel rolenameLabel;

        /**
         * A name must be non-blank and must not match another role; the entry being edited is
         * excluded by index, so keeping its own name passes.
         */
        ValidatedTextField validator = new ValidatedTextField(field) {
            @Override
            protected String validate(String textValue) {
                if (StringUtils.isBlank(textValue)) {
                    return TranslationUtils._t(UserManagementPanel.this, "phrase.NameRequired");
                } else if (roleTable.collides(textValue, editingEntry)) {
                    return TranslationUtils._t(UserManagementPanel.this, "phrase.NameUnique");
                }
                return null;
            }
        };

        /**
         * Paints white under the panel so translucent colours blend over white.
         */
        protected void paintComponent(Graphics gr) {
            Graphics g = gr;
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, getWidth(), getHeight());
            super.paintComponent(g);
        }

        RoleEdit() {
            super(new MigLayout("fillx"));

            // Shows first and last name when the first is non-empty and the last non-blank,
            // otherwise the username.
            members.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                    if (value != null) {
                        User user = (User) value;
                        String username = user.get(User.Username);
                        String firstName = user.get(User.FirstName);
                        String lastName = user.get(User.LastName);
                        if (StringUtils.isNotEmpty(firstName) && StringUtils.isNotBlank(lastName)) {
                            setText(firstName + " " + lastName);
                        } else {
                            setText(username);
                        }
                    }
                    return this;
                }
            });

            // The members list starts with the panel background; setTableBackground replaces it
            // later.
            members.setBackground(UIManager.getColor("Panel.background"));

            rolenameLabel = new HeaderLabel(
                    TranslationUtils._t(UserManagementPanel.this, "words.rolename"));
            add(rolenameLabel, "wrap");
            add(validator, "pushx, growx, gapleft 1mm, wrap");
            add(membersLabel, "wrap");
            add(membersScroll, "gapleft 1mm, wmin 5cm, pushy, growy");

            // Binds the annotated fields to editingEntry after all of them exist.
            Bindings.standard().bind(this);

            setTouchscreenListeners();
            setTouchscreenMode(touchscreenMode);
        }

        /**
         * Null checks cover font calls made by the JPanel constructor before these fields are
         * assigned.
         */
        public void setFont(Font font) {
            super.setFont(font);
            if (validator != null)
                validator.setFont(font);
            if (members != null)
                members.setFont(font);
        }

        public void setForeground(Color color) {
            super.setForeground(color);
            if (rolenameLabel != null) {
                rolenameLabel.setForeground(color);
            }
            if (membersLabel != null) {
                membersLabel.setForeground(color);
            }
        }

        private void setTouchscreenListeners() {
            field.addMouseListener(new TouchscreenMouseListener(field));
        }

        public void setTouchscreenMode(int x) {
            field.setTouchscreenMode(x);
        }

        /**
         * set also swaps in the role's member list and fires update, so the bound fields refresh
         * for the chosen role.
         */
        public void editRole(RoleEntry role) {
            // Freeze the original rolename
            originalRolename = role.getRolename();
            editingEntry.set(role);
        }

        // From savable panel
        public void save(SaveContext context) {
            // Only name validity is checked; a failure reports InvalidRolename without starting a
            // save.
            if (!validator.isDataValid()) {
                context.validationError(TranslationUtils._t(UserManagementPanel.this,
                        "fpmi.Components.UserManagementPanel.InvalidRolename"));
                return;
            }

            context.saveStarted();

            new SaveTask(context).execute();
        }

        public void localeChanged(Locale newLocale) {
            rolenameLabel.setText(TranslationUtils._t(UserManagementPanel.this, "words.rolename"));
            membersLabel.setText(TranslationUtils._t(UserManagementPanel.this, "fpmi.Components.UserManagementPanel.MembersList"));
            validator.updateErrorMessage();
        }

        /**
         * Saves the role through the gateway interface handed over by GatewayInvokeWorker.
         */
        private class SaveTask extends GatewayInvokeWorker {
            SavablePanel.SaveContext context;

            public SaveTask(SaveContext context) {
                this.context = context;
            }

            /**
             * onSaveRole sees the original and new names and may veto. Otherwise index -1 adds the
             * role, a changed name renames it, and an unchanged name returns an empty response
             * without a gateway call; e.g. editing "ops" to "operators" calls Users.renameRole
             * with both names.
             */
            @Override
            protected UIResponse doInBackground(GatewayInterface gi) throws Exception {
                UIResponse response = null;
                String rejectReason = null;

                String newRolename = editingEntry.getRolename();

                // let the onSaveRole extension function reject the save
                PySaveContext ctx = new PySaveContext();
                ExtensionFunction.invoke(UserManagementPanel.this, log, "onSaveRole", Void.class,
                        null, ctx, originalRolename, newRolename);

                if (ctx.isReject()) {
                    rejectReason = ctx.getReason();
                    log.info("Role save rejected: " + rejectReason);

                    response = new UIResponse(Locale.getDefault());
                    response.warn(rejectReason);
                } else {
                    if (editingEntry.getIndex() < 0) {
                        response = (UIResponse) gi.invoke("Users.addRole", userProfile, Locale.getDefault(), newRolename);
                    } else if (!Objects.equals(originalRolename, newRolename)) {
                        response = (UIResponse) gi.invoke("Users.renameRole", userProfile, Locale.getDefault(),
                                originalRolename, editingEntry.getRolename());
                    } else {
                        response = new UIResponse(Locale.getDefault());
                    }
                }

                return response;
            }

            /**
             * Unlike the user save, the tables reload after every outcome.
             */
            @Override
            protected void done() {
                try {
                    UIResponse response = get();

                    showUIResponse(response);

                    context.saveFinishedSuccessfully();
                } catch (Exception ex) {
                    log.error("Error editing role.", ex);
                    context.saveFinishedWithError(ex);
                }

                updateTables();
            }

        }

        /**
         * Raises alpha by 30 percent, capped at 255, so the members list is a little more opaque
         * than the table colour; e.g. alpha 100 becomes 130 and 220 becomes 255.
         */
        public void setTableBackground(Color color) {
            Color newColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), (int) Math.min(color.getAlpha() * 1.3, 255));
            members.setBackground(newColor);
        }
    }

    private class RoleTable extends AbstractCRUDTable<RoleEntry> implements LocaleListener {
        /**
         * Unfiltered role names from the last load; collides checks against it, so names hidden by
         * filterRole still count as taken.
         */
        private Collection<String> fullList = Collections.emptyList();

        RoleTable() {
            super(false);

            initialize(false);
        }

        protected void paintComponent(Graphics gr) {
            Graphics g = gr;
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, getWidth(), getHeight());
            super.paintComponent(g);
        }

        protected String getNoun() {
            return TranslationUtils._t(UserManagementPanel.this, "words.role");
        }

        /**
         * Name and member count; the count comes from users matched to roles in items.
         */
        protected void initColumns(List<Column> columns) {
            columns.add(new Column<String>(this, String.class, TranslationUtils._t(UserManagementPanel.this, "words.rolename"), false) {
                public String getValue(RoleEntry item) {
                    return item.getRolename();
                }
            });

            columns.add(new Column<Integer>(this, Integer.class, TranslationUtils._t(UserManagementPanel.this, "fpmi.Components.UserManagementPanel.MemberCount"), false) {
                public Integer getValue(RoleEntry item) {
                    return item.getMembers().size();
                }
            });
        }

        protected void updateColumnNames() {
            tableColumns.get(0).setHeader(TranslationUtils._t(UserManagementPanel.this, "words.rolename"));
            tableColumns.get(1).setHeader(TranslationUtils._t(UserManagementPanel.this, "fpmi.Components.UserManagementPanel.MemberCount"));
            model.fireTableStructureChanged();
        }

        /**
         * Fetches all role names, keeps them in fullList, sorts them and keeps those that
         * filterRole allows.
         */
        protected Collection<RoleEntry> items() throws Exception {
            GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
            Collection<String> roles = (Collection<String>) gi.invoke("Users.getRoles", userProfile);
            fullList = roles;
            List<String> sorted = new ArrayList<String>(roles);
            Collections.sort(sorted);

            // filter the role list
            Collection<String> filtered = Collections2.filter(sorted, new Predicate<String>() {
                public boolean apply(String input) {
                    return ExtensionFunction.invoke(UserManagementPanel.this, log, "filterRole",
                            Boolean.class, TRUE, input);
                }
            });

            // Survivors are numbered from 0 in sorted order, so RoleEntry equality by index holds
            // within one load; e.g. roles [b, a, c] with c filtered give a = 0 and b = 1.
            List<RoleEntry> entries = new ArrayList<RoleEntry>(filtered.size());
            Map<String, RoleEntry> map = new HashMap<String, RoleEntry>();

            int index = 0;
            for (String role : filtered) {
                RoleEntry entry = new RoleEntry(index++, role);
                entries.add(entry);
                map.put(role, entry);
            }

            // A second call fetches users; each user is added to the entries of the roles it
            // holds, and roles filtered out are skipped.
            Collection<User> users = (Collection<User>) gi.invoke("Users.getUsers", userProfile);
            for (User user : users) {
                for (String role : user.getRoles()) {
                    RoleEntry entry = map.get(role);
                    if (entry != null) {
                        entry.addUser(user);
                    }
                }
            }

            return entries;
        }

        public boolean collides(String rolename, RoleEntry exclude) {
            // The rolename is checked against the last role list fetched by items(), skipping the
            // stored name of the excluded entry, which is found by index.
            String excludedName = null;
            if (exclude != null) {
                for (RoleEntry entry : getItems()) {
                    if (entry.equals(exclude)) {
                        excludedName = entry.getRolename();
                        break;
                    }
                }
            }
            for (String role : fullList) {
                // e.g. renaming role a to a passes, while renaming it to b fails when b exists;
                // unlike usernames, the comparison is case-sensitive.
                if (Objects.equals(role, rolename) && !Objects.equals(role, excludedName)) {
                    return true;
                }
            }
            return false;
        }

        protected boolean canAdd() {
            return editFlags().contains(UserSourceEditCapability.ADD_ROLE);
        }

        /**
         * Renaming needs RENAME_ROLE and exactly one selected row.
         */
        protected boolean canEdit() {
            return editFlags().contains(UserSourceEditCapability.RENAME_ROLE) && getSelected().size() == 1;
        }

        /**
         * Deleting needs DELETE_ROLE and at least one selected row.
         */
        @Override
        protected boolean canDelete() {
            return editFlags().contains(UserSourceEditCapability.DELETE_ROLE) && !getSelected().isEmpty();
        }

        /**
         * Asks onCreateRole first; unless vetoed, the editor gets a new entry with index -1, which
         * the role SaveTask treats as an add, holding the default new-role name.
         */
        protected void onAdd() {
            PySaveContext ctx = new PySaveContext();
            ExtensionFunction.invoke(UserManagementPanel.this, log, "onCreateRole", Void.class,
                    null, ctx);

            if (!ctx.isReject()) {
                roleEdit.setName(TranslationUtils._t(UserManagementPanel.this, "fpmi.Components.UserManagementPanel.AddRole"));
                roleEdit.editRole(new RoleEntry(-1, TranslationUtils._t(UserManagementPanel.this,
                        "fpmi.Components.UserManagementPanel.NewRoleDefault")));
                slideToEditor(roleEdit);
            } else {
                UIResponse response = new UIResponse(Locale.getDefault());
                log.infof("Role not added: %s", ctx.getReason());
                response.warn(ctx.getReason());
                showUIResponse(response);
            }
        }

        /**
         * canEdit allows one selection only, so the first entry is the role; its current name
         * becomes originalRolename.
         */
        protected void onEdit(List<RoleEntry> toEdit) {
            roleEdit.setName(TranslationUtils._t(UserManagementPanel.this, "fpmi.Components.UserManagementPanel.EditRole"));
            roleEdit.editRole(toEdit.get(0));
            slideToEditor(roleEdit);
        }

        /**
         * An empty selection starts no worker.
         */
        protected void onDelete(List<RoleEntry> toDelete) {
            if (!toDelete.isEmpty()) {
                new DeleteRoleAction(toDelete).execute();
            }
        }

        /**
         * Same refresh as the user table: border, headers, delete confirmation and button texts.
         */
        public void localeChanged(Locale newLocale) {
            setBorder(newTitledBorder(TranslationUtils._t(UserManagementPanel.this, "words.roles")));
            updateColumnNames();
            String deleteConfirmText = TranslationUtils._t(UserManagementPanel.this, "CRUDTable.ConfirmDeleteOne");
            String yesText = TranslationUtils._t(UserManagementPanel.this, "words.yes");
            String noText = TranslationUtils._t(UserManagementPanel.this, "words.no");
            updateDeleteConfirm(deleteConfirmText, yesText, noText, log);

            String addFormatText = TranslationUtils._t(UserManagementPanel.this, "CRUDTable.Add");
            String editFormatText = TranslationUtils._t(UserManagementPanel.this, "CRUDTable.Edit");
            String deleteFormatText = TranslationUtils._t(UserManagementPanel.this, "CRUDTable.Delete");
            String upFormatText = TranslationUtils._t(UserManagementPanel.this, "CRUDTable.Up");
            String downFormatText = TranslationUtils._t(UserManagementPanel.this, "CRUDTable.Down");

            try {
                updateAddText(String.format(addFormatText,
                        getNoun()));
            } catch (IllegalFormatException ex) {
                if (log != null)
                    log.warn(addFormatText
                            + " is not formatted correctly.");
            }
            try {
                updateEditText(String.format(editFormatText,
                        getNoun()));
            } catch (IllegalFormatException ex) {
                if (log != null)
                    log.warn(editFormatText
                            + " is not formatted correctly.");
            }
            try {
                updateDeleteText(String.format(deleteFormatText,
                        getNoun()));
            } catch (IllegalFormatException ex) {
                if (log != null)
                    log.warn(deleteFormatText
                            + " is not formatted correctly.");
            }
            try {
                updateUpText(String.format(upFormatText, getNoun()));
            } catch (IllegalFormatException ex) {
                if (log != null)
                    log.warn(upFormatText + " is not formatted correctly.");
            }
            try {
                updateDownText(String.format(downFormatText, getNoun()));
            } catch (IllegalFormatException ex) {
                if (log != null)
                    log.warn(downFormatText + " is not formatted correctly.");
            }
        }

        /**
         * Ignores null borders and carries the current title color over to the new border.
         */
        @Override
        public void setBorder(Border border) {
            if (border == null)
                return;

            Border currentBorder = getBorder();

            // Carries the title colour over from a compound current border, as in UserTable.
            if (currentBorder != null && currentBorder instanceof CompoundBorder) {
                Color old = ((JideTitledBorder) ((CompoundBorder) currentBorder).getOutsideBorder()).getTitleColor();
                ((JideTitledBorder) ((CompoundBorder) border).getOutsideBorder()).setTitleColor(old);
            }

            super.setBorder(border);
        }

        public void setBorderTextColor(Color color) {
            Border currentBorder = getBorder();
            if (currentBorder != null && currentBorder instanceof CompoundBorder) {
                ((JideTitledBorder) ((CompoundBorder) getBorder()).getOutsideBorder()).setTitleColor(color);
            }
        }

        /**
         * Deletes roles after offering each name to onDeleteRole.
         */
        private class DeleteRoleAction extends GatewayInvokeWorker {
            List<RoleEntry> toDelete;

            DeleteRoleAction(@Nonnull List<RoleEntry> toDelete) {
                super();
                this.toDelete = toDelete;
            }

            /**
             * Starts with an empty response so veto warnings always have a target; accepted names
             * go to Users.removeRoles in one call, whose response replaces the starting one before
             * the warnings are added.
             */
            @Override
            protected UIResponse doInBackground(@Nonnull GatewayInterface gi) throws Exception {
                UIResponse response = new UIResponse(Locale.getDefault());
                List<String> roleList = new ArrayList<String>(Math.max(1, toDelete.size()));
                List<String> rejectReasons = new LinkedList<String>();

                for (RoleEntry role : toDelete) {
                    String roleName = role.getRolename();

                    PySaveContext ctx = new PySaveContext();
                    ExtensionFunction.invoke(UserManagementPanel.this, log, "onDeleteRole", Void.class,
                            null, ctx, roleName);

                    if (ctx.isReject()) {
                        String reason = ctx.getReason();
                        log.debugf("Role %s deletion rejected: %s",
                                roleName, reason);
                        rejectReasons.add(reason);
                    } else {
                        roleList.add(roleName);
                    }
                }

                if (!roleList.isEmpty()) {
                    response = (UIResponse) gi.invoke("Users.removeRoles", userProfile, Locale.getDefault(), (Serializable) roleList);
                }

                for (String reason : rejectReasons) {
                    response.warn(reason);
                }

                return response;
            }

            @Override
            protected void done() {
                super.done();
                updateTables();
            }
        }
    }

    // Bindable role row. index is its position in the last filtered load, or -1 for a new role;
    // equality uses only the index, so two entries at the same position match even with different
    // names.
    class RoleEntry extends DefaultBindableModel {
        int index;
        String rolename;
        List<User> members = new ArrayList<User>();

        public RoleEntry(int index, String rolename) {
            this.index = index;
            this.rolename = rolename;
        }

        /**
         * Copies index and name and takes the same member list, not a copy, then fires update so
         * bound fields refresh.
         */
        public void set(RoleEntry entry) {
            index = entry.getIndex();
            rolename = entry.getRolename();
            members = entry.getMembers();
            update();
        }

        public boolean isMembersNonEmpty() {
            return !members.isEmpty();
        }

        public void addUser(User user) {
            members.add(user);
        }

        public List<User> getMembers() {
            return members;
        }

        public int getIndex() {
            return index;
        }

        public String getRolename() {
            return rolename;
        }

        /**
         * Fires update so bindings see the new name.
         */
        public void setRolename(String rolename) {
            this.rolename = rolename;
            update();
        }

        public boolean equals(Object obj) {
            return obj instanceof RoleEntry && ((RoleEntry) obj).index == index;
        }

    }


    // Passes the colour to each part; with a slider present the split divider colour follows on
    // the next repaint.
    public void setWindowBackground(Color color) {
        if (roleEdit != null)
            roleEdit.setBackground(color);
        if (userEdit != null)
            userEdit.setBackground(color);
        if (userTable != null)
            userTable.setWindowBackground(color);
        if (roleTable != null)
            roleTable.setWindowBackground(color);
        if (slider != null) {
            slider.setBackground(color);
            dividerColor = color;
        }
        super.setBackground(color);
    }

    // Sets the window text colour on the panel and both editors, and the table window text and
    // border title colour on both tables.
    public void setWindowForeground(Color color) {
        super.setForeground(color);
        if (roleEdit != null)
            roleEdit.setForeground(color);
        if (userEdit != null)
            userEdit.setForeground(color);
        if (userTable != null) {
            userTable.setWindowForeground(color);
            userTable.setBorderTextColor(color);
        }
        if (roleTable != null) {
            roleTable.setWindowForeground(color);
            roleTable.setBorderTextColor(color);
        }
    }

    // Table body colour for both tables and both editors.
    public void setTableBackground(Color color) {
        if (userTable != null)
            userTable.setTableBackground(color);
        if (roleTable != null)
            roleTable.setTableBackground(color);
        if (userEdit != null)
            userEdit.setTableBackground(color);
        if (roleEdit != null)
            roleEdit.setTableBackground(color);
    }

    public void setTableForeground(Color color) {
        if (userTable != null)
            userTable.setTableForeground(color);
        if (roleTable != null)
            roleTable.setTableForeground(color);
        if (userEdit != null)
            userEdit.setTableForeground(color);
    }

    // Header colours reach both tables and the user editor's tables.
    public void setTableHeaderBackground(Color color) {
        if (userTable != null)
            userTable.setHeaderBackground(color);
        if (roleTable != null)
            roleTable.setHeaderBackground(color);
        if (userEdit != null)
            userEdit.setHeaderBackground(color);
    }

    public void setTableHeaderTextColor(Color color) {
        if (userTable != null)
            userTable.setHeaderTextColor(color);
        if (roleTable != null)
            roleTable.setHeaderTextColor(color);
        if (userEdit != null)
            userEdit.setHeaderTextColor(color);
    }

    // Window header colours are kept by the inherited title bar.
    public void setWindowHeaderBackground(Color color) {
        super.setTitleBackground(color);
    }

    public void setWindowHeaderForeground(Color color) {
        super.setTitleForeground(color);
    }

    public void setWindowHeaderSaveButtonForeground(Color color) {
        super.setSaveButtonForeground(color);
    }

    public Color getWindowHeaderSaveButtonForeground() {
        return super.getSaveButtonForeground();
    }

    public Color getWindowHeaderForeground() {
        return super.getTitleForeground();
    }

    public Color getWindowHeaderBackground() {
        return super.getTitleBackground();
    }

    public void setWindowHeaderSaveButtonBackground(Color color) {
        super.setTitleSaveButtonBackground(color);
    }

    public Color getWindowHeaderSaveButtonBackground() {
        return super.getTitleSaveButtonBackground();
    }

    public void setSchedulePreviewAvailableColor(Color color) {
        if (userEdit != null)
            userEdit.setAvailableHighlightColor(color);
    }

    public void setEventForeground(Color color) {
        if (userEdit != null)
            userEdit.setEventForeground(color);
    }

    // Table colour getters read the user table, since the setters give both tables the same
    // colour.
    public Color getTableHeaderTextColor() {
        return userTable.getHeaderTextColor();
    }

    public Color getTableHeaderBackground() {
        return userTable.getHeaderBackground();
    }

    public Color getWindowBackground() {
        return super.getBackground();
    }

    public Color getWindowForeground() {
        return super.getForeground();
    }

    public Color getTableBackground() {
        return userTable.getTableBackground();
    }

    public Color getTableForeground() {
        return userTable.getTableForeground();
    }

    // Preview colour getters read UserEdit directly, without the null checks the setters use.
    public Color getSchedulePreviewAvailableColor() {
        return userEdit.getAvailableHighlightColor();
    }

    public Color getEventForeground() {
        return userEdit.getEventForeground();
    }
}
