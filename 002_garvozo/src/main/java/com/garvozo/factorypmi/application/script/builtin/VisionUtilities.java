/*
 * Exposes the scripting functions mounted at system.vision: each public method unpacks its Python
 * arguments, fills in defaults, and passes the call to one of the helper objects built in the
 * constructor or to a static utility. Methods that take PyObject[] plus keyword names parse them
 * with PyArgParser and read each argument by the names listed in that method's KeywordArgs
 * annotation. An instance either serves the primary context, with desktop left null, or is bound
 * to one desktop; in the bound case, window and navigation calls go through helper views scoped to
 * that desktop's handle. The integer constants form separate groups whose values overlap across
 * groups, such as ACCL_NONE, COORD_SCREEN and LANDSCAPE all being 0, so a value only has meaning
 * within its own group. The flag constants are distinct single bits from 1 to 128, so several fit
 * in one int.
 */
package com.garvozo.factorypmi.application.script.builtin;

import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.VisionDesktop;
import com.garvozo.factorypmi.application.runtime.ClientPanel;
import com.garvozo.factorypmi.application.script.PyComponentWrapper;
import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.client.script.ClientSecurityUtilities;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.PyUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.i18n.keyboard.KeyboardLayout;
import com.garvozo.ignition.common.script.PyArgParser;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.SystemUtilities;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.JythonThrows;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;
import com.garvozo.vision.client.touchscreen.KeyboardLayoutManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;

import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyFloat;
import org.python.core.PyObject;
import org.python.core.PySequence;
import org.python.core.PyTuple;

/**
 * The system.vision function library
 */
@SystemLibrary(mountPath = "system.vision")
public class VisionUtilities  {

    static {
        // Registers this class's resource bundle under the key VisionUtilities, the same string
        // used as docBundlePrefix on every exposed element. The base name is the fully qualified
        // class name with dots turned into slashes, so
        // com.garvozo.factorypmi.application.script.builtin.VisionUtilities becomes
        // com/garvozo/factorypmi/application/script/builtin/VisionUtilities. Because it sits in a
        // static block, it runs once, when the class is first initialized, before any instance
        // exists.
        BundleUtil.get()
            .addBundle("VisionUtilities",
                       VisionUtilities.class.getClassLoader(),
                       VisionUtilities.class.getName()
                           .replace('.', '/'));
    }

    // ============================== Constants ===============================

    /**
     * No acceleration.
     */
    @JythonElement(docBundlePrefix = "VisionUtilities")
    public static final int ACCL_NONE = 0;

    /**
     * Constant acceleration.
     */
    @JythonElement(docBundlePrefix = "VisionUtilities")
    public static final int ACCL_CONSTANT = 1;

    /**
     * Acceleration from fast to slow.
     */
    @JythonElement(docBundlePrefix = "VisionUtilities")
    public static final int ACCL_FAST_TO_SLOW = 2;

    /**
     * Acceleration from slow to fast.
     */
    @JythonElement(docBundlePrefix = "VisionUtilities")
    public static final int ACCL_SLOW_TO_FAST = 3;

    /**
     * Eased acceleration.
     */
    @JythonElement(docBundlePrefix = "VisionUtilities")
    public static final int ACCL_EASE = 4;

    /**
     * Represents the desktop frame of reference.
     */
    @JythonElement(docBundlePrefix = "VisionUtilities")
    public static final int COORD_SCREEN = 0;

    /**
     * Represents the designer's frame of reference.
     */
    @JythonElement(docBundlePrefix = "VisionUtilities")
    public static final int COORD_DESIGNER = 1;

    /**
     * Represents the disconnected connection mode.
     */
    @JythonElement(docBundlePrefix = "VisionUtilities")
    public static final int CONNECTION_MODE_DISCONNECTED = 1;

    /**
     * Represents the read-only connection mode.
     */
    @JythonElement(docBundlePrefix = "VisionUtilities")
    public static final int CONNECTION_MODE_READ_ONLY = 2;

    /**
     * Represents the read-write connection mode.
     */
    @JythonElement(docBundlePrefix = "VisionUtilities")
    public static final int CONNECTION_MODE_READ_WRITE = 3;

    /**
     * Represents that the application is running in the designer.
     */
    @JythonElement(docBundlePrefix = "VisionUtilities")
    public static final int DESIGNER_FLAG = 1 << 0;

    /**
     * Represents that the application is running in preview mode.
     */
    @JythonElement(docBundlePrefix = "VisionUtilities")
    public static final int PREVIEW_FLAG = 1 << 1;

    /**
     * Represents that the application is running as a client.
     */
    @JythonElement(docBundlePrefix = "VisionUtilities")
    public static final int CLIENT_FLAG = 1 << 2;

    /**
     * Represents that the application is running from the webstart Vision client.
     */
    @JythonElement(docBundlePrefix = "VisionUtilities")
    public static final int WEBSTART_FLAG = 1 << 3;

    /**
     * Represents that the application is running from the applet Vision client.
     */
    @JythonElement(docBundlePrefix = "VisionUtilities")
    public static final int APPLET_FLAG = 1 << 4;

