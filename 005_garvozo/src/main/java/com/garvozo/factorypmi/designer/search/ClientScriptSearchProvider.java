/*
 * Extends script-config searching of client scripts so that it also covers keystroke scripts and
 * menubar scripts. The search iterator chains the parent's results, a map iterator over the target
 * config's keystroke scripts, and an aggregator fed by a cursor over the menu tree. That cursor
 * yields a search object for each menu node and a nested cursor for each node's children. Edits
 * made through these objects write back into the target config: keystroke maps through
 * setKeyScripts, and menu scripts by setting the node's script and then saving the resource.
 */
package com.garvozo.factorypmi.designer.search;

import com.google.common.collect.Iterators;
import com.garvozo.factorypmi.application.script.ClientScriptConfig;
import com.garvozo.factorypmi.application.script.KeystrokeKey;
import com.garvozo.factorypmi.application.script.MenuNode;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.findreplace.SearchObjectAggregator;
import com.garvozo.ignition.designer.findreplace.SearchObjectCursor;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.AbstractScriptSearchProvider;
import com.garvozo.ignition.designer.scripteditor.ScriptConfigSearchProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

public class ClientScriptSearchProvider extends ScriptConfigSearchProvider<ClientScriptConfig> {

    public ClientScriptSearchProvider(DesignerContext context, String typeIdentifier, ResourceType resourceType,
                                      Runnable locateFunc) {
        super(context, typeIdentifier, resourceType, locateFunc);
    }

    @Override
    public Iterator<SearchObject> retrieveSearchableObjects(Collection<Object> locationFilters, List<Object> typeFilters, TaskProgressListener progressListener) {
        Iterator<SearchObject> parent = super.retrieveSearchableObjects(locationFilters, typeFilters, progressListener);

        Iterator keystrokeScripts = Collections.emptyIterator();
        Iterator<SearchObject> menuNodes = Collections.emptyIterator();

        // With no target config, both extra iterators stay empty and only the parent's results are
        // returned.
        if (getTargetObject() != null) {
            // getMap and setMap call getTargetObject on each use, reading and replacing the
            // target's keystroke map rather than holding a reference to it.
            keystrokeScripts = new AbstractScriptSearchProvider.MapIterator<KeystrokeKey>(this) {
                @Override
                protected String getDisplayName() {
                    return "Keystroke Scripts";
                }

                @Override
                protected Map<KeystrokeKey, String> getMap() {
                    return ClientScriptSearchProvider.this.getTargetObject().getKeyScripts();
                }

                @Override
                protected void setMap(Map<KeystrokeKey, String> value) {
                    ClientScriptSearchProvider.this.getTargetObject().setKeyScripts(value);
                }
            };
            // A config without a menu root adds no menu results; otherwise the root is wrapped in
            // a cursor over a one-element list.
            if (getTargetObject().getMenuRoot() != null) {
                SearchObjectAggregator aggregator = new SearchObjectAggregator();
                aggregator.add(new MenuNodeCursor(getTargetObject().getMenuRoot()));
                menuNodes = aggregator;
            }
        }


        // Results come in this order: parent results, then keystroke scripts, then menu nodes.
        return Iterators.concat(parent,  keystrokeScripts,  menuNodes);
    }

    /**
     * Walks one list of sibling menu nodes; curPath is the dotted path of their parent, and it is
     * null at the root level.
     */
    protected class MenuNodeCursor extends SearchObjectCursor {
        List<MenuNode> toSearch;
        /**
         * Per-node state: 0 emits the node's search object, 1 emits a child cursor if the node has
         * children, and 2 moves on to the next sibling.
         */
        private int state = 0;
        private int pos = 0;
        private String curPath = null;

        public MenuNodeCursor(MenuNode node)
        {
            toSearch = Arrays.asList(node);
        }

        public MenuNodeCursor(String path, List<MenuNode> node)
        {
            toSearch = node;
            curPath = path;
        }

        @Override
        public Object next()
        {
            while (pos < toSearch.size())
            {
                // Example with a root list holding one node A with child B: the first call returns
                // A's search object, the second returns a cursor over [B] with path "A", and the
                // third resets state, moves pos to 1 and returns null.
                if (state > 1)
                {
                    state = 0;
                    pos++;
                }

                // Needed after the advance above, so that stepping past the last sibling returns
                // null instead of reading beyond the list.
                if (pos >= toSearch.size())
                    return null;
                if (state == 0) {
                    state++;
                    return new MenuNodeScriptSearchObject(curPath, toSearch.get(pos));
                }
                else if (state == 1) {
                    state ++;
                    // A node without children yields nothing at state 1; the loop continues, state
                    // 2 advances pos, and the next sibling's object is returned in the same call.
                    if (toSearch.get(pos).getChildren() != null)
                    {
                        // Children of root-level nodes get the node's bare name as their path;
                        // deeper levels append to it, e.g. "File" and then "File.Recent".
                        String path = (curPath == null) ? toSearch.get(pos).getName() : curPath + "." + toSearch.get(pos).getName();
                        return new MenuNodeCursor(path, toSearch.get(pos).getChildren());
                    }
                }
            }
            // null signals that the cursor is exhausted.
            return null;
        }
    }

    /**
     * Search object for one menu node's script; edits are written into the node and then
     * persisted.
     */
    protected class MenuNodeScriptSearchObject extends AbstractScriptSearchProvider.AbstractScriptSearchObject {
        private MenuNode node;
        private String parentPath;
        public MenuNodeScriptSearchObject(String parentPath, MenuNode node) {
            super(ClientScriptSearchProvider.this);
            this.node = node;
            this.parentPath = parentPath;
        }

        public MenuNode getNode() {
            return node;
        }

        @Override
        public Icon getIcon() {
            return IconUtil.getIcon("scroll");
        }

        @Override
        public String getOwnerName() {
            return "Client Scripts Menubar";
        }

        public String getName() {
            // Uses the same dotted naming as the cursor: a parent path "File" and node "Exit" give
            // "File.Exit".
            return (parentPath == null) ? node.getName() : parentPath + "." + node.getName();
        }



        @Override
        public String getText() {
            return node.getScript();
        }

        @Override
        public void setText(String value) throws IllegalArgumentException {
            // The node is updated before saveResource is called, so the saved resource includes
            // the new script.
            node.setScript(value);
            ClientScriptSearchProvider.this.saveResource();
        }
    }
}
