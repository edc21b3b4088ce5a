/*
 * Implements the script window utilities for one VisionDesktop. Windows are looked up, dialogs are
 * parented and screens are chosen relative to that desktop. The opened-window queries and
 * getWindow run through the inherited doGUIAction and return windows wrapped in PyComponentWrapper
 * or as path strings. Keypads, the color chooser and message dialogs take the desktop, or its
 * parent, as owner. The message, confirm, input and password dialogs also pass the desktop's
 * screen index. setScreenIndex moves the desktop's whole JFrame to another monitor.
 */
package com.garvozo.factorypmi.application.script.builtin;

import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.VisionDesktop;
import com.garvozo.factorypmi.application.components.touchscreen.AlphaNumericKeypadDialog;
import com.garvozo.factorypmi.application.components.touchscreen.NumericKeypadDialog;
import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.application.model.WindowInfo;
import com.garvozo.factorypmi.application.script.PyComponentWrapper;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.color.TransparencyColorChooser;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.vision.client.touchscreen.InternationalKeypadDialog;
import com.garvozo.vision.client.touchscreen.KeyboardLayoutManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFrame;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyTuple;

public class WindowUtilitiesForDesktop extends WindowUtilities {
    
    private final VisionDesktop desktop;

    public WindowUtilitiesForDesktop(FPMIApp app, VisionDesktop desktop) {
        super(app);
        this.desktop = desktop;
    }

    @Override
    public Color chooseColor(Color initial, String title) {
        // The popup context is started before the modal chooser opens and ended after it returns,
        // so the popup is bracketed by both calls.
        WindowUtilities.PopupContext context = this.createPopupContext();
        context.startPopup();
        Color ret = TransparencyColorChooser.showDialog(desktop, title, initial);
        context.endPopup();
        return ret;
    }
    
    @Override
    public PyObject getWindow(final String name) {
        return this.doGUIAction(new GUIAction<PyObject>() {
            public PyObject run() {
                FPMIWindow win = WindowUtilitiesForDesktop.this.desktop.getWindow(name);
                if (win != null) {
                    return new PyComponentWrapper(win);
                } else {
                    // A window that is not open becomes a Python ValueError with a translated
                    // message that names the window.
                    throw Py.ValueError(TranslationUtils._t("WindowUtilities.Error.Window.NotOpen", name));
                }
            }
        }); 
    }
    
    @Override
    public PyTuple getOpenedWindows() {
        // The cast holds because run builds a PyTuple.
        return (PyTuple)this.doGUIAction(new GUIAction<PyObject>() {
            public PyObject run() {
                List<FPMIWindow> windows = WindowUtilitiesForDesktop.this.desktop.getOpenedWindows();
                PyObject[] arr = new PyObject[windows.size()];
                // The tuple keeps the desktop's opened-window order.
                for(int i = 0; i < windows.size(); ++i) {
                    arr[i] = new PyComponentWrapper(windows.get(i));
                }
                return new PyTuple(arr);
            }
        });
    }

    @Override
    public PyTuple getOpenedWindowNames() {
        return (PyTuple)this.doGUIAction(new GUIAction<PyObject>() {
            public PyObject run() {
                List<FPMIWindow> windows = WindowUtilitiesForDesktop.this.desktop.getOpenedWindows();
                PyObject[] arr = new PyObject[windows.size()];
                for(int i = 0; i < windows.size(); ++i) {
                    // Names come from desktop.getPath in the same order as getOpenedWindows, so
                    // index i in both tuples refers to the same window.
                    arr[i] = Py.newStringOrUnicode(WindowUtilitiesForDesktop.this.desktop.getPath(windows.get(i)));
                }
                return new PyTuple(arr);
            }
        });
    }

    @Override
    public List<PyComponentWrapper> findWindow(@ScriptArg("path") String path) {
        // This reads the desktop's window cache instead of the opened-window list, returns every
        // instance for the path, and does not go through doGUIAction.
        WindowInfo wi = desktop.getWindowCache().getWindowInfo(path);
        if (wi != null) {
            List<FPMIWindow> instances = wi.getWindowInstances();
            List<PyComponentWrapper> components = new LinkedList<>();
            for (FPMIWindow instance : instances) {
                components.add(new PyComponentWrapper(instance));
            }

            return components;
        } else {
            // An unknown path gives an empty list, not null.
            return Collections.emptyList();
        }
    }

