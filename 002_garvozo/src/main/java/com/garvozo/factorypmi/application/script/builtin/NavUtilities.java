package com.garvozo.factorypmi.application.script.builtin;

import com.garvozo.factorypmi.application.DockingDesktopManager;
import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.VisionDesktop;
import com.garvozo.factorypmi.application.WindowInitializer;
import com.garvozo.factorypmi.application.binding.DynamicPropertyDescriptor;
import com.garvozo.factorypmi.application.binding.UDTProperty;
import com.garvozo.factorypmi.application.components.BasicContainer;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.application.script.PyComponentWrapper;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.beans.PropertyVetoException;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;

/**
 * Per-desktop navigation for scripts. Keeps a home window and a back/forward history of swaps.
 * Index 0 of the history is the newest entry, and stackIdx counts how far back the user has
 * stepped.
 */
public class NavUtilities implements INavUtilities {

    static {
        BundleUtil.get()
                .addBundle(NavUtilities.class.getSimpleName(), NavUtilities.class.getClassLoader(),
                        NavUtilities.class.getName().replace('.', '/'));
    }

    /**
     * The history is trimmed from the oldest end once it grows past this many entries.
     */
    private static final int MAX_STACK_SIZE = 50;

    private final VisionDesktop desktop;
    private String homeWindow = "";
    /**
     * The newest window is at the head of this list. Entries before stackIdx are forward history,
     * and the entry at stackIdx is the current position.
     */
    private LinkedList<String> stack = new LinkedList<String>();
    private int stackIdx = 0;
    /**
     * Set by goBack/goForward so that the two-argument swapWindow does not record their swap as a
     * new history entry. swapWindow resets it after each call.
     */
    private boolean goBackOrForward = false;

    public NavUtilities(VisionDesktop desktop) {
        this.desktop = desktop;
    }

    /**
     * Records the home window lazily. It is taken from the first maximized window seen while
     * homeWindow is still empty, and is never changed after that.
     */
    private void reg() {
        if ("".equals(homeWindow)) {
            String win = getCurrentWindow();
            if (win != null)
                homeWindow = win;
        }
    }

    /**
     * Returns the maximized, non-docked window of the current desktop.
     *
     * @return the path of the maximized window.
     */
    @Override
    public String getCurrentWindow() {
        // If several windows qualify, the last one in the desktop's list wins.
        List<FPMIWindow> windows = desktop.getOpenedWindows();
        String cur = null;
        for (FPMIWindow window : windows) {
            if (window.getDockPosition() == 0 && window.isMaximum()) {
                cur = desktop.getPath(window);
            }
        }

        // Returns null when no undocked maximized window is open.
        return cur;
    }

    /**
     * To use this function, the current window must be a maximized non-docked window that is open. For Python, this call is named swapTo.
     *
     * @param name The path of the window to swap to.
     */
    @Override
    public PyObject swapTo(String name) {
        return swapTo(name, null);
    }

    /**
     * To use this function, the current window must be a maximized non-docked window that is open. For Python, this call is named swapTo.
     *
     * @param name The path of the window to swap to.
     * @param dict Any parameters to pass along to the window being swapped to.
     */
    @Override
    public PyObject swapTo(String name, final PyDictionary dict) {
        reg();
        String swapFrom = getCurrentWindow();

        // Falls back to a plain open when nothing is maximized, or when the maximized path no
        // longer resolves to an open window. No history entry is made in this case.
        if (swapFrom == null || desktop.getWindow(swapFrom) == null) {
            //Current window isn't open, so open given window as if openWindow was called instead
            if (dict == null) {
                return openWindow(name);
            }
            else {
                return openWindow(name, dict);
            }
        }
        else {
            // Swapping a window to itself without params does nothing and returns null. With
            // params it still runs, so the new parameters get applied.
            if (name.equals(swapFrom) && dict == null) {
                return null;
            }
            PyObject ret;
            if (dict == null) {
                ret = swapWindow(swapFrom, name);
            }
            else {
                ret = swapWindow(swapFrom, name, dict);
            }
            return ret;
        }
    }

    /**
     * Pushes a swap onto the history. Any forward entries are dropped first, as in a browser. The
     * from-window is not pushed again when it is already at the head. For example, after A to B
     * the list is [B, A], and after B to C it is [C, B, A].
     */
    private void addToWindowStack(String swapToName, String swapFromName) {
        // Must run before the push, so that the new entry replaces the forward history rather than
        // sitting behind it.
        chopToIdx();

        if (stack.size() == 0 || stack.get(0).equals(swapFromName) == false) {
            stack.addFirst(swapFromName);
        }
        stack.addFirst(swapToName);
        stackIdx = 0;

        // Only one entry is removed per push. This keeps the list at no more than MAX_STACK_SIZE +
        // 1 entries, since a single push can add two.
        if (stack.size() > MAX_STACK_SIZE) {
            stack.removeLast();
        }
    }

