// Stand-in for the host platform: a project's event scripts kept in one configuration (startup,
// shutdown, timer, tag change and message handler scripts), and the records of the newer form where
// each event script is a resource of its own (its script under "code.py", settings as attributes).
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.script.message.MessageHandlerKey;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public abstract class ScriptConfig {
    private String startupScript = "";
    private String shutdownScript = "";
    private Map<TimerKey, String> timerScripts = new LinkedHashMap<>();
    private List<TagChangeScript> tagChangeScripts = new ArrayList<>();
    private Map<MessageHandlerKey, String> messageHandlerScripts = new LinkedHashMap<>();

    public String getStartupScript() {
        return startupScript;
    }

    public void setStartupScript(String startupScript) {
        this.startupScript = startupScript;
    }

    public String getShutdownScript() {
        return shutdownScript;
    }

    public void setShutdownScript(String shutdownScript) {
        this.shutdownScript = shutdownScript;
    }

    public Map<TimerKey, String> getTimerScripts() {
        return new LinkedHashMap<>(timerScripts);
    }

    public void setTimerScripts(Map<TimerKey, String> timerScripts) {
        this.timerScripts = new LinkedHashMap<>(timerScripts);
    }

    public List<TagChangeScript> getTagChangeScripts() {
        return new ArrayList<>(tagChangeScripts);
    }

    public void setTagChangeScripts(List<TagChangeScript> tagChangeScripts) {
        this.tagChangeScripts = new ArrayList<>(tagChangeScripts);
    }

    public Map<MessageHandlerKey, String> getMessageHandlerScripts() {
        return new LinkedHashMap<>(messageHandlerScripts);
    }

    public void setMessageHandlerScripts(Map<MessageHandlerKey, String> messageHandlerScripts) {
        this.messageHandlerScripts = new LinkedHashMap<>(messageHandlerScripts);
    }

    // ---- running the legacy (whole configuration) scripts ----

    private transient TimerScriptManager timerManager;
    private transient com.garvozo.ignition.common.script.message.MessageHandlerManager messageManager;

    /**
     * Starts the configuration's timer scripts and message handlers for the project (they run
     * while scripts are enabled); a configuration already started is stopped first.
     */
    public synchronized void startup(String projectName, ScriptManager scriptManager,
                                     com.garvozo.ignition.common.tags.model.TagManager tagManager,
                                     IScriptsEnabled enabled) {
        shutdown();
        timerManager = new TimerScriptManager(projectName, scriptManager, enabled, getTimerScripts(), true);
        messageManager = new com.garvozo.ignition.common.script.message.MessageHandlerManager(
            projectName, scriptManager, enabled, getMessageHandlerScripts(), true);
    }

    /** The message handlers of the started configuration, or null. */
    public synchronized com.garvozo.ignition.common.script.message.MessageHandlerManager getMessageHandlerManager() {
        return messageManager;
    }

    /** Stops what startup started. */
    public synchronized void shutdown() {
        if (timerManager != null) {
            timerManager.stop();
            timerManager = null;
        }
        if (messageManager != null) {
            messageManager.shutdown();
            messageManager = null;
        }
    }

    // ---- event scripts kept one resource each ----

    /** The script text of the resource ("code.py", else its default data). */
    protected static String readScript(Resource resource) {
        return resource.getData(SCRIPT_KEY).or(resource::getData)
            .map(b -> new String(b.getBytes(), StandardCharsets.UTF_8)).orElse("");
    }

    /** An attribute of the resource (JSON text), or the default. */
    protected static String readAttribute(Resource resource, String name, String def) {
        String json = resource.getAttributesJson().get(name);
        return json == null ? def : com.garvozo.ignition.common.gson.JsonParser.parseString(json).getAsString();
    }

    protected static Consumer<ResourceBuilder> write(String script, Map<String, String> attributes) {
        return b -> {
            b.putData(SCRIPT_KEY, script.getBytes(StandardCharsets.UTF_8));
            attributes.forEach(b::putAttribute);
        };
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static final String SCRIPT_KEY = "code.py";

    /** The startup script resource: its script and whether it runs. */
    public record StartupScript(String script, boolean enabled) {
        public static final ExtensionFunctionDescriptor DESCRIPTOR = new ExtensionFunctionDescriptor("onStartup");

        public static StartupScript ofResource(Resource resource) {
            return new StartupScript(readScript(resource), Boolean.parseBoolean(readAttribute(resource, "enabled", "true")));
        }

        public static Consumer<ResourceBuilder> serialize(String script, boolean enabled, ExtensionFunctionDescriptor descriptor) {
            return write(script, Map.of("enabled", Boolean.toString(enabled)));
        }
    }

    /** The shutdown script resource: its script and whether it runs. */
    public record ShutdownScript(String script, boolean enabled) {
        public static final ExtensionFunctionDescriptor DESCRIPTOR = new ExtensionFunctionDescriptor("onShutdown");

        public static ShutdownScript ofResource(Resource resource) {
            return new ShutdownScript(readScript(resource), Boolean.parseBoolean(readAttribute(resource, "enabled", "true")));
        }

        public static Consumer<ResourceBuilder> serialize(String script, boolean enabled, ExtensionFunctionDescriptor descriptor) {
            return write(script, Map.of("enabled", Boolean.toString(enabled)));
        }
    }

    /** A timer script resource: its timer settings and script. */
    public record TimerScript(TimerKey timerKey, String script) {
        public static TimerScript ofResource(Resource resource) {
            TimerKey key = new TimerKey();
            key.setName(resource.getResourceName());
            key.setDelay(Integer.parseInt(readAttribute(resource, "delay", "10000")));
            key.setFixedRate(Boolean.parseBoolean(readAttribute(resource, "fixedRate", "false")));
            key.setEnabled(Boolean.parseBoolean(readAttribute(resource, "enabled", "true")));
            return new TimerScript(key, readScript(resource));
        }

        public static Consumer<ResourceBuilder> serialize(TimerKey key, String script, ExtensionFunctionDescriptor descriptor) {
            return write(script, Map.of("delay", Integer.toString(key.getDelay()),
                "fixedRate", Boolean.toString(key.isFixedRate()),
                "enabled", Boolean.toString(key.isEnabled())));
        }
    }

    /** A tag change script resource. */
    public record TagChangeScriptEvent(TagChangeScript script) {
        public static TagChangeScriptEvent ofResource(Resource resource) {
            TagChangeScript s = new TagChangeScript(resource.getResourceName(), readScript(resource));
            s.setPaths(readAttribute(resource, "paths", ""));
            s.setEnabled(Boolean.parseBoolean(readAttribute(resource, "enabled", "true")));
            return new TagChangeScriptEvent(s);
        }

        public static Consumer<ResourceBuilder> serialize(TagChangeScript script, ExtensionFunctionDescriptor descriptor) {
            return write(script.getScript(), Map.of("paths", quote(script.getPaths()),
                "enabled", Boolean.toString(script.isEnabled())));
        }
    }

    /** A message handler script resource: its handler settings and script. */
    public record MessageHandlerScript(MessageHandlerKey messageHandlerKey, String script) {
        public static MessageHandlerScript ofResource(Resource resource) {
            MessageHandlerKey key = new MessageHandlerKey(resource.getResourceName());
            key.setEnabled(Boolean.parseBoolean(readAttribute(resource, "enabled", "true")));
            return new MessageHandlerScript(key, readScript(resource));
        }

        public static Consumer<ResourceBuilder> serialize(MessageHandlerKey key, String script, ExtensionFunctionDescriptor descriptor) {
            return write(script, Map.of("enabled", Boolean.toString(key.isEnabled())));
        }
    }
}
