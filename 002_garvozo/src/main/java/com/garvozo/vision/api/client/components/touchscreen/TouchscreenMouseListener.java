/*
 * Watches focus and mouse events and offers on-screen input for the touchscreen-enabled component
 * at or above each event's source. Focus gains and mouse presses go through showMobileKeyboard,
 * which posts a KeyboardRequester style only when the system flags include MOBILE_FLAG. Mouse
 * releases open the GUI utility's numeric keypad or keyboard, seeded with the current property
 * value read by reflection, and write the result back through the matching setter. Both paths
 * reach the app context through the nearest ComponentLifecycle ancestor of parent.
 */
package com.garvozo.vision.api.client.components.touchscreen;

import com.garvozo.factorypmi.application.components.util.TouchscreenMouseListener.KeyboardStyle;
import com.garvozo.factorypmi.application.script.builtin.ClientSystemUtilities;
import com.garvozo.factorypmi.application.script.builtin.WindowUtilities;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.vision.api.client.components.model.ComponentLifecycle;

import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Uses the parent component to decide whether to show a touchscreen keyboard or keypad.
 */
public class TouchscreenMouseListener extends MouseAdapter {
    /**
     * Values for getTouchscreenMode: 0 turns both paths off, and 1 and 2 are the click counts a
     * left-button release must carry.
     */
    public static final int MODE_IGNORE = 0;
    public static final int MODE_SINGLE_CLICK = 1;
    public static final int MODE_DOUBLE_CLICK = 2;

    /**
     * Component whose focus events are watched and whose ancestors are searched for the app
     * context.
     */
    Component parent;
    public TouchscreenMouseListener(Component parent) {
        this.parent = parent;
        // Only the focus listener is added here; this object must also be registered as a mouse
        // listener for mousePressed and mouseReleased to run.
        addMobileFocusListener();
    }
    
