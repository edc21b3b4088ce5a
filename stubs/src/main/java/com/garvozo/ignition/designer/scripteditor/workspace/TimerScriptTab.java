// Stand-in for the host platform: the editor tab of a timer script resource: the delay and fixed
// rate settings and the script.
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.TimerKey;
import com.garvozo.ignition.designer.designable.AbstractDesignableWorkspace;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public abstract class TimerScriptTab extends EventScriptTab<ScriptConfig.TimerScript> {
    private TimerKey key;
    private JSpinner delay;
    private JCheckBox fixedRate;

    protected TimerScriptTab(AbstractDesignableWorkspace workspace, ResourcePath path, String titleKey) {
        super(workspace, path, titleKey);
    }

    protected ScriptConfig.TimerScript deserialize(Resource resource) {
        return ScriptConfig.TimerScript.ofResource(resource);
    }

    protected void serializeResource(ResourceBuilder builder, ScriptConfig.TimerScript config) {
        ScriptConfig.TimerScript.serialize(config.timerKey(), config.script(), getFunctionDescriptor()).accept(builder);
    }

    protected ScriptConfig.TimerScript getObjectForSave() {
        key.setDelay(((Number) delay.getValue()).intValue());
        key.setFixedRate(fixedRate.isSelected());
        key.setEnabled(enabledCheckbox.isSelected());
        return new ScriptConfig.TimerScript(key, scriptEditor.getUserScript());
    }

    protected void init(ScriptConfig.TimerScript config) {
        removeAll();
        setLayout(new BorderLayout());
        key = config.timerKey();
        initEditorPanel();
        enabledCheckbox.setSelected(key.isEnabled());
        delay = new JSpinner(new SpinnerNumberModel(key.getDelay(), 1, Integer.MAX_VALUE, 100));
        fixedRate = new JCheckBox("Fixed rate", key.isFixedRate());
        JPanel settings = new JPanel(new FlowLayout(FlowLayout.LEFT));
        settings.add(new JLabel("Delay (ms)"));
        settings.add(delay);
        settings.add(fixedRate);
        add(settings, BorderLayout.NORTH);
        scriptEditor.setUserScript(config.script());
        add(editorPanel, BorderLayout.CENTER);
    }
}