    /**
     * Removes the first stackIdx entries, which are the forward history newer than the current
     * position.
     */
    private void chopToIdx() {
        if (stackIdx > 0) {
            for (int i = 0; i < stackIdx; i++) {
                stack.removeFirst();
            }
            stackIdx = 0;
        }
    }

    /**
     * Like swapTo, but will always swap to the 'home' window. Will show a warning if no home window is detected.
     */
    @Override
    public PyObject goHome() {
        reg();
        if (homeWindow == null || homeWindow.length() <= 0) {
            ErrorUtil.showWarning("Home window not detected.");
            return null;
        }

        return swapTo(homeWindow);
    }

    /**
     * Like swapTo, but will step back through a history of swapped windows.
     */
    @Override
    public PyObject goBack() {
        reg();
        // Stepping back needs an older entry than the current one. With [C, B, A] and stackIdx 0,
        // the target becomes index 1, which is B.
        if (stack.size() > 0 && stackIdx < stack.size() - 1) {
            String curWindow = getCurrentWindow();
            goBackOrForward = true;
            if (curWindow != null)
                return swapWindow(curWindow, stack.get(++stackIdx));
            else
                return openWindow(stack.get(++stackIdx));
        }
        else {
            System.err.println("Cannot go backwards, at the end of the list.");
        }

        return null;
    }

    /**
     * Like swapTo, but will step forward through a history of swapped windows.
     */
    @Override
    public PyObject goForward() {
        reg();
        // Forward is only possible after going back, and it moves toward index 0.
        if (stackIdx > 0) {
            String curWindow = getCurrentWindow();
            goBackOrForward = true;
            if (curWindow != null)
                return swapWindow(curWindow, stack.get(--stackIdx));
            else
                return openWindow(stack.get(--stackIdx));
        }
        else {
            System.err.println("Cannot go forward, at the beginning of the list.");
        }

        return null;
    }

    /**
     * Swaps from the given window to another one, without relying on which window is currently maximized.
     *
     * This function will ensure that the swapTo window is open, transfer the swapFrom position, size and
     * maximized state to the swapTo window, and finally close the swapFrom window.
     *
     * @param swapFrom the path of the window to swap from.
     * @param swapTo   the path of the window to swap to.
     */
    @Override
    public PyObject swapWindow(final String swapFrom, final String swapTo) {

        // A null from openWindow while the path exists in the window cache counts as a quiet
        // failure and returns Py.None. A path that is not in the cache raises a Python ValueError.
        PyObject ret = WindowUtilities.doGUIAction(new WindowUtilities.GUIAction() {
            public PyObject run() {
                FPMIWindow win = (FPMIWindow) desktop.openWindow(swapTo);
                if (win == null) {
                    if (desktop.getWindowCache().isWindowPresent(swapTo)) {
                        return Py.None;
                    }
                    else {
                        throw Py.ValueError(TranslationUtils._t("NavUtilities.Error.WindowDoesNotExist", swapTo));
                    }
                }

                FPMIWindow thisWin = desktop.getWindow(swapFrom);

                doSwap(thisWin, win);

                return new PyComponentWrapper(win);
            }
        });

        // History is updated only on success, only for a real change of window, and only when the
        // swap was not itself a back or forward step.
        if (ret != Py.None && !swapTo.equals(swapFrom) && !goBackOrForward) {
            addToWindowStack(swapTo, swapFrom);
        }
        // The flag is reset even on failure, so a failed goBack does not suppress the next
        // recorded swap.
        goBackOrForward = false;
        return ret;
    }


    @Override
    public PyObject swapWindow(final String swapFrom, final String swapTo, final PyDictionary params) {
        // This variant does not check goBackOrForward. goBack and goForward only call the
        // two-argument form.
        PyObject ret = WindowUtilities.doGUIAction(new WindowUtilities.GUIAction() {
            public PyObject run() {
                PyObject pyWin = openWindow(swapTo, params);

                if (pyWin == Py.None) {
                    if (desktop.getWindowCache().isWindowPresent(swapTo)) {
                        return Py.None;
                    }
                    else {
                        throw Py.ValueError(TranslationUtils._t("NavUtilities.Error.WindowDoesNotExist", swapTo));
                    }
                }

                FPMIWindow win = (FPMIWindow) pyWin.__tojava__(FPMIWindow.class);
                if (win == null) {
                    if (desktop.getWindowCache().isWindowPresent(swapTo)) {
                        return Py.None;
                    }
                    else {
                        throw Py.ValueError(TranslationUtils._t("NavUtilities.Error.WindowDoesNotExist", swapTo));
                    }
                }

                FPMIWindow thisWin = desktop.getWindow(swapFrom);
                // openWindow may return the already-open swapFrom window. In that case there is
                // nothing to transfer and nothing to close.
                if (thisWin != win) {
                    doSwap(thisWin, win);
                }

                return new PyComponentWrapper(win);
            }
        });

        if (ret != Py.None && !swapTo.equals(swapFrom)) {
            addToWindowStack(swapTo, swapFrom);
        }

        return ret;
    }

