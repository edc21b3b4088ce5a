/*
 * Makes menubar node scripts searchable. Each object wraps one MenuNode and its dotted path from
 * the root, such as "File.Open". The cursor walks the tree depth first: for each node it yields a
 * search object, then a nested cursor over that node's children. Editing a script changes the node
 * in place, then reserializes the whole tree from rootNode into the single menubar resource, so
 * every object keeps the root.
 */
package com.garvozo.factorypmi.designer.search.searchobjects;

import com.garvozo.factorypmi.application.script.ClientScriptConfig;
import com.garvozo.factorypmi.application.script.MenuNode;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.findreplace.SearchObjectCursor;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.project.ResourceNotFoundException;

import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;

public class MenuNodeScriptSearchObject implements SearchObject {

    private final WindowWorkspace workspace;
    private final MenuNode rootNode;
    private final MenuNode node;
    private final String parentPath;

    public MenuNodeScriptSearchObject(WindowWorkspace workspace, String parentPath, MenuNode node) {
        this.workspace = workspace;
        this.node = node;
        this.parentPath = parentPath;
        // A null parentPath marks the node as the root. Otherwise the constructor climbs getParent
        // until it reaches null, and each parent is cast to MenuNode.
        rootNode = parentPath == null ? node : findRootNode(node);
    }

    private MenuNode findRootNode(MenuNode node) {
        MenuNode current = node;
        while (current.getParent() != null) {
            current = (MenuNode)current.getParent();
        }
        return current;
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.getInteractive("window-up");
    }

    @Override
    public String getOwnerName() {
        return "Menubar Script";
    }

    @Override
    public String getName() {
        // For example, parentPath "File" and node "Open" give "File.Open"; a root node gives just
        // its own name.
        return parentPath == null ? node.getName() : parentPath + "." + node.getName();
    }

    @Override
    public String getText() {
        return node.getScript();
    }

    @Override
    public void setText(String value) throws IllegalArgumentException {
        // The node is shared with the tree under rootNode, so the serialization below already sees
        // the new text.
        node.setScript(value);

        DesignableProject project = workspace.getDesignerContext().getProject();
        try {
            // The whole tree is written, not just this node.
            project.modifyResource(ClientScriptConfig.MenubarScript.RESOURCE_TYPE.rootPath(),
                ClientScriptConfig.MenubarScript.serialize(rootNode));
        } catch (ResourceNotFoundException e) {
            // A failure only shows a dialog, and the node keeps the new script in memory.
            ErrorUtil.showError("Error serializing menu node script");
        }
    }

    @Override
    public void locate() {
        workspace.openScript(ClientScriptConfig.MenubarScript.RESOURCE_TYPE.rootPath());
    }

    @Override
    public SearchObjectCursor getCursor() {
        // Always starts from the root, whichever node this object wraps.
        return new MenuNodeCursor(rootNode);
    }

    /**
     * A per-node state machine: state 0 returns a search object for toSearch[pos], state 1 returns
     * a child cursor if there are children, and state 2 moves pos on and resets state to 0.
     */
    protected class MenuNodeCursor extends SearchObjectCursor {

        List<MenuNode> toSearch;
        private int state = 0;
        private int pos = 0;
        private String curPath = null;

        public MenuNodeCursor(MenuNode node) {
            toSearch = Arrays.asList(node);
        }

        /**
         * The path is the parent's dotted path, and it becomes the parentPath of each child
         * object.
         */
        public MenuNodeCursor(String path, List<MenuNode> node) {
            toSearch = node;
            curPath = path;
        }

        @Override
        public Object next() {
            while (pos < toSearch.size()) {
                if (state > 1) {
                    state = 0;
                    pos++;
                }
                if (pos >= toSearch.size()) {
                    return null;
                }
                // Trace for a root Menu with one child File: the first call returns the object for
                // Menu, and the second returns a cursor over [File] with path "Menu". The third
                // call advances pos to 1 and returns null.
                if (state == 0) {
                    state++;
                    return new MenuNodeScriptSearchObject(workspace, curPath, toSearch.get(pos));
                } else if (state == 1) {
                    state++;
                    // When children are null, state is already 2, so the loop moves to the next
                    // node instead of returning.
                    if (toSearch.get(pos).getChildren() != null) {
                        String path =
                            curPath == null ? toSearch.get(pos).getName() : curPath + "." + toSearch.get(pos).getName();
                        return new MenuNodeCursor(path, toSearch.get(pos).getChildren());
                    }
                }
            }
            // Reached when the list is empty or was used up without a return.
            return null;
        }
    }

}
