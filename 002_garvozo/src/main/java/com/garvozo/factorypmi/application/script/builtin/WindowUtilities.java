package com.garvozo.factorypmi.application.script.builtin;

import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.VisionDesktop;
import com.garvozo.factorypmi.application.components.overlay.OverlayUtility;
import com.garvozo.factorypmi.application.components.template.VisionTemplate;
import com.garvozo.factorypmi.application.components.util.FPMILayout;
import com.garvozo.factorypmi.application.components.util.FPMI_LC;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.application.script.PyComponentWrapper;
import com.garvozo.factorypmi.application.script.PyEventObjectWrapper;
import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.vision.api.client.components.model.ComponentLifecycle;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTargetAdapter;
import org.jdesktop.animation.timing.interpolation.Interpolator;
import org.jdesktop.animation.timing.interpolation.LinearInterpolator;
import org.jdesktop.animation.timing.interpolation.SplineInterpolator;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyInteger;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PySequence;
import org.python.core.PyTuple;

/**
 * Global library with many of the common functions used by Factory PMI scripts. Many of these functions can be used in
 * global, component OnClick or property binding scripts.
 * <p/>
 * Variables and methods available in this global library are seen under the <b>system.gui</b> path.
 */
@PythonBuiltinLib(mountPath = "system.gui", scope = "C")
public class WindowUtilities {
    /** Animate a component without acceleration. */
    public static final int ACCL_NONE = 0;

    /**
     * Animate a component with a constant spline interpolation.
     */
    public static final int ACCL_CONSTANT = 1;

    /** Animate a component quickly at first and then slowing down. */
    public static final int ACCL_FAST_TO_SLOW = 2;

    /** Animate a component slowly at first and then speeding up. */
    public static final int ACCL_SLOW_TO_FAST = 3;

    /** Animate a component with ease-in and ease-out. */
    public static final int ACCL_EASE = 4;

    /** Coordinates are specified in the actual on-screen coordinate space. */
    public static final int COORD_SCREEN = 0;

    /** Control and convert coordinates specified in Vision's original design-time space. */
    public static final int COORD_DESIGNER = 1;

    /* Default frames per second for animation. */
    private static final int FPS_60 = 60;

    static {
        BundleUtil.get().addBundle(
            WindowUtilities.class.getSimpleName(),
            WindowUtilities.class.getClassLoader(),
            WindowUtilities.class.getName().replace('.', '/'));
    }

    @NoHint
    public static WindowUtilities find(JComponent component) {
        // This returns null when the component is not inside a ComponentLifecycle ancestor.
        ComponentLifecycle cl = IgnitionSwingUtilities.getAncestorOfClass(ComponentLifecycle.class, component);
        if (cl != null) {
            return cl.getAppContext().getGuiUtil();
        } else {
            return null;
        }
    }

    private final FPMIApp app;

    public WindowUtilities(FPMIApp app) {
        this.app = app;
    }

    /*
     * Return WindowUtilities for current Desktop
     */
    @NoHint
    private WindowUtilities gui() {
        // This delegates to the GuiUtil of whichever desktop is current at call time, so dialogs
        // and window lookups follow the calling desktop.
        return app.getDesktops().getCurrentDesktop().getAdapterContext().getGuiUtil();
    }

    @NoHint
    public WindowUtilities desktop() {
        return desktop("primary");
    }

    @NoHint
    public WindowUtilities desktop(int screen) {
        return desktop(Integer.toString(screen));
    }

    /**
     * Get a GuiUtil class for a specified desktop. Once you have the GuiUtil, you can call all its functions. For
     * example, to create an error box on Desktop "game2" call: <code> guiUtil = system.gui.desktop("game2")
     * guilUtil.errorBox("test", "test") </code> Or even: <code>system.gui.desktop("game2").errorBox("test", "test")</code>
     */
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public WindowUtilities desktop(@ScriptArg("handle") String handle) {
        return app.getDesktops().getDesktop(handle).getAdapterContext().getGuiUtil();
    }

    @NoHint
    public static PopupContext createPopupContext() {
        return new PopupContext();
    }

    public static class PopupContext {

        boolean wasDoubleBufferingEnabled = false;

        private PopupContext() {
        }

        public void startPopup() {
            // Double buffering is only turned off for popups in fullscreen runtime, and the
            // earlier state is recorded so that endPopup re-enables it only if it had been on.
            if (FPMISystem.getMode() == FPMISystem.Mode.RUNTIME && FPMISystem.isFullscreen()) {
                RepaintManager rm = RepaintManager.currentManager(null);
                if (rm.isDoubleBufferingEnabled()) {
                    // This object holds state between startPopup and endPopup, so each popup needs
                    // its own PopupContext, with endPopup called after startPopup.
                    wasDoubleBufferingEnabled = true;
                    RepaintManager.currentManager(null).setDoubleBufferingEnabled(false);
                }
            }
        }

        public void endPopup() {
            if (FPMISystem.getMode() == FPMISystem.Mode.RUNTIME && FPMISystem.isFullscreen() &&
                wasDoubleBufferingEnabled) {
                RepaintManager.currentManager(null).setDoubleBufferingEnabled(true);
            }
        }
    }

    /**
     * The openDesktop function is used to launch a new secondary desktop, attached to any existing (local) device.
     */
    @KeywordArgs(
        names = {"screen", "handle", "title", "width", "height", "x", "y", "windows"},
        types = {Integer.class, String.class, String.class, Integer.class, Integer.class, Integer.class,
            Integer.class, PySequence.class})
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public JFrame openDesktop(PyObject[] values, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, WindowUtilities.class, "openDesktop");

        int screenIndex = args.getIntArg("screen", 0);
        GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        // Only the upper bound of the screen index is checked here.
        if (screenIndex >= screens.length) {
            throw Py.ValueError(String.format("No such screen: \"%d\"", screenIndex));
        }

        Rectangle location = null;
        Integer width = args.getIntArg("width");
        Integer height = args.getIntArg("height");
        // An explicit location is only applied when both width and height are given; x and y
        // default to 0.
        if (width != null && height != null) {
            int x = args.getIntArg("x", 0);
            int y = args.getIntArg("y", 0);
            location = new Rectangle(x, y, width, height);
        }

        // The handle defaults to the screen index as text, and the title defaults to the handle.
        String handle = args.getStringArg("handle", Integer.toString(screenIndex));
        String title = args.getStringArg("title", handle);