    /**
     * Swap to the given window, using the parent window of the object generating the event as the window to swap from.
     */
    @Override
    public PyObject swapWindow(final EventObject event, final String name) {
        //get the source's window
        final FPMIWindow thisWin = WindowUtilities._getParentWindow(event);

        PyObject ret = WindowUtilities.doGUIAction(new WindowUtilities.GUIAction() {
            public PyObject run() {
                FPMIWindow win = (FPMIWindow) desktop.openWindow(name);
                if (win == null) {
                    if (desktop.getWindowCache().isWindowPresent(name)) {
                        return Py.None;
                    }
                    else {
                        throw Py.ValueError(TranslationUtils._t("NavUtilities.Error.WindowDoesNotExist", name));
                    }
                }
                doSwap(thisWin, win);

                return new PyComponentWrapper(win);
            }
        });

        // The event-based variants take the window's name as the history entry. This is not
        // desktop.getPath.
        String swapFrom = thisWin.getName();
        if (ret != Py.None && !name.equals(swapFrom)) {
            addToWindowStack(name, swapFrom);
        }

        return ret;
    }

    /**
     * Swap to the given window, using the parent window of the object generating the event as the window to swap from.
     */
    @Override
    public PyObject swapWindow(final EventObject event, final String name, final PyDictionary params) {
        //get the source's window
        final FPMIWindow thisWin = WindowUtilities._getParentWindow(event);

        PyObject ret = WindowUtilities.doGUIAction(new WindowUtilities.GUIAction() {
            public PyObject run() {
                PyObject pyWin = NavUtilities.this.openWindow(name, params);
                FPMIWindow win = (FPMIWindow) pyWin.__tojava__(FPMIWindow.class);
                NavUtilities.this.doSwap(thisWin, win);

                return new PyComponentWrapper(win);
            }
        });

        String swapFrom = thisWin.getName();
        if (ret != Py.None && !name.equals(swapFrom)) {
            addToWindowStack(name, swapFrom);
        }

        return ret;
    }

    /**
     * The target inherits the source window's size, location and maximized state before the source
     * is closed. A veto on maximizing is ignored, and the swap still completes.
     */
    private void doSwap(FPMIWindow thisWin, FPMIWindow win) {
        //transfer size & position from this window to win
        if (thisWin != null && win != null) {
            // The size and point are copied, so the two windows never share mutable geometry
            // objects.
            win.setSize(new Dimension(thisWin.getSize()));
            win.setLocation(new Point(thisWin.getLocation()));
            if (thisWin.isMaximum()) {
                try {
                    win.setMaximum(true);
                }
                catch (PropertyVetoException ignore) {
                }
            }

            //Close current window
            if (win != thisWin) {
                closeWindow(thisWin);
            }
        }
    }

    @Override
    public PyObject openWindowInstance(String path) {
        return openWindowImpl(path, null, true);
    }

    @Override
    public PyObject openWindowInstance(String path, PyDictionary params) {
        return openWindowImpl(path, params, true);
    }

    @Override
    public PyObject openWindow(String path) {
        return openWindowImpl(path, null, false);
    }

    @Override
    public PyObject openWindow(String path, PyDictionary params) {
        return openWindowImpl(path, params, false);
    }

