/*
 * Describes Vision windows (FPMIWindow) to the Designer: the property sheet, the bean descriptor
 * with its display name and a security restriction, the event sets that scripts can handle, and
 * the window icon. initDesc and initProperties fill the descriptor and the property list.
 * initEventSets registers three event sets without calling the base implementation. getIcon serves
 * the shared window icon by size.
 */
package com.garvozo.factorypmi.designer.beaninfo;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.components.event.VisionWindowListener;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.DefaultBeanInfo;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameListener;

public class FPMIWindowBeanInfo extends DefaultBeanInfo {

    public FPMIWindowBeanInfo() {
        super(FPMIWindow.class);
    }

    @Override
    protected void initDesc() {
        getBeanDescriptor().setDisplayName("Window");

        // security-restrictions holds a one-element list containing a new
        // FPMIWindow.DoNotOpenWindow. Arrays.asList returns a fixed-size list backed by the array,
        // so nothing can be added to it later.
        getBeanDescriptor().setValue("security-restrictions", Arrays.asList(
                new FPMIWindow.DoNotOpenWindow[]{new FPMIWindow.DoNotOpenWindow()}));
    }

    @Override
    protected void initProperties() throws IntrospectionException {
        addProp("name", "Name", "The name of this window", "Common", 1048616);
        addProp("title", "Title", "The title to be displayed in this window's titlebar.", "Appearance", 16);

        // Values and labels are paired by position, so both arrays must stay the same length and
        // aligned: 0 shows as Floating, 3 as West, 4 as South, 2 as East and 1 as North, listed in
        // that order rather than by value.
        addEnumProp("dockPosition", "Dock Position", "Determines the position this window is docked to, or if it is floating.",
                "Layout",
                new int[]{0, 3, 4, 2, 1},
                new String[]{"Floating", "West", "South", "East", "North"},
                16);
        addProp("closable", "Closable", "Determines whether or not to draw the close (X) button in the upper right corner.", "Behavior");
        addProp("maximizable", "Maximizable", "Determines whether or not to draw the maximize button in the upper right corner.", "Behavior");
        addProp("resizable", "Resizeable", "Determines whether or not to let the user resize the window.", "Behavior");
        addProp("startMaximized", "Start Maximized", "Determines whether or not this window is maximized when it is opened", "Behavior", 16);

        addProp("startingLocation", "Location", "The starting position of the window, if opened in floating mode.", "Layout", 16);
        addProp("size", "Size", "The dimensions of the window. Docked and maximized windows may not actually be this size in the client.", "Layout", 16);
        addProp("minimumSize", "Minimum Size", "The minimum size that this window will allow itself to be resized to.", "Layout", 4);
        addProp("maximumSize", "Maximum Size", "The maximum size that this window will allow itself to be resized to.", "Layout", 4);

        addProp("layer", "Layer", "Sets the layer that this window is in. Default layer is 0, which is the bottom layer. " +
                "Windows in higher layers will always be shown on top of windows in layers beneath them.",
                "Layout");
        addProp("dockIndex", "Dock Index", "The dock index determines the order of windows docked to the same side.", "Layout", 4);

        // cachePolicy maps 0, 1 and 2 to Auto, Never and Always. The two display policies below
        // use the same 0 to 2 range, labeled Always, Never and When Not Maximized.
        addEnumProp("cachePolicy", "Cache Policy", "Determines how this window is cached in the runtime. See manual for important warnings.",
                "Behavior",
                new int[]{0, 1, 2},
                new String[]{"Auto", "Never", "Always"},
                4);

        addEnumProp("borderDisplayPolicy", "Border Display Policy", "Determines if window's border is shown in various window states.",
                "Appearance",
                new int[]{0, 1, 2},
                new String[]{"Always", "Never", "When Not Maximized"},
                16);
        addEnumProp("titlebarDisplayPolicy", "Titlebar Display Policy", "Determines if window's titlebar is shown in various window states.",
                "Appearance",
                new int[]{0, 1, 2},
                new String[]{"Always", "Never", "When Not Maximized"},
                16);
        addProp("titlebarHeight", "Titlebar Height", "The height of the window's titlebar.", "Appearance");
        addProp("titlebarFont", "Titlebar Font", "The font of the window title in the titlebar.", "Appearance");

        // Both of these properties have empty descriptions, no category and the value 8, the same
        // argument form dynamicProps uses in the schedule bean info.
        addProp("interactionController", "Interaction Controller", "", 8);
        addProp("contentPane", "Root Container", "", 8);
    }

    @Override
    protected void initEventSets() throws IntrospectionException {
        // super.initEventSets is not called, so the window offers only these three sets: Vision
        // open and close, five frame events and propertyChange.
        addEventSet(FPMIWindow.class, "visionWindow", VisionWindowListener.class, new String[]{"visionWindowOpened", "visionWindowClosed"});

        // Of InternalFrameListener's seven methods, five are listed here; internalFrameIconified
        // and internalFrameDeiconified are not included.
        addEventSet(JInternalFrame.class,
                    "internalFrame", InternalFrameListener.class,
                    new String[]{
                           "internalFrameActivated",
                           "internalFrameClosed",
                           "internalFrameClosing",
                           "internalFrameDeactivated",
                           "internalFrameOpened"
                   });

        addEventSet(JComponent.class, "propertyChange", PropertyChangeListener.class, "propertyChange");
    }

    @Override
    public Image getIcon(int kind) {
        // This icon comes from IconUtil.getIcon by the name window at size S_16 or S_32, not from
        // a class-relative resource. Color and mono requests share it, and other kinds get null.
        switch (kind) {
            case ICON_COLOR_16:
            case ICON_MONO_16:
                return IconUtil.getIcon("window", IconUtil.S_16).getImage();
            case ICON_COLOR_32:
            case ICON_MONO_32:
                return IconUtil.getIcon("window", IconUtil.S_32).getImage();
            default:
                return null;
        }
    }
}
