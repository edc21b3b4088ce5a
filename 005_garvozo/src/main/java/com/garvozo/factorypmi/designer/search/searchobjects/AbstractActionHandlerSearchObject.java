/*
 * Finds, for find-and-replace, the live action handler a cached component has for one event set
 * and listener method. It also supplies the shared icon, owner label and locate step for results
 * on that handler. Subclasses read and write through adapter(). That method matches the stored
 * descriptors against the component's adapters in the window's interaction controller, so a result
 * can still find its handler after the adapter objects have been replaced.
 */
package com.garvozo.factorypmi.designer.search.searchobjects;

import com.garvozo.factorypmi.application.binding.Adapter;
import com.garvozo.factorypmi.application.binding.action.ActionAdapter;
import com.garvozo.factorypmi.designer.eventhandling.EventSetDescriptorNode;
import com.garvozo.factorypmi.designer.eventhandling.MethodDescriptorNode;
import com.garvozo.factorypmi.designer.search.CachedComponent;
import com.garvozo.factorypmi.designer.search.WindowLockedException;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.client.components.model.TopLevelContainer;

import java.awt.EventQueue;
import java.beans.EventSetDescriptor;
import java.beans.MethodDescriptor;

import javax.swing.Icon;

public abstract class AbstractActionHandlerSearchObject implements SearchObject {
    CachedComponent comp;
    EventSetDescriptor eventSet;
    MethodDescriptor method;

    private TopLevelContainer window;
    private ActionAdapter adapter;

    protected AbstractActionHandlerSearchObject(CachedComponent comp, ActionAdapter adapter) {
        this.comp = comp;
        // The adapter passed in is not stored. Only its event set and method descriptor are kept,
        // and adapter() later uses them as the key to find the live adapter.
        this.eventSet = adapter.getEventSet();
        this.method = adapter.getMethodDescriptor();
    }

    protected ActionAdapter adapter() {
        try {
            if (comp.component() == null)
                return null; // our component is gone
            TopLevelContainer window = comp.window();
            // A lookup runs when no adapter is cached or the window differs from the field. If no
            // adapter matches, the field is left as it was, so the earlier adapter or null is
            // returned.
            if (window != this.window || adapter == null) { // must look up adapter again
                Adapter[] adapters = window.getInteractionController().getAllAdaptersForTarget(comp.component());
                for (Adapter adapter : adapters) { // inspect the adapters on the new window, try to locate our adapter
                    if (adapter instanceof ActionAdapter) {
                        ActionAdapter aa = (ActionAdapter)adapter;
                        if (EventSetDescriptorNode.eventSetsEqual(eventSet, aa.getEventSet())
                            && MethodDescriptorNode.methodsEqual(method, aa.getMethodDescriptor())) {
                            this.adapter = aa;
                            break;
                        }
                    }
                }
            }
            return adapter;
        } catch (WindowLockedException ex) {
            return null;
        }
    }

    public Icon getIcon() {
        return IconUtil.getIcon("gears_scroll");
    }

    public String getOwnerName() {
        return comp.getWindowPath()+" - "+comp.getComponentPath()+"."+method.getMethod().getName()+"()";
    }

    public void locate() {
        comp.locate();
        // Opening the event handler editor is queued behind pending events so that it runs after
        // the component has been located. If the window is locked by then, nothing opens.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    comp.getWorkspace().getHandler().configureEventHandlers(comp.component());
                } catch (WindowLockedException e) { }
            }
        });
    }
}