    /**
     * Represents that the primary application window is in fullscreen.
     */
    @JythonElement(docBundlePrefix = "VisionUtilities")
    public static final int FULLSCREEN_FLAG = 1 << 5;

    /**
     * Represents that the application is using secure socket layer connectivity.
     */
    @JythonElement(docBundlePrefix = "VisionUtilities")
    public static final int SSL_FLAG = 1 << 6;

    /**
     * Represents that the application is running as a mobile client.
     */
    @JythonElement(docBundlePrefix = "VisionUtilities")
    public static final int MOBILE_FLAG = 1 << 7;

    /**
     * Indicates landscape orientation.
     */
    @JythonElement(docBundlePrefix = "VisionUtilities")
    public static final int LANDSCAPE = 0;

    /**
     * Indicates portrait orientation.
     */
    @JythonElement(docBundlePrefix = "VisionUtilities")
    public static final int PORTRAIT = 1;

    // =========================== Non-Exposed ================================

    private final ClientSystemUtilities clientSystemUtils;
    /**
     * Each helper field is created once per instance from the same app and never reassigned;
     * datasetUtils backs the CSV, Excel and HTML exports.
     */
    private final ClientDatasetUtilities datasetUtils;
    /**
     * Navigation dispatcher; it is read through getNavUtils, which swaps in a per-desktop view
     * when this instance is bound to a desktop.
     */
    private final NavUtilitiesDispatcher navUtils;
    /**
     * Print helper used by createImage, createPrintJob and printToImage; it is not scoped by
     * desktop.
     */
    private final ClientPrintUtilities printUtils;
    /**
     * Used for screen locking, logout and switchUser, while getRoles and getUsername go to the
     * static ClientSecurityUtilities instead.
     */
    private final SecurityUtilities securityUtils;
    /**
     * Backs the save and open file dialogs: saveFile, openFile and openFiles.
     */
    private final FPMIFileUtilities fileUtils;
    /**
     * Used here only for the overlay on/off setting.
     */
    private final FPMITagUtilities tagUtils;
    /**
     * Base window helper; instance methods reach it through getWindowUtils so desktop routing
     * applies, while the static WindowUtilities calls (color, createPopupMenu, getParentWindow,
     * getSibling, getScreens) bypass it.
     */
    private final WindowUtilities windowUtils;
    /**
     * Null for an instance built with the one-argument constructor, meaning the primary context;
     * only the two-argument constructor assigns it. getScreenIndex, close, getHandle,
     * getWindowUtils and getNavUtils all branch on whether it is null.
     */
    private VisionDesktop desktop;
    /**
     * The application every helper is built from; desktop(handle) also uses it to reach the
     * desktop registry.
     */
    private final FPMIApp app;

    /**
     * Builds every helper from the same app and leaves desktop null, so the resulting instance
     * routes window and navigation calls to the unscoped helpers.
     */
    public VisionUtilities(FPMIApp app) {
        this.app = app;
        this.windowUtils = new WindowUtilities(app);
        this.navUtils = new NavUtilitiesDispatcher(app);
        this.printUtils = new ClientPrintUtilities(app);
        this.securityUtils = new SecurityUtilities(app);
        this.datasetUtils = new ClientDatasetUtilities(app);
        this.fileUtils = new FPMIFileUtilities(app);
        this.tagUtils = new FPMITagUtilities(app);
        this.clientSystemUtils = new ClientSystemUtilities(app);
    }

    public VisionUtilities(FPMIApp app, VisionDesktop desktop) {
        // Delegating first creates all helpers before desktop is assigned; the helpers never
        // receive the desktop itself and are only scoped by its handle later, at each call.
        this(app);
        this.desktop = desktop;
    }

