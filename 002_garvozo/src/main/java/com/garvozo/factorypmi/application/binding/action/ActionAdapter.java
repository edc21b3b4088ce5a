/*
 * Connects one component event to a Jython script and runs that script whenever the event fires.
 * connect builds a dynamic proxy that implements the event set's listener type, hands this adapter
 * to a RelayInvocationHandler as its relay, and registers the proxy through the event set's
 * add-listener method; disconnect removes that same proxy. invoke filters out calls made in design
 * mode, during serialization, for another listener method or while events are disabled, then calls
 * runActions either directly or later on the AWT event queue. runActions compiles the script once
 * and caches it, then runs it with a fresh locals map while the owning desktop's handle is set in
 * a thread-local. connect must run before events can arrive, because it also stores the context
 * that runActions uses.
 */
package com.garvozo.factorypmi.application.binding.action;

import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.factorypmi.application.VisionDesktop;
import com.garvozo.factorypmi.application.binding.Adapter;
import com.garvozo.factorypmi.application.binding.InteractionDescriptor;
import com.garvozo.factorypmi.application.binding.VisionClientContext;
import com.garvozo.factorypmi.application.script.PyEventObjectWrapper;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.ScriptScopeStyle;
import com.garvozo.vision.api.client.components.model.TopLevelContainer;

import java.awt.Component;
import java.awt.EventQueue;
import java.beans.EventSetDescriptor;
import java.beans.MethodDescriptor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.EventObject;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PyStringMap;

public class ActionAdapter implements Adapter, InvocationHandler {
    /**
     * Possible values for builderMode. In this class they are only stored and returned, never used
     * to pick a behaviour.
     */
    public static final int MODE_SCRIPT = 0;
    public static final int MODE_DB = 1;
    public static final int MODE_NAV = 2;
    public static final int MODE_PROPSET = 3;
    public static final int MODE_TAGSET = 4;
    private Component target;
    private EventSetDescriptor eventSet;
    private MethodDescriptor methodDescriptor;
    private String jythonCode;
    private int builderMode = MODE_SCRIPT;
    /**
     * Chooses how runActions passes scopes: Python25 uses the locals map as both globals and
     * locals, and any other style passes only the locals map.
     */
    private ScriptScopeStyle scopeStyle = ScriptScopeStyle.Python21;
    private boolean invokeLater = false;
    private Map<String,Object> builderInfo = null;
    /**
     * Compiled from jythonCode on the first successful runActions and reused for every later
     * event.
     */
    private PyCode compiledJyCode;
    /**
     * Looked up once from the target's VisionDesktop ancestor. It stays null, and the lookup is
     * retried on each event, while no such ancestor exists.
     */
    private String desktopHandle;

    private VisionClientContext context;
    /**
     * disconnect must pass the exact instance that connect registered, or the remove-listener call
     * would not find it.
     */
    private Object listenerProxy;

    /**
     * Prevents registering the proxy twice or removing it when it was never added. It becomes true
     * only after the add-listener call succeeds.
     */
    private boolean connected = false;
    private InteractionDescriptor[] interactions;


    // A no-arg constructor is needed for Java bean instantiation
    public ActionAdapter() {
        // Starts as an empty array so getInteractions returns an array, not null, unless something
        // else sets this field.
        interactions = new InteractionDescriptor[0];
    }

    /**
     * Valid only while a target is set and it is either a top-level container or still has a
     * parent container.
     */
    public boolean isValid() {
        return target != null && (target instanceof TopLevelContainer || target.getParent() != null);
    }

    /**
     * Does nothing when not connected. If the remove call throws, connected stays true and the
     * error is shown to the user.
     */
    public void disconnect() {
        if (connected) {
            Method method = eventSet.getRemoveListenerMethod();
            try {
                method.invoke(target, new Object[]{listenerProxy});
                connected = false;
            } catch (Exception e) {
                ErrorUtil.showError(e);
            }
        }
    }

    /**
     * The context is stored even when already connected. Each successful connect creates a new
     * proxy. A failed add leaves connected false, so a later call tries again.
     */
    public void connect(VisionClientContext appContext) {
        this.context = appContext;
        if (!connected) {
            listenerProxy = createListener();
            Method method = eventSet.getAddListenerMethod();
            try {
                method.invoke(target, new Object[]{listenerProxy});
                connected = true;
            } catch (Exception e) {
                if (target != null)
                    ErrorUtil.showError("<HTML>Error while connecting Event Handler Action for component:<BR>" + target.getName(), e);
                else
                    ErrorUtil.showError("Error while connecting Event Handler Action for null target.", e);
            }
        }
    }

