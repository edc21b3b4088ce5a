package com.garvozo.factorypmi.application.binding.action;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Invocation handler of an event listener proxy: listener methods are handed on to the relay
 * (the action adapter that runs the event's actions); the Object methods are answered by the
 * proxy itself, so the listener can be kept in and removed from listener lists. With no relay set
 * the listener ignores events.
 */
public class RelayInvocationHandler implements InvocationHandler {

    private InvocationHandler relay;

    public InvocationHandler getRelay() {
        return relay;
    }

    public void setRelay(InvocationHandler relay) {
        this.relay = relay;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Object methods use identity, so two proxies sharing one relay stay distinct in listener
        // lists and removing one leaves the other.
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    // Names the proxy's first interface and the relay.
                    return "EventRelay[" + proxy.getClass().getInterfaces()[0].getSimpleName() + " -> " + relay + "]";
                default:
                    return method.invoke(this, args);
            }
        }
        // With no relay set, events are ignored and null is returned.
        if (relay == null) {
            return null;
        }
        return relay.invoke(proxy, method, args);
    }

    /** The relay handler behind a listener proxy made with this class, or null. */
    public static InvocationHandler relayOf(Object listener) {
        // Null for null, for a non-proxy, for a proxy with another handler, or when no relay is
        // set.
        if (listener != null && Proxy.isProxyClass(listener.getClass())
                && Proxy.getInvocationHandler(listener) instanceof RelayInvocationHandler r) {
            return r.getRelay();
        }
        return null;
    }
}
