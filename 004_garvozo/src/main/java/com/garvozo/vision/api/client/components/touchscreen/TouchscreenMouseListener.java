/*
 * Opens an on-screen numeric keypad or text keyboard when the mouse is released over a
 * touchscreen-enabled component, then writes the entered value back into one of that component's
 * properties. mouseReleased finds the target component and runs a chain of checks: the component's
 * mode, property name and edit permission, the global touchscreen mode, the mouse button and the
 * click count. It then reads the current value through a getter built from the property name. The
 * style, or for Auto the type of that value, picks the dialog, and a non-null result is passed to
 * the matching setter.
 */
package com.garvozo.vision.api.client.components.touchscreen;

import com.garvozo.factorypmi.application.components.touchscreen.NumericKeypadDialog;
import com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilities;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.vision.api.client.components.model.ComponentLifecycle;
import com.garvozo.vision.client.touchscreen.InternationalKeypadDialog;

import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;

import javax.annotation.Nullable;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

public class TouchscreenMouseListener extends MouseAdapter {

    public static final int MODE_IGNORE = 0;
    public static final int MODE_SINGLE_CLICK = 1;
    public static final int MODE_DOUBLE_CLICK = 2;
    /**
     * Falls back to the international keypad's font size when the property is unset or not an
     * integer; read once at class load.
     */
    private static int KEYBOARD_FONT_SIZE =
            Integer.getInteger("ignition.touchscreen.keyboardFontSize", InternationalKeypadDialog.getTouchScreenKeyboardFontSize());
    /**
     * Null when the property is unset, in which case the dialog widths are left as they are.
     */
    private static final String KEYBOARD_WIDTH = System.getProperty("ignition.touchscreen.keyboardWidth");

    Component parent;

    public TouchscreenMouseListener(Component parent) {
        this.parent = parent;
    }

    private WindowUtilities getGuiUtil() {
        // Returns null when the parent has no ComponentLifecycle ancestor; mouseReleased then does
        // nothing.
        ComponentLifecycle cl = (ComponentLifecycle)SwingUtilities.getAncestorOfClass(ComponentLifecycle .class, parent);
        if (cl != null) {
          return cl.getAppContext().getGuiUtil();
        }

        return null;
    }


    private TouchscreenEnabledComponent findTouchscreenComponent(ComponentEvent e) {
        TouchscreenEnabledComponent comp;
        if(e.getSource() instanceof TouchscreenEnabledComponent) {
            comp = (TouchscreenEnabledComponent) e.getSource();
        }
        else {
            // Walks up from the event source; null when no ancestor implements the interface.
            comp = (TouchscreenEnabledComponent) SwingUtilities.getAncestorOfClass(TouchscreenEnabledComponent.class, (Component) e.getSource());
        }
        return comp;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        TouchscreenEnabledComponent comp = findTouchscreenComponent(e);

        if (comp == null) {
            return;
        }

        int mode = comp.getTouchscreenMode();
        // Abort if editing on this shouldn't do anything.
        if (mode == MODE_IGNORE || comp.getTouchscreenPropertyName() == null || !comp.isTouchscreenEditAllowed()) {
            return;
        }

        WindowUtilities guiUtil = getGuiUtil();
        if (guiUtil == null) {
          return;
        }

        // Beyond this point - behavior is dependent on whether touchscreen is enabled.
        if (!guiUtil.isTouchscreenModeEnabled()) {
            return;
        }

        // Only respond to left-mouse-button events
        if (e.getButton() != MouseEvent.BUTTON1) {
            return;
        }

        // In single-click mode a double click opens the dialog on the first release (count 1) and
        // ignores the second (count 2).
        if (!(mode == MODE_SINGLE_CLICK && e.getClickCount() == 1 || mode == MODE_DOUBLE_CLICK && e.getClickCount() == 2)) {
          return;
        }


        KeyboardStyle style = comp.getTouchscreenStyle();

        if (KEYBOARD_WIDTH != null) {
        	// Parsed on every qualifying release, and applied to both dialog classes alike.
        	float keyboardWidth = Float.parseFloat(KEYBOARD_WIDTH);

        	NumericKeypadDialog.setTouchScreenKeyBoardWidth(keyboardWidth);
        	InternationalKeypadDialog.setTouchScreenKeyBoardWidth(keyboardWidth);
        }

        // Null when the getter cannot be found or called, after an error is shown; under Auto a
        // null value matches neither branch, so no dialog opens.
        Object obj = pullInitialValue(comp);

        boolean useTraditionalNumberStyle = style == KeyboardStyle.Keypad ||
            (style == KeyboardStyle.Auto && obj instanceof Number);
        if (useTraditionalNumberStyle) {
            Number n = guiUtil.showNumericKeypad((Number) obj, KEYBOARD_FONT_SIZE);
            if (n != null) {
                // The result's own class picks the setter, so an Integer result looks up a setter
                // taking int.
                pushValue(comp, n, n.getClass());
            }
        }
        else if (style == KeyboardStyle.Alphanumeric ||
            style == KeyboardStyle.Alphanumeric_Multiline ||
            (style == KeyboardStyle.Auto && obj instanceof String)) {

            // A password field is flagged so the keyboard can treat the input as a password.
            String s = guiUtil.showTouchscreenKeyboard((String) obj, KEYBOARD_FONT_SIZE, comp instanceof JPasswordField, comp.getKeyboardName());
            if (s != null) {
                pushValue(comp, s, String.class);
            }
        }
    }

    private Method getGetter(TouchscreenEnabledComponent comp) throws SecurityException, NoSuchMethodException {
        String propName = comp.getTouchscreenPropertyName();
        // A property named "text" gives "getText"; an empty name throws here, and pullInitialValue
        // catches it.
        String methodName = "get" + propName.substring(0, 1).toUpperCase() + propName.substring(1);
        return comp.getClass().getMethod(methodName);
    }

    private void pushValue(TouchscreenEnabledComponent comp, Object obj, Class<?> propClass) {

        // Wrapper number classes become primitives, so the setter must declare a primitive
        // parameter, e.g. double for a Double.
        if (TypeUtilities.isProperNumber(propClass)) {
            propClass = TypeUtilities.getPrimitiveType(propClass);
        }

        String propName = comp.getTouchscreenPropertyName();
        String methodName = "set" + propName.substring(0, 1).toUpperCase() + propName.substring(1);
        try {
            Method meth = comp.getClass().getMethod(methodName, propClass);
            meth.invoke(comp, obj);
        }
        catch (Exception e) {
            // Any failure, including a missing setter or one that throws, is shown to the user and
            // not rethrown.
            ErrorUtil.showError("Error in touchscreen mouse listener.", e);
        }
    }

    private Object pullInitialValue(TouchscreenEnabledComponent comp) {
        try {
            Method meth = getGetter(comp);
            return meth.invoke(comp);
        }
        catch (Exception e) {
            ErrorUtil.showError("Error in touchscreen mouse listener.", e);
        }
        return null;
    }

    /**
     * Implemented by components that opt in; the mode should be one of the MODE constants, and the
     * keyboard name defaults to null.
     */
    public static interface TouchscreenEnabledComponent {
        public int getTouchscreenMode();
        public String getTouchscreenPropertyName();
        @Nullable
        public default String getKeyboardName() { return null; }
        public boolean isTouchscreenEditAllowed();
        public KeyboardStyle getTouchscreenStyle();
    }


}
