/*
 * Supplies the designer's translation-term search with the texts a user management panel shows.
 * Terms from the superclass are collected first. For a panel, it then appends a fixed run of
 * key/display pairs, most display values looked up through BundleUtil.i18n, followed by schedule
 * names and role names fetched from the gateway, each mapped to itself. A GatewayException from
 * either gateway call is caught, so terms already appended stay in the caller's list.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.UserManagementPanel;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.user.ContactType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;

public class UserManagementPanelTermFinder extends ComponentPropertyTermFinder {
	/**
	 * Only appends to the caller's list and never clears it, so any entries already in results
	 * stay ahead of the superclass terms and the panel terms added here.
	 */
	public void getTermsFor(JComponent component, List<TermDescriptor> results) {
		super.getTermsFor(component, results);

		// Any other component gets only the terms the superclass adds. This check also makes the
		// later cast back to UserManagementPanel valid.
		if (((Object) component instanceof UserManagementPanel)) {
			results.add(new TermDescriptor("User", BundleUtil.i18n("words.user")));

			results.add(new TermDescriptor("Users", BundleUtil.i18n("words.users")));

			results.add(new TermDescriptor("Username", BundleUtil.i18n("words.username")));

			results.add(new TermDescriptor("Name", BundleUtil.i18n("words.name")));

			results.add(new TermDescriptor("Role", BundleUtil.i18n("words.role")));

			results.add(new TermDescriptor("Roles", BundleUtil.i18n("words.roles")));

			results.add(new TermDescriptor("Role name", BundleUtil.i18n("words.rolename")));

			results.add(new TermDescriptor("Member count", BundleUtil.i18n("fpmi.Components.UserManagementPanel.MemberCount")));

			results.add(new TermDescriptor("Contact Info", BundleUtil.i18n("fpmi.Components.UserManagementPanel.ContactInfo")));

			results.add(new TermDescriptor("Schedule", BundleUtil.i18n("words.schedule")));

			results.add(new TermDescriptor("Schedule Adjustment", BundleUtil.i18n("fpmi.Components.UserManagementPanel.ScheduleAdjustment")));

			results.add(new TermDescriptor("Add User", BundleUtil.i18n("fpmi.Components.UserManagementPanel.AddUser")));

			results.add(new TermDescriptor("Edit Role", BundleUtil.i18n("fpmi.Components.UserManagementPanel.EditRole")));

			results.add(new TermDescriptor("Add Role", BundleUtil.i18n("fpmi.Components.UserManagementPanel.AddRole")));

			// Some pairs use a literal English string as the display value instead of a bundle
			// lookup, so that text is shown exactly as written whatever the locale.
			results.add(new TermDescriptor("New Role", "New Role"));

			results.add(new TermDescriptor("Members", BundleUtil.i18n("fpmi.Components.UserManagementPanel.MembersList")));

			results.add(new TermDescriptor("Invalid role name", BundleUtil.i18n("fpmi.Components.UserManagementPanel.InvalidRolename")));

			results.add(new TermDescriptor("Unique name", BundleUtil.i18n("phrase.NameUnique")));

			results.add(new TermDescriptor("Name required", BundleUtil.i18n("phrase.NameRequired")));

			results.add(new TermDescriptor("Back", BundleUtil.i18n("words.back")));

			results.add(new TermDescriptor("Save", BundleUtil.i18n("words.save")));

			results.add(new TermDescriptor("Saving...", "Saving..."));

			results.add(new TermDescriptor("Save finished", "Save Finished"));

			results.add(new TermDescriptor("Confirm delete", BundleUtil.i18n("CRUDTable.ConfirmDeleteOne")));

			results.add(new TermDescriptor("Yes", BundleUtil.i18n("words.yes")));

			results.add(new TermDescriptor("No", BundleUtil.i18n("words.no")));

			results.add(new TermDescriptor("Username is not valid.", "Username is not valid."));
			results.add(new TermDescriptor("Password is not valid.", "Password is not valid."));

			results.add(new TermDescriptor("Invalid username", BundleUtil.i18n("fpmi.Components.UserManagementPanel.InvalidUsername")));

			results.add(new TermDescriptor("Password", BundleUtil.i18n("words.password")));

			results.add(new TermDescriptor("Change", "change"));

			results.add(new TermDescriptor("First name", BundleUtil.i18n("words.firstname")));

			results.add(new TermDescriptor("Last name", BundleUtil.i18n("words.lastname")));

			results.add(new TermDescriptor("Language", BundleUtil.i18n("words.language")));

			results.add(new TermDescriptor("Notes", BundleUtil.i18n("words.notes")));

			results.add(new TermDescriptor("User Properties", BundleUtil.i18n("fpmi.Components.UserManagementPanel.UserProps")));

			results.add(new TermDescriptor("Schedule Modifications", BundleUtil.i18n("fpmi.Components.UserManagementPanel.ScheduleModifications")));

			results.add(new TermDescriptor("Next", BundleUtil.i18n("words.next")));

			results.add(new TermDescriptor("Previous", BundleUtil.i18n("words.previous")));

			results.add(new TermDescriptor("Week of", BundleUtil.i18n("fpmi.Components.ScheduleManagementPanel.WeekOf")));

			results.add(new TermDescriptor("Type", BundleUtil.i18n("words.type")));

			results.add(new TermDescriptor("Value", BundleUtil.i18n("words.value")));

			results.add(new TermDescriptor("Start", BundleUtil.i18n("words.start")));

			results.add(new TermDescriptor("End", BundleUtil.i18n("words.end")));

			results.add(new TermDescriptor("Available?", BundleUtil.i18n("fpmi.Components.UserManagementPanel.ScheduleAvailable")));

			// The key "Notes" was already added above with words.notes. Because results is a List,
			// both entries are kept, this one with the words.note lookup.
			results.add(new TermDescriptor("Notes", BundleUtil.i18n("words.note")));

			// Contact type terms use the type's own string as both key and display value, so they
			// are not translated through the bundle.
			results.add(new TermDescriptor(ContactType.PHONE.getContactType(), ContactType.PHONE.getContactType()));

			results.add(new TermDescriptor(ContactType.SMS.getContactType(), ContactType.SMS.getContactType()));

			results.add(new TermDescriptor(ContactType.EMAIL.getContactType(), ContactType.EMAIL.getContactType()));

			results.add(new TermDescriptor("Add new", BundleUtil.i18n("CRUDTable.Add")));

			results.add(new TermDescriptor("Edit", BundleUtil.i18n("CRUDTable.Edit")));

			results.add(new TermDescriptor("Delete", BundleUtil.i18n("CRUDTable.Delete")));

			results.add(new TermDescriptor("Move up", BundleUtil.i18n("CRUDTable.Up")));

			results.add(new TermDescriptor("Move down", BundleUtil.i18n("CRUDTable.Down")));

			results.add(new TermDescriptor("Refresh", BundleUtil.i18n("words.refresh")));

			// The gateway interface comes from the singleton connection manager, and the two
			// invoke calls below name remote methods by string.
			GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
			// If the schedule call throws GatewayException, the role call is skipped. If only the
			// role call throws, the schedule terms already appended remain.
			try {
				// The schedule call takes no arguments, and its result is copied into a new list
				// before iterating. Each schedule name becomes a term whose key and display value
				// are the same string.
				List<String> options = new ArrayList((Collection) gi.invoke("Users.getSchedules", new Serializable[0]));
				for (String option : options) {
					results.add(new TermDescriptor(option, option));
				}
				// Roles are requested for the panel's user profile, passed as the only argument,
				// so the role terms depend on which profile the panel is set to.
				Collection<String> roles = (Collection<String>) gi.invoke("Users.getRoles", new Serializable[] { ((UserManagementPanel) (Object) component).getUserProfile() });
				for (String role : roles)
					results.add(new TermDescriptor(role, role));
			} catch (GatewayException e) {
			}
			// Added after the try block, so "Noon" is appended after the gateway terms whether or
			// not either gateway call failed.
			results.add(new TermDescriptor("Noon", "Noon"));
		}
	}
}
