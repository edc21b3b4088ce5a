/*
 * Global script editor for client-scope project scripts, bound to the client script resource type,
 * that creates a fresh ClientScriptConfig when a new config is needed. It holds a fixed set of
 * panels, each reading and writing its own part of that config, from startup and shutdown scripts
 * through keystrokes, timers, tag changes, the menu and message handlers. During lazy
 * initialization, script hints are pushed into every panel.
 */
package com.garvozo.factorypmi.designer.scripteditor;

import com.garvozo.factorypmi.application.script.ClientScriptConfig;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.GlobalScriptEditor;
import com.garvozo.ignition.designer.scripteditor.MessageHandlerEditor;
import com.garvozo.ignition.designer.scripteditor.ScriptEditor;
import com.garvozo.ignition.designer.scripteditor.ShutdownScriptEditor;
import com.garvozo.ignition.designer.scripteditor.StartupScriptEditor;
import com.garvozo.ignition.designer.scripteditor.TagChangeEditor;
import com.garvozo.ignition.designer.scripteditor.TimerScriptEditor;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

public class ClientScriptEditor extends GlobalScriptEditor {

    public ClientScriptEditor(DesignerContext context) {

        super("fpmi.ClientScriptEditor.Title", IconUtil.getRootIconScaled("nav/event-scripts-client.png", 16), context);
    }

    @Override
    protected ResourceType getResourceType() {
        return ClientScriptConfig.RESOURCE_TYPE;
    }

    @Override
    protected int getApplicationScope() {
        // client scope
        return 4;
    }

    @Override
    protected List<ScriptConfigPanel> initPanels() {
        // Arrays.asList gives a fixed-size list, so panels can't be added to or removed from it
        // later; they are kept in this order.
        return Arrays.asList(
            new StartupScriptEditor("fpmi.ClientScriptEditor.StartupScript"),
            new ShutdownScriptEditor("fpmi.ClientScriptEditor.ShutdownScript"),
            new ShutdownInterceptScriptEditor(),
            new KeystrokeScriptEditor(context),
            new TimerScriptEditor(context, "fpmi.ClientScriptEditor.TimerScripts"),
            new TagChangeEditor(context, "fpmi.ClientScriptEditor.TagChange"),
            new MenuEditor(context),
            new MessageHandlerEditor(context, "fpmi.ClientScriptEditor.MessageHandler", true)
        );

    }

    @Override
    protected void lazyInit() {
        // Superclass initialization runs first; then the script manager's hints map is fetched
        // once and the same map is handed to every entry of panels.
        super.lazyInit();

        Map<String, List<ScriptFunctionHint>> hintsMap = context.getScriptManager().getHintsMap();
        panels.forEach(editor -> editor.installHints(hintsMap));
    }

    @Override
    protected ScriptConfig newScriptConfig() {
        return new ClientScriptConfig();
    }


    /**
     * Panel for the single shutdown-intercept script, which is stored on the config as the
     * shutdown-allowed script.
     */
    protected static class ShutdownInterceptScriptEditor extends ScriptEditor {

        public ShutdownInterceptScriptEditor() {
        }

        public String getTitleKey() {
            return "fpmi.ClientScriptEditor.ShutdownIntercept";
        }

        public Icon getIcon() {
            return VectorIcons.getInteractive("scroll-stop");
        }

        protected String getScript(ScriptConfig config) {
            // The cast assumes the editor only passes ClientScriptConfig instances, such as those
            // newScriptConfig creates; any other config type would throw ClassCastException.
            ClientScriptConfig sc = (ClientScriptConfig) config;
            return sc.getShutdownAllowedScript();
        }

        protected void saveScript(ScriptConfig config, String script) {
            ClientScriptConfig sc = (ClientScriptConfig) config;
            sc.setShutdownAllowedScript(script);
        }
    }

}
