/*
 * Describes the equipment schedule component to the Designer: which bean properties its property
 * editor shows and under which categories, the event set and script extension functions it offers,
 * its descriptor values and its icons. The overridden init hooks of CommonBeanInfo do the work.
 * initProperties edits the inherited property list. initEventSets adds its own set before the
 * inherited ones. initDesc fills the bean descriptor, including a link to the term finder class
 * defined alongside it and the list of extension functions. Tag dropping is turned off by an empty
 * override.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.components.EquipmentScheduleView;
import com.garvozo.factorypmi.application.components.event.ScheduleDropListener;
import com.garvozo.factorypmi.designer.property.customizers.DynamicPropertyProviderCustomizer;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.CommonBeanInfo;
import com.garvozo.vision.api.designer.beans.ExtensionFunctionDescriptor;
import com.garvozo.vision.api.designer.beans.OpenBindingHandler;
import com.garvozo.vision.api.designer.beans.VisionBeanDescriptor;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.List;

/**
 * A bean info class for defining {@link EquipmentScheduleView}'s properties
 */
public class EquipmentScheduleViewBeanInfo extends CommonBeanInfo {

    /**
     * Binds this bean info to EquipmentScheduleView and also hands the base class the value
     * descriptor from DynamicPropertyProviderCustomizer.
     */
    public EquipmentScheduleViewBeanInfo() {
        super(EquipmentScheduleView.class, DynamicPropertyProviderCustomizer.VALUE_DESCRIPTOR);
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        // Runs the inherited property setup first, so the removals and additions below adjust the
        // list it produced; moving them above this call would change that order.
        super.initProperties();

        // Drops five standard properties from the inherited list so they are not offered for this
        // component; its colors and fonts are exposed through the Appearance properties added
        // further down instead.
        removeProp("foreground");
        removeProp("background");
        removeProp("font");
        removeProp("opaque");
        removeProp("toolTipText");

        // The first string is the JavaBeans property name and must match the component's
        // accessors, as items maps to the getItems call used by the term finder. The six Data
        // inputs all pass the same trailing value, 17, while selectedEvent passes 1.
        addProp("items", "Items", "The cells, or equipment items, to have their schedules displayed.", "Data", 17);
        addProp("scheduledEvents", "Scheduled Events", "The scheduled events for all configured items", "Data", 17);
        addProp("downtimeEvents", "Downtime Events", "Downtime events correlated to a specific item", "Data", 17);
        addProp("breakEvents", "Break Events", "Scheduled breaks, which will appear as downtime for all items.", "Data", 17);
        addProp("startDate", "Start Date", "The beginning of the time range to display.", "Data", 17);
        addProp("endDate", "End Date", "The end of the time range to display.", "Data", 17);
        // The two Behavior toggles and all Appearance properties use the overload without a
        // trailing numeric argument.
        addProp("dragEnabled", "Drag Enabled", "Controls whether or not scheduled events can be dragged for rescheduling.", "Behavior");
        addProp("resizeEnabled", "Resize Enabled", "Controls whether or not scheduled events resized for duration changes.", "Behavior");
        addProp("selectedEvent", "Selected Event ID", "The ID of the selected event.", "Data", 1);

        //Appearance
        addProp("eventBorder", "Event Border", "The normal border for a scheduled event", "Appearance");
        addProp("selectedEventBorder", "Selected Event Border", "The border for a selected scheduled event", "Appearance");
        addProp("lineHeight", "Row Height", "The height of each event's schedule row", "Appearance");
        addProp("scheduledEventMargin", "Event Margin", "The margin to leave visible above and below a scheduled event.", "Appearance");
        addProp("scheduleBackground", "Schedule Background", "The background color of the schedule area", "Appearance");
        addProp("nowColor", "Current Time Color", "The color of the current time indicator", "Appearance");
        addProp("lineColor", "Line Color", "The color of separating lines in the schedule.", "Appearance");
        addProp("headerFont", "Header Font", "The font of the text in the header timeline.", "Appearance");
        addProp("headerTextColor", "Header Text Color", "The color of the text in the header timeline.", "Appearance");
        addProp("headerBackground", "Header Background", "The color of the background for the header timeline.", "Appearance");
        addProp("progressBackground", "Progress Bar Background", "The background color for the event progress bars", "Appearance");
        addProp("progressFill", "Progress Bar Fill", "The color for 'done' portion the event progress bars", "Appearance");
        addProp("progressBorder", "Progress Bar Border", "The border color for the event progress bars", "Appearance");
        addProp("itemFont", "Header Item Font", "The font to use for the header items' labels.", "Appearance");
        addProp("eventFont", "Event Font", "The font to use for the event labels.", "Appearance");

        // dynamicProps has an empty description and no category, only the numeric argument 8,
        // unlike every other property here.
        addProp("dynamicProps", "Dynamic Properties", "", 8);
    }