        Object windowsArg = args.getArg("windows");
        List<String> windowsToOpen = new ArrayList<>();
        // Only list-typed sequences are read; any other type for windows leaves the list empty.
        if (windowsArg instanceof List) {
            for (Object o : (List) windowsArg) {
                windowsToOpen.add(o.toString());
            }
        }

        try {
            return app.getSecondaryDesktops().open(handle, title, screenIndex, location, windowsToOpen);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }
    }

    /**
     * Returns the name of the consumer's current desktop Such as "game1, "game2", or "primary")
     */
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public String getCurrentDesktop() {
        return VisionDesktop.CURRENT_DESKTOP.get();
    }

    /**
     * Closes the secondary desktop with the given handle.
     */
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public void closeDesktop(@ScriptArg("handle") String handle) {
        try {
            app.getSecondaryDesktops().close(handle);
        } catch (Exception e) {
            throw Py.NameError(e.getMessage());
        }
    }

    /**
     * Returns a list of the Handles of Secondary Desktops that are currently open.
     */
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public PySequence getDesktopHandles() {
        return new PyList(app.getSecondaryDesktops().getSecondaryDesktopHandles());
    }

    @Deprecated
    @NoHint
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public static void moveComponent(@ScriptArg("component") JComponent comp,
                                     @ScriptArg("x") int x,
                                     @ScriptArg("y") int y) {
        JComponent parent = (JComponent) comp.getParent();
        if (parent != null && parent instanceof VisionContainer) {
            Rectangle2D existing = FPMILayout.getPreferredBounds(comp);
            FPMILayout.setPreferredBounds(comp, new Rectangle2D.Double(x, y, existing.getWidth(), existing.getHeight()));
            parent.revalidate();
        }
        else {
            throw new NullPointerException(TranslationUtils._t("WindowUtilities.Error.Component.Container"));
        }
    }

    @Deprecated
    @NoHint
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public static void resizeComponent(@ScriptArg("component") JComponent comp,
                                       @ScriptArg("width") int w,
                                       @ScriptArg("height") int h) {
        JComponent parent = (JComponent) comp.getParent();

        if (parent != null && parent instanceof VisionContainer) {
            // Zero sizes are replaced with 0.1, matching the transform end bounds, so a size is
            // never exactly zero.
            double newWidth = (w == 0) ? 0.1 : w;
            double newHeight = (h == 0) ? 0.1 : h;

            // if the component being resized is a container type, we need to scale it's child components as they are laid out absolutely
            if (comp instanceof VisionContainer) {
                LayoutHelper.scaleChildPreferredBounds(comp, newWidth, newHeight);
            }

            Rectangle2D existing = FPMILayout.getPreferredBounds(comp);
            FPMILayout.setPreferredBounds(comp, new Rectangle2D.Double(existing.getX(), existing.getY(),
                                                                     newWidth, newHeight));
            parent.revalidate();
        }
        else {
            throw new NullPointerException(TranslationUtils._t("WindowUtilities.Error.Component.Container"));
        }
    }


    @Deprecated
    @NoHint
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public static void reshapeComponent(@ScriptArg("component") JComponent comp,
                                        @ScriptArg("x") int x,
                                        @ScriptArg("y") int y,
                                        @ScriptArg("width") int w,
                                        @ScriptArg("height") int h) {
        JComponent parent = (JComponent) comp.getParent();

        if (parent != null && parent instanceof VisionContainer) {
            double newWidth = (w == 0) ? 0.1 : w;
            double newHeight = (h == 0) ? 0.1 : h;

            // if the component being resized is a container type, we need to scale it's child components as they are laid out absolutely
            if (comp instanceof VisionContainer) {
                LayoutHelper.scaleChildPreferredBounds(comp, newWidth, newHeight);
            }

            FPMILayout.setPreferredBounds(comp, new Rectangle2D.Double(x, y, newWidth, newHeight));
            parent.revalidate();
        }
        else {
            throw new NullPointerException(TranslationUtils._t("WindowUtilities.Error.Component.Container"));
        }
    }

    // transform params names
    private static final String NEW_X = "newX";
    private static final String NEW_Y = "newY";
    private static final String NEW_W = "newWidth";
    private static final String NEW_H = "newHeight";
    private static final String COORD_SPACE = "coordSpace";
    private static final String DURATION = "duration";
    private static final String CALLBACK = "callback";
    private static final String FRAMES_PER_SECOND = "framesPerSecond";
    private static final String ACCELERATION = "acceleration";
    private static final String COMPONENT = "component";

    /**
     * Transforms the passed component of this layout\window. Expects keywork arguments. See method signature for
     * acceptable parameters.
     */
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    @KeywordArgs(
            names = {COMPONENT, NEW_X, NEW_Y, NEW_W, NEW_H, DURATION, CALLBACK, FRAMES_PER_SECOND, ACCELERATION, COORD_SPACE},
            types = {JComponent.class, Integer.class, Integer.class, Integer.class, Integer.class, Integer.class,
                     PyObject.class, Integer.class, Integer.class, Integer.class})
    public PyObject transform(PyObject[] values, String[] keywords) {
        /* defaults transform coords in System.Screen coordinate space */
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, WindowUtilities.class, "transform");
        JComponent component = (JComponent) args.getArg(COMPONENT);
        if (component == null) {
            throw new RuntimeException(TranslationUtils._t("WindowUtilities.Error.Component.NotFound"));
        }
        JComponent parent = (JComponent) component.getParent();
        if (parent == null || !(parent instanceof VisionContainer)) {
            throw new RuntimeException(TranslationUtils._t("WindowUtilities.Error.Component.Container"));
        }

        // The coordinate space defaults to screen space when it is not given.
        int coordSpace = (Integer) args.getArg(COORD_SPACE, COORD_SCREEN);

        Integer newX = (Integer) args.getArg(NEW_X);
        Integer newY = (Integer) args.getArg(NEW_Y);
        Integer newWidth = (Integer) args.getArg(NEW_W);
        Integer newHeight = (Integer) args.getArg(NEW_H);

        Transformee transformee = Transformee.from(component, coordSpace, newX, newY, newWidth, newHeight);
        // enforce non-negative duration and at least one frame per second
        int duration = Math.max((Integer) args.getArg(DURATION, 0), 0);
        PyObject callback = (PyObject) args.getArg(CALLBACK);
        int framesPerSecond = Math.max((Integer) args.getArg(FRAMES_PER_SECOND, FPS_60), 1);
        int acclType = (Integer) args.getArg(ACCELERATION, ACCL_NONE);

        return Py.java2py(Transformer.transform(app.getAdapterContext().getScriptManager(), transformee, duration,
                                                callback, framesPerSecond, acclType, coordSpace));
    }

    /**
     * Open a color chooser where the user can select a color, using a default dialog title.
     */
    @NoHint
    public Color chooseColor(Color initial) {
        return chooseColor(initial, ClientLocalizationManager.get().getString("Choose Color"));
    }

    /**
     * Open a color chooser where the user can select a color.
     */
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public Color chooseColor(@ScriptArg("initialColor") Color initial,
                             @ScriptArg(value="dialogTitle", optional=true) String title) {
        return gui().chooseColor(initial, title);
    }

    /**
     * Get a color from a string: <code> greenColor = system.gui.color("15-161-89")</code> will return a
     * green color. You can also specify a color by supplying the predefined color names <br> <br> <code>
     * yellowColor = system.gui.color("yellow")</code>
     */
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public static Color color(@ScriptArg("color") String color) {
        return TypeUtilities.getColorFromString(color);
    }

    /**
     * Get a color from RGB values
     *
     * <code> skyBlueColor = system.gui.color(80, 159, 185)</code>
     */
    @NoHint
    public static Color color(int r, int g, int b) {
        return new Color(r, g, b);
    }

    /**
     * Get a color from RGB values, with an optional Alpha value. The alpha can be used to make the color translucent.
     * <code> translucentBlueColor = system.gui.color(80, 159, 185, 64)</code>
     */
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public static Color color(@ScriptArg("red") int r,
                              @ScriptArg("green") int g,
                              @ScriptArg("blue") int b,
                              @ScriptArg(value="alpha", optional=true) int alpha) {
        return new Color(r, g, b, alpha);
    }

    /**
     * Retrieves a given object that is in the same parent VisionContainer as the object that triggered a particular
     * action. This function can be useful when you want to do something to a component adjacent to the component that
     * triggered an event, such as enable or disable it.
     *
     * If you supply an EventObject that was not triggered by a Vision component, a Py.None will be returned.
     *
     * For example, a call to <code>system.gui.getSibling(event, "button2")</code> will try to get a button
     * named "button2" that is in the same parent as the component that triggered the event.
     */
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public static PyObject getSibling(@ScriptArg("event") EventObject event, @ScriptArg("name") String name) {
        JComponent comp = null;

        if (event.getSource() instanceof JComponent) {
            comp = (JComponent) event.getSource();

            // The loop climbs from the event source to the ancestor whose parent is a
            // VisionContainer; siblings are looked up in that parent.
            while (comp != null && !(comp.getParent() instanceof VisionContainer)) {
                comp = (JComponent) comp.getParent();
            }

            if (comp == null) {
                return Py.None;
            }

            VisionContainer parent = (VisionContainer) comp.getParent();
            Component sibling = parent.getComponent(name);

            if (sibling == null) {
                return Py.None;
            }

            return new PyComponentWrapper(sibling);
        }
        else {
            return Py.None;
        }
    }

    /**
     * Return a window with the given name.
     */
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public PyObject getWindow(@ScriptArg("name") String name) {
        return gui().getWindow(name);
    }

    /**
     * Get a tuple (Python List) of all the windows that are currently open in this Consumer.
     */
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public PyTuple getOpenedWindows() {
        return gui().getOpenedWindows();
    }

    /**
     * Get a tuple of the names of all the windows that are currently open in this Consumer.
     */
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public PyTuple getOpenedWindowNames() {
        return gui().getOpenedWindowNames();
    }

    /**
     * Get a tuple of the names of all the windows that are available in the project, in alphabetical order.
     */
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public PyTuple getWindowNames() {
        return (PyTuple) doGUIAction(new GUIAction() {
            public PyObject run() {
                List<String> windows = app.getWindowCache().getWindowNamesAlphabetical();
                PyObject[] arr = new PyObject[windows.size()];
                for (int i = 0; i < windows.size(); i++) {
                    arr[i] = Py.newStringOrUnicode(windows.get(i));
                }
                return new PyTuple(arr);
            }
        });
    }

    /**
     * Finds all open windows that match the given path.
     */
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public List<PyComponentWrapper> findWindow(@ScriptArg("path") String path) {
        return gui().findWindow(path);
    }

    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public static PyObject getParentWindow(@ScriptArg("event") final EventObject event) {
        return doGUIAction(new GUIAction() {
            public PyObject run() {
                Object o = _getParentWindow(event);
                return new PyComponentWrapper(o);
            }
        });
    }

    @NoHint
    public static void errorBox(String message) {
        errorBox(message, ClientLocalizationManager.get().getString("Error"));
    }

    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public static void errorBox(@ScriptArg("message") String message,
                                @ScriptArg(value="title", optional=true) String title) {
        ErrorUtil.showError(message, title);
    }

    @NoHint
    public void warningBox(String message) {
        warningBox(message, ClientLocalizationManager.get().getString("Warning"));
    }

    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public void warningBox(@ScriptArg("message") String message,
                           @ScriptArg(value="title", optional=true) String title) {
        ErrorUtil.showWarning(message, title);
    }

    @NoHint
    public void messageBox(String message) {
        messageBox(message, ClientLocalizationManager.get().getString("Information"));
    }

    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public void messageBox(@ScriptArg("message") String message,
                           @ScriptArg(value="title", optional=true) String title) {
        String desktopName = VisionDesktop.CURRENT_DESKTOP.get();
        // Dialogs on the primary desktop use the default owner; on other desktops they are
        // parented to that desktop's window so they appear on its screen.
        if ("primary".equals(desktopName)) {
            ErrorUtil.showInfo(message, title);
        } else {
            VisionDesktop desktop = app.getSecondaryDesktops().getDesktop(desktopName);
            ErrorUtil.showInfo(desktop.getParent(), message, title);
        }
    }

    @NoHint
    public Boolean confirm(String message) {
        return confirm(message, ClientLocalizationManager.get().getString("Confirm"));
    }

    @NoHint
    public Boolean confirm(String message, String title) {
        return confirm(message, title, false);
    }

    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public Boolean confirm(@ScriptArg("message") String message,
                           @ScriptArg(value="title", optional=true) String title,
                           @ScriptArg(value="allowCancel", optional=true) Boolean allowCancel) {
        String desktopName = VisionDesktop.CURRENT_DESKTOP.get();
        if ("primary".equals(desktopName)) {
            return ErrorUtil.showConfirm(message, title, allowCancel);
        } else {
            VisionDesktop desktop = app.getSecondaryDesktops().getDesktop(desktopName);
            return ErrorUtil.showConfirm(desktop.getParent(), message, title, null, allowCancel);
        }
    }

    @NoHint
    public String inputBox(String message) {
        return inputBox(message, "");
    }

    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public String inputBox(@ScriptArg("message") String message,
                           @ScriptArg(value="defaultText", optional=true) String defaultTxt) {
        String desktopName = VisionDesktop.CURRENT_DESKTOP.get();
        if ("primary".equals(desktopName)) {
            return ErrorUtil.showInput(message, defaultTxt);
        }
        else {
            VisionDesktop desktop = app.getSecondaryDesktops().getDesktop(desktopName);
            return ErrorUtil.showInput(desktop.getParent(), message, defaultTxt);
        }
    }

    @NoHint
    public String passwordBox(String message) {
        return passwordBox(message, ClientLocalizationManager.get().getString("Password"));
    }

    @NoHint
    public String passwordBox(String message, String title) {
        return passwordBox(message, title, "*");
    }

    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public String passwordBox(@ScriptArg("message") String message,
                              @ScriptArg(value="title", optional=true) String title,
                              @ScriptArg(value="echoChar", optional=true) String echoChar) {
        String desktopName = VisionDesktop.CURRENT_DESKTOP.get();
        if ("primary".equals(desktopName)) {
            return ErrorUtil.showPasswordPrompt(message, title, echoChar);
        }
        else {
            VisionDesktop desktop = app.getSecondaryDesktops().getDesktop(desktopName);
            return ErrorUtil.showPasswordPrompt(desktop.getParent(), message, title, echoChar);
        }
    }


    @NoHint
    static FPMIWindow _getParentWindow(EventObject event) {
        if (event.getSource() instanceof JComponent) {
            return IgnitionSwingUtilities.getAncestorOfClass(FPMIWindow.class, (JComponent) event.getSource());
        }
        else {
            throw Py.ValueError(TranslationUtils._t("WindowUtilities.Error.Event.Source"));
        }
    }

    @NoHint
    public Number showNumericKeypad(Number initial) {
        return showNumericKeypad(initial, 20, false);
    }

    @NoHint
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public Number showNumericKeypad(@ScriptArg("initialValue") Number initial,
                                    @ScriptArg(value="fontSize", optional=true) int fontSize) {
        return showNumericKeypad(initial, fontSize, false);
    }

    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public Number showNumericKeypad(@ScriptArg("initialValue") Number initial,
                                    @ScriptArg(value="fontSize", optional=true) int fontSize,
                                    @ScriptArg(value="usePasswordMode", optional=true) boolean usePasswordMode) {
        return gui().showNumericKeypad(initial, fontSize, usePasswordMode);
    }

    @NoHint
    public String showTouchscreenKeyboard(String initial) {
        return showTouchscreenKeyboard(initial, 20);
    }

    @NoHint
    public String showTouchscreenKeyboard(String initial, int fontSize) {
        return showTouchscreenKeyboard(initial, fontSize, false);
    }

    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public String showTouchscreenKeyboard(@ScriptArg("initialText") String initial,
                                          @ScriptArg(value="fontSize", optional=true) int fontSize,
                                          @ScriptArg(value="passwordMode", optional=true) boolean password) {
        return gui().showTouchscreenKeyboard(initial, fontSize, password);
    }

    @NoHint
    public String showTouchscreenKeyboard(String initial, int fontSize, boolean password, String keyboardName) {
        return gui().showTouchscreenKeyboard(initial, fontSize, password, keyboardName);
    }

    @NoHint
    @Deprecated
    public static boolean isTouchscreenMode() {
        return false;
    }

    /**
     * Checks whether Touchscreen mode is enabled for this consumer.
     */
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public boolean isTouchscreenModeEnabled() {
        return app.isTouchscreenMode();
    }

    @NoHint
    @Deprecated
    public void setTouchscreenMode(boolean b) {
        app.setTouchscreenMode(b);
    }

    /**
     * Enables\disables Touchscreen mode.
     */
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public void setTouchscreenModeEnabled(@ScriptArg("enabled") boolean b) {
        app.setTouchscreenMode(b);
    }

    /**
     * Converts the X and Y coordinates from an ActionEvent's component into x and y coordinates relative to the Screen.
     * This function is useful for cases such as placing a popup menu where you receive coordinates relative to the
     * component that generated the event, but need to position relative to the screen.
     */
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public static PyTuple convertPointToScreen(@ScriptArg("x") int x,
                                               @ScriptArg("y") int y,
                                               @ScriptArg("event") EventObject event) {
        Point p = new Point(x, y);
        SwingUtilities.convertPointToScreen(p, (Component) event.getSource());
        PyTuple tup = new PyTuple(new PyObject[] {new PyInteger(p.x), new PyInteger(p.y)});
        return tup;
    }

    /**
     * Creates a popup menu from a dictionary whose keys are the item names and whose values are either callable
     * functions, 2-tuples of (name list, function list) describing a submenu, or Py.None for a separator.
     */

    @Deprecated
    @NoHint
    public static JPopupMenu createPopupMenu(PyDictionary dict) {
        PyList keys = dict.keys();
        PyList functions = new PyList(dict.values());
        return createPopupMenu(keys, functions);
    }

    /**
     * Creates a popup menu that can be attached to a component. The item names and functions are supplied as separate
     * lists. When an item is chosen, its function is called with the event that showed the menu as its only parameter.
     * A function slot may also hold a (name list, function list) pair for a submenu, or Py.None for a separator.
     */
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public static JPopupMenu createPopupMenu(@ScriptArg("itemNames") PySequence keys,
                                             @ScriptArg("itemFunctions") PySequence functions) {
        // This length check is an assert, so it only runs when assertions are enabled; otherwise
        // the loop follows keys and a shorter functions sequence yields a null slot.
        assert keys.__len__() == functions.__len__() : "Mismatching number of function names and functions";

        JyPopupMenu menu = new JyPopupMenu();

        for (int i = 0; i < keys.__len__(); i++) {
            String name = keys.__finditem__(i).toString();
            PyObject fObj = functions.__finditem__(i);

            // Callables become menu items, a pair of sequences becomes a submenu, and None becomes
            // a separator; anything else raises an IndexError.
            if (fObj.isCallable()) {
                menu.addJyFunction(name, fObj);
            }
            else if (fObj instanceof PySequence && fObj.__len__() == 2
                && fObj.__finditem__(0) instanceof PySequence && fObj.__finditem__(1) instanceof PySequence) {
                // submenu - sequence of (names, functions)
                menu.add(menu.new JySubMenu(name, (PySequence) fObj.__finditem__(0),
                    (PySequence) fObj.__finditem__(1)));
            }
            else {
                if (fObj != Py.None) {
                    throw Py.IndexError(TranslationUtils._t("WindowUtilities.Error.Function.Argument"));
                }
                else { // nothing in the function slot at all - assume this is to be a separator
                    menu.addSeparator();
                }
            }
        }
        return menu;
    }

    /**
     * Sets the screen upon which new frames are opened. This function works best when launched from within global startup
     * scripts. Valid screen indices range from 0 through the total number of screens minus 1.
     */
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public void setScreenIndex(@ScriptArg("index") int index) {
        gui().setScreenIndex(index);
    }

    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public QualityCode getQuality(@ScriptArg("component") JComponent comp,
                              @ScriptArg("propertyName") String propertyName) {
        return OverlayUtility.getQuality(comp, propertyName);
    }

    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public static PySequence getScreens() {
        PyList screens = new PyList();

        int idx = 0;
        GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        for (GraphicsDevice screen : devices) {
            PyInteger index = new PyInteger(idx++);
            // Width and height come from each device's current display mode, and the indices
            // follow getScreenDevices order.
            PyInteger width = new PyInteger(screen.getDisplayMode().getWidth());
            PyInteger height = new PyInteger(screen.getDisplayMode().getHeight());
            screens.add(new PyTuple(new PyObject[] {index, width, height}));
        }

        return screens;
    }

    /**
     * Displays the FactoryPMI Diagnostics window.
     */
    @ScriptFunction(docBundlePrefix = "WindowUtilities")
    public void openDiagnostics() {
        if (FPMISystem.getMode() == FPMISystem.Mode.RUNTIME) {
            app.showFPMIDiagnostics();
        }
    }

    /*
     * Utility function
     */

    static PyObject doGUIAction(GUIAction a) throws PyException {
        // invokeAndWait would throw if called on the dispatch thread, so on the EDT the action
        // runs directly.
        if (!EventQueue.isDispatchThread()) {
            GUIActionRunner runner = new GUIActionRunner(a);

            try {
                SwingUtilities.invokeAndWait(runner);
                return runner.getResult();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                // A PyException raised inside the action is rethrown unwrapped, so the script sees
                // the original Python error. Any other failure or an interrupt is only printed and
                // makes this return null.
                if (e.getCause() instanceof PyException) {
                    throw (PyException) e.getCause();
                }
                e.printStackTrace();
            }
            return null;
        } else {
            return a.run();
        }
    }

    /* Private classes and interfaces */

    private static class LayoutHelper {

        private static void scaleChildPreferredBounds(JComponent comp, double w, double h) {
            Rectangle2D parentPref = FPMILayout.getPreferredBounds(comp);

            // for each child inside this component, update the preferred bounds to reflect the resizing
            for (int i = 0; i < comp.getComponentCount(); i++) {
                JComponent child = (JComponent) comp.getComponent(i);

                Integer flags = FPMILayout.getLayoutConstraints(child).getFlags();
                // A missing flag value is treated as 16 (0x10), the same default getFlags uses,
                // which stretchesVertically and stretchesHorizontally both treat as stretching in
                // both directions.
                int flg = (flags == null) ? 16 : flags;

                // if the child stretches horizontally or vertically we need to reposition/resize based on parent size
                boolean verticalResize = stretchesVertically(flg);
                boolean horizontalResize = stretchesHorizontally(flg);

                if (verticalResize || horizontalResize) {
                    Rectangle2D childPref = FPMILayout.getPreferredBounds(child);

                    // px and py are the parent's old-to-new size ratios, so child positions scale
                    // with the parent; for example, a parent growing from 100 to 200 wide moves a
                    // child at x 30 to x 60.
                    double px = w / parentPref.getWidth();
                    double pw = (childPref.getWidth()) / parentPref.getWidth();

                    double py = h / parentPref.getHeight();
                    double ph = childPref.getHeight() / parentPref.getHeight();

                    double newX = px * childPref.getX();
                    double newY = py * childPref.getY();
                    // Only stretching axes take the scaled size; a child that stretches only
                    // vertically keeps its width but still has its x position scaled.
                    double newWidth = horizontalResize ? pw * w : childPref.getWidth();
                    double newHeight = verticalResize ? ph * h : childPref.getHeight();

                    // The method recurses into nested containers using the child's new size, so
                    // that grandchildren are rescaled before the child's own preferred bounds
                    // change.
                    if (child instanceof VisionContainer) {
                        scaleChildPreferredBounds(child, newWidth, newHeight);
                    }

                    FPMILayout.setPreferredBounds(child, new Rectangle2D.Double(newX, newY, newWidth, newHeight));
                }
            }
        }

        private static boolean stretchesVertically(int flag) {
            // A component stretches vertically when bit 0x10 is set, or when both low bits 0x1 and
            // 0x2 are set.
            return ((flag & 0x10) == 16) || ((flag & 3) == 3);
        }

        private static boolean stretchesHorizontally(int flag) {
            // A component stretches horizontally when bit 0x10 is set, or when both bits 0x4 and
            // 0x8 are set.
            return ((flag & 0x10) == 16) || ((flag & 0xc) == 12);
        }
    }

    private static class GUIActionRunner implements Runnable {

        private GUIAction a;
        private PyObject result;

        public GUIActionRunner(GUIAction a) {
            this.a = a;
        }

        public void run() {
            result = a.run();
        }

        public PyObject getResult() {
            return result;
        }
    }

    interface GUIAction<T extends PyObject> {

        T run();
    }

    /*
     * A JPopupMenu implementation that lets you put single functions on it.
     */

    public static class JyPopupMenu extends JPopupMenu implements ActionListener {

        /** Map of each menu item to the function it calls */
        private Map<JMenuItem, PyObject> functionMap;
        private ComponentEvent currentME;

        public JyPopupMenu() {
            functionMap = new HashMap<JMenuItem, PyObject>();
        }

        public void addJyFunction(String name, PyObject fun) {
            JMenuItem item = new JMenuItem(name);
            item.addActionListener(this);
            functionMap.put(item, fun);
            add(item);
        }

        public void show(MouseEvent me) {
            if (me.isPopupTrigger()) {
                show(me, me.getX(), me.getY());
            }
        }

        public void show(ComponentEvent me, int x, int y) {
            // The event that showed the menu is kept so that each item's function receives it when
            // chosen; it is replaced on every show.
            currentME = me;
            super.show(me.getComponent(), x, y);
        }

        public void actionPerformed(ActionEvent e) {
            PyObject fun = functionMap.get(e.getSource());
            try {
                fun.__call__(new PyEventObjectWrapper(currentME));
            } catch (Exception ex) {
                ErrorUtil.showError(TranslationUtils._t("WindowUtilities.Error.Script.Execution"), ex);
            }
        }

        class JySubMenu extends JMenu {

            JySubMenu(String menuName, PySequence keys, PySequence functions) {
                super(menuName, false);
                assert keys.__len__() == functions.__len__() : "Mismatching number of function names and functions";

                for (int i = 0; i < keys.__len__(); i++) {
                    String name = keys.__finditem__(i).toString();
                    PyObject fObj = functions.__finditem__(i);

                    if (fObj.isCallable()) {
                        addJyFunction(name, fObj);
                    }
                    else if (fObj instanceof PySequence && ((PySequence) fObj).__len__() == 2
                        && ((PySequence) fObj).__finditem__(0) instanceof PySequence
                        && ((PySequence) fObj).__finditem__(1) instanceof PySequence) {
                        // submenu - sequence of (names, functions)
                        add(new JySubMenu(name, (PySequence) ((PySequence) fObj).__finditem__(0),
                            (PySequence) ((PySequence) fObj).__finditem__(1)));
                    }
                    else {
                        if (fObj != Py.None) {
                            throw Py.IndexError(TranslationUtils._t("WindowUtilities.Error.Function.Argument"));
                        }
                        else { // nothing in the function slot at all - assume this is to be a separator
                            addSeparator();
                        }
                    }
                }
            }

            public void addJyFunction(String name, PyObject fun) {
                JMenuItem item = new JMenuItem(name);
                // Submenu items register on the enclosing popup, so a single map and listener
                // dispatch every item at any depth.
                item.addActionListener(JyPopupMenu.this);
                functionMap.put(item, fun);
                add(item);
            }
        }
    }

    private static Rectangle2D.Float toFloat(Rectangle2D rect) {
        if (rect instanceof Rectangle2D.Float) {
            return (Rectangle2D.Float) rect;
        }

        Rectangle2D.Float flt = new Rectangle2D.Float();
        flt.setRect(rect);
        return flt;
    }

    private static int getFlags(JComponent comp) {
        FPMI_LC lc = FPMILayout.getLayoutConstraints(comp);
        Integer flg = lc.getFlags();
        // A missing flag value is treated as 16, the relative/stretch bit.
        return (flg == null) ? 16 : flg;
    }

    private static class Transformer {

        public static final SplineInterpolator CONSTANT = new SplineInterpolator(0.5f, 0.0f, 1.0f, 0.5f);
        public static final SplineInterpolator FAST_IN_SLOW_OUT = new SplineInterpolator(0.0f, 1.0f, 0.0f, 1.0f);
        public static final SplineInterpolator SLOW_IN_FAST_OUT = new SplineInterpolator(1.0f, 0.0f, 1.0f, 0.0f);
        public static final SplineInterpolator EASE_IN_EASE_OUT = new SplineInterpolator(1.0f, 0.0f, 0.0f, 1.0f);

        public static Animator transform(final ScriptManager scriptManager, final Transformee transformee, int duration,
                                         final PyObject callback, int framesPerSecond, int acclType, int coordSpace) {
            final JComponent comp = transformee.getComponent();
            final JComponent parent = (JComponent) comp.getParent();

            // The start bounds are taken from the preferred (design-time) bounds, so every frame
            // writes preferred bounds and the layout maps them onto the screen.
            final Rectangle2D.Float start = new Rectangle2D.Float();
            start.setRect(FPMILayout.getPreferredBounds(comp));

            Rectangle2D.Float end;
            // Incompatible anchor layouts skip coordinate translation and animate straight to the
            // raw end bounds in preferred, design-time space.
            if (transformee.isCompatibleLayout()) {
                end = translate(transformee, coordSpace);
            }
            else {
                end = transformee.getEndBounds();
            }

            Animator animator = new Animator(duration, new TimingTargetAdapter() {

                @Override
                public void timingEvent(float acclModifier) {
                    // The interpolated fraction is clamped to 1.0 when it is NaN or outside 0..1,
                    // so a bad fraction lands the component on its end bounds instead of producing
                    // NaN or overshooting geometry.
                    if (Float.isNaN(acclModifier) || (acclModifier < 0.0) || (acclModifier > 1.0)) {
                        acclModifier = 1.0f;
                    }

                    // Each edge is linearly blended from the start to the end bounds by the
                    // interpolated fraction; for example, start.x 10, end.x 110 and a fraction of
                    // 0.25 give newX 35.
                    double newX = start.x + acclModifier * (end.x - start.x);
                    double newY = start.y + acclModifier * (end.y - start.y);
                    double newWidth = start.width + acclModifier * (end.width - start.width);
                    double newHeight = start.height + acclModifier * (end.height - start.height);

                    // if the component being resized is a container type, we need to scale it's child components as they are laid out absolutely
                    if (comp instanceof VisionContainer) {
                        LayoutHelper.scaleChildPreferredBounds(comp, newWidth, newHeight);
                    }

                    FPMILayout.setPreferredBounds(comp, new Rectangle2D.Double(newX, newY, newWidth, newHeight));

                    parent.revalidate();
                }

                // override end() because the timingFraction may not necessarily be 1.0 at the end of the animation
                @Override
                public void end() {
                    // The callback is only run when one was supplied, and it is queued with
                    // invokeLater so that the script runs after this timing event returns.
                    if (callback != null) {
                        // invoke on the EDT
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                try {
                                    scriptManager.runFunction(callback, new PyObject[] {});
                                } catch (Exception e) {
                                    ErrorUtil.showError(TranslationUtils._t("WindowUtilities.Error.Script.Execution"), e);
                                }
                            }
                        });
                    }
                }
            });

            animator.setInterpolator(getInterpolator(acclType));
            // The resolution is in milliseconds between frames and uses integer division; 60 fps
            // gives 16 ms and 1 fps gives 1000 ms. framesPerSecond is clamped to at least 1 by the
            // caller, which keeps this division from dividing by zero.
            animator.setResolution(1000 / framesPerSecond);

            animator.start();

            return animator;
        }

        // transform coords in current coordinate space
        private static Rectangle2D.Float translate(Transformee transformee, int coordSpace) {
            // Screen coordinates are only converted back into design space at runtime; in the
            // designer, screen space and design space coincide.
            if (FPMISystem.getMode() == FPMISystem.Mode.RUNTIME && coordSpace == COORD_SCREEN) {
                return transformee.translateEndBounds();
            }
            else {
                return transformee.getEndBounds();
            }
        }

        private static Interpolator getInterpolator(int acclType) {
            switch (acclType) {
                case ACCL_CONSTANT:
                    return CONSTANT;
                case ACCL_FAST_TO_SLOW:
                    return FAST_IN_SLOW_OUT;
                case ACCL_SLOW_TO_FAST:
                    return SLOW_IN_FAST_OUT;
                case ACCL_EASE:
                    return EASE_IN_EASE_OUT;
                default:
                    return LinearInterpolator.getInstance();
            }
        }
    }

    private static class Transformee {
        JComponent component;
        int coordSpace;
        Integer x;
        Integer y;
        Integer w;
        Integer h;

        Transformee(JComponent component, int coordSpace, Integer newX, Integer newY, Integer newWidth, Integer newHeight) {
            this.component = component;
            this.coordSpace = coordSpace;

            x = newX;
            y = newY;
            w = newWidth;
            h = newHeight;
        }

        static Transformee from(JComponent component, int coordSpace, Integer newX, Integer newY, Integer newWidth,
                                Integer newHeight) {
            JComponent parent = (JComponent) component.getParent();
            // Components directly inside a VisionTemplate get template-aware translation that
            // honours the template's layout setting.
            if (parent instanceof VisionTemplate) {
                return new TemplateTransformee(component, coordSpace, newX, newY, newWidth, newHeight);
            }
            else {
                return new Transformee(component, coordSpace, newX, newY, newWidth, newHeight);
            }
        }

        Rectangle2D.Float getEndBounds() {
            Rectangle2D.Float defaultBounds;
            if (coordSpace == COORD_DESIGNER || !isCompatibleLayout()) {
                // Design-space requests and incompatible layouts default missing values from
                // preferred bounds; otherwise they default from the actual bounds.
                defaultBounds = toFloat(FPMILayout.getPreferredBounds(component));
            }
            else {
                defaultBounds = toFloat(FPMILayout.getBounds(component));
            }

            float x = this.x == null ? defaultBounds.x : this.x;
            float y = this.y == null ? defaultBounds.y : this.y;
            float w = this.w == null ? defaultBounds.width : this.w;
            // A zero width or height becomes 0.1, so the size is never exactly zero; negative
            // values pass through unchanged.
            w = w == 0 ? 0.1f : w;
            float h = this.h == null ? defaultBounds.height : this.h;
            h = h == 0 ? 0.1f : h;

            return new Rectangle2D.Float(x, y, w, h);
        }

        public JComponent getComponent() {
            return component;
        }

        JComponent getRootContainer(JComponent comp) {
            Container parent = comp.getParent();
            // This walks up to the nearest VisionContainer ancestor and returns null if there is
            // none; callers then dereference the result.
            while (parent != null && !(parent instanceof VisionContainer)) {
                parent = parent.getParent();
            }
            return (JComponent) parent;
        }

        /*
         * WARNING: The layout engine does not support every combination of
         * anchor flags; layouts with the 0x20 or 0x40 flags, or with more than
         * two of the four anchor flags set, are treated as incompatible.
         */
        boolean isCompatibleLayout() {
            int flg = getFlags(component);
            // Flags with 0x20 or 0x40 set are always treated as incompatible, regardless of which
            // anchor bits are present.
            if ((flg & 0x20) == 32 || (flg & 0x40) == 64) {
                return false;
            }

            // count number of set bits
            int found = 0;
            int[] positions = new int[] {1, 2, 4, 8};
            for (int pos = 0; pos < positions.length; pos++) {
                if ((flg & positions[pos]) == positions[pos]) {
                    found++;
                }
            }

            // More than two of the four low anchor bits (1, 2, 4, 8) make the layout incompatible;
            // for example, 0x7 has three bits set and fails, while 0x9 has two and passes.
            return found <= 2;
        }

        public Rectangle2D.Float translateEndBounds() {
            // The relative flag is checked before the anchor bits, so a value carrying both 0x10
            // and anchor bits takes the relative path.
            if (isRelative()) {
                return toScreenRelative();
            }

            if (isAnchored()) {
                return toScreenAnchored();
            }

            return getEndBounds();
        }

        private boolean isRelative() {
            return (getFlags(component) & 0x10) == 16;
        }

        private boolean isAnchored() {
            return (getFlags(component) & 0xf) > 0;
        }

        private Rectangle2D.Float toScreenRelative() {
            JComponent root = getRootContainer(component);
            Rectangle2D.Float pPref = toFloat(FPMILayout.getPreferredBounds(root));

            // determine the ratio between the actual parent container size
            // and it's preferred size... with aspect ratio constraints
            // we may not stretch *all* the components in the container
            Rectangle2D.Float ratio = calcAspectRatio(root, pPref, component);

            // get the actual bounds of the requested component
            return adjustRelativeTo(ratio, pPref, getEndBounds());
        }

        Rectangle2D.Float adjustRelativeTo(Rectangle2D.Float ratio, Rectangle2D.Float parentPref,
                                           Rectangle2D.Float toConvert) {
            // take the values in the converted to and proportionalize (is that a word?) them
            // with the proportion of the parent component preferred size and scale them to fit pPref
            float x1 = (toConvert.x - ratio.x) / ratio.width * parentPref.width;
            float x2 = ((toConvert.x + toConvert.width) - ratio.x) / ratio.width * parentPref.width;
            float y1 = (toConvert.y - ratio.y) / ratio.height * parentPref.height;
            float y2 = ((toConvert.y + toConvert.height) - ratio.y) / ratio.height * parentPref.height;

            // width and height must not be negative, so make minimum value 0
            return new Rectangle2D.Float(x1, y1, Math.max(0f, (x2 - x1)), Math.max(0f, (y2 - y1)));
        }

        Rectangle2D.Float calcAspectRatio(JComponent parent, Rectangle2D.Float pPref, JComponent comp) {
            Rectangle2D.Float pSize = toFloat(FPMILayout.getBounds(parent));

            float prefAspectRatio = pPref.width / pPref.height;
            float actualAspectRatio = pSize.width / pSize.height;

            // if the actual size is different from the preferred and
            // the layout aspect ratio is different from the actual
            // we need to know if we're scaling (or anchoring) across
            // X or Y and which *direction* we will be anchoring in
            if (!pPref.equals(pSize) && (prefAspectRatio != actualAspectRatio)) {
                int flg = getFlags(comp);
                // arMode keeps only bits 0x80, 0x100 and 0x200; any other combination of them,
                // including zero, falls to the centred default.
                int arMode = (flg & 0x200) | (flg & 0x80) | (flg & 0x100);

                if (actualAspectRatio < prefAspectRatio) {
                    // new height doesn't fill the space
                    float adjHeight = pSize.width / prefAspectRatio;
                    float yOffset = (pSize.height - adjHeight) / 2;
                    switch (arMode) {
                        case 128:
                            return new Rectangle2D.Float(0, 0, pSize.width, adjHeight);
                        case 256:
                            return new Rectangle2D.Float(0, pSize.height - adjHeight, pSize.width, adjHeight);
                        case 512:
                            return new Rectangle2D.Float(0, 0, pSize.width, pSize.height); // just fill
                        default: // center
                            return new Rectangle2D.Float(0, yOffset, pSize.width, adjHeight);
                    }
                }
                else {
                    // new width doesn't fill the space
                    float adjWidth = pSize.height * prefAspectRatio;
                    float xOffset = (pSize.width - adjWidth) / 2;
                    switch (arMode) {
                        case 128:
                            // anchor from the top
                            return new Rectangle2D.Float(0, 0, adjWidth, pSize.height);
                        case 256:
                            // anchor from the right
                            return new Rectangle2D.Float(pSize.width - adjWidth, 0, adjWidth, pSize.height);
                        case 512:
                            // just fill
                            return new Rectangle2D.Float(0, 0, pSize.width, pSize.height);
                        default: // center
                            return new Rectangle2D.Float(xOffset, 0, adjWidth, pSize.height);
                    }
                }
            }

            return new Rectangle2D.Float(0, 0, pSize.width, pSize.height);
        }

        private Rectangle2D.Float toScreenAnchored() {
            JComponent root = getRootContainer(component);
            Rectangle2D.Float toConvert = getEndBounds();
            Rectangle2D.Float pPref = toFloat(FPMILayout.getPreferredBounds(root));
            Rectangle2D.Float pSize = toFloat(FPMILayout.getBounds(root));

            int flg = getFlags(component);
            float y;
            float height;

            // Bit 0x1 keeps y as given; otherwise y is shifted by the difference between the
            // preferred and actual heights. For example, y 500, actual height 600 and preferred
            // height 400 give y 300.
            if ((flg & 1) == 1) {
                y = toConvert.y;
                height = toConvert.height;
            }
            else {
                y = (toConvert.y - pSize.height) + pPref.height;
                height = toConvert.height;
            }

            float x;
            float width;
            if ((flg & 8) == 8) {
                x = toConvert.x;
                width = toConvert.width;
            }
            else {
                // Without bit 0x8, x is shifted by the difference between the preferred and
                // actual widths, the same way y is.
                x = (toConvert.x - pSize.width) + pPref.width;
                width = toConvert.width;
            }

            return new Rectangle2D.Float(x, y, width, height);
        }
    }

    private static class TemplateTransformee extends Transformee {
        TemplateTransformee(JComponent component, int coordSpace, Integer newX, Integer newY, Integer newWidth,
                            Integer newHeight) {
            super(component, coordSpace, newX, newY, newWidth, newHeight);
        }

        @Override
        public Rectangle2D.Float translateEndBounds() {
            VisionTemplate root = (VisionTemplate) getRootContainer(component);
            Rectangle2D.Float pPref = toFloat(FPMILayout.getPreferredBounds(root));
            Rectangle2D.Float endBounds = getEndBounds();
            Rectangle2D.Float pActual = toFloat(FPMILayout.getBounds(root));

            if (root.isEnableLayout()) {
                // determine the ratio between the actual parent container size
                // and it's preferred size... with aspect ratio constraints
                // we may not stretch *all* the components in the container
                Rectangle2D.Float ratio = calcAspectRatio(root, pPref, component);

                // get the actual bounds of the requested component
                return adjustRelativeTo(ratio, pPref, endBounds);
            }

            // When layout is disabled, the end bounds are first scaled by the actual-to-preferred
            // ratio, and adjustRelativeTo then uses pActual as the ratio rectangle.
            float scaleX = pActual.width / pPref.width;
            endBounds.x *= scaleX;
            endBounds.width *= scaleX;

            float scaleY = pActual.height / pPref.height;
            endBounds.y *= scaleY;
            endBounds.height *= scaleY;

            return adjustRelativeTo(pActual, pPref, endBounds);
        }

        @Override
        Rectangle2D.Float getEndBounds() {
            VisionTemplate root = (VisionTemplate) getRootContainer(component);
            Rectangle2D.Float defaultBounds;
            // Template children read preferred bounds in the designer and when the template's
            // layout is disabled, as well as in the cases the base class uses.
            if (coordSpace == COORD_DESIGNER || !isCompatibleLayout()
                || FPMISystem.getMode().isDesigner() || !root.isEnableLayout()) {
                defaultBounds = toFloat(FPMILayout.getPreferredBounds(component));
            }
            else {
                defaultBounds = toFloat(FPMILayout.getBounds(component));
            }

            float x = this.x == null ? defaultBounds.x : this.x;
            float y = this.y == null ? defaultBounds.y : this.y;
            float w = this.w == null ? defaultBounds.width : this.w;
            w = w == 0 ? 0.1f : w;
            float h = this.h == null ? defaultBounds.height : this.h;
            h = h == 0 ? 0.1f : h;

            return new Rectangle2D.Float(x, y, w, h);
        }
    }
}
