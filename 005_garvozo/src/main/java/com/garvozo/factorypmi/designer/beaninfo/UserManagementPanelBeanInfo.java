/*
 * Describes the User Management component to the designer: its display name and summary, a term
 * finder class, its script extension functions, the properties shown in the property editor, and
 * its icons. initDesc builds three filter hooks and six add, delete and save callbacks, then
 * stores them as one list on the bean descriptor. initProperties starts from the inherited
 * property set, drops four of those properties, then registers behavior flags, column toggles,
 * colors and enum settings by property name under "Behavior" or "Appearance". getIcon picks a 16
 * or 32 pixel image by the requested kind.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.UserManagementPanel;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.ExtensionFunctionDescriptor;
import com.garvozo.vision.api.designer.beans.VisionBeanDescriptor;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

/**
 * Each property name passed to addProp and addEnumProp below names a property of
 * UserManagementPanel; only these names, with their labels, descriptions and categories, are set
 * here.
 */
public class UserManagementPanelBeanInfo extends CommonBeanInfo {

    public UserManagementPanelBeanInfo() {
        // The component class and the customizer's VALUE_DESCRIPTOR both go to CommonBeanInfo;
        // this bean info keeps neither in a field of its own.
        super(UserManagementPanel.class,
              DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void initDesc() {
        // The same descriptor object collects the names, the term finder class and the extension
        // list, so all of them end up in one place.
        VisionBeanDescriptor desc = getBeanDescriptor();
        desc.setDisplayName("User Management");
        desc.setName("User Management");
        desc.setShortDescription("Manage users and roles from the client.");

        // Stores the class object itself, not an instance, under this key.
        getBeanDescriptor().setValue("term-finder-class", UserManagementPanelTermFinder.class);

        // Functions appear in the order they are added; the list only takes effect when it is
        // stored on the descriptor at the end of this method, so any function added after that
        // store is left out.
        List<ExtensionFunctionDescriptor> extensions = new ArrayList<ExtensionFunctionDescriptor>();
        // The default body "return 1" yields a true value, so every user stays in the table until
        // a script returns false for some of them.
        extensions.add(ExtensionFunctionDescriptor.newFunction("filterUser")
                               .returns(Boolean.class)
                               .description("Called for each user loaded into the management table. Return false to " +
                                                "hide this user from the management table. This code is executed in " +
                                                "a background thread.")
                               .arg("user", "The user object itself. Call user.get('propertyName') to inspect. " +
                                    "Common properties: 'username', 'schedule', 'language'. Call user.getRoles() " +
                                    "for a list of rolenames.")
                               .defaultImpl("return 1")
                               .build());



        // Gets only the role name as a string, unlike filterUser, which gets the full user object.
        extensions.add(ExtensionFunctionDescriptor.newFunction("filterRole")
                               .returns(Boolean.class)
                               .description("Called for each role loaded into the management table. Return false to " +
                                                "hide this role from the management table. This code is executed in " +
                                                "a background thread.")
                               .arg("role", "The role name.")
                               .defaultImpl("return 1")
                               .build());


        // Filters the schedule dropdown in the edit user panel rather than a table, with the same
        // default of keeping every entry.
        extensions.add(ExtensionFunctionDescriptor.newFunction("filterSchedule")
                               .returns(Boolean.class)
                               .description("Called for each schedule loaded into the schedule dropdown in the " +
                                                "edit user panel. Return false to hide this schedule from the " +
                                                "dropdown. This code is executed in a background thread.")
                               .arg("schedule", "The schedule name.")
                               .defaultImpl("return 1")
                               .build());

        /* User UI callbacks */

        extensions.add(ExtensionFunctionDescriptor.newFunction("onCreateUser")
                               .returns(Void.class)
                               .description("Called when the add button is pressed in the users table.")
                               .arg("saveContext", "An object that can be used to reject the add by calling " +
                                    "saveContext.rejectSave('reason').")
                               .build());

        // Runs once for each selected user, so deleting three users calls it three times, and the
        // reasons from each rejected call are joined into one message.
        extensions.add(ExtensionFunctionDescriptor.newFunction("onDeleteUser")
                               .returns(Void.class)
                               .description("Called when the delete button is pressed in the users table. This code " +
                                                "is executed in a background thread and is called once for each user " +
                                                "selected.")
                               .arg("saveContext", "An object that can be used to reject the edit by calling " +
                                    "saveContext.rejectSave('reason'). If more than one user is rejected, reasons " +
                                    "will be concatenated.")
                               .arg("user", "The user that is trying to be deleted. " +
                                    "Call user.get('propertyName') to inspect. " +
                                    "Common properties: 'username', 'schedule', 'language'. " +
                                    "Call user.getRoles() for a list of rolenames.")
                               .build());

        // Shared by add and edit, so a script that must treat new users differently has to tell
        // the two cases apart from the user object it gets.
        extensions.add(ExtensionFunctionDescriptor.newFunction("onSaveUser")
                               .returns(Void.class)
                               .description("Called when the save button is pressed when adding or editing a user. " +
                                                "This code is executed in a background thread.")
                               .arg("saveContext", "An object that can be used to reject the edit by calling " +
                                    "saveContext.rejectSave('reason')")
                               .arg("user", "The user that is trying to be saved. Call user.get('propertyName') " +
                                    "to inspect. Common properties: 'username', 'schedule', 'language'. " +
                                    "Call user.getRoles() for a list of rolenames.")
                               .build());

        /* Role UI callbacks */
        extensions.add(ExtensionFunctionDescriptor.newFunction("onCreateRole")
                               .returns(Void.class)
                               .description("Called when the add button is pressed in the roles table.")
                               .arg("saveContext", "An object that can be used to reject the add by calling " +
                                    "saveContext.rejectSave('reason').")
                               .build());

        // The role arrives as a plain name string in "name", not as an object like the user
        // callbacks get.
        extensions.add(ExtensionFunctionDescriptor.newFunction("onDeleteRole")
                               .returns(Void.class)
                               .description("Called when the delete button is pressed in the roles table. This code " +
                                                "is executed in a background thread and is called once for each user " +
                                                "selected.")
                               .arg("saveContext", "An object that can be used to reject the edit by calling " +
                                    "saveContext.rejectSave('reason'). If more than one role is rejected, reasons " +
                                    "will be concatenated.")
                               .arg("name", "The role that is trying to be deleted.")
                               .build());

        // oldName is None for a new role, so a script can tell an add from a rename by testing it,
        // for example oldName None with newName "Operators" means a role is being created.
        extensions.add(ExtensionFunctionDescriptor.newFunction("onSaveRole")
                               .returns(Void.class)
                               .description("Called when the save button is pressed when adding or editing a role. " +
                                                "This code is executed in a background thread.")
                               .arg("saveContext", "An object that can be used to reject the edit by calling " +
                                    "saveContext.rejectSave('reason')")
                               .arg("oldName", "The role name before editing. Will be None for a role being added.")
                               .arg("newName", "The new name of the edited role.")
                               .build());

        // Stores the whole list under one key; the order of this list is the order in which the
        // functions were added above.
        desc.setValue("vision-extension-functions", extensions);
    }

    /**
     * Overridden with an empty body so that this method installs no tag drop handler for the
     * component.
     */
    @Override
    protected void installTagDropHandler() {
        // no tag drop handler for this component
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // Calling the superclass first fills in the inherited properties; the removals below only
        // have something to remove after this call.
        super.initProperties();

        // Drops the inherited foreground, background, tooltip and opaque properties; the
        // component's colors are set instead through the window, table and header color properties
        // added below.
        removeProp("foreground");
        removeProp("background");
        removeProp("toolTipText");
        removeProp("opaque");

        // The int values and the names pair up by index: 0 is "Manage Users", 1 is "Edit Current"
        // and 2 is "Edit Single".
        addEnumProp("mode", "Mode", "Affects what mode the user management component runs in", "Behavior",
                new int[]{0, 1, 2},
                new String[]{"Manage Users", "Edit Current", "Edit Single"},
                1);

        // Row height is given one value here that applies to the rows of the component's tables.
        addProp("rowHeight", "Row Height", "Alter the size of the rows in the component's tables.", "Appearance");


        // A blank value means the project's default user source is used, according to the
        // description.
        addProp("userProfile", "User Source",
                       "The user source to manage users in. If blank, uses the project's default user source.",
                       "Behavior", 33);


        // The username is read-only in every mode except mode 2, "Edit Single", where setting it
        // picks the user to edit.
        addProp("username", "Username", "The name of the user being edited. Read-only except " +
                "when mode is \"Edit Single\", in which case it defines the user to be edited.",
                       "Behavior", 33);

        // These five flags each switch one editing feature on or off, and each is grouped under
        // "Behavior".
        addProp("allowRoleManagement", "Role Management Enabled",
                "If true, role management is available.", "Behavior");
        addProp("allowUsernameEditing", "Username Editing Enabled",
                "If true, usernames will be editable.", "Behavior");
        addProp("allowRoleAssigning", "Role Assigning Enabled",
                "If true, a user's roles will be editable.", "Behavior");
        addProp("allowContactInfoEditing", "Contact Info Editing Enabled",
                "If true, a user's contact info will be editable.", "Behavior");
        addProp("allowScheduleModifications", "Schedule Adjustments Enabled",
                "If true, a user's schedule adjustments will be editable.", "Behavior");

        // These five flags each show or hide one column of the user table.
        addProp("columnUsername", "Show Username Column",
                "Controls whether the user table shows the username column or not.", "Appearance");
        addProp("columnName", "Show Name Column",
                "Controls whether the user table shows the name column or not.", "Appearance");
        addProp("columnContactInfo", "Show Contact Info Column",
                "Controls whether the user table shows the contact info column or not.", "Appearance");
        addProp("columnRoles", "Show Roles Column",
                "Controls whether the user table shows the roles column or not.", "Appearance");
        addProp("columnSchedule", "Show Schedule Column",
                "Controls whether the user table shows the schedule column or not.", "Appearance");

        // Color properties for the window header, its save button, the window body, the tables,
        // the table headers and the schedule preview.
        addProp("windowHeaderBackground", "Window Header Color",
                "Changes the window header background color.", "Appearance");
        addProp("windowHeaderForeground", "Window Header Text Color",
                "Changes the window header text color.", "Appearance");
        addProp("windowHeaderSaveButtonBackground", "Window Header Save Button Background Color",
                "Changes the window header save button background color.", "Appearance");
        addProp("windowHeaderSaveButtonForeground", "Window Header Save Button Text Color",
                "Changes the window header save button text color.", "Appearance");
        addProp("windowBackground", "Window Color", "Changes the window background color.", "Appearance");
        addProp("windowForeground", "Window Text Color", "Changes the text color of the window.", "Appearance");
        // The description notes that a selected row shows the highlight color instead of this one.
        addProp("tableBackground", "Table Color",
                "Changes the background color of the tables,User Roles, and Role Member lists." +
                "NOTE: When a row is selected it will revert to highlighted.", "Appearance");
        addProp("tableForeground", "Table Text Color",
                "Changes the text color of the tables. " +
                "NOTE: When a row is selected it will revert to black.", "Appearance");
        addProp("tableHeaderBackground", "Table Header Color",
                "Changes the background color of the table headers.", "Appearance");
        addProp("tableHeaderTextColor", "Table Header Text Color",
                "Changes the text color of the table headers.", "Appearance");
        addProp("schedulePreviewAvailableColor", "Editing Schedule Available Color",
                "Changes the color of the available times" +
                        " in the schedule.", "Appearance");
        addProp("eventForeground", "Editing Schedule Available Text Color",
                "Changes the text color of events on the schedule preview.", "Appearance");

        // Added with an empty description and without a category string, unlike the properties
        // above.
        addProp("dynamicProps", "Dynamic Properties", "", 8);
        // Unlike most properties here, this call also passes a trailing flag after the category.
        addProp("styles", "Styles", "Contains the component's styles", "Appearance", 1);

        // Values pair with names by index, for example 1 is "Single-Click"; this enum call passes
        // no trailing argument, unlike mode.
        addEnumProp("touchscreenMode", "Touchscreen Mode",
                       "Controls when this input component responds if " +
                               "touchscreen mode is enabled.", "Behavior",
                       new int[]{0, 1, 2},
                       new String[]{"None", "Single-Click", "Double-Click"});

        // Comes after all other properties, once the rest of the property list is built.
        addDataQuality();
    }

    @Override
    public Image getIcon(int kind) {
        // Stays null for any kind the switch does not match, and that null is what is returned.
        Image image;
        switch (kind) {
            // The color and mono 16 pixel kinds fall through to the same image, so both get the
            // same picture.
            case ICON_COLOR_16x16:
            case ICON_MONO_16x16:
                image = IconUtil.getRootIcon(getClass(), "components/UserManagementPanel_16.png").getImage();
                break;
            // The 32 pixel kinds share one image the same way, for example ICON_MONO_32x32 returns
            // the UserManagementPanel_32.png image.
            case ICON_COLOR_32x32:
            case ICON_MONO_32x32:
                image = IconUtil.getRootIcon(getClass(), "components/UserManagementPanel_32.png").getImage();
                break;
            default:
                // Any other kind requested by a caller gets null, meaning no icon is supplied for
                // that kind.
                image = null;
                break;
        }
        return image;
    }
}
