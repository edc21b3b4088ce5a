// Stand-in for the host platform: runs a project's message handler scripts. A message runs the
// handler of its name with "payload" bound to the message's payload, while scripts are enabled.
// Legacy handler scripts are script bodies; the others define handleMessage(payload).
package com.garvozo.ignition.common.script.message;

import com.garvozo.ignition.common.script.IScriptsEnabled;
import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.ScriptFunction;
import com.garvozo.ignition.common.script.ScriptManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.python.core.PyDictionary;
import org.python.core.PyStringMap;

public class MessageHandlerManager {
    private static final Logger LOG = Logger.getLogger(MessageHandlerManager.class);

    private final String projectName;
    private final ScriptManager scriptManager;
    private final IScriptsEnabled enabled;
    private final Map<String, String> handlers = new LinkedHashMap<>();
    private final boolean legacy;
    private volatile boolean shutdown;

    public MessageHandlerManager(String projectName, ScriptManager scriptManager, IScriptsEnabled enabled,
                                 Map<MessageHandlerKey, String> handlers, boolean legacy) {
        this.projectName = projectName;
        this.scriptManager = scriptManager;
        this.enabled = enabled;
        this.legacy = legacy;
        if (handlers != null) {
            handlers.forEach((k, v) -> {
                if (k.isEnabled()) {
                    this.handlers.put(k.getName(), v);
                }
            });
        }
    }

    /** Runs the handler of the name with the payload; throws when there is none. */
    public void processMessage(String handlerName, PyDictionary payload) throws MessageHandlerException {
        if (shutdown || !enabled.isEnabled()) {
            return;
        }
        String script = handlers.get(handlerName);
        if (script == null) {
            throw new MessageHandlerException("Project '" + projectName + "' has no message handler '" + handlerName + "'");
        }
        String description = "<MessageHandlerScript:" + projectName + "/" + handlerName + ">";
        try {
            if (legacy) {
                PyStringMap locals = scriptManager.createLocalsMap();
                locals.__setitem__("payload", payload);
                scriptManager.runCode(script, locals, description);
            } else {
                ScriptFunction f = scriptManager.compileFunction(description, "handleMessage", script);
                f.invoke(payload);
            }
        } catch (JythonExecException | ScriptManager.UndefinedFunctionException e) {
            LOG.error("Error running message handler " + handlerName, e);
            throw new MessageHandlerException("Error running message handler '" + handlerName + "': " + e.getMessage(), e);
        }
    }

    public void shutdown() {
        shutdown = true;
        handlers.clear();
    }
}
