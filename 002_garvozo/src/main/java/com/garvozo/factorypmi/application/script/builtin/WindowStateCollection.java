/*
 * Captures a snapshot of every desktop's open windows so the same window layout can be rebuilt
 * later. The constructor builds one DesktopState per desktop. Each DesktopState records the
 * selected window's path, the distinct window paths, and one WindowState per open window instance.
 * Each WindowState holds the window's bounds, its maximized flag and a CloneInitializer. A
 * CloneInitializer copies the root container's dynamic property values and the dock, maximize,
 * close and resize settings, and its initialize method applies them to a new window.
 */
package com.garvozo.factorypmi.application.script.builtin;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.VisionDesktop;
import com.garvozo.factorypmi.application.WindowInitializer;
import com.garvozo.factorypmi.application.binding.PropertyAdapter;
import com.garvozo.factorypmi.application.binding.UDTProperty;
import com.garvozo.factorypmi.application.components.BasicContainer;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WindowStateCollection implements Serializable {
    Map<String, WindowStateCollection.DesktopState> desktops = new HashMap<>();

    public WindowStateCollection(FPMIApp app) {
        // Entries are keyed by desktop handle, so a later desktop with the same handle replaces
        // the earlier entry.
        for(VisionDesktop desktop: app.getDesktops().getAllDesktops())
            desktops.put(desktop.getHandle(), new DesktopState(desktop));
    }




    public static class DesktopState implements Serializable {
        /**
         * An ArrayListMultimap keeps every instance under its path in opened order, so two open
         * copies of one window both keep their own state.
         */
        Multimap<String, WindowState> states;
        List<String> windowPaths;
        /**
         * This stays null when the desktop has no selected frame.
         */
        String selectedWindow = null;

        DesktopState(VisionDesktop desktop){
            FPMIWindow frame = (FPMIWindow)desktop.getSelectedFrame();
            if(frame != null){
                selectedWindow = getPath(desktop, frame);
            }

            List<FPMIWindow> windows = desktop.getOpenedWindows();
            states = ArrayListMultimap.create();
            windowPaths = new ArrayList<>();
            for(FPMIWindow win: windows) {
                states.put(getPath(desktop, win), new WindowState(win));
                //add each path at the front so the stored order is the reverse of the opened order

                String windowPath = getPath(desktop, win);
                // Example: windows opened as A, B, A give states A:[a1, a2] and B:[b]. The paths
                // become [A], then [B, A], and the second A is skipped.
                if (!windowPaths.contains(windowPath)) {
                    windowPaths.add(0, getPath(desktop, win));
                }
            }
        }

        private String getPath(VisionDesktop desktop, FPMIWindow window) {
            return desktop.getPath(window);
        }

    }

    public static class WindowState implements Serializable {
        Rectangle bounds;
        Rectangle normalBounds;
        CloneInitializer initializer;
        boolean wasMax;
        /**
         * All values are read once, when the state is built, so later changes to the window are
         * not reflected.
         */
        WindowState(FPMIWindow window){
            bounds = window.getBounds();
            normalBounds = window.getNormalBounds();
            wasMax = window.isMaximum();
            initializer = new CloneInitializer(window);
        }
    }
    public static class CloneInitializer implements WindowInitializer, Serializable {
        int dockPosition;
        boolean maximizable;
        boolean closable;
        boolean resizable;
        Map<String, Object> rootContainerParams = new HashMap<String, Object>();

        public CloneInitializer(FPMIWindow oldWin) {
            BasicContainer oldRP = oldWin.getRootContainer();
            // A root container with no dynamic properties contributes no parameters, and only the
            // flags are restored.
            if (oldRP.getDynamicProps() != null) {
                for (String propName : oldRP.getDynamicProps().keySet()) {
                    // This stores each dynamic property's current value under its name, for replay
                    // by initialize.
                    rootContainerParams.put(propName, oldRP.getPropertyValue(propName));
                }
            }
            dockPosition = oldWin.getDockPosition();
            maximizable = oldWin.isMaximizable();
            closable = oldWin.isClosable();
            resizable = oldWin.isResizable();
        }

        public void initialize(FPMIWindow window) {
            BasicContainer newRP = window.getRootContainer();
            for (Map.Entry<String, Object> param : rootContainerParams.entrySet()) {
                // Each property is tried on its own, and any exception is ignored. One failing
                // property therefore skips only itself, and the window flags below are still
                // applied.
                try {
                    String propertyName = param.getKey();
                    Object value = param.getValue();
                    PropertyAdapter pa = window.getInteractionController().getPropertyAdapter(newRP, propertyName);
                    // If there is no property adapter and the value is a UDT, the binding setup is
                    // queued on the AWT event queue. The value is then not set directly.
                    if (pa == null && value instanceof UDTProperty) {
                        UDTProperty udt = (UDTProperty)value;
                        EventQueue.invokeLater(new UDTProperty.SetupDirectBinding(udt, newRP, propertyName));
                        continue;
                    }

                    newRP.setPropertyValue(propertyName, value);
                    } catch (Exception ignored) {
                }
            }
            // The window flags are set after all root container properties have been handled.
            window.setDockPosition(dockPosition);
            window.setMaximizable(maximizable);
            window.setClosable(closable);
            window.setResizable(resizable);

        }
    }
}
