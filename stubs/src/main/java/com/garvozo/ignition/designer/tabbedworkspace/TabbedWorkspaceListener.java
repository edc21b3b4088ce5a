// Stand-in for the host platform: told when an editor tab of a tabbed workspace is selected (null
// when a tab that is no resource editor is selected).
package com.garvozo.ignition.designer.tabbedworkspace;

public interface TabbedWorkspaceListener {
    void editorSelected(ResourceEditor<?> editor);
}
