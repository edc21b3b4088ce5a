// Stand-in for the host platform: the panel for the tag change scripts of the configuration, one
// script per name.
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.TagChangeScript;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class TagChangeEditor extends AbstractMultiScriptEditor<String> {
    private final String titleKey;
    /** The loaded scripts by name, for their settings besides the script. */
    private final Map<String, TagChangeScript> loaded = new LinkedHashMap<>();

    public TagChangeEditor(DesignerContext context, String titleKey) {
        super(context);
        this.titleKey = titleKey;
    }

    /** Asks for the new script's name (a taken one is refused), then for the tag paths it watches. */
    protected String chooseNewKey() {
        String name = JOptionPane.showInputDialog(this, "Name of the new tag change script:");
        return name == null || name.trim().isEmpty() || scripts.containsKey(name.trim()) ? null : askPaths(name.trim(), null);
    }

    /** Asks for the script's name, then for the tag paths it watches. */
    protected String reconfigureKey(String key) {
        String name = JOptionPane.showInputDialog(this, "Name of the tag change script:", key);
        if (name == null || name.trim().isEmpty() || !name.trim().equals(key) && scripts.containsKey(name.trim())) {
            return null;
        }
        return askPaths(name.trim(), loaded.remove(key));
    }

    /** Keeps the script's settings under the name, with the tag paths the user gives (comma separated). */
    private String askPaths(String name, TagChangeScript before) {
        TagChangeScript s = before != null ? before : new TagChangeScript(name, "");
        String paths = JOptionPane.showInputDialog(this, "Tag paths it watches (comma separated):",
            String.join(", ", s.getPaths().split("\\r?\\n")));
        if (paths != null) {
            s.setPaths(String.join("\n", paths.trim().split("\\s*,\\s*")));
        }
        loaded.put(name, s);
        return name;
    }

    protected String getListTitle() {
        return "Tag Change Scripts:";
    }

    protected String getNoun() {
        return "tag change script";
    }

    protected Map<String, String> getScripts(ScriptConfig config) {
        loaded.clear();
        Map<String, String> map = new LinkedHashMap<>();
        for (TagChangeScript s : config.getTagChangeScripts()) {
            loaded.put(s.getName(), s);
            map.put(s.getName(), s.getScript());
        }
        return map;
    }

    protected boolean isReconfigureActionPresent() {
        return true;
    }

    protected void storeScripts(ScriptConfig config, Map<String, String> scripts) {
        List<TagChangeScript> list = new ArrayList<>();
        for (Map.Entry<String, String> e : scripts.entrySet()) {
            TagChangeScript s = new TagChangeScript(e.getKey(), e.getValue());
            TagChangeScript before = loaded.get(e.getKey());
            if (before != null) {
                s.setPaths(before.getPaths());
                s.setEnabled(before.isEnabled());
            }
            list.add(s);
        }
        config.setTagChangeScripts(list);
    }

    protected Icon getDeleteIcon() {
        return null;
    }

    protected Icon getNewIcon() {
        return null;
    }

    protected Icon getReconfigureIcon() {
        return null;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public Icon getIcon() {
        return null;
    }
}
