// Stand-in for the host platform: the system.util functions of client and designer scopes that
// need the context: the project name, the gateway address, the shared globals, loggers, JSON,
// running a function on a background thread, the platform version, and sending a message to the
// message handlers of a project's clients (through the gateway).
package com.garvozo.ignition.client.script;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.GlobalMapScriptAccess;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyStringMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class DesignerSystemUtilities {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private volatile ClientContext context;
    private ExecutorService async;

    /** Binds the functions to the context (called when the context starts). */
    public synchronized void initialize(ClientContext context) {
        this.context = context;
        if (async == null) {
            async = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "script-invoke-async");
                t.setDaemon(true);
                return t;
            });
        }
    }

    /** Unbinds the functions and stops the background threads. */
    public synchronized void shutdown() {
        if (async != null) {
            async.shutdownNow();
            async = null;
        }
        context = null;
    }

    public String getProjectName() {
        ClientContext c = context;
        return c == null ? null : c.getProjectName();
    }

    /** The address of the gateway the client is connected to ("http://host:port"), or null. */
    public String getGatewayAddress() {
        return GatewayConnectionManager.isInitialized() && GatewayConnectionManager.getInstance().getGatewayAddress() != null
            ? GatewayConnectionManager.getInstance().getGatewayAddress().toStringFull() : null;
    }

    /** The namespace every script shares. */
    public PyStringMap getGlobals() {
        return GlobalMapScriptAccess.globals;
    }

    public LoggerEx getLogger(@ScriptArg("name") String name) {
        return LoggerEx.newBuilder().build(name);
    }

    public String getVersion() {
        return BundleUtil.get().getPlatformVersionString();
    }

    /** A value as JSON text: dicts become objects, lists and tuples arrays. */
    public String jsonEncode(@ScriptArg("pyObj") PyObject obj) {
        return GSON.toJson(toPlain(obj));
    }

    /** JSON text as Python dicts, lists, strings, numbers, booleans and None. */
    public PyObject jsonDecode(@ScriptArg("jsonString") String json) {
        return Py.java2py(fromPlain(GSON.fromJson(json, Object.class)));
    }

    private static Object toPlain(PyObject o) {
        if (o == null || o == Py.None) {
            return null;
        }
        if (o instanceof org.python.core.PyDictionary || o instanceof PyStringMap) {
            java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
            for (PyObject k : o.invoke("keys").asIterable()) {
                m.put(k.toString(), toPlain(o.__getitem__(k)));
            }
            return m;
        }
        if (o instanceof org.python.core.PyList || o instanceof org.python.core.PyTuple) {
            java.util.List<Object> l = new java.util.ArrayList<>();
            for (PyObject item : o.asIterable()) {
                l.add(toPlain(item));
            }
            return l;
        }
        return TypeUtilities.pyToJava(o);
    }

    private static Object fromPlain(Object o) {
        if (o instanceof java.util.Map<?, ?> m) {
            org.python.core.PyDictionary d = new org.python.core.PyDictionary();
            m.forEach((k, v) -> d.__setitem__(Py.newUnicode(String.valueOf(k)), Py.java2py(fromPlain(v))));
            return d;
        }
        if (o instanceof java.util.List<?> l) {
            org.python.core.PyList pl = new org.python.core.PyList();
            for (Object v : l) {
                pl.append(Py.java2py(fromPlain(v)));
            }
            return pl;
        }
        if (o instanceof Double d && d == Math.rint(d) && Math.abs(d) < Long.MAX_VALUE) {
            return d.longValue() == d.intValue() ? (Object) d.intValue() : (Object) d.longValue();
        }
        return o;
    }

    /** Calls the function with no arguments on a background thread. */
    public void invokeAsynchronous(@ScriptArg("function") PyObject function) {
        ExecutorService ex;
        synchronized (this) {
            ex = async;
        }
        if (ex == null) {
            throw new IllegalStateException("The script utilities are not running");
        }
        ex.submit(() -> {
            try {
                function.__call__();
            } catch (PyException e) {
                LoggerEx.newBuilder().build("system.util.invokeAsynchronous").error("Error in asynchronous function", e);
            }
        });
    }

    /** Sends the payload to the message handler of the project's clients: sendMessage(project, messageHandler[, payload]); the client session ids it went to. */
    @KeywordArgs(names = {"project", "messageHandler", "payload"}, types = {String.class, String.class, PyDictionary.class})
    public Object sendMessage(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap m = PyArgumentMap.interpretPyArgs(pyArgs, keywords, DesignerSystemUtilities.class, "sendMessage");
        return GatewayConnectionManager.getInstance().getGatewayInterface().invoke("ScriptMessage.send",
            m.getStringArg("project"), m.getStringArg("messageHandler"), (PyDictionary) m.getArg("payload"));
    }
}
