// Stand-in for the host platform: runs a project's tag change scripts. Each enabled script is
// subscribed to its tag paths (one per line); every change (the first, on subscribing, counts as
// the initial change) runs it while scripts are enabled and the script manager is not paused.
// A legacy script is a body that sees newValue (the qualified value), event (the change event)
// and initialChange; the others define valueChanged(tagPath, previousValue, currentValue,
// initialChange, missedEvents). Changes are run one at a time, in order.
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyStringMap;

public class TagChangeScriptManager {
    private static final Logger LOG = Logger.getLogger(TagChangeScriptManager.class);

    private final String projectName;
    private final ScriptManager scriptManager;
    private final ClientTagManager tagManager;
    private final IScriptsEnabled enabled;
    private final boolean legacy;
    private final ExecutorService runner;
    private final List<Subscription> subscriptions = new ArrayList<>();

    private final class Subscription implements TagChangeListener {
        final TagChangeScript script;
        final TagPath path;
        final Map<TagPath, QualifiedValue> previous = new HashMap<>();
        boolean seen;

        Subscription(TagChangeScript script, TagPath path) {
            this.script = script;
            this.path = path;
        }

        @Override
        public void tagChanged(TagChangeEvent e) {
            runner.submit(() -> run(this, e));
        }
    }

    public TagChangeScriptManager(String projectName, ScriptManager scriptManager, ClientTagManager tagManager,
                                  IScriptsEnabled enabled, List<TagChangeScript> scripts, boolean legacy) {
        this.projectName = projectName;
        this.scriptManager = scriptManager;
        this.tagManager = tagManager;
        this.enabled = enabled;
        this.legacy = legacy;
        this.runner = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "TagChangeScripts-" + projectName);
            t.setDaemon(true);
            return t;
        });
        if (scripts == null) {
            return;
        }
        for (TagChangeScript s : scripts) {
            if (!s.isEnabled() || s.getPaths() == null) {
                continue;
            }
            for (String line : s.getPaths().split("\\r?\\n")) {
                String p = line.trim();
                if (p.isEmpty()) {
                    continue;
                }
                try {
                    Subscription sub = new Subscription(s, TagPathParser.parse(p));
                    subscriptions.add(sub);
                    if (tagManager != null) {
                        tagManager.subscribeAsync(sub.path, sub);
                    }
                } catch (Exception ex) {
                    LOG.error("Tag change script \"" + s.getName() + "\": invalid tag path \"" + p + "\"", ex);
                }
            }
        }
    }

    public String getProjectName() {
        return projectName;
    }

    private void run(Subscription sub, TagChangeEvent e) {
        boolean initial;
        QualifiedValue prev;
        synchronized (sub) {
            initial = !sub.seen;
            sub.seen = true;
            prev = sub.previous.put(e.getTagPath(), e.getValue());
        }
        if (!enabled.isEnabled() || scriptManager.isPaused()) {
            return;
        }
        String description = "<TagChangeScript:" + projectName + "/" + sub.script.getName() + ">";
        try {
            if (legacy) {
                PyStringMap locals = scriptManager.createLocalsMap();
                locals.__setitem__("newValue", Py.java2py(e.getValue()));
                locals.__setitem__("event", Py.java2py(e));
                locals.__setitem__("initialChange", Py.newBoolean(initial));
                scriptManager.runCode(sub.script.getScript(), locals, description);
            } else {
                ScriptFunction f = scriptManager.compileFunction(description, "valueChanged", sub.script.getScript());
                // missedEvents is always passed as False in this stub, because the single-thread
                // runner queues every change without a limit and drops none. The platform instead
                // sets missedEvents when changes were dropped from its full event queue.
                f.invoke(new PyObject[]{Py.java2py(e.getTagPath()), Py.java2py(prev), Py.java2py(e.getValue()),
                    Py.newBoolean(initial), Py.False});
            }
        } catch (Exception ex) {
            LOG.error("Error running tag change script \"" + sub.script.getName() + "\"", ex);
        }
    }

    /** Ends the subscriptions; changes not yet run are dropped. */
    public void shutdown() {
        for (Subscription sub : subscriptions) {
            if (tagManager != null) {
                tagManager.unsubscribeAsync(sub.path, sub);
            }
        }
        subscriptions.clear();
        runner.shutdownNow();
    }
}