    @Override
    public Number showNumericKeypad(Number initial, final int fontSize, final boolean usePasswordMode) {
        return NumericKeypadDialog.showNumericInputKeypadDialog(
                desktop,
                initial,
                fontSize,
                usePasswordMode);
    }

    @Override
    public String showTouchscreenKeyboard(String initial, int fontSize, boolean password) {
        return AlphaNumericKeypadDialog.showAlphaNumericDialog(
                desktop,
                initial,
                fontSize,
                password);
    }

    @Override
    public String showTouchscreenKeyboard(String initial, int fontSize, boolean password, String keyboardName) {
        // A null keyboard name falls back to the plain alphanumeric keyboard.
        if (keyboardName == null) {
            return showTouchscreenKeyboard(initial, fontSize, password);
        }
        return InternationalKeypadDialog.showAlphaNumericDialog(
                desktop,
                initial,
                fontSize,
                password,
                KeyboardLayoutManager.get(keyboardName),
                false);
    }

    @Override
    public void setScreenIndex(@ScriptArg("index") int index) {
        final GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();

        // An index outside the screen list is ignored silently. Example: with 2 screens, index 2
        // does nothing.
        if (index >= 0 && index < screens.length) {
            Component parent = desktop.getRootPane().getParent();

            // The move happens only when the desktop's root pane sits directly in a JFrame, and
            // otherwise the call returns without effect.
            if (!(parent instanceof JFrame)) {
                return;
            }

            final JFrame root = (JFrame) parent;

            Rectangle screenBounds = screens[index].getDefaultConfiguration().getBounds();

            // Both the horizontal and vertical bits must be set, so a frame maximized in one
            // direction only counts as not maximized. The state is read before the frame is hidden
            // and resized.
            boolean maximized = (root.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH;

            // The desktop records its new index before the frame moves.
            desktop.setScreenIndex(index);

            // hide the frame while moving it, then show and repaint it after a short delay
            root.setVisible(false);

            // The frame takes the full bounds of the target screen's default configuration.
            root.setBounds(screenBounds);

            EDTUtil.invokeLater(new Runnable() {
                @Override
                public void run() {
                    root.setVisible(true);

                    if (maximized) {
                        // OR-ing the bit back in restores the maximized state and keeps any other
                        // extended-state bits.
                        root.setExtendedState(root.getExtendedState() | Frame.MAXIMIZED_BOTH);
                    }

                    // Invalidating, validating and repainting lays the frame out again at its new
                    // size.
                    root.invalidate();
                    root.validate();
                    root.repaint();
                }
            }, 100);
        }
    }

    @Override
    public void messageBox(@ScriptArg("message") String message,
                           @ScriptArg(value = "title", optional = true) String title) {
        // Dialogs are owned by the desktop's parent and shown on the screen from
        // getScreenIndexSafe.
        ErrorUtil.showInfo(desktop.getParent(), message, title, -1, desktop.getScreenIndexSafe());
    }

    @Override
    public Boolean confirm(@ScriptArg("message") String message,
                           @ScriptArg(value = "title",       optional = true) String title,
                           @ScriptArg(value = "allowCancel", optional = true) Boolean allowCancel) {
        // The confirm result is returned exactly as ErrorUtil gives it.
        return ErrorUtil.showConfirm(desktop.getParent(), message, title, null, allowCancel, desktop.getScreenIndexSafe());
    }

    @Override
    public String inputBox(@ScriptArg("message") String message,
                           @ScriptArg(value = "defaultText", optional = true) String defaultTxt) {
        // The entered text is returned as ErrorUtil gives it, placed on the desktop's screen like
        // the other dialogs.
        return ErrorUtil.showInput(desktop.getParent(), message, defaultTxt, desktop.getScreenIndexSafe());
    }

    @Override
    public String passwordBox(@ScriptArg("message") String message,
                              @ScriptArg(value = "title",    optional = true) String title,
                              @ScriptArg(value = "echoChar", optional = true) String echoChar) {
        // The title and echo character are passed through unchanged, even when a script leaves
        // them out.
        return ErrorUtil.showPasswordPrompt(desktop.getParent(), message, title, echoChar, desktop.getScreenIndexSafe());
    }
}