    protected void addMobileFocusListener() {
        parent.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                TouchscreenEnabledComponent comp = findTouchscreenComponent(e);
                if (comp != null)
                    showMobileKeyboard(comp);
            }
        });
    }
    
    private void showMobileKeyboard(TouchscreenEnabledComponent comp) {
        // Returns quietly in MODE_IGNORE, when there is no lifecycle ancestor or app context, or
        // when the app is not mobile.
        if (comp.getTouchscreenMode() == MODE_IGNORE) return;
        if (getSystemUtil() == null) return;
        // only when the mobile system flag is set
        if ((getSystemUtil().getSystemFlags() & ClientSystemUtilities.MOBILE_FLAG) == 0) return;
        try {
            KeyboardRequester.KeyboardStyle style;
            // For Auto, password fields get Password; otherwise a getter return type accepted by
            // TypeUtilities.isProperNumber gives Numeric and any other gives Alpha_Single_Line,
            // with property text read through getText.
            switch (comp.getTouchscreenStyle()) {
                case Auto: {
                    if (comp instanceof JPasswordField) {
                        style = KeyboardRequester.KeyboardStyle.Password;
                    } else {
                        Method getter = getGetter(comp);
                        if (TypeUtilities.isProperNumber(getter.getReturnType()))
                            style = KeyboardRequester.KeyboardStyle.Numeric;
                        else
                            style = KeyboardRequester.KeyboardStyle.Alpha_Single_Line;
                    }
                    break;
                }
                case Alphanumeric: {
                    style = KeyboardRequester.KeyboardStyle.Alpha_Single_Line;
                    break;
                }
                case Alphanumeric_Multiline: {
                    style = KeyboardRequester.KeyboardStyle.Alpha_Multi_Line;
                    break;
                }
                case Keypad: {
                    style = KeyboardRequester.KeyboardStyle.Numeric;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Unknown style: " + comp.getTouchscreenStyle());
                }
            }
            // The cast and any reflection failure above, such as a missing getter, land in the
            // catch below and are only printed to standard error.
            KeyboardRequester.requestKeyboard((JComponent)comp, style);
        } catch (Exception e) {
            System.err.println("Unable to show mobile keyboard.");
            e.printStackTrace();
        }
    }
    
    private WindowUtilities getGuiUtil() {
        ComponentLifecycle cl = (ComponentLifecycle)SwingUtilities.getAncestorOfClass(ComponentLifecycle.class, parent);

        if (cl != null) {
            return cl.getAppContext().getGuiUtil();
        } else
            return null;
    }

    private ClientSystemUtilities getSystemUtil() {
        ComponentLifecycle cl = (ComponentLifecycle)SwingUtilities.getAncestorOfClass(ComponentLifecycle.class, parent);

        if (cl != null && cl.getAppContext() != null) {
            return cl.getAppContext().getSystemUtil();
        } else
            return null;
    }

    /**
     * Prefers the event source itself, else its nearest Swing ancestor implementing
     * TouchscreenEnabledComponent; returns null when neither exists, and every caller checks for
     * that.
     */
    private TouchscreenEnabledComponent findTouchscreenComponent(ComponentEvent e) {
        TouchscreenEnabledComponent comp;
        
        if (e.getSource() instanceof TouchscreenEnabledComponent)
            comp = (TouchscreenEnabledComponent)e.getSource();
        else {
            comp = (TouchscreenEnabledComponent)
                    SwingUtilities.getAncestorOfClass(TouchscreenEnabledComponent.class,
                    (Component)e.getSource());
        }
        
        return comp;
    }
    
    @Override
    public void mousePressed(MouseEvent e) {
        final TouchscreenEnabledComponent comp = findTouchscreenComponent(e);
        if (comp != null)
            showMobileKeyboard(comp);
    }
    
    @Override
    public void mouseReleased(MouseEvent e) {
        TouchscreenEnabledComponent comp = findTouchscreenComponent(e);
        if (comp == null) return;
        int mode = comp.getTouchscreenMode();
        // An edit needs a mode other than ignore, a property name and isTouchscreenEditAllowed,
        // then a GUI utility with touchscreen mode on.
        if (mode == MODE_IGNORE ||
                comp.getTouchscreenPropertyName() == null ||
                comp.isTouchscreenEditAllowed() == false) return;
        WindowUtilities guiUtil = getGuiUtil();
        if (guiUtil == null || !getGuiUtil().isTouchscreenModeEnabled()) return;
        if (e.getButton() == MouseEvent.BUTTON1) {
            // The click count must equal the mode: in MODE_DOUBLE_CLICK the first release (count
            // 1) is skipped and the second (count 2) opens input.
            if ((mode == MODE_SINGLE_CLICK && e.getClickCount() == 1) || 
            (mode == MODE_DOUBLE_CLICK && e.getClickCount() == 2) ){
                KeyboardStyle style = comp.getTouchscreenStyle();
                // Null when the getter can't be found or invoked, after an error dialog; with
                // Auto, a null value matches neither branch below, so nothing opens.
                Object obj = pullInitialValue(comp);
                
                if (style == KeyboardStyle.Keypad ||
                        (style == KeyboardStyle.Auto && (obj instanceof Number))) {
                    Number n = getGuiUtil().showNumericKeypad( (Number)obj ); 
                    // The setter is looked up by the runtime class of the initial value.
                    if (n != null )
                        pushValue(comp, n, obj.getClass());
                } else if (style == KeyboardStyle.Alphanumeric || 
                        style == KeyboardStyle.Alphanumeric_Multiline ||
                        (style == KeyboardStyle.Auto && obj instanceof String)) {
                    // Opens the keyboard with a width argument of 20 and password masking for
                    // password fields.
                    String s = getGuiUtil().showTouchscreenKeyboard( (String)obj, 20,
                            comp instanceof JPasswordField);
                    if (s != null) {
                        // Only a non-null keyboard result is written back, always through a String
                        // setter.
                        pushValue(comp, s, String.class);
                    }
                }
            }
        }
    }
    
    /**
     * Upper-cases the first letter of the name, so text becomes getText; a null or empty name
     * throws, and getMethod finds only public no-argument methods.
     */
    private Method getGetter(TouchscreenEnabledComponent comp) throws SecurityException, NoSuchMethodException {
        String propName = comp.getTouchscreenPropertyName();
        String methodName = ("get" + propName.substring(0, 1).toUpperCase() + 
                propName.substring(1,propName.length()));
        return (comp.getClass().getMethod(methodName));
    }
    /**
     * Builds the setter name the same way as getGetter; numeric classes are first replaced by
     * TypeUtilities.getPrimitiveType, since getMethod matches parameter types exactly. Failures
     * show an error dialog and are not rethrown.
     */
    private void pushValue(TouchscreenEnabledComponent comp, Object obj, 
            Class propClass) {
        if (TypeUtilities.isProperNumber(propClass)) 
            propClass = TypeUtilities.getPrimitiveType(propClass);
        String propName = comp.getTouchscreenPropertyName();
        String methodName = ("set" + propName.substring(0, 1).toUpperCase() + 
        propName.substring(1,propName.length()));
        try {
            Method meth = comp.getClass().getMethod(methodName, propClass);
            meth.invoke(comp, obj);
        } catch (Exception e) {
            ErrorUtil.showError("Error in touchscreen mouse listener.", e);
        }
    }
    private Object pullInitialValue(TouchscreenEnabledComponent comp) {
        try {
            // find getter
            Method meth = getGetter(comp);
            Object obj = meth.invoke(comp);
            return obj;
        } catch (Exception e) {
            ErrorUtil.showError("Error in touchscreen mouse listener.", e);
            return null;
        }
    }
    
    /**
     * Contract for components that opt in: the release path reads all four values, and the focus
     * and press path reads the mode, the style and, for Auto on non-password components, the
     * property name.
     */
    public static interface TouchscreenEnabledComponent {
        /** ignore, 1 click or 2 click? */
        int getTouchscreenMode();
        /**
         * find a property to change
         */
        String getTouchscreenPropertyName();
        /**
         * don't do anything if editable or enabled is false
         */
        boolean isTouchscreenEditAllowed();
        
        KeyboardStyle getTouchscreenStyle();
    }
}
