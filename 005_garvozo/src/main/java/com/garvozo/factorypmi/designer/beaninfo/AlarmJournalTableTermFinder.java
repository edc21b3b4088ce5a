/*
 * Supplies the translatable text terms used by an AlarmJournalTable, on top of the property terms
 * found by the superclass. For such a component it appends fixed labels, bundle-resolved strings,
 * each alarm priority name, and the sorted, de-duplicated display names of the common alarm
 * properties. Each term is a TermDescriptor pair of a key and its text. Components of any other
 * type get only the superclass terms.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.AlarmJournalTable;
import com.garvozo.factorypmi.designer.i18n.search.ComponentPropertyTermFinder;
import com.garvozo.factorypmi.designer.i18n.search.TermDescriptor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

public class AlarmJournalTableTermFinder extends ComponentPropertyTermFinder {

    /**
     * Appends to the caller's list and does not clear it; terms are added in a fixed order after
     * those from super.
     */
    @Override
    public void getTermsFor(JComponent component, List<TermDescriptor> results) {
    	super.getTermsFor(component, results);
    	
    	// For any other component type, only the terms added by super are returned.
    	if(component instanceof AlarmJournalTable) {
    		BundleUtil bu = com.garvozo.ignition.common.BundleUtil.get();
            // This term is looked up with i18n, while the later bundle terms use getStringLenient.
            results.add(new TermDescriptor("Event Count Format", bu.i18n("fpmi.Components.AlarmStatusTable.EventCountFormat")));
            results.add(new TermDescriptor("View Tooltip", BundleUtil.get().getStringLenient("fpmi.Components.AlarmStatusTable.View.Tooltip")));
            results.add(new TermDescriptor("Focus Tooltip", BundleUtil.get().getStringLenient("fpmi.Components.AlarmJournalTable.Focus.Tooltip")));
            results.add(new TermDescriptor("Target Alarm Source", "Target Alarm Source"));
            results.add(new TermDescriptor("Target Event Id", "Target Event Id"));
            
        	results.add(new TermDescriptor("Filter Tooltip", BundleUtil.get().getStringLenient("fpmi.Components.AlarmJournalTable.Filter.Tooltip")));
        	
            results.add(new TermDescriptor("Loading...", BundleUtil.get().getStringLenient("words.loading")));
        	results.add(new TermDescriptor("Filter", BundleUtil.get().getStringLenient("fpmi.Components.AlarmJournalTable.Filter.TabTitle")));
            results.add(new TermDescriptor("clear", BundleUtil.get().getStringLenient("words.clear")));
            
            // One term per AlarmPriority constant, using its toString value as both key and text.
            for (AlarmPriority alarmPriority : AlarmPriority.values()){
            	results.add(new TermDescriptor(alarmPriority.toString(), alarmPriority.toString()));
            }
            results.add(new TermDescriptor("Active", "Active"));
            results.add(new TermDescriptor("Clear", "Clear"));
            results.add(new TermDescriptor("Ack", "Ack"));
            
        	results.add(new TermDescriptor("True", BundleUtil.get().getStringLenient("words.true")));
            // Lowercase true and false are added alongside the translated capitalized forms, with
            // their literal text.
            results.add(new TermDescriptor("true", "true"));
        	results.add(new TermDescriptor("False", BundleUtil.get().getStringLenient("words.false")));
            results.add(new TermDescriptor("false", "false"));
        	
        	results.add(new TermDescriptor("Search", BundleUtil.get().getStringLenient("words.search")));
            results.add(new TermDescriptor("Priority", BundleUtil.get().getStringLenient("fpmi.Components.AlarmJournalTable.Priority")));
            results.add(new TermDescriptor("to", BundleUtil.get().getStringLenient("fpmi.Components.AlarmJournalTable.PriorityTo")));
        	results.add(new TermDescriptor("System Events", BundleUtil.get().getStringLenient("fpmi.Components.AlarmJournalTable.SystemEvents")));
            results.add(new TermDescriptor("Active Events", BundleUtil.get().getStringLenient("fpmi.Components.AlarmJournalTable.ActiveEvents")));
            results.add(new TermDescriptor("Cleared Events", BundleUtil.get().getStringLenient("fpmi.Components.AlarmJournalTable.ClearedEvents")));
            results.add(new TermDescriptor("Acked Events", BundleUtil.get().getStringLenient("fpmi.Components.AlarmJournalTable.AckedEvents")));

            // The TreeSet drops duplicate display names and sorts them, so two properties whose
            // default names are equal yield a single term, and terms come out in alphabetical
            // order.
            Set<String> alarmNames = new TreeSet<>();
            // Collects the four common property groups in order; overlap between groups is removed
            // later by the TreeSet.
            List<AlarmProperty<?>> alarmProperties = new LinkedList<>();
            alarmProperties.addAll(CommonAlarmProperties.BASIC_BINDABLE_PROPS);
            alarmProperties.addAll(CommonAlarmProperties.CONFIG_PROPS);
            alarmProperties.addAll(CommonAlarmProperties.INFO_PROPERTIES);
            alarmProperties.addAll(CommonAlarmProperties.OTHER_PROPERTIES);
            for (AlarmProperty alarmProperty : alarmProperties){
                String alarmName = alarmProperty.getDisplayName().getDefaultVal();
                // Properties whose default display name is null, empty or whitespace add no term.
                if (StringUtils.isNotBlank(alarmName)){
                    alarmNames.add(alarmName);
                }
            }
            for (String alarmName : alarmNames){
                results.add(new TermDescriptor(alarmName, alarmName));
            }
            
        	// Fixed column-menu labels, each with identical key and text.
        	results.add(new TermDescriptor("Auto Resize This Column", "Auto Resize This Column"));
        	results.add(new TermDescriptor("Auto Resize All Columns", "Auto Resize All Columns"));
        	results.add(new TermDescriptor("Hide This Column", "Hide This Column"));
        	results.add(new TermDescriptor("Reset to Default", "Reset to Default"));
        	// The key "More" maps to the text "More...", with the ellipsis only in the text.
        	results.add(new TermDescriptor("More", "More..."));
    	}
    }

}
