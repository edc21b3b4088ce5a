// Stand-in for the host platform: compiles tags' event scripts (each a function body, run as the
// function of its event) and runs them as tasks on the execution manager; a task first sets the
// script context (configureScriptContext), then calls the function with the tag, its path and the
// event's parameters (previous value, current value, initial change, missed events), and reports
// success or failure to the monitor.
package com.garvozo.ignition.common.sqltags.scripts;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.script.ScriptFunction;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.python.core.Py;
import org.python.core.PyObject;

public class TagScriptManager {
    private final ClientContext context;
    private final ExecutionManager executionManager;

    public TagScriptManager(ClientContext context, ExecutionManager executionManager) {
        this.context = context;
        this.executionManager = executionManager;
    }

    /** A task that runs one event script. */
    protected class Task implements Runnable {
        private final TagScriptManager manager;
        protected TagPath sourcePath;
        protected Tag tag;
        protected String id;
        protected ScriptFunction function;
        protected TagScriptMonitor monitor;
        protected Object[] params;

        protected Task(TagScriptManager manager) {
            this.manager = manager;
        }

        /** Sets the script context the script runs in (defaults, relative tag path root). */
        protected void configureScriptContext() {
        }

        @Override
        public void run() {
            configureScriptContext();
            try {
                PyObject[] args = new PyObject[params.length + 2];
                args[0] = Py.java2py(tag);
                args[1] = Py.java2py(sourcePath);
                for (int i = 0; i < params.length; i++) {
                    args[i + 2] = Py.java2py(params[i]);
                }
                function.invoke(args);
                monitor.onScriptSuccess(id);
            } catch (Exception e) {
                monitor.onScriptError(id, "Error running the " + id + " script of " + sourcePath, e);
            }
        }
    }

    protected Task createTask() {
        return new Task(this);
    }

    /** Compiles the tag's scripts; the monitor is told when one cannot be compiled. */
    public TagScriptEvaluator compile(TagEventScripts scripts, TagScriptMonitor monitor) {
        Map<String, ScriptFunction> functions = new HashMap<>();
        ScriptManager sm = context.getScriptManager();
        for (Map.Entry<String, String> e : scripts.getScripts().entrySet()) {
            CommonTagScripts kind = CommonTagScripts.forId(e.getKey());
            String params = kind == null ? "tag, tagPath, *args" : kind.getParameters();
            String code = "def " + e.getKey() + "(" + params + "):\n"
                + e.getValue().stripIndent().lines().map(l -> "\t" + l).reduce("", (a, b) -> a + b + "\n") + "\tpass\n";
            try {
                functions.put(e.getKey(), sm.compileFunction("<tag event script " + e.getKey() + ">", e.getKey(), code));
                monitor.onScriptSuccess(e.getKey());
            } catch (Exception ex) {
                monitor.onScriptError(e.getKey(), "Error compiling the " + e.getKey() + " script", ex);
            }
        }
        return new TagScriptEvaluator() {
            @Override
            public Set<String> getDefinedIds() {
                return new HashSet<>(functions.keySet());
            }

            @Override
            public void invoke(String id, Tag tag, TagPath path, TagScriptMonitor mon, Object... params) {
                ScriptFunction f = functions.get(id);
                if (f == null) {
                    return;
                }
                Task t = createTask();
                t.id = id;
                t.tag = tag;
                t.sourcePath = path;
                t.function = f;
                t.monitor = mon;
                Object[] full = new Object[Math.max(params.length, 3) + 1];
                System.arraycopy(params, 0, full, 0, params.length);
                full[full.length - 1] = Boolean.FALSE;
                t.params = full;
                executionManager.executeOnce(t, 0, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        };
    }
}
