// Stand-in for the host platform: a module's source of search objects for find/replace: the
// categories of text it offers, which of its objects (windows...) to search, and the search objects
// themselves.
package com.garvozo.ignition.designer.findreplace;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;

public interface SearchProvider {

    /** How the find/replace dialog lets a provider choose which of its objects are searched. */
    interface SelectedObjectsHandler {
        /** The component the choice is shown at. */
        JComponent getSelectionComponent();

        /** What was chosen before (empty for nothing). */
        List<Object> getPreviousSelection();

        void setSelectedObjects(List<Object> objects);
    }

    String getName();

    List<Object> getCategories();

    /** Whether the user chooses which objects are searched. */
    boolean hasSelectableObjects();

    String selectedObjectsToString(List<Object> objects);

    void selectObjects(SelectedObjectsHandler handler);

    /**
     * The search objects of the categories, in the objects chosen (typeFilters); the progress is
     * told how far the search is.
     */
    Iterator<SearchObject> retrieveSearchableObjects(Collection<Object> categories, List<Object> typeFilters,
                                                     TaskProgressListener progress);

    /** The find/replace dialog was closed. */
    void notifySearchClosed();
}
