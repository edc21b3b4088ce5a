/*
 * Declares the Designer-visible properties of the FPMIApp application object and its descriptor
 * name. Unlike the component bean infos, initProperties does not call the base initProperties and
 * registers only the properties listed here. initDesc sets both the name and the display name to
 * FPMI Application.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.designer.property.editors.TimeZoneEditor;
import com.garvozo.vision.api.designer.beans.DefaultBeanInfo;

import java.beans.IntrospectionException;

public class FPMIAppBeanInfo extends DefaultBeanInfo {

    public FPMIAppBeanInfo() {
        super(FPMIApp.class);
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        addProp("background", "Desktop Color", "Sets the color of the desktop", "Appearance");

        // The only property here given an explicit editor class, TimeZoneEditor, passed after the
        // numeric argument 16.
        addProp("defaultTimeZone", "Time Zone", "The time zone to use for this project.", "Behavior", 16, TimeZoneEditor.class);

        addProp("sqltagPollRate", "Tag Poll Rate", "The delay (in milliseconds) between Tag poll messages.", "Behavior", 4);

        addProp("threadCount", "Fetch-Thread Count", "The number of threads that run in the background to get SQL. Only takes effect on restart of application.", "Behavior", 4);
        addProp("updateThreadCount", "Update-Thread Count", "The number of threads that run in the background to send update queries. Only takes effect on restart of application.", "Behavior", 4);

        // windowController has no category, only the numeric argument 8, the same form
        // dynamicProps uses in the schedule bean info.
        addProp("windowController", "Window Controller", "DON'T TOUCH.", 8);

        addProp("menuFont", "Menu Font", "The font for the runtime menu.", "Runtime");
        addProp("hideWindowsMenu", "Hide Windows Menu?", "If true, the Windows menu will be hidden at runtime.", "Runtime");

        // updateBase passes no numeric argument, while the three Behavior properties registered
        // before it pass 4.
        addProp("updateBase", "Update Rate Base (ms)", "The base rate for polling SQL queries which are set to relative rate.", "Behavior");

        addProp("minSize", "Minimum Size", "The minimum size that the application will become. If the enclosing area is smaller than this size, the application will scroll", "Layout");
    }

    @Override
    protected void initDesc() {
        getBeanDescriptor().setName("FPMI Application");
        getBeanDescriptor().setDisplayName("FPMI Application");
    }
}
