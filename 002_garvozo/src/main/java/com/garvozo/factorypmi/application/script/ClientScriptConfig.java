package com.garvozo.factorypmi.application.script;

import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.application.FPMISystem;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.script.IScriptsEnabled;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.ScriptManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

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

    public ClientScriptConfig() {
        super();
        setShutdownAllowedScript("");
        setKeyScripts(new HashMap<KeystrokeKey, String>(0));
        setMenuRoot(createDefaultMenu());
    }

    /**
     * Builds the default root: one "Command" menu holding Logout, Lock Screen and Exit, in that
     * order. The root itself keeps the placeholder name and empty script from the no-argument
     * constructor.
     */
    private static MenuNode createDefaultMenu() {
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
        // A copy is returned, so edits to the result do not change the stored bindings; call
        // setKeyScripts and reinstall to apply them.
        return new HashMap<KeystrokeKey, String>(keyScripts);
    }

    public void setKeyScripts(Map<KeystrokeKey, String> map) {
        // The map is stored as given, not copied, so later changes by the caller show through
        // here.
        keyScripts = map;
    }

    /**
     * Instruct the scripts to startup and do one-time initializations. Registers the keystroke scripts as
     * keyboard actions on the application.
     * @param app The application on which to install this client wide configuration.
     */
    public void install(FPMIApp app) {
        log.debug("Starting up client script configuration.");

        InputMap im = app.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap am = app.getActionMap();

        // Each entry becomes one action. Its name is derived from the stroke, e.g. stroke "ctrl E"
        // gives "KeystrokeAction:ctrl E", so two keys with equal strokes map to the same action
        // name.
        Iterator iter = keyScripts.entrySet().iterator();

        ScriptManager scriptManager = app.getScriptManager();

        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            KeystrokeKey key = (KeystrokeKey)entry.getKey();
            String script = (String)entry.getValue();

            KeystrokeScriptAction action = new KeystrokeScriptAction("KeystrokeAction:" + key.getStroke(), scriptManager, script);

            // The same name links the input map to the action map; if the two lookups used
            // different keys, the keystroke would find no action.
            String name = (String)action.getValue(Action.NAME);

            //Put it into the keyboard manager
            im.put(KeyStroke.getKeyStroke(key.getStroke()), name);
            am.put(name, action);
        }

        // Scripts may run in preview only while the window is not being serialized, and at runtime
        // only while the gateway session is valid; in every other mode they are disabled.
        IScriptsEnabled scriptEnabledInstance = ()->
                (FPMISystem.getMode() == FPMISystem.Mode.PREVIEW &&
                        !FPMISystem.isSerializing()) ||
                    (FPMISystem.getMode() == FPMISystem.Mode.RUNTIME &&
                            GatewayConnectionManager.getInstance().isSessionValid());

        // Key bindings are registered before the base startup runs.
        String projectName = app.getAdapterContext().getProject().getName();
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

        // Key bindings are removed before the base shutdown, the reverse of install.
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

    public void setShutdownAllowedScript(String exitAllowedScript) {
        this.shutdownAllowedScript = exitAllowedScript;
    }
}
