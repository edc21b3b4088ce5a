// Stand-in for the host platform: the find/replace provider for scripts, made of the sub-providers
// the modules register; it searches them all in turn.
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.findreplace.SearchProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.common.collect.Iterators;

public class ScriptSearchManager implements SearchProvider {
    private static final ScriptSearchManager INSTANCE = new ScriptSearchManager();

    private final List<SearchProvider> subProviders = new CopyOnWriteArrayList<>();

    public static ScriptSearchManager getInstance() {
        return INSTANCE;
    }

    public void registerSubProvider(SearchProvider provider) {
        subProviders.add(provider);
    }

    public void unregisterSubProvider(SearchProvider provider) {
        subProviders.remove(provider);
    }

    public String getName() {
        return "Scripts";
    }

    public List<Object> getCategories() {
        return Collections.singletonList("Scripts");
    }

    public boolean hasSelectableObjects() {
        return false;
    }

    public String selectedObjectsToString(List<Object> objects) {
        return getName();
    }

    public void selectObjects(SelectedObjectsHandler handler) {
    }

    public Iterator<SearchObject> retrieveSearchableObjects(Collection<Object> categories, List<Object> typeFilters,
                                                            TaskProgressListener progress) {
        List<Iterator<SearchObject>> all = new ArrayList<>();
        for (SearchProvider p : subProviders) {
            all.add(p.retrieveSearchableObjects(categories, typeFilters, progress));
        }
        return Iterators.concat(all.iterator());
    }

    public void notifySearchClosed() {
        for (SearchProvider p : subProviders) {
            p.notifySearchClosed();
        }
    }
}
