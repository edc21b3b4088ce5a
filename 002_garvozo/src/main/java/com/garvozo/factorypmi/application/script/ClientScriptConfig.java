/*
 * Holds the client-wide script settings: a shutdown-allowed script, a map of keystrokes to script
 * text, and a menu tree, which the constructor seeds with an empty script, an empty map and a
 * default Command menu. install binds each keystroke script as a Swing action on the application,
 * then starts the inherited script configuration with a gate that decides when scripts may run.
 * uninstall removes the bindings and shuts that configuration down. Nested records convert
 * keystroke, shutdown intercept and menu bar resources to and from their stored form, and the menu
 * tree is stored as UTF-8 JSON through a private helper that walks the tree recursively.
 */
package com.garvozo.factorypmi.application.script;

import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.script.IScriptsEnabled;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.ScriptManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

/**
 * A collection of global scripts for use in a client application.
 */
public class ClientScriptConfig extends ScriptConfig {

    public static final String MODULE_ID = "com.garvozo.vision";
    public static final ResourceType RESOURCE_TYPE = new ResourceType(MODULE_ID, "client-event-scripts");

    private String  shutdownAllowedScript;
    private Map<KeystrokeKey, String> keyScripts;
    private MenuNode menuRoot;

    private static Logger log = Logger.getLogger(ClientScriptConfig.class);

    /**
     * Seeds every field, so right after construction no getter returns null and install finds an
     * empty key map.
     */
    public ClientScriptConfig() {
        super();
        setShutdownAllowedScript("");
        setKeyScripts(new HashMap<KeystrokeKey, String>(0));
        setMenuRoot(createDefaultMenu());
    }

    /**
     * The root comes from MenuNode's no-arg constructor, so it is named "Menu Item" with an empty
     * description and script. It has one Command child, whose label is looked up from the i18n
     * bundle, and that child holds Logout (mnemonic L), Lock Screen (S) and Exit (E), each running
     * one system script.
     */
    public static MenuNode createDefaultMenu() {
        MenuNode root = new MenuNode();

        MenuNode command = new MenuNode(BundleUtil.i18n("fpmi.RootMenu.Command.Name"));
        command.setMnemonic("C");

        MenuNode logout = new MenuNode(BundleUtil.i18n("fpmi.RootMenu.Logout.Name"));
        logout.setMnemonic("L");
        logout.setScript("system.security.logout()");
        logout.setIconPath("Builtin/icons/16/id_card_delete.png");

        MenuNode lock = new MenuNode(BundleUtil.i18n("fpmi.RootMenu.LockScreen.Name"));
        lock.setMnemonic("S");
        lock.setScript("system.security.lockScreen()");
        lock.setIconPath("Builtin/icons/16/monitor_lock.png");

        MenuNode exit = new MenuNode(BundleUtil.i18n("fpmi.RootMenu.Exit.Name"));
        exit.setMnemonic("E");
        exit.setScript("system.util.exit()");
        exit.setIconPath("Builtin/icons/16/exit.png");

        // The indices 0, 1 and 2 are inserted in sequence, so the menu order is logout, lock,
        // exit; insertChild also makes command the parent of each item.
        command.insertChild(0, logout);
        command.insertChild(1, lock);
        command.insertChild(2, exit);

        root.insertChild(0, command);

        return root;
    }

    /**
     * Returns the scripts for the global keyboard actions. The actions created for these are stored in the application,
     * so the actions for these scripts need to be recreated every time these are changed.
     * @return a mapping of keystrokes to script text.
     */
    public Map<KeystrokeKey, String> getKeyScripts() {
        // Returns a copy, so edits to the result do not reach the stored scripts; pass a changed
        // map to setKeyScripts and reinstall instead.
        return new HashMap<KeystrokeKey, String>(keyScripts);
    }

    public void setKeyScripts(Map<KeystrokeKey, String> map) {
        // Keeps the given map itself rather than a copy. A null map makes getKeyScripts and
        // install throw NullPointerException.
        keyScripts = map;
    }

    /**
     * Instruct the scripts to startup and do one-time initializations. Registers the keystroke scripts as
     * keyboard actions on the application.
     * @param app The application on which to install this client wide configuration.
     */
    public void install(FPMIApp app) {
        log.debug("Starting up client script configuration.");

        // WHEN_IN_FOCUSED_WINDOW makes each binding fire whenever the application's window has
        // focus, not only when the application component itself has focus.
        InputMap im = app.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap am = app.getActionMap();

        Iterator iter = keyScripts.entrySet().iterator();

        ScriptManager scriptManager = app.getScriptManager();

        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            KeystrokeKey key = (KeystrokeKey)entry.getKey();
            String script = (String)entry.getValue();

            // The action name is built from the stroke: "ctrl E" gives "KeystrokeAction:ctrl E".
            // KeystrokeKey equality and hash use only the stroke, so the map holds at most one
            // script per stroke and these names never collide.
            KeystrokeScriptAction action = new KeystrokeScriptAction("KeystrokeAction:" + key.getStroke(), scriptManager, script);

            // Reads back the name given to the AbstractAction constructor; it is used as the input
            // map value and also as the action map key.
            String name = (String)action.getValue(Action.NAME);

            //Put it into the keyboard manager
            im.put(KeyStroke.getKeyStroke(key.getStroke()), name);
            // Swing dispatches a key press through both maps: the input map turns the KeyStroke
            // into the name, and the action map turns the name into the action.
            am.put(name, action);
        }

