/*
 * Lists the words shown by the schedule management panel so they can be found and translated.
 * getTermsFor first lets the parent add the component's property terms, then appends one term per
 * label, but only for a ScheduleManagementPanel. Most entries pair a fixed English key with the
 * resource bundle string for a panel, words, phrase or CRUDTable key. Some use the same literal on
 * both sides, and one entry is added for each repeat style constant.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.ScheduleManagementPanel;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.user.schedule.ScheduleRepeatStyle;

import java.util.List;

import javax.swing.JComponent;

public class ScheduleManagementPanelTermFinder extends ComponentPropertyTermFinder {
    @Override
    public void getTermsFor(JComponent component, List<TermDescriptor> results) {
        // Parent terms go in first, and everything below is appended after them on the same list.
        super.getTermsFor(component, results);

        // Any other component gets only the parent's terms.
        if (component instanceof ScheduleManagementPanel) {
            results.add(new TermDescriptor("Schedule", BundleUtil.get().getStringLenient("fpmi.Components.ScheduleManagementPanel.Schedule")));
            results.add(new TermDescriptor("Schedules", BundleUtil.get().getStringLenient("fpmi.Components.ScheduleManagementPanel.Schedules")));
            results.add(new TermDescriptor("Holidays", BundleUtil.get().getStringLenient("fpmi.Components.ScheduleManagementPanel.Holidays")));
            // Generic labels such as Name and Description come from shared words keys rather than
            // panel-specific keys.
            results.add(new TermDescriptor("Name", BundleUtil.get().getStringLenient("words.name")));
            results.add(new TermDescriptor("Description", BundleUtil.get().getStringLenient("words.description")));
            results.add(new TermDescriptor("Add Schedule", BundleUtil.get().getStringLenient("fpmi.Components.ScheduleManagementPanel.AddSchedule")));
            results.add(new TermDescriptor("Edit Schedule", BundleUtil.get().getStringLenient("fpmi.Components.ScheduleManagementPanel.EditSchedule")));
            results.add(new TermDescriptor("Observe Holidays", BundleUtil.get().getStringLenient("fpmi.Components.ScheduleManagementPanel.ObserveHolidays")));
            // Boolean values are added as literal pairs with no bundle lookup, as are Noon, Date
            // and Repeat Annually further down.
            results.add(new TermDescriptor("true", "true"));
            results.add(new TermDescriptor("false", "false"));
            results.add(new TermDescriptor("Repetition", BundleUtil.get().getStringLenient("fpmi.Components.ScheduleManagementPanel.Repetition")));
            results.add(new TermDescriptor("Preview", BundleUtil.get().getStringLenient("words.preview")));
            results.add(new TermDescriptor("All days", BundleUtil.get().getStringLenient("fpmi.Components.ScheduleManagementPanel.AllDays")));
            results.add(new TermDescriptor("Week days", BundleUtil.get().getStringLenient("fpmi.Components.ScheduleManagementPanel.WeekDays")));
            results.add(new TermDescriptor("Repeat", BundleUtil.get().getStringLenient("fpmi.Components.ScheduleManagementPanel.Repeat")));

            // Adds one pair per ScheduleRepeatStyle constant, using its toString text on both
            // sides. A new constant therefore adds a term with no change here; with four
            // constants, this loop adds four entries.
            for (ScheduleRepeatStyle style : ScheduleRepeatStyle.values()) {
                results.add(new TermDescriptor(style.toString(), style.toString()));
            }

            // The English keys Days on and Days off map to the OnFor and OffFor bundle keys, so
            // the term text and the bundle key names differ.
            results.add(new TermDescriptor("Days on", BundleUtil.get().getStringLenient("fpmi.Components.ScheduleManagementPanel.OnFor")));
            results.add(new TermDescriptor("Days off", BundleUtil.get().getStringLenient("fpmi.Components.ScheduleManagementPanel.OffFor")));
            results.add(new TermDescriptor("Starting at", BundleUtil.get().getStringLenient("fpmi.Components.ScheduleManagementPanel.StartingAt")));
            results.add(new TermDescriptor("WeekOf", BundleUtil.get().getStringLenient("fpmi.Components.ScheduleManagementPanel.WeekOf")));
            results.add(new TermDescriptor("Next", BundleUtil.get().getStringLenient("words.next")));
            results.add(new TermDescriptor("Previous", BundleUtil.get().getStringLenient("words.previous")));
            results.add(new TermDescriptor("Noon", "Noon"));
            results.add(new TermDescriptor("New Holiday", BundleUtil.get().getStringLenient("fpmi.Components.ScheduleManagementPanel.NewHoliday")));
            results.add(new TermDescriptor("Date", "Date"));
            results.add(new TermDescriptor("Repeat Annually", "Repeat Annually"));
            results.add(new TermDescriptor("Time Range Error", BundleUtil.get().getStringLenient("fpmi.Components.ScheduleManagementPanel.TimeRangeError")));
            results.add(new TermDescriptor("Time Range Blank", BundleUtil.get().getStringLenient("fpmi.Components.ScheduleManagementPanel.TimeRangeBlank")));
            // Validation messages for names use phrase keys. The add, edit, delete and confirm
            // labels below reuse CRUDTable keys.
            results.add(new TermDescriptor("Name Required", BundleUtil.get().getStringLenient("phrase.NameRequired")));
            results.add(new TermDescriptor("Unique name", BundleUtil.get().getStringLenient("phrase.NameUnique")));
            results.add(new TermDescriptor("Add new", BundleUtil.get().getStringLenient("CRUDTable.Add")));
            results.add(new TermDescriptor("Edit", BundleUtil.get().getStringLenient("CRUDTable.Edit")));
            results.add(new TermDescriptor("Delete", BundleUtil.get().getStringLenient("CRUDTable.Delete")));
            results.add(new TermDescriptor("Confirm delete", BundleUtil.get().getStringLenient("CRUDTable.ConfirmDeleteOne")));
            results.add(new TermDescriptor("Yes", BundleUtil.get().getStringLenient("words.yes")));
            results.add(new TermDescriptor("No", BundleUtil.get().getStringLenient("words.no")));
        }
    }
}
