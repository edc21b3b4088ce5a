// Stand-in for the host platform: a find/replace provider over scripts. Replacing a script's text
// saves the provider's resource; locating a script runs the provider's locate function (opens its
// editor), and the editor it opens shows that script.
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.findreplace.SearchProvider;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

public abstract class AbstractScriptSearchProvider implements SearchProvider {
    protected final DesignerContext context;
    private final String typeIdentifier;
    private final Runnable locateFunc;

    protected AbstractScriptSearchProvider(DesignerContext context, String typeIdentifier, Runnable locateFunc) {
        this.context = context;
        this.typeIdentifier = typeIdentifier;
        this.locateFunc = locateFunc;
    }

    public String getName() {
        return typeIdentifier;
    }

    public List<Object> getCategories() {
        return Collections.singletonList("Scripts");
    }

    public boolean hasSelectableObjects() {
        return false;
    }

    public String selectedObjectsToString(List<Object> objects) {
        return typeIdentifier;
    }

    public void selectObjects(SelectedObjectsHandler handler) {
    }

    public void notifySearchClosed() {
    }

    /** Shows where the scripts are edited. */
    public void locate() {
        if (locateFunc != null) {
            locateFunc.run();
        }
    }

    /** Shows where the hit's script is edited: the script editor that the locate function opens shows it. */
    public void locate(AbstractScriptSearchObject hit) {
        GlobalScriptEditor.locating = hit;
        try {
            locate();
        } finally {
            GlobalScriptEditor.locating = null;
        }
    }

    /** Writes the scripts back to the project. */
    protected abstract void saveResource();

    public abstract Iterator<SearchObject> retrieveSearchableObjects(Collection<Object> categories, List<Object> typeFilters,
                                                                     TaskProgressListener progress);

    /** The search object of one script of the provider. */
    public abstract static class AbstractScriptSearchObject implements SearchObject {
        protected final AbstractScriptSearchProvider provider;

        protected AbstractScriptSearchObject(AbstractScriptSearchProvider provider) {
            this.provider = provider;
        }

        public Icon getIcon() {
            return null;
        }

        public void locate() {
            provider.locate(this);
        }

        /** Whether the panel of a script editor edits this script; if so it selects it. */
        protected boolean showIn(GlobalScriptEditor.ScriptConfigPanel panel) {
            return false;
        }
    }

    /**
     * The scripts of a map (key to script), one search object each; a replacement puts a changed
     * copy of the map back (setMap) and saves.
     */
    public abstract static class MapIterator<K> implements Iterator<SearchObject> {
        private final AbstractScriptSearchProvider provider;
        private final Iterator<K> keys;

        public MapIterator(AbstractScriptSearchProvider provider) {
            this.provider = provider;
            Map<K, String> map = getMap();
            this.keys = map == null ? Collections.<K>emptyIterator() : new ArrayList<>(map.keySet()).iterator();
        }

        protected abstract String getDisplayName();

        protected abstract Map<K, String> getMap();

        protected abstract void setMap(Map<K, String> value);

        public boolean hasNext() {
            return keys.hasNext();
        }

        public SearchObject next() {
            K key = keys.next();
            return new AbstractScriptSearchObject(provider) {
                public String getOwnerName() {
                    return provider.getName();
                }

                public String getName() {
                    return getDisplayName() + " [" + key + "]";
                }

                public String getText() {
                    return getMap().get(key);
                }

                public void setText(String value) {
                    Map<K, String> map = getMap();
                    map.put(key, value);
                    setMap(map);
                    provider.saveResource();
                }

                protected boolean showIn(GlobalScriptEditor.ScriptConfigPanel panel) {
                    if (panel instanceof AbstractMultiScriptEditor<?> editor && editor.getKeys().contains(key)) {
                        editor.keyList.setSelectedValue(key, true);
                        return true;
                    }
                    return false;
                }
            };
        }
    }
}
