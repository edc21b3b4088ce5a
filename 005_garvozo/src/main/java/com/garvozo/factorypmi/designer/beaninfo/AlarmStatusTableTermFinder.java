/*
 * Lists the translatable text an alarm status table shows, for the designer's translation term
 * search. getTermsFor first collects the generic component property terms from the superclass.
 * Then, only for an AlarmStatusTable, it appends fixed labels read from the resource bundle, the
 * unit names found in the table's shelving times dataset, each alarm priority and state, sorted
 * alarm property display names and a few literal menu strings. Each term pairs a key with the text
 * to translate; results is appended to in place and never cleared.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.AlarmStatusTable;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.AlarmState;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

public class AlarmStatusTableTermFinder extends ComponentPropertyTermFinder {

    public AlarmStatusTableTermFinder() {
        super();
    }

    @Override
    public void getTermsFor(JComponent component, List<TermDescriptor> results) {
        // Base terms are added first, so the alarm-specific terms always follow them in results.
        super.getTermsFor(component, results);

        // Any other kind of component gets only the inherited terms.
        if (component instanceof AlarmStatusTable) {
            AlarmStatusTable alarmStatusTable = (AlarmStatusTable) component;

            // Each TermDescriptor pairs a fixed key with the text looked up from the bundle by its
            // resource key.
            results.add(new TermDescriptor("Acknowledge",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.Acknowledge.SingleButton")));
            results.add(new TermDescriptor("Acknowledge Title",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.Acknowledge.Title")));
            results.add(new TermDescriptor("Acknowledge Notes",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.AckNotesPlaceholder")));
            results.add(new TermDescriptor("Acknowledge Notes Required",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.AckNotesRequired")));
            results.add(new TermDescriptor("Acknowledge Pending",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.Acknowledge.Pending")));
            String finishedMsg = BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.Acknowledge.Finished");
            // The finished message holds integer format specifiers. The regex removes each %d or
            // %,d along with the spaces after it, so a text such as "%,d done" becomes "done" and
            // the term carries no placeholder.
            results.add(new TermDescriptor("Acknowledge Finished", finishedMsg.replaceAll("%,?d *", "")));

            results.add(new TermDescriptor("Shelve",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.Shelve.SingleButton")));
            results.add(new TermDescriptor("Unshelve",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.ShelfManagement.Unshelve")));

            results.add(new TermDescriptor("Shelving",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.Shelve.Title")));
            results.add(new TermDescriptor("ShelveFor",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.Shelve.Subtitle")));
            results.add(new TermDescriptor("Apply",
                    BundleUtil.get().getStringLenient("words.apply")));
            results.add(new TermDescriptor("ShelvePending",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.Shelve.Pending")));
            results.add(new TermDescriptor("Shelve Finished",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.Shelve.Finished")));

            results.add(new TermDescriptor("Unshelving",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.ShelfManagement.Unshelving")));
            results.add(new TermDescriptor("Unshelved",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.ShelfManagement.Unshelved")));

            results.add(new TermDescriptor("Shelved Alarms",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.ShelfManagement.Title")));
            results.add(new TermDescriptor("Path",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.ShelfManagement.Path")));
            results.add(new TermDescriptor("Shelved By",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.ShelfManagement.ShelvedBy")));
            results.add(new TermDescriptor("Expires",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.ShelfManagement.Expiration")));

            // The shelving times dataset supplies the unit names to list, with one term per
            // distinct unit.
            Dataset shelvingTimes = alarmStatusTable.getShelvingTimes();
            // Tracks the units already listed, so rows that repeat a unit add only one term
            // between them.
            Set<String> timeSet = new HashSet<String>();
            for (int r = 0; r < shelvingTimes.getRowCount(); r++) {
                try {
                    Object timeUnit = shelvingTimes.getValueAt(r, "unit");
                    // Null or non-string cells in the unit column are skipped.
                    if (timeUnit instanceof String) {
                        String timeUnitName = timeUnit.toString();
                        // add returns false for a repeat, so "minute" on three rows yields one
                        // "minutes" term. The plural is made by appending s and is used as both
                        // key and text.
                        if (timeSet.add(timeUnitName)) {
                            results.add(new TermDescriptor(timeUnitName + "s", timeUnitName + "s"));
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    LoggerEx log = LogUtil.getLogger(this.getClass().getSimpleName());
                    log.info("No column named \"unit\" found in Alarm Status Table shelving times dataset.");
                }
            }

            // Duration pattern strings, from days-hours-minutes-seconds down to milliseconds.
            results.add(new TermDescriptor("Formatted dhms",
                    BundleUtil.get().getStringLenient("duration.day_hr_min_sec")));
            results.add(new TermDescriptor("Formatted hms",
                    BundleUtil.get().getStringLenient("duration.hr_min_sec")));
            results.add(new TermDescriptor("Formatted ms",
                    BundleUtil.get().getStringLenient("duration.min_sec")));
            results.add(new TermDescriptor("Formatted s",
                    BundleUtil.get().getStringLenient("duration.sec")));
            results.add(new TermDescriptor("Formatted millis",
                    BundleUtil.get().getStringLenient("duration.millis")));

            results.add(new TermDescriptor("Now",
                    BundleUtil.get().getStringLenient("words.now")));

            results.add(new TermDescriptor("Trend Title",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.TrendChart.Title")));
            results.add(new TermDescriptor("No History",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.Charts.NoHistory")));
            results.add(new TermDescriptor("Active Tooltip",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.Charts.ActiveTooltip")));
            results.add(new TermDescriptor("Clear Tooltip",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.Charts.ClearTooltip")));
            results.add(new TermDescriptor("Loading",
                    BundleUtil.get().getStringLenient("words.loading")));

            results.add(new TermDescriptor("View Tooltip",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.View.Tooltip")));
            results.add(new TermDescriptor("Trends Tooltip",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.Charts.Tooltip")));
            results.add(new TermDescriptor("Manage Tooltip",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.ManageShelf.Tooltip")));

            results.add(new TermDescriptor("Details Tab",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.Details.Tab")));
            results.add(new TermDescriptor("Notes Tab",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.Notes.Tab")));

            results.add(new TermDescriptor("min abbreviation",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.Range.min")));
            results.add(new TermDescriptor("hour abbreviation",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.Range.hour")));

            results.add(new TermDescriptor("Collapse",
                    BundleUtil.get().getStringLenient("words.collapse")));

            results.add(new TermDescriptor("Config Properties",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.StandardCategory")));
            results.add(new TermDescriptor("On Active",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.ActiveDataCategory")));
            results.add(new TermDescriptor("On Clear",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.ClearDataCategory")));
            results.add(new TermDescriptor("On Ack",
                    BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.AckDataCategory")));

            // Each priority and state uses its toString as both key and text, and they are added
            // in the order values() returns them.
            for (AlarmPriority alarmPriority : AlarmPriority.values()) {
                results.add(new TermDescriptor(alarmPriority.toString(), alarmPriority.toString()));
            }

            for (AlarmState alarmState : AlarmState.values()) {
                results.add(new TermDescriptor(alarmState.toString(), alarmState.toString()));
            }

            results.add(new TermDescriptor("True", BundleUtil.get().getStringLenient("words.true")));
            results.add(new TermDescriptor("False", BundleUtil.get().getStringLenient("words.false")));

            // The TreeSet sorts the display names and drops duplicates shared across the four
            // property groups.
            Set<String> alarmNames = new TreeSet<String>();
            // The four groups are joined into one list only so they can be walked in a single
            // loop.
            List<AlarmProperty<?>> alarmProperties = new LinkedList<AlarmProperty<?>>();

            alarmProperties.addAll(CommonAlarmProperties.BASIC_BINDABLE_PROPS);
            alarmProperties.addAll(CommonAlarmProperties.CONFIG_PROPS);
            alarmProperties.addAll(CommonAlarmProperties.INFO_PROPERTIES);
            alarmProperties.addAll(CommonAlarmProperties.OTHER_PROPERTIES);

            for (AlarmProperty alarmProperty : alarmProperties) {
                // Uses the default value of the localizable display name; blank names are skipped
                // below.
                String alarmName = alarmProperty.getDisplayName().getDefaultVal();

                if (StringUtils.isNotBlank(alarmName)) {
                    alarmNames.add(alarmName);
                }
            }

            // Names are added in the TreeSet's sorted order.
            for (String alarmName : alarmNames) {
                results.add(new TermDescriptor(alarmName, alarmName));
            }

            // These column menu terms use literal text rather than bundle lookups; the "More" key
            // has no trailing dots, while its text does.
            results.add(new TermDescriptor("Auto Resize This Column", "Auto Resize This Column"));
            results.add(new TermDescriptor("Auto Resize All Columns", "Auto Resize All Columns"));
            results.add(new TermDescriptor("Hide This Column", "Hide This Column"));
            results.add(new TermDescriptor("Reset to Default", "Reset to Default"));
            results.add(new TermDescriptor("More", "More..."));

            // Labels for the active duration column, one per unit from seconds up to days.
            results.add(new TermDescriptor("Active Duration seconds",
                    BundleUtil.get().getStringLenient("AbstractAlarmTable.activeDuration.second")));
            results.add(new TermDescriptor("Active Duration minutes",
                    BundleUtil.get().getStringLenient("AbstractAlarmTable.activeDuration.minute")));
            results.add(new TermDescriptor("Active Duration hours",
                    BundleUtil.get().getStringLenient("AbstractAlarmTable.activeDuration.hour")));
            results.add(new TermDescriptor("Active Duration days",
                    BundleUtil.get().getStringLenient("AbstractAlarmTable.activeDuration.day")));

        }
    }

}