    // =========================== Exposed API ================================

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public void updateProject() {
        // Needs the app's client panel. When there is none, the call raises a Java error on the
        // Python side that wraps an IllegalStateException, instead of silently doing nothing.
        ClientPanel panel = app.getClientPanel();

        if (panel != null) {
            panel.doUpdateProject();
        } else {
            throw Py.JavaError(new IllegalStateException("Client panel is missing"));
        }
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public List<KeyboardLayout> getKeyboardLayouts() {
        // Returns the layout list from KeyboardLayoutManager directly, independent of this
        // instance's desktop or helpers.
        return KeyboardLayoutManager.getAllLayouts();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public boolean refreshBinding(@ScriptArg("component") JComponent comp,
                                  @ScriptArg("propertyName") String propName) {
        // Delegates to the static FPMIDBUtilities.refresh and passes its boolean result back
        // unchanged.
        return FPMIDBUtilities.refresh(comp, propName);
    }

    /**
     * Accepts either one color string or three or four numeric components. The count check uses
     * pyArgs.length, which in Jython's args/keywords convention holds positional and keyword
     * values together, so color(red=1, green=2, blue=3) counts as three.
     */
    @JythonElement(docBundlePrefix = "VisionUtilities")
    @KeywordArgs(names = {"red", "green", "blue", "alpha"},
                 types = {PyObject.class, PyObject.class, PyObject.class, PyObject.class})
    @JythonThrows({"ValueError", "TypeError"})
    public Color color(PyObject[] pyArgs, String[] keywords) {
        // Parsing runs before the count check, so the named lookups further down see both
        // positional and keyword forms of each component.
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, VisionUtilities.class, "color");

        // A single argument must be a string and is handed to the static WindowUtilities.color; a
        // single number, such as color(5), raises TypeError instead.
        if (pyArgs.length == 1) {
            PyObject colorObj = pyArgs[0];
            if (PyUtilities.isString(colorObj)) {
                return WindowUtilities.color(colorObj.asString());
            } else {
                throw Py.TypeError("Unable to parse single input argument as a color string");
            }
        } else if (pyArgs.length != 3 && pyArgs.length != 4) {
            throw Py.ValueError("Missing required arguments");
        } else {
            PyObject red = args.getPyObject("red")
                    .orElseThrow(() -> Py.ValueError("Missing required argument 'red'"));

            PyObject green = args.getPyObject("green")
                    .orElseThrow(() -> Py.ValueError("Missing required argument 'green'"));

            PyObject blue = args.getPyObject("blue")
                    .orElseThrow(() -> Py.ValueError("Missing required argument 'blue'"));

            Optional<PyObject> alpha = args.getPyObject("alpha");

            // Float mode is chosen if any one of red, green or blue is a Python float; alpha plays
            // no part in the choice. The non-short-circuit | evaluates all three instanceof
            // checks, which have no side effects.
            boolean isFloatType = red instanceof PyFloat |
                                  green instanceof PyFloat |
                                  blue instanceof PyFloat;

            // Float components go to Color(float, float, float, float), which expects each value
            // from 0.0 to 1.0 and throws IllegalArgumentException outside that range. For example,
            // color(0.5, 0, 1) takes this path because red is a float, giving r=0.5, g=0, b=1 and
            // a=1.0, and Java scales red to 128, since 0.5*255 + 0.5 is truncated.
            if (isFloatType) {
                // We have parsed one or more PyFloat types, so we need to switch to float-based colors
                float r = (float) red.asDouble();
                float g = (float) green.asDouble();
                float b = (float) blue.asDouble();

                // A missing alpha becomes 1.0, fully opaque on the float scale.
                float a = alpha
                        .map(floatObj -> (float) floatObj.asDouble())
                        .orElse(1F);

                return new Color(r, g, b, a);
            } else {
                // No PyFloat types were parsed, so we can treat this like integers
                int r = red.asInt();
                int g = green.asInt();
                int b = blue.asInt();

                // A missing alpha becomes 255, fully opaque on the integer scale.
                int a = alpha
                        .map(PyObject::asInt)
                        .orElse(255);

                return new Color(r, g, b, a);
            }
        }
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public JPopupMenu createPopupMenu(@ScriptArg("itemNames") PySequence keys,
                                      @ScriptArg("itemFunctions") PySequence functions) {
        // Uses the static WindowUtilities helper, so the popup does not depend on which desktop
        // this instance is bound to.
        return WindowUtilities.createPopupMenu(keys, functions);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public List<PyComponentWrapper> findWindow(@ScriptArg("path") String path) {
        // From here on, instance window queries go through getWindowUtils, so a desktop-bound
        // instance uses the helper scoped to its own handle.
        return getWindowUtils().findWindow(path);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public PySequence getDesktopHandles() {
        return getWindowUtils().getDesktopHandles();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public PyTuple getOpenedWindowNames() {
        return getWindowUtils().getOpenedWindowNames();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public PyTuple getOpenedWindows() {
        return getWindowUtils().getOpenedWindows();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public PyObject getParentWindow(@ScriptArg("event") EventObject event) {
        // Resolves the window from the event through a static helper, so the desktop binding plays
        // no part.
        return WindowUtilities.getParentWindow(event);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public int getScreenIndex() {
        // Reads the screen index from the bound desktop when there is one and otherwise from the
        // app; both expose getScreenIndexSafe.
        return (desktop != null ? desktop : app).getScreenIndexSafe();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public PyObject getSibling(@ScriptArg("event") EventObject event,
                               @ScriptArg("name") String name) {
        // Static lookup by component name starting from the event; it does not use this instance's
        // state.
        return WindowUtilities.getSibling(event, name);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @JythonThrows("ValueError")
    public PyObject getWindow(@ScriptArg("name") String name) {
        return getWindowUtils().getWindow(name);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public static PySequence getScreens() {
        // A static method, so scripts can call it without any desktop routing.
        return WindowUtilities.getScreens();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public PyTuple getWindowNames() {
        return getWindowUtils().getWindowNames();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @KeywordArgs(names = {"message", "title"}, types = {String.class, String.class})
    public void showMessage(PyObject[] pyArgs, String[] keywords) {
        // The title falls back to the localized string for the key Information; a missing message
        // fails inside requireString.
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, VisionUtilities.class, "showMessage");

        // "message" *must* be defined, so it's type is String, never null.
        String message = args.requireString("message");
        String title = args.getString("title")
                .orElse(ClientLocalizationManager.get().getString("Information"));

        getWindowUtils().messageBox(message, title);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @KeywordArgs(names = {"message", "title"}, types = {String.class, String.class})
    public void showError(PyObject[] pyArgs, String[] keywords) {
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, VisionUtilities.class, "showError");

        // "message" *must* be defined, so it's type is String, never null.
        String message = args.requireString("message");
        // Without a title, the localized string for the key Error is used.
        String title = args.getString("title")
                .orElse(ClientLocalizationManager.get().getString("Error"));

        getWindowUtils().errorBox(message, title);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @KeywordArgs(names = {"message", "title", "allowCancel"},
                 types = {String.class, String.class, Boolean.class})
    public Boolean showConfirm(PyObject[] pyArgs, String[] keywords) {
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, VisionUtilities.class, "showConfirm");

        // "message" *must* be defined, so it's type is String, never null.
        String message = args.requireString("message");
        String title = args.getString("title")
                .orElse(ClientLocalizationManager.get().getString("Error"));
        // allowCancel is read with Python truthiness through __nonzero__, so True, 1 or any
        // non-empty string enables cancel, and an omitted argument means false.
        Boolean allowCancel = args.getPyObject("allowCancel")
                .map(PyObject::__nonzero__)
                .orElse(false);

        return getWindowUtils().confirm(message, title, allowCancel);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @KeywordArgs(names = {"message", "defaultText"}, types = {String.class, String.class})
    public String showInput(PyObject[] pyArgs, String[] keywords) {
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, VisionUtilities.class, "showInput");

        // "message" *must* be defined, so it's type is String, never null.
        String message = args.requireString("message");
        // An omitted defaultText becomes an empty string rather than null before it reaches
        // inputBox.
        String defaultText = args.getString("defaultText")
                .orElse("");

        return getWindowUtils().inputBox(message, defaultText);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @KeywordArgs(names = {"initialColor", "dialogTitle"}, types = {Color.class, String.class})
    public Color showColorInput(PyObject[] pyArgs, String[] keywords) {
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, VisionUtilities.class, "showColorInput");

        // "initialColor" *must* be defined, so it's type is Color, never null.
        Color initialColor = args.requireTyped("initialColor", Color.class);
        // initialColor is required as a java.awt.Color, while the title falls back to the
        // localized Choose Color string.
        String dialogTitle = args.getString("dialogTitle")
                .orElse(ClientLocalizationManager.get().getString("Choose Color"));

        return getWindowUtils().chooseColor(initialColor, dialogTitle);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @KeywordArgs(names = {"message", "title", "echoChar"},
                 types = {String.class, String.class, String.class})
    public String showPasswordInput(PyObject[] pyArgs, String[] keywords) {
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, VisionUtilities.class, "showPasswordInput");

        // "message" *must* be defined, so it's type is String, never null.
        String message = args.requireString("message");
        // The title falls back to the localized Password string.
        String title = args.getString("title")
                .orElse(ClientLocalizationManager.get().getString("Password"));
        // Without an echoChar, each typed character is shown as an asterisk; the value is passed
        // as a String, not a char.
        String echoChar = args.getString("echoChar")
                .orElse("*");

        return getWindowUtils().passwordBox(message, title, echoChar);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @KeywordArgs(names = {"message", "title"}, types = {String.class, String.class})
    public void showWarning(PyObject[] pyArgs, String[] keywords) {
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, VisionUtilities.class, "showWarning");

        // "message" *must* be defined, so it's type is String, never null.
        String message = args.requireString("message");
        // The title falls back to the localized Warning string.
        String title = args.getString("title")
                .orElse(ClientLocalizationManager.get().getString("Warning"));

        getWindowUtils().warningBox(message, title);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public boolean isTouchScreenMode() {
        // Reads the touchscreen setting through the desktop-routed window helper.
        return getWindowUtils().isTouchscreenModeEnabled();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @KeywordArgs(names = {"screen", "handle", "title", "width", "height", "x", "y", "windows"},
                 types = {Integer.class, String.class, String.class, Integer.class, Integer.class, Integer.class, Integer.class, PySequence.class})
    public JFrame openDesktop(PyObject[] pyArgs, String[] keywords) {
        // Passes the raw arguments unparsed; the window helper reads screen, handle, size,
        // position and windows itself.
        return getWindowUtils().openDesktop(pyArgs, keywords);
    }

    @NoHint
    public VisionUtilities desktop() {
        // The no-argument form is the handle primary.
        return desktop("primary");
    }

    @NoHint
    public VisionUtilities desktop(int screen) {
        // Screen numbers become handles by their decimal text, so desktop(2) looks up the handle
        // "2".
        return desktop(Integer.toString(screen));
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public VisionUtilities desktop(@ScriptArg(value = "handle", optional = true) String handle) {
        // Looks the handle up in the app's desktop registry and returns the VisionUtilities stored
        // in that desktop's adapter context, so chained calls like desktop("x").openWindow(...)
        // run on that instance rather than this one.
        return app.getDesktops()
                .getDesktop(handle)
                .getAdapterContext()
                .getVisionUtil();
    }

    @NoHint
    public void close() {
        // Only a desktop-bound instance closes anything; on the primary instance close does
        // nothing.
        if (desktop != null) {
            closeDesktop(desktop.getHandle());
        }
    }

    @NoHint
    public String getHandle() {
        // A bound instance reports its own desktop's handle, and the primary one asks the window
        // helper for the current desktop.
        return desktop != null ? desktop.getHandle() : getCurrentDesktop();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public void closeDesktop(@ScriptArg("handle") String handle) {
        // Closes whichever desktop the handle names, not necessarily the one this instance is
        // bound to.
        getWindowUtils().closeDesktop(handle);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public String getCurrentDesktop() {
        return getWindowUtils().getCurrentDesktop();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public void showDiagnostics() {
        // Opens the diagnostics window through the desktop-routed window helper.
        getWindowUtils().openDiagnostics();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public void setScreenIndex(@ScriptArg("index") int index) {
        // Routed through getWindowUtils, so on a bound instance the index applies to that
        // desktop's helper view.
        getWindowUtils().setScreenIndex(index);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public void setTouchScreenMode(@ScriptArg("enabled") boolean b) {
        // Changes the touchscreen setting through the same routed helper that isTouchScreenMode
        // reads from.
        getWindowUtils().setTouchscreenModeEnabled(b);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @KeywordArgs(names = {"initialValue", "fontSize", "usePasswordMode"},
                 types = {Number.class, int.class, boolean.class})
    public Number showNumericKeypad(PyObject[] pyArgs, String[] keywords) {
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, VisionUtilities.class, "showNumericKeypad");

        // "initialValue" *must* be defined, so it's type is Number, never null.
        Number initialValue = args.requireTyped("initialValue", Number.class);
        // fontSize defaults to 20 when omitted.
        int fontSize = args.getInteger("fontSize").orElse(20);
        // usePasswordMode uses Python truthiness, so any truthy value hides the digits, and an
        // omitted one means false.
        boolean usePasswordMode = args.getPyObject("usePasswordMode")
                .map(PyObject::__nonzero__)
                .orElse(false);

        return getWindowUtils().showNumericKeypad(initialValue, fontSize, usePasswordMode);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @KeywordArgs(names = {"initialText", "fontSize", "passwordMode", "layout"},
                 types = {String.class, int.class, boolean.class, String.class})
    public String showTouchscreenKeyboard(PyObject[] pyArgs, String[] keywords) {
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, VisionUtilities.class, "showTouchscreenKeyboard");
        // initialText is required. fontSize defaults to 20, and passwordMode defaults to false;
        // passwordMode is read with getBoolean rather than the truthiness check that
        // showNumericKeypad uses. An omitted layout is passed on as null.
        return getWindowUtils().showTouchscreenKeyboard(args.requireString("initialText"), args.getInteger("fontSize").orElse(20), args.getBoolean("passwordMode").orElse(false), args.getString("layout").orElse(null));
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @KeywordArgs(names = {"component", "newX", "newY", "newWidth", "newHeight", "duration", "callback", "framesPerSecond", "acceleration", "coordSpace"},
                 types = {JComponent.class, Integer.class, Integer.class, Integer.class, Integer.class, Integer.class, PyObject.class, Integer.class, Integer.class, Integer.class})
    public PyObject transform(PyObject[] pyArgs, String[] keywords) {
        // Passes all ten possible arguments unparsed; the window helper applies the duration,
        // acceleration and coordinate-space defaults itself.
        return getWindowUtils().transform(pyArgs, keywords);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @JythonThrows("TypeError")
    public void centerWindow(@ScriptArg("window") PyObject win) {
        // Converting to Java first lets a window object and a window path string be told apart by
        // type; anything else, such as a number, raises TypeError.
        Object asJava = TypeUtilities.pyToJava(win);

        if (asJava instanceof FPMIWindow window) {
            getNavUtils().centerWindow(window);
        } else if (asJava instanceof String path) {
            getNavUtils().centerWindow(path);
        } else {
            throw Py.TypeError("Expected a window or window path");
        }
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public void closeParentWindow(@ScriptArg("event") EventObject event) {
        getNavUtils().closeParentWindow(event);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @JythonThrows({"TypeError"})
    public void closeWindow(@ScriptArg("window") PyObject win) {
        // Uses the same window-or-path dispatch as centerWindow, with explicit casts instead of
        // pattern variables.
        Object asJava = TypeUtilities.pyToJava(win);

        if (asJava instanceof FPMIWindow) {
            getNavUtils().closeWindow((FPMIWindow) asJava);
        } else if (asJava instanceof String) {
            getNavUtils().closeWindow((String) asJava);
        } else {
            throw Py.TypeError("Expected a window or window path");
        }
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public String getCurrentWindow() {
        // The navigation methods below all go through getNavUtils, so a bound instance navigates
        // within its own desktop's view.
        return getNavUtils().getCurrentWindow();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public PyObject goBack() {
        return getNavUtils().goBack();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public PyObject goForward() {
        return getNavUtils().goForward();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public PyObject goHome() {
        return getNavUtils().goHome();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public PyObject openWindow(@ScriptArg("path") String path,
                               @ScriptArg(value = "params", optional = true) PyDictionary params) {
        // params is optional for scripts; a dictionary given here reaches the opened window
        // through the navigation helper.
        return getNavUtils().openWindow(path, params);
    }

    @NoHint
    public PyObject openWindow(String path) {
        // The overload without params calls the navigation helper's one-argument form instead of
        // passing null.
        return getNavUtils().openWindow(path);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public PyObject openWindowInstance(@ScriptArg("path") String path,
                                       @ScriptArg(value = "params", optional = true) PyDictionary params) {
        // Same parameter handling as openWindow, but it asks the helper for a new instance of the
        // window.
        return getNavUtils().openWindowInstance(path, params);
    }

    @NoHint
    public PyObject openWindowInstance(String path) {
        // The no-params overload again delegates to the helper's own one-argument form.
        return getNavUtils().openWindowInstance(path);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public PyObject swapTo(@ScriptArg("path") String name,
                           @ScriptArg(value = "params", optional = true) PyDictionary dict) {
        // Swaps by window path; the dictionary is passed unchanged.
        return getNavUtils().swapTo(name, dict);
    }

    @NoHint
    public PyObject swapTo(String name) {
        // Calls the one-argument swapTo on the helper rather than passing null params.
        return getNavUtils().swapTo(name);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public PyObject swapWindow(@ScriptArg("swapFromPath") String swapFrom,
                               @ScriptArg("swapToPath") String swapTo,
                               @ScriptArg(value = "params", optional = true) PyDictionary params) {
        // Swaps between two windows named by path.
        return getNavUtils().swapWindow(swapFrom, swapTo, params);
    }

    @NoHint
    public PyObject swapWindow(String swapFrom, String swapTo) {
        // Overload without params; the two-argument helper form is used.
        return getNavUtils().swapWindow(swapFrom, swapTo);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public PyObject swapWindow(@ScriptArg("event") EventObject event,
                               @ScriptArg("swapToPath") String name,
                               @ScriptArg(value = "params", optional = true) PyDictionary params) {
        // Takes the window to swap out from the event's source rather than from a path.
        return getNavUtils().swapWindow(event, name, params);
    }

    @NoHint
    public PyObject swapWindow(EventObject event, String name) {
        // Event-based swap without params; it calls the helper's two-argument form.
        return getNavUtils().swapWindow(event, name);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public String getExternalIpAddress() {
        // Static network helper, independent of desktop binding.
        return VisionNetUtilities.getExternalIpAddress();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public void openURL(@ScriptArg("url") String url) throws IOException {
        // Any IOException from opening the URL propagates to the calling script.
        VisionNetUtilities.openURL(url);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public BufferedImage createImage(@ScriptArg("component") Component c) {
        // Renders the component to a BufferedImage using the shared print helper.
        return printUtils.createImage(c);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public ClientPrintUtilities.JythonPrintJob createPrintJob(@ScriptArg("component") Component c) {
        return printUtils.createPrintJob(c);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @KeywordArgs(names = {"component", "filename"}, types = {Component.class, String.class})
    public void printToImage(PyObject[] pyArgs, String[] keywords) {
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, VisionUtilities.class, "printToImage");

        // "component" *must* be defined, so it's type is Component, never null.
        Component component = args.requireTyped("component", Component.class);
        // An absent filename selects the one-argument printToImage; a given one goes to the
        // two-argument form.
        String filename = args.getString("filename").orElse(null);
        if (filename == null) {
            printUtils.printToImage(component);
        } else {
            printUtils.printToImage(component, filename);
        }
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public PyTuple getRoles() {
        // Roles and username come from static ClientSecurityUtilities calls, not from the
        // securityUtils field.
        return ClientSecurityUtilities.getRoles();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public String getUsername() {
        return ClientSecurityUtilities.getUsername();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public boolean isScreenLocked() {
        // Screen-lock state comes from the instance's security helper.
        return securityUtils.isScreenLocked();
    }

    @NoHint
    public void lockScreen() {
        // The no-argument overload calls the helper's own no-argument lockScreen, not
        // lockScreen(false).
        securityUtils.lockScreen();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public void lockScreen(@ScriptArg(value = "obscure", optional = true) boolean obscure) {
        securityUtils.lockScreen(obscure);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public void logout() {
        securityUtils.logout();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @KeywordArgs(names = {"username", "password", "event", "hideError"},
                 types = {String.class, String.class, EventObject.class, Boolean.class})
    public boolean switchUser(PyObject[] pyArgs, String[] keywords) {
        // Passes the raw arguments unparsed; the security helper reads username, password, event
        // and hideError.
        return securityUtils.switchUser(pyArgs, keywords);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public void unlockScreen() {
        securityUtils.unlockScreen();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public void setOverlaysEnabled(@ScriptArg("enabled") boolean b) {
        // Only the tag helper is involved; no desktop routing applies.
        tagUtils.setOverlaysEnabled(b);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public boolean isOverlaysEnabled() {
        return tagUtils.isOverlaysEnabled();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public void beep() {
        // Static system beep, independent of this instance.
        SystemUtilities.beep();
    }

    @NoHint
    public void exit() {
        // The no-argument overload calls the helper's own no-argument exit rather than
        // exit(false).
        clientSystemUtils.exit();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public void exit(@ScriptArg(value = "force", optional = true) boolean force) {
        clientSystemUtils.exit(force);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public Collection<String> getAvailableLocales() {
        return clientSystemUtils.getAvailableLocales();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public Collection<String> getAvailableTerms() {
        return clientSystemUtils.getAvailableTerms();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public String getClientId() {
        // The client id, connection mode, timeouts and gateway address are static
        // ClientSystemUtilities calls, independent of this instance, while locale, edition,
        // inactivity and flags go through the clientSystemUtils field.
        return ClientSystemUtilities.getClientId();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public int getConnectionMode() {
        return ClientSystemUtilities.getConnectionMode();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public int getConnectTimeout() {
        return ClientSystemUtilities.getConnectTimeout();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public String getEdition() {
        return clientSystemUtils.getEdition();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public String getGatewayAddress() {
        return ClientSystemUtilities.getGatewayAddress();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public long getInactivitySeconds() {
        return clientSystemUtils.getInactivitySeconds();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public String getLocale() {
        return clientSystemUtils.getLocale();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public int getReadTimeout() {
        return ClientSystemUtilities.getReadTimeout();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public int getSystemFlags() {
        // The flag constants are single bits, so one flag is tested with a bitwise AND: with
        // CLIENT_FLAG = 4, (flags & 4) != 0 checks it.
        return clientSystemUtils.getSystemFlags();
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @KeywordArgs(names = {"function", "delay"}, types = {PyObject.class, int.class})
    public void invokeLater(PyObject[] pyArgs, String[] keywords) {
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, VisionUtilities.class, "invokeLater");

        // "function" *must* be defined, so it's type is PyObject, never null.
        PyObject function = args.requirePyObject("function");
        // A present delay selects the two-argument invokeLater; an omitted one calls the
        // one-argument form rather than passing zero.
        Optional<Integer> delay = args.getInteger("delay");

        if (delay.isPresent()) {
            clientSystemUtils.invokeLater(function, delay.get());
        } else {
            clientSystemUtils.invokeLater(function);
        }
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @KeywordArgs(names = {"soundSrc", "volume", "wait"},
                 types = {PyObject.class, double.class, boolean.class})
    public void playSoundClip(PyObject[] pyArgs, String[] keywords) throws IOException {
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, VisionUtilities.class, "playSoundClip");

        // "soundSrc" *must* be defined; it is either a path string or raw sound bytes.
        PyObject wavObj = args.requirePyObject("soundSrc");
        // Volume defaults to 1.0 and wait to true, so by default the call blocks until the clip
        // finishes.
        double volume = args.getDouble("volume").orElse(1D);
        boolean wait = args.getBoolean("wait").orElse(true);

        // A string is treated as a path. Any other value is converted to a byte array with
        // Py.tojava and played as raw sound data.
        if (PyUtilities.isString(wavObj)) {
            SystemUtilities.playSoundClip(wavObj.toString(), volume, wait);
        } else {
            byte[] wavBytes = (byte[]) Py.tojava(wavObj, byte[].class);
            SystemUtilities.playSoundClip(wavBytes, volume, wait);
        }
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @KeywordArgs(names = {"project", "addresses", "params", "windows"},
                 types = {String.class, String.class, PyDictionary.class, String[].class})
    public void retarget(PyObject[] pyArgs, String[] keywords) {
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, VisionUtilities.class, "retarget");
        // Only project is required; omitted addresses, params and windows are each passed as null.
        clientSystemUtils.retarget(args.requireString("project"), args.getString("addresses").orElse(null), args.getTyped("params", PyDictionary.class).orElse(null), args.getTyped("windows", String[].class).orElse(null));
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public void setConnectionMode(@ScriptArg("mode") int mode) {
        // Expected values are the CONNECTION_MODE constants 1, 2 and 3; the setting goes to a
        // static call, not this instance.
        ClientSystemUtilities.setConnectionMode(mode);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public void setConnectTimeout(@ScriptArg("connectTimeout") int connectTimeout) {
        ClientSystemUtilities.setConnectTimeout(connectTimeout);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public void setLocale(@ScriptArg("locale") String locale) {
        clientSystemUtils.setLocale(locale);
    }

    @NoHint
    public void setLocale(@ScriptArg("locale") Locale locale) {
        // Converts the Locale to its string form, for example en_US for Locale.US, and then takes
        // the same path as the string overload.
        clientSystemUtils.setLocale(locale.toString());
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    public void setReadTimeout(@ScriptArg("readTimeout") int readTimeout) {
        ClientSystemUtilities.setReadTimeout(readTimeout);
    }

    // ========================= Non-Exposed ================================

    private WindowUtilities getWindowUtils() {
        // Each call asks the base helper for a view scoped to the bound desktop's handle; nothing
        // is cached here.
        if (desktop != null) {
            return windowUtils.desktop(desktop.getHandle());
        }
        return windowUtils;
    }

    private INavUtilities getNavUtils() {
        // Same routing as getWindowUtils, typed as INavUtilities so both the dispatcher and its
        // per-desktop view fit.
        return desktop != null ? navUtils.desktop(desktop.getHandle())
                : navUtils;
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @KeywordArgs(names = {"filename", "extension", "typeDesc"},
                 types = {String.class, String.class, String.class})
    public String saveFile(PyObject[] pyArgs, String[] keywords) {
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, VisionUtilities.class, "saveFile");

        // "filename" *must* be defined, so it's type is String, never null.
        String filename = args.requireString("filename");
        // typeDesc only matters when an extension is given; without an extension the one-argument
        // saveFile is used and typeDesc is ignored.
        String extension = args.getString("extension").orElse(null);
        String typeDesc = args.getString("typeDesc").orElse(null);

        if (extension == null) {
            return fileUtils.saveFile(filename);
        } else {
            return fileUtils.saveFile(filename, extension, typeDesc);
        }
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @KeywordArgs(names = {"extension", "defaultLocation"},
                 types = {String.class, String.class})
    public String openFile(PyObject[] pyArgs, String[] keywords) {
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, VisionUtilities.class, "openFile");

        // Both values may be null and are passed to the file helper as they are.
        String extension = args.getString("extension").orElse(null);
        String defaultLocation = args.getString("defaultLocation").orElse(null);

        return fileUtils.openFile(extension, defaultLocation);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @KeywordArgs(names = {"extensions", "defaultLocation"},
                 types = {PySequence.class, String.class})
    public String[] openFiles(PyObject[] pyArgs, String[] keywords) {
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, VisionUtilities.class, "openFiles");

        // The extensions are optional; all of them go into the dialog's one filter.
        String[] extensions = args.getTyped("extensions", PySequence.class)
                .map(seq -> PyUtilities.stream(seq).map(Object::toString).toArray(String[]::new)).orElse(null);
        // Extensions are converted item by item with toString, so ("csv", "txt") becomes {"csv",
        // "txt"}; an omitted sequence and an omitted defaultLocation both reach openFiles as null.
        String defaultLocation = args.getString("defaultLocation").orElse(null);

        return fileUtils.openFiles(extensions, defaultLocation);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @KeywordArgs(names = {"filename", "showHeaders", "dataset"},
                 types = {String.class, Boolean.class, Dataset.class})
    public String exportCSV(PyObject[] pyArgs, String[] keywords) {
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, VisionUtilities.class, "exportCSV");

        // "filename" *must* be defined, so it's type is String, never null.
        String filename = args.requireString("filename");
        // showHeaders defaults to true when omitted.
        boolean showHeaders = args.getBoolean("showHeaders").orElse(true);

        // "dataset" *must* be defined, so it's type is Dataset, never null.
        Dataset dataset = args.requireTyped("dataset", Dataset.class);

        // filename and dataset are required; the dataset helper does the writing and supplies the
        // returned string.
        return datasetUtils.exportCSV(filename, showHeaders, dataset);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @KeywordArgs(names = {"filename", "showHeaders", "dataset", "nullsEmpty"},
                 types = {String.class, Boolean.class, Object.class, Boolean.class})
    public String exportExcel(PyObject[] pyArgs, String[] keywords) {
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, VisionUtilities.class, "exportExcel");

        // "filename" *must* be defined, so it's type is String, never null.
        String filename = args.requireString("filename");
        boolean showHeaders = args.getBoolean("showHeaders").orElse(true);

        // dataset is typed Object so that either a single dataset or a sequence of datasets passes
        // parsing.
        Object datasetArg = args.requireTyped("dataset", Object.class);
        // nullsEmpty defaults to true when omitted.
        boolean nullsEmpty = args.getBoolean("nullsEmpty").orElse(true);

        Object[] datasets;

        // A Python sequence is unpacked and each item converted to Dataset, so [ds1, ds2] becomes
        // a two-element array. Any other value is wrapped unchanged as a one-element array.
        if (datasetArg instanceof PySequence datasetSeq) {
            datasets = PyUtilities.stream(datasetSeq)
                    .map(it -> (Dataset) Py.tojava(it, Dataset.class))
                    .toArray(Object[]::new);
        } else {
            datasets = new Object[] {datasetArg};
        }

        return datasetUtils.exportExcel(filename, showHeaders, datasets, nullsEmpty);
    }

    @JythonElement(docBundlePrefix = "VisionUtilities")
    @KeywordArgs(names = {"filename", "showHeaders", "dataset", "title"},
                 types = {String.class, Boolean.class, Dataset.class, String.class})
    public String exportHTML(PyObject[] pyArgs, String[] keywords) {
        PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, VisionUtilities.class, "exportHTML");

        // "filename" *must* be defined, so it's type is String, never null.
        String filename = args.requireString("filename");
        boolean showHeaders = args.getBoolean("showHeaders").orElse(true);

        // "dataset" *must* be defined, so it's type is Dataset, never null.
        Dataset dataset = args.requireTyped("dataset", Dataset.class);

        // "title" *must* be defined, so it's type is String, never null.
        String title = args.requireString("title");

        // Unlike the CSV and Excel exports, the HTML export also requires a title; showHeaders
        // still defaults to true.
        return datasetUtils.exportHTML(filename, showHeaders, dataset, title);
    }
}