    @Override
    protected void initEventSets() throws IntrospectionException {
        // Registers the scheduleDrop set, whose only listed listener method is
        // scheduledEventDropped, then lets the base class add its inherited sets.
        addEventSet(EquipmentScheduleView.class, "scheduleDrop", ScheduleDropListener.class, "scheduledEventDropped");

        super.initEventSets();
    }

    @Override
    protected void initDesc() {
        VisionBeanDescriptor descriptor = getBeanDescriptor();

        descriptor.setDisplayName("Equipment Schedule");
        descriptor.setName("Equipment Schedule");
        descriptor.setShortDescription("A schedule chart that display equipment status, schedule, downtime and more.");
        // Points the descriptor at EquipmentScheduleViewTermFinder, which contributes each
        // non-blank label in the items dataset as a searchable term.
        descriptor.setValue("term-finder-class", EquipmentScheduleViewTermFinder.class);

        // The OpenBindingHandler is keyed on the string items, which must match the property name
        // registered in initProperties.
        getBeanDescriptor().setValue("dbl-click-handler", new OpenBindingHandler("items"));

        // Each function is built the same way: newFunction, a Void return, a description, its
        // arguments in the order the script receives them and a default body. The whole list is
        // stored under one descriptor key at the end.
        List<ExtensionFunctionDescriptor> extensionFunctionList = new ArrayList<ExtensionFunctionDescriptor>();

        // Every line of every default body starts with #, so a new handler does nothing until the
        // user writes code into it.
        extensionFunctionList.add(ExtensionFunctionDescriptor.newFunction("onBackgroundDragged")
                .returns(Void.class)
                .description("Called when the user drags a segment on the schedule background")
                .arg("itemId", "The ID of the equipment item of the row where the user dragged.")
                .arg("startDate", "The datetime corresponding to where the user started dragging.")
                .arg("endDate", "The datetime corresponding to where the user ended dragging.")
                .arg("event", "The mouse event.")
                .defaultImpl("# Put your code here:\n")
                .build());

        extensionFunctionList.add(ExtensionFunctionDescriptor.newFunction("onEventClicked")
                .returns(Void.class)
                .description("Called when the user clicks on a scheduled event. Use event.clickCount to detect double clicks.")
                .arg("itemId", "The ID of the equipment item of the event that was clicked on")
                .arg("eventId", "The ID of the event that was clicked on")
                .arg("event", "The mouse event.")
                .defaultImpl("# Put your code here:\n")
                .build());

        // Unlike the click handlers, this one gets no mouse event argument; it receives the event
        // ID, both item IDs and the old and new start and end dates.
        extensionFunctionList.add(ExtensionFunctionDescriptor.newFunction("onEventDropped")
                .returns(Void.class)
                .description("Called when the user drags and drops a scheduled event. It is up to this script to actually alter the underlying data to reflect the schedule change.")
                .arg("eventId", "The ID of the scheduled event that was moved")
                .arg("oldItemId", "The ID of the item this event was originally correlated against")
                .arg("newItemId", "The ID of the item whose schedule the event was dropped on")
                .arg("oldStartDate", "The original starting datetime of the event")
                .arg("oldEndDate", "The original ending datetime of the event")
                .arg("newStartDate", "The new starting datetime of the event")
                .arg("newEndDate", "The new ending datetime of the event")
                .defaultImpl("# Put your code here:\n")
                .build());

        // The example body refers to the arguments eventId and event by name, so renaming either
        // argument would leave the example using names the script no longer receives.
        extensionFunctionList.add(ExtensionFunctionDescriptor.newFunction("onEventPopupTrigger")
                .returns(Void.class)
                .description("Called when the user right-clicks on a scheduled event. This would be the appropriate time to create and display a popup menu.")
                .arg("itemId", "The ID of the equipment item of the event that was right-clicked on")
                .arg("eventId", "The ID of the event that was right-clicked on")
                .arg("event", "The mouse event that caused the popup trigger")
                .defaultImpl("# Example for displaying a popup menu:\n" +
                		"#\tdef showEventInfo(evt):\n" +
                		"#\t\tsystem.gui.messageBox('You clicked on event %s' % eventId)\n" +
                		"#\tmenu = system.gui.createPopupMenu({'Event Info':showEventInfo})\n" +
                		"#\tmenu.show(event)")
                .build());

        // Resizing keeps the event on one item, so only a single itemId is passed, alongside both
        // pairs of dates.
        extensionFunctionList.add(ExtensionFunctionDescriptor.newFunction("onEventResized")
                .returns(Void.class)
                .description("Called when the user drags the edge of an event to resize its time span. It is up to this script to actually alter the underlying data to reflect the schedule change.")
                .arg("eventId", "The ID of the scheduled event that was resized")
                .arg("itemId", "The ID of the item this event is correlated against")
                .arg("oldStartDate", "The original starting datetime of the event")
                .arg("oldEndDate", "The original ending datetime of the event")
                .arg("newStartDate", "The new starting datetime of the event")
                .arg("newEndDate", "The new ending datetime of the event")
                .defaultImpl("# Put your code here:\n")
                .build());

        // The example uses itemId and event, so those argument names must stay in step with it, as
        // in onEventPopupTrigger.
        extensionFunctionList.add(ExtensionFunctionDescriptor.newFunction("onPopupTrigger")
                .returns(Void.class)
                .description("Called when the user right-clicks outside of an event. This would be the appropriate time to create and display a popup menu.")
                .arg("itemId", "The item id of the equipment line that was clicked on (if any).")
                .arg("event", "The mouse event that caused the popup trigger")
                .defaultImpl("# Example for displaying a popup menu:\n" +
                		"#\tdef showInfo(evt):\n" +
                		"#\t\tsystem.gui.messageBox('You clicked on item %s' % itemId)\n" +
                		"#\tmenu = system.gui.createPopupMenu({'Item Info':showInfo})\n" +
                		"#\tmenu.show(event)")
                .build());

        // Stores all six functions on the descriptor under the vision-extension-functions key.
        descriptor.setValue("vision-extension-functions", extensionFunctionList);
    }

    @Override
    protected void installTagDropHandler() {
        //don't do the normal installation
    }

    @Override
    public Image getIcon(int kind) {
        // Color and mono requests of one size share the same PNG, looked up through
        // IconUtil.getRootIcon with this class and a components/ path; any other kind yields null.
        switch (kind) {
            case ICON_COLOR_16:
            case ICON_MONO_16:
                return IconUtil.getRootIcon(getClass(), "components/EquipmentScheduleView16.png").getImage();
            case ICON_COLOR_32:
            case ICON_MONO_32:
                return IconUtil.getRootIcon(getClass(), "components/EquipmentScheduleView32.png").getImage();
            default:
                return null;
        }
    }
}