    @Override
    public PyObject openWindowImpl(final String path, final PyDictionary params, final boolean openAdditional) {
        return WindowUtilities.doGUIAction(new WindowUtilities.GUIAction() {
            public PyObject run() {
                // A one-element array lets the initializer report a conversion error back out of
                // the anonymous class. The error is raised only after openWindow returns.
                final String[] problem = new String[1];
                problem[0] = null;
                WindowInitializer paramSetter = null;
                //If parameters are present, create a WindowInitializer that will handle them
                if (params != null) {
                    // Runs against the window's root container. Each key must name a dynamic
                    // property there, and unknown keys only produce a warning.
                    paramSetter = new WindowInitializer() {
                        public void initialize(FPMIWindow win) {
                            //Get the root container of the window
                            BasicContainer sp = win.getRootContainer();
                            PyList keys = params.keys();
                            for (int i = 0; i < keys.__len__(); i++) {

                                String key = keys.__finditem__(i).toString();
                                //get the dynamic property
                                if (sp.getDynamicProps() == null) {
                                    ErrorUtil.showWarning(TranslationUtils._t(
                                            "NavUtilities.Error.PropertyDoesNotExist", key,
                                            path));
                                }
                                else {
                                    DynamicPropertyDescriptor dpd = (DynamicPropertyDescriptor) sp.getDynamicProps().get(key);
                                    if (dpd == null) {
                                        ErrorUtil.showWarning(TranslationUtils._t(
                                                "NavUtilities.Error.PropertyDoesNotExist", key,
                                                path));
                                    }
                                    else {
                                        PyObject origValue = params.__getitem__(keys.__finditem__(i));
                                        // First tries Jython's direct conversion to the property
                                        // type. If that fails, it converts to a plain Java object
                                        // and then uses TypeUtilities.coerce. A ClassCastException
                                        // there is treated as no conversion.
                                        Object coercedValue = origValue.__tojava__(dpd.getPropertyType());
                                        if (coercedValue == Py.NoConversion) {
                                            coercedValue = origValue.__tojava__(Object.class);
                                            if (coercedValue != Py.NoConversion) {
                                                try {
                                                    coercedValue = TypeUtilities.coerce(coercedValue, dpd.getPropertyType());
                                                }
                                                catch (ClassCastException ex) {
                                                    coercedValue = Py.NoConversion;
                                                }
                                            }
                                        }


                                        // Only the last failing key is kept in problem. Keys that
                                        // convert are still applied.
                                        if (coercedValue == Py.NoConversion) {
                                            problem[0] = TranslationUtils._t("NavUtilities.Error.Parameter.Convert",
                                                    key,
                                                    origValue,
                                                    dpd.getPropertyType().getSimpleName());
                                        }
                                        else if (coercedValue instanceof UDTProperty) {
                                            UDTProperty udt = (UDTProperty) coercedValue;
                                            // UDT values are bound later on the event queue
                                            // instead of being set directly.
                                            EventQueue.invokeLater(new UDTProperty.SetupDirectBinding(udt, sp, key));
                                        }
                                        else {
                                            sp.setPropertyValue(key, coercedValue);
                                        }
                                    }
                                }
                            }

                        }
                    };
                }

                // The paramSetter is null when no params are given. openAdditional selects between
                // opening a new instance and reusing an open window.
                FPMIWindow win = (FPMIWindow) desktop.openWindow(path, paramSetter, openAdditional);

                // A parameter conversion error takes priority over the null-window check, even
                // when the window did open.
                if (problem[0] != null) {
                    throw Py.ValueError(problem[0]);
                }

                if (win == null) {
                    if (desktop.getWindowCache().isWindowPresent(path)) {
                        return Py.None;
                    }
                    else {
                        throw Py.ValueError(TranslationUtils._t("NavUtilities.Error.WindowDoesNotExist", path));
                    }
                }

                return new PyComponentWrapper(win);
            }
        });
    }

    /**
     * Centers the window with the given path on the desktop. If the window is not currently open, this method has no
     * effect.
     */
    @Override
    public void centerWindow(String path) {
        centerWindow(desktop.getWindow(path));
    }

    /**
     * Centers the given window on the desktop.
     */
    @Override
    public void centerWindow(final FPMIWindow win) {
        // Centering only happens at runtime, and only for undocked windows that are not maximized.
        // An unknown path gives null, which is ignored.
        if (FPMISystem.getMode() == FPMISystem.Mode.RUNTIME) {
            WindowUtilities.doGUIAction(new WindowUtilities.GUIAction() {
                public PyObject run() {
                    if (win != null && win.getDockPosition() == 0 && !win.isMaximum()) {
                        DockingDesktopManager ddm = (DockingDesktopManager) desktop.getDesktopManager();
                        ddm.centerFrame(win);
                    }

                    return null;
                }
            });
        }
    }

    /**
     * Closes the window with the given path. If the window is not currently open, this method has no effect.
     */
    @Override
    public void closeWindow(String path) {
        closeWindow(desktop.getWindow(path));
    }

    /**
     * Closes the given window.
     */
    @Override
    public void closeWindow(final FPMIWindow win) {
        // A null window, such as an unknown path, does nothing.
        WindowUtilities.doGUIAction(new WindowUtilities.GUIAction() {
            public PyObject run() {
                if (win != null) {
                    win.doDefaultCloseAction();
                }
                return null;
            }
        });

    }

    /**
     * Closes the parent window, using the event to find it.
     */
    @Override
    public void closeParentWindow(final EventObject event) {
        // Unlike closeWindow, there is no null check on the resolved parent window here.
        final FPMIWindow w = WindowUtilities._getParentWindow(event);
        WindowUtilities.doGUIAction(new WindowUtilities.GUIAction() {
            public PyObject run() {
                w.doDefaultCloseAction();
                return null;
            }
        });
    }


}