        // The gate is evaluated each time it is asked, not here, so later changes in mode or
        // session are seen. Preview mode while serializing gives false, runtime with an invalid
        // gateway session gives false, and design mode always gives false.
        IScriptsEnabled scriptEnabledInstance = ()->
                (FPMISystem.getMode() == FPMISystem.Mode.PREVIEW &&
                        !FPMISystem.isSerializing()) ||
                    (FPMISystem.getMode() == FPMISystem.Mode.RUNTIME &&
                            GatewayConnectionManager.getInstance().isSessionValid());

        String projectName = app.getAdapterContext().getProject().getName();
        // Startup runs only after all key bindings are in place, with the project's name and the
        // adapter context's tag manager.
        super.startup(projectName, scriptManager, app.getAdapterContext().getTagManager(), scriptEnabledInstance);
    }

    /**
     * Instruct the scripts to shutdown and remove the key bindings from the application.
     * @param app the application for which these client wide scripts should be removed.
     */
    public void uninstall(FPMIApp app) {
        log.debug("Shutting down client script configuration.");

        //Unregister all key bindings
        app.resetKeyboardActions();

        // resetKeyboardActions clears every binding in the application's first-tier input maps and
        // its action map, including any that install did not add.
        super.shutdown();
    }

    public MenuNode getMenuRoot() {
        return menuRoot;
    }

    public void setMenuRoot(MenuNode menuRoot) {
        this.menuRoot = menuRoot;
    }

    public String getShutdownAllowedScript() {
        return shutdownAllowedScript;
    }

    /**
     * The parameter's name differs, but the value is stored as the shutdown-allowed script.
     */
    public void setShutdownAllowedScript(String exitAllowedScript) {
        this.shutdownAllowedScript = exitAllowedScript;
    }

    // ---- event scripts kept one resource each ----

    public static final ResourceType STARTUP_RESOURCE_TYPE = new ResourceType(MODULE_ID, "client-startup-script");
    /**
     * Each client event script kind has its own resource type under the same module id.
     */
    public static final ResourceType SHUTDOWN_RESOURCE_TYPE = new ResourceType(MODULE_ID, "client-shutdown-script");
    public static final ResourceType TIMER_RESOURCE_TYPE = new ResourceType(MODULE_ID, "client-timer-script");
    public static final ResourceType TAG_CHANGE_RESOURCE_TYPE = new ResourceType(MODULE_ID, "client-tag-change-script");
    public static final ResourceType MESSAGE_RESOURCE_TYPE = new ResourceType(MODULE_ID, "client-message-handler-script");

    public static final ExtensionFunctionDescriptor STARTUP_DESCRIPTOR = new ExtensionFunctionDescriptor("onStartup");
    public static final ExtensionFunctionDescriptor SHUTDOWN_DESCRIPTOR = new ExtensionFunctionDescriptor("onShutdown");
    public static final ExtensionFunctionDescriptor TIMER_DESCRIPTOR = new ExtensionFunctionDescriptor("handleTimerEvent");
    /**
     * Built from a function name followed by parameter names; the tag change descriptor lists five
     * parameters, starting with event and ending with executionCount.
     */
    public static final ExtensionFunctionDescriptor TAG_CHANGE_DESCRIPTOR = new ExtensionFunctionDescriptor("valueChanged",
        "event", "initialChange", "newValue", "previousValue", "executionCount");
    public static final ExtensionFunctionDescriptor MESSAGE_DESCRIPTOR = new ExtensionFunctionDescriptor("handleMessage", "payload");

    /** A keystroke script resource: the key it runs on and its script. */
    public record KeystrokeScript(KeystrokeKey keystrokeKey, String script) {
        public static final ResourceType RESOURCE_TYPE = new ResourceType(MODULE_ID, "client-keystroke-script");
        public static final ExtensionFunctionDescriptor DESCRIPTOR = new ExtensionFunctionDescriptor("handleKeyEvent", "event");

        /**
         * The stroke is set first because the display read passes that stroke as its fallback
         * argument; for example, stroke "ctrl E" stored with no display yields display "ctrl E".
         */
        public static KeystrokeScript ofResource(Resource resource) {
            KeystrokeKey key = new KeystrokeKey();
            key.setStroke(readAttribute(resource, "stroke", ""));
            key.setDisplay(readAttribute(resource, "display", key.getStroke()));
            return new KeystrokeScript(key, readScript(resource));
        }

        /**
         * A LinkedHashMap keeps stroke ahead of display when the attributes are written. Both
         * values are JSON-quoted, so "ctrl E" is stored with its quotes and a null becomes an
         * empty quoted string.
         */
        public static Consumer<ResourceBuilder> serialize(KeystrokeKey key, String script) {
            Map<String, String> attributes = new LinkedHashMap<>();
            attributes.put("stroke", JsonUtil.quote(key.getStroke()));
            attributes.put("display", JsonUtil.quote(key.getDisplay()));
            return write(script, attributes);
        }
    }

    /** The shutdown intercept script resource: its script and whether it runs. */
    public record ShutdownInterceptScript(String script, boolean enabled) {
        public static final ResourceType RESOURCE_TYPE = new ResourceType(MODULE_ID, "client-shutdown-intercept-script");
        public static final ExtensionFunctionDescriptor DESCRIPTOR = new ExtensionFunctionDescriptor("onShutdownIntercepted", "event");

        /**
         * Boolean.parseBoolean returns true only for "true" in any letter case, so any other
         * stored text disables the script. The argument passed when the attribute is read is
         * "true".
         */
        public static ShutdownInterceptScript ofResource(Resource resource) {
            return new ShutdownInterceptScript(readScript(resource),
                Boolean.parseBoolean(readAttribute(resource, "enabled", "true")));
        }

        public static Consumer<ResourceBuilder> serialize(String script, boolean enabled) {
            // Unlike the keystroke attributes, the flag is written unquoted, as "true" or "false".
            return write(script, Map.of("enabled", Boolean.toString(enabled)));
        }
    }

    /** The menu bar resource: the root of the client's menu tree, kept as JSON. */
    public record MenubarScript(MenuNode rootNode) {
        public static final ResourceType RESOURCE_TYPE = new ResourceType(MODULE_ID, "client-menubar-script");

        public static MenubarScript ofResource(Resource resource) {
            // A resource with no data becomes an empty string, which falls through to the default
            // menu.
            String json = resource.getData().map(b -> new String(b.getBytes(), StandardCharsets.UTF_8)).orElse("");
            // Both blank and missing data produce createDefaultMenu. Any other text must parse as
            // a JSON object, because getAsJsonObject throws on an array or a primitive.
            return new MenubarScript(json.isBlank() ? createDefaultMenu() : JsonUtil.toNode(JsonParser.parseString(json).getAsJsonObject()));
        }

        public static Consumer<ResourceBuilder> serialize(MenuNode root) {
            // The tree is converted to bytes when serialize is called, not when the returned
            // consumer runs, so later edits to the tree are not written.
            byte[] data = JsonUtil.toJson(root).toString().getBytes(StandardCharsets.UTF_8);
            return b -> b.putData(data);
        }
    }

    /** Writes and reads menu trees as JSON. */
    private static final class JsonUtil {
        static String quote(String s) {
            // JsonPrimitive's toString gives an escaped, double-quoted JSON string, so the value
            // stays intact inside the attribute.
            return new JsonPrimitive(s == null ? "" : s).toString();
        }

        /**
         * Null string fields are written as JSON null. The accelerator and children keys appear
         * only when those values are set, so leaves with a null child list carry no children key.
         */
        static JsonObject toJson(MenuNode node) {
            JsonObject o = new JsonObject();
            o.addProperty("name", node.getName());
            o.addProperty("description", node.getDescription());
            o.addProperty("iconPath", node.getIconPath());
            o.addProperty("script", node.getScript());
            o.addProperty("mnemonic", node.getMnemonic());
            if (node.getAccelerator() != null) {
                JsonObject acc = new JsonObject();
                acc.addProperty("stroke", node.getAccelerator().getStroke());
                acc.addProperty("display", node.getAccelerator().getDisplay());
                o.add("accelerator", acc);
            }
            if (node.getChildren() != null) {
                JsonArray children = new JsonArray();
                for (MenuNode c : node.getChildren()) {
                    children.add(toJson(c));
                }
                o.add("children", children);
            }
            return o;
        }

        /**
         * Mirrors toJson: a missing or null key leaves that field null. Children are inserted in
         * array order, which makes this node their parent, and each child element must be a JSON
         * object.
         */
        static MenuNode toNode(JsonObject o) {
            MenuNode node = new MenuNode(string(o, "name"));
            node.setDescription(string(o, "description"));
            node.setIconPath(string(o, "iconPath"));
            node.setScript(string(o, "script"));
            node.setMnemonic(string(o, "mnemonic"));
            if (o.has("accelerator") && o.get("accelerator").isJsonObject()) {
                JsonObject acc = o.getAsJsonObject("accelerator");
                KeystrokeKey key = new KeystrokeKey();
                key.setStroke(string(acc, "stroke"));
                key.setDisplay(string(acc, "display"));
                node.setAccelerator(key);
            }
            if (o.has("children") && o.get("children").isJsonArray()) {
                JsonArray children = o.getAsJsonArray("children");
                for (int i = 0; i < children.size(); i++) {
                    node.insertChild(i, toNode(children.get(i).getAsJsonObject()));
                }
            }
            return node;
        }

        private static String string(JsonObject o, String name) {
            // A missing key and a JSON null both give null. Any other value goes through
            // getAsString, so a number such as 5 comes back as "5".
            return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
        }
    }
}
