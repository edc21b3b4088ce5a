/*
 * Keeps deprecated window navigation calls for scripts by forwarding them to the desktop's
 * NavUtilities. The delegate is fetched once, when the adapter is built. Each method passes its
 * arguments on unchanged and returns the delegate's result. All methods are marked @Deprecated and
 * @NoHint.
 */
package com.garvozo.factorypmi.application.script.builtin;

import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.VisionDesktop;
import com.garvozo.ignition.common.script.hints.NoHint;

import java.util.EventObject;

import org.python.core.PyDictionary;
import org.python.core.PyObject;

public class WindowToNavAdapter {

    /**
     * This is resolved only once, in the constructor, from the desktop's adapter context, and
     * every call below uses this same instance.
     */
    private final NavUtilities delegate;

    public WindowToNavAdapter(VisionDesktop desktop){
        delegate = desktop.getAdapterContext().getNavUtil();
    }

    @Deprecated
    @NoHint
    public void closeParentWindow(EventObject event) {
        delegate.closeParentWindow(event);
    }

    @Deprecated
    @NoHint
    public void closeWindow(FPMIWindow win) {
        delegate.closeWindow(win);
    }

    @Deprecated
    @NoHint
    public void closeWindow(String name){
        delegate.closeWindow(name);
    }

    @Deprecated
    @NoHint
    public PyObject swapWindow(String swapFrom, String swapTo){
        return delegate.swapWindow(swapFrom, swapTo);
    }

    @Deprecated
    @NoHint
    public PyObject swapWindow(String swapFrom, String swapTo, PyDictionary params){
        return delegate.swapWindow(swapFrom, swapTo, params);
    }

    @Deprecated
    @NoHint
    public PyObject swapWindow(EventObject event, String name){
        return delegate.swapWindow(event, name);
    }

    @Deprecated
    @NoHint
    public PyObject swapWindow(EventObject event, String name, PyDictionary params){
        return delegate.swapWindow(event, name, params);
    }

    @Deprecated
    @NoHint
    public PyObject openWindow(String name, PyDictionary params){
        return delegate.openWindow(name, params);
    }

    @Deprecated
    @NoHint
    public PyObject openWindow(String name){
        return delegate.openWindow(name);
    }

}