    /**
     * Synchronized, so events for one adapter run one at a time and two threads cannot both
     * compile the script.
     */
    private synchronized void runActions(Object eventArg) {
        // Events raised by some other source object are ignored. Arguments that are not
        // EventObjects are always let through.
        if (eventArg instanceof EventObject && ((EventObject) eventArg).getSource() != target) {
            return;
        }

        if (compiledJyCode == null) {
            String methName = (methodDescriptor == null ? "null" : methodDescriptor.getName());
            try {
                // The script is named after the listener method; for example, actionPerformed
                // gives "<event:actionPerformed>", and "<event:null>" is used when no method
                // descriptor is set.
                compiledJyCode = Py.compile_flags(jythonCode, "<event:" + methName + ">", CompileMode.exec, CompilerFlags.getCompilerFlags().combine(256));
            }
            catch (PyException e) {
                String message =
                        "<HTML><P>" +
                                "Parse Error in event handler script for<P>" +
                                "Component: '" + target.getName() + "'<P>" +
                                "Event: '" + eventSet.getName() + "." + methName + "'<P>" +
                                "Error Description:<P>" + e.toString();
                // compiledJyCode stays null after a parse error, so every later event compiles the
                // script again and reports the error again.
                ErrorUtil.showError(message);
                return;
            }

        }

        if (desktopHandle == null) {
            VisionDesktop desktop = (VisionDesktop) SwingUtilities.getAncestorOfClass(VisionDesktop.class, target);
            if (desktop != null) {
                desktopHandle = desktop.getHandle();
            }
        }

        // A new locals map is made for each run, so variables left by one event do not carry over
        // to the next; the raw event is exposed to the script as "event".
        PyStringMap locals = context.getScriptManager().createLocalsMap();
        locals.__setitem__("event", new PyEventObjectWrapper(eventArg));

        try {
            if (desktopHandle != null) {
                // The handle is set only for the length of the script and is cleared in the
                // finally block, so later work on the same thread does not see a stale desktop.
                VisionDesktop.CURRENT_DESKTOP.set(desktopHandle);
            }

            if (scopeStyle == ScriptScopeStyle.Python25) {
                context.getScriptManager().runCode(compiledJyCode, locals, locals);
            } else {
                context.getScriptManager().runCode(compiledJyCode, locals);
            }
        } catch (JythonExecException e) {
            // The names are fetched null-safely so the error message can be built even when no
            // descriptor or target is set.
            String methName = (getMethodDescriptor() == null ? "null" : getMethodDescriptor().getName());
            String compName = (getTarget() == null ? "null" : getTarget().getName());

            ErrorUtil.showError("<HTML>Error executing script for event:&nbsp;"
                    + "<code><b>" + methName + "</b></code><BR>"
                    + "on component:&nbsp;" + "<code><b>" + compName + "</b></code>.", e);
        } finally {
            if (desktopHandle != null) {
                VisionDesktop.CURRENT_DESKTOP.remove();
            }
        }
    }


    public InteractionDescriptor[] getInteractions() {
        return interactions;
    }

    public Component getTarget() {
        return target;
    }

    public void setTarget(Component c) {
        target = c;
    }

    public void startup() {
    }

    public void shutdown() {
    }

    public EventSetDescriptor getEventSet() {
        return eventSet;
    }

    public MethodDescriptor getMethodDescriptor() {
        return methodDescriptor;
    }

    @Deprecated
    public void setConnected(boolean connected) {
    }

    public void setEventSet(EventSetDescriptor descriptor) {
        eventSet = descriptor;
    }

    @Deprecated
    public void setListenerProxy(Object listenerProxy) {
        this.listenerProxy = listenerProxy;
    }

    public void setMethodDescriptor(MethodDescriptor descriptor) {
        methodDescriptor = descriptor;
    }

    public String getJythonCode() {
        return jythonCode;
    }

    public void setJythonCode(String jythonCode) {
        this.jythonCode = jythonCode;
    }

    /**
     * Returns null for every listener method. With methodDescriptor null, every method of the
     * listener runs the script. Otherwise only a name match runs it; for example, a descriptor for
     * mouseClicked ignores mousePressed. Only methodArgs[0] is passed on, so the listener methods
     * are expected to take at least one argument.
     */
    public Object invoke(Object proxy, Method method, Object[] methodArgs) throws Throwable {
        if (FPMISystem.getMode() == FPMISystem.Mode.DESIGN || FPMISystem.isSerializing()) {
            return null;
        } else if ((methodDescriptor == null || methodDescriptor.getMethod().getName().equals(method.getName()))
                && !eventsDisabled()) {
            if (invokeLater) {
                // Defers the script to the AWT event queue, and invoke returns before the script
                // runs.
                EventQueue.invokeLater(new ActionRunner(methodArgs[0]));
            } else {
                runActions(methodArgs[0]);
            }
        }

        return null;
    }

    /**
     * Carries the event argument captured at dispatch time until the queued run.
     */
    private class ActionRunner implements Runnable {
        private Object event;

        public ActionRunner(Object event) {
            this.event = event;
        }

        public void run() {
            ActionAdapter.this.runActions(event);
        }
    }

    /**
     * Casts the target to JComponent, so the target must be a Swing component. Events are disabled
     * only when the client property holds Boolean.TRUE.
     */
    protected boolean eventsDisabled() {
        JComponent comp = (JComponent) target;
        return Boolean.TRUE.equals(comp.getClientProperty("vision-events-disabled"));
    }

    protected Object createListener() {
        RelayInvocationHandler relayHandler = new RelayInvocationHandler();
        relayHandler.setRelay(this);
        // The proxy is created with the target's class loader and implements only the event set's
        // listener interface.
        return Proxy.newProxyInstance(getTarget().getClass().getClassLoader(),
                new Class[]{getEventSet().getListenerType()}, relayHandler);
    }

    public Map<String,Object> getBuilderInfo() {
        return builderInfo;
    }

    public void setBuilderInfo(Map<String,Object> builderInfo) {
        this.builderInfo = builderInfo;
    }

    public int getBuilderMode() {
        return builderMode;
    }

    public void setBuilderMode(int builderMode) {
        this.builderMode = builderMode;
    }

    public ScriptScopeStyle getScopeStyle() {
        return scopeStyle;
    }

    public void setScopeStyle(ScriptScopeStyle scopeStyle) {
        this.scopeStyle = scopeStyle;
    }

    public void setInvokeLater(boolean invokeLater) {
        this.invokeLater = invokeLater;
    }

    public boolean isInvokeLater() {
        return invokeLater;
    }

}
