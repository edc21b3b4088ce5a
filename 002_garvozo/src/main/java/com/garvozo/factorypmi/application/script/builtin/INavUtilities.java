/*
 * Declares the navigation operations on windows that script code can call: swapping, opening,
 * centering and closing windows, plus moving home, back and forward. Most operations return a
 * Python object and have overloads that take an optional `PyDictionary` of parameters.
 */
package com.garvozo.factorypmi.application.script.builtin;

import com.garvozo.factorypmi.application.FPMIWindow;

import java.util.EventObject;

import org.python.core.PyDictionary;
import org.python.core.PyObject;

public interface INavUtilities {
    public String getCurrentWindow();
    
    public PyObject swapTo(String newWindowName);
    
    /**
     * Unlike the other members, this one has no explicit `public` modifier, but interface members
     * are public anyway.
     */
    PyObject swapTo(String newWindowName, PyDictionary params);
    
    public PyObject goHome();
    
    public PyObject goBack();
    
    public PyObject goForward();
    
    public PyObject swapWindow(String target, String source);
    
    public PyObject swapWindow(String target, String source, PyDictionary params);
    
    /**
     * Instead of a source window name, these overloads take the event that triggered the call.
     */
    public PyObject swapWindow(EventObject evt, String target);
    
    public PyObject swapWindow(EventObject evt, String target, PyDictionary params);
    
    public PyObject openWindowInstance(String target);
    
    public PyObject openWindowInstance(String target, PyDictionary params);
    
    public PyObject openWindow(String target);
    
    public PyObject openWindow(String target, PyDictionary params);
    
    /**
     * Shared form of opening a window with explicit parameters and an `entireWindow` flag, next to
     * the `openWindow` and `openWindowInstance` overloads.
     */
    public PyObject openWindowImpl(String target, PyDictionary params, boolean entireWindow);
    
    public void centerWindow(String target);
        
    public void centerWindow(FPMIWindow window);
    
    public void closeWindow(String target);
    
    public void closeWindow(FPMIWindow window);
    
    /**
     * Takes only the triggering event and no window name.
     */
    public void closeParentWindow(EventObject evt);
}
