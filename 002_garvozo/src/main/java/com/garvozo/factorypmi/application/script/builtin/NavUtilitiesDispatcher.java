/*
 * Exposes the window navigation calls to scripts under the mount path system.nav. Every interface
 * method forwards to the INavUtilities of the desktop that is current at the moment of the call,
 * and desktop() lets a script pick a specific desktop by handle instead. The short overloads carry
 * NoHint, so script hints only list the longer forms, where params is marked optional.
 */
package com.garvozo.factorypmi.application.script.builtin;

import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;

import java.util.EventObject;

import org.python.core.PyDictionary;
import org.python.core.PyObject;

@PythonBuiltinLib(mountPath = "system.nav", scope = "C")
public class NavUtilitiesDispatcher implements INavUtilities {

    private final FPMIApp app;

    public NavUtilitiesDispatcher(FPMIApp app) {
        this.app = app;
    }

    /**
     * Looked up again on every call rather than cached, so if the current desktop changes between
     * two script calls, the second call goes to the new desktop's navigation object and its own
     * state.
     */
    private INavUtilities nav() {
        return app.getDesktops().getCurrentDesktop().getAdapterContext().getNavUtil();
    }

    @NoHint
    public INavUtilities desktop() {
        // The no-argument form is the same as passing the handle "primary".
        return desktop("primary");
    }

    @NoHint
    public INavUtilities desktop(int screen) {
        // The screen number is turned into its decimal text, so screen 2 is looked up as the
        // handle "2". Numbered screens and named handles therefore go through the same getDesktop
        // lookup.
        return desktop(Integer.toString(screen));
    }

    @ScriptFunction(docBundlePrefix = "NavUtilities")
    public INavUtilities desktop(@ScriptArg("handle") String handle) {
        // Unlike nav(), this binds to the named desktop rather than the current one. A script can
        // keep the returned object and keep steering that desktop after another desktop becomes
        // current.
        return app.getDesktops().getDesktop(handle).getAdapterContext().getNavUtil();
    }


    @Override
    @ScriptFunction(docBundlePrefix = "NavUtilities")
    public String getCurrentWindow() {
        return nav().getCurrentWindow();
    }

    @Override
    @NoHint
    public PyObject swapTo(String name) {
        // Hidden from hints because the annotated two-argument form below covers it, with params
        // optional.
        return nav().swapTo(name);
    }

    @Override
    @ScriptFunction(docBundlePrefix = "NavUtilities")
    public PyObject swapTo(@ScriptArg("path") String name, @ScriptArg(value = "params", optional = true) PyDictionary dict) {
        return nav().swapTo(name, dict);
    }

    @Override
    @ScriptFunction(docBundlePrefix = "NavUtilities")
    public PyObject goHome() {
        return nav().goHome();
    }

    @Override
    @ScriptFunction(docBundlePrefix = "NavUtilities")
    public PyObject goBack() {
        return nav().goBack();
    }

    @Override
    @ScriptFunction(docBundlePrefix = "NavUtilities")
    public PyObject goForward() {
        return nav().goForward();
    }

    /**
     * Each NoHint overload here matches an annotated overload that adds an optional params
     * argument. Dispatch is otherwise identical.
     */
    @Override
    @NoHint
    public PyObject swapWindow(String swapFrom, String swapTo) {
        return nav().swapWindow(swapFrom, swapTo);
    }

    @Override
    @ScriptFunction(docBundlePrefix = "NavUtilities")
    public PyObject swapWindow(@ScriptArg("swapFromPath") String swapFrom, @ScriptArg("swapToPath") String swapTo, @ScriptArg(value = "params", optional = true) PyDictionary params) {
        return nav().swapWindow(swapFrom, swapTo, params);
    }

    @Override
    @NoHint
    public PyObject swapWindow(EventObject event, String name) {
        return nav().swapWindow(event, name);
    }

    @Override
    @ScriptFunction(docBundlePrefix = "NavUtilities")
    public PyObject swapWindow(@ScriptArg("event") EventObject event, @ScriptArg("swapToPath") String name, @ScriptArg(value = "params", optional = true) PyDictionary params) {
        return nav().swapWindow(event, name, params);
    }

    @Override
    @NoHint
    public PyObject openWindowInstance(String path) {
        return nav().openWindowInstance(path);
    }

    @Override
    @ScriptFunction(docBundlePrefix = "NavUtilities")
    public PyObject openWindowInstance(@ScriptArg("path") String path, @ScriptArg(value = "params", optional = true) PyDictionary params) {
        return nav().openWindowInstance(path, params);
    }

    @Override
    @NoHint
    public PyObject openWindow(String path) {
        return nav().openWindow(path);
    }

    @Override
    @ScriptFunction(docBundlePrefix = "NavUtilities")
    public PyObject openWindow(@ScriptArg("path") String path, @ScriptArg(value = "params", optional = true) PyDictionary params) {
        return nav().openWindow(path, params);
    }

    @Override
    @NoHint
    public PyObject openWindowImpl(String path, PyDictionary params, boolean openAdditional) {
        // Exposed to scripts only because the interface declares it. It is kept out of hints, and
        // the openWindow and openWindowInstance forms differ only in the openAdditional flag they
        // pass.
        return nav().openWindowImpl(path, params, openAdditional);
    }

    @Override
    @ScriptFunction(docBundlePrefix = "NavUtilities")
    public void centerWindow(@ScriptArg("windowPath") String path) {
        nav().centerWindow(path);
    }

    @Override
    @ScriptFunction(docBundlePrefix = "NavUtilities")
    public void centerWindow(@ScriptArg("window") FPMIWindow win) {
        nav().centerWindow(win);
    }

    @Override
    @ScriptFunction(docBundlePrefix = "NavUtilities")
    public void closeWindow(@ScriptArg("windowPath") String path) {
        nav().closeWindow(path);
    }

    @Override
    @ScriptFunction(docBundlePrefix = "NavUtilities")
    public void closeWindow(@ScriptArg("window") FPMIWindow win) {
        nav().closeWindow(win);
    }

    @Override
    @ScriptFunction(docBundlePrefix = "NavUtilities")
    public void closeParentWindow(@ScriptArg("event") EventObject event) {
        // The event is passed through unchanged. The current desktop's object finds the event's
        // parent window itself, even if that window is on another desktop.
        nav().closeParentWindow(event);
    }
}
