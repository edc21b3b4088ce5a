// Stand-in for the host platform: the editor tab of one event script resource: an "enabled" box
// and the script's function body, with the script hints of the scope.
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.PackageTreeNode;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.designable.AbstractDesignableWorkspace;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;

import java.awt.BorderLayout;
import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public abstract class EventScriptTab<T> extends ResourceEditor<T> {
    private final String titleKey;
    /** The scope the script runs in (a bit mask of gateway 1, designer 2, client 4). */
    protected int scope = 1;
    protected ExtensionFunctionPanel scriptEditor;
    protected JCheckBox enabledCheckbox;
    /** The enabled box above the script editor. */
    protected JPanel editorPanel;

    protected EventScriptTab(AbstractDesignableWorkspace workspace, ResourcePath path, String titleKey) {
        super(workspace, path);
        this.titleKey = titleKey;
    }

    @Override
    public String getTabTitle() {
        String title = BundleUtil.i18n(titleKey);
        return resourcePath.getName().isEmpty() ? title : title + " - " + resourcePath.getName();
    }

    /** The script functions the editor offers for completion; none by default. */
    protected Supplier<PackageTreeNode> getScriptHints() {
        return null;
    }

    protected abstract ExtensionFunctionDescriptor getFunctionDescriptor();

    /** Builds the enabled box and the script editor into editorPanel. */
    protected void initEditorPanel() {
        enabledCheckbox = new JCheckBox(BundleUtil.i18n("words.enabled"), true);
        scriptEditor = new ExtensionFunctionPanel(getScriptHints());
        scriptEditor.setDescriptor(getFunctionDescriptor());
        editorPanel = new JPanel(new BorderLayout());
        editorPanel.add(enabledCheckbox, BorderLayout.NORTH);
        editorPanel.add(scriptEditor, BorderLayout.CENTER);
    }
}
