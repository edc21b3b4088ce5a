/*
 * Walks a component tree lazily for translatable String properties as a cursor that yields
 * cursors. next returns at most two sub-cursors, then null: a PropertyIterator over the
 * component's own properties, and, for a VisionContainer, a ChildCursor. ChildCursor builds a new
 * ComponentTermCursor per child only when asked, so the tree is descended on demand. A
 * WindowLockedException during construction stops adding cursors at that point.
 */
package com.garvozo.factorypmi.designer.i18n.search;

import com.garvozo.factorypmi.application.i18n.TranslationUtils;
import com.garvozo.factorypmi.designer.search.CachedComponent;
import com.garvozo.factorypmi.designer.search.WindowLockedException;
import com.garvozo.factorypmi.designer.search.searchobjects.StandardPropertySearchObject;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.designer.findreplace.SearchObjectCursor;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Searches a component and all its children for translatable properties.
 */
public class ComponentTermCursor extends SearchObjectCursor {
    private CachedComponent comp;
    private Collection<? extends Enum<?>> categories;
    private List<SearchObjectCursor> cursors;
    /**
     * Starts at -1 because next pre-increments. For a container, the first call gives the property
     * iterator, the second the child cursor, and the third null.
     */
    int index = -1;

    public ComponentTermCursor(CachedComponent comp, Collection<? extends Enum<?>> categories) {
        this.comp = comp;
        this.categories = categories;
        cursors = new ArrayList<SearchObjectCursor>(4);

        //yank the properties
        try {
            cursors.add(new PropertyIterator());

            if (comp.component() instanceof VisionContainer) {
                cursors.add(new ChildCursor());
            }
        } catch (WindowLockedException ex) {
        }
    }

    public Object next() {
        if (++index < cursors.size()) {
            return cursors.get(index);
        }
        return null;
    }

    private class ChildCursor extends SearchObjectCursor {
        int childCount;
        int index = -1;

        ChildCursor() throws WindowLockedException {
            // The child count is taken once at construction; later calls index children up to that
            // count.
            childCount = container().getComponentCount();
        }

        private VisionContainer container() throws WindowLockedException {
            return (VisionContainer) comp.component();
        }

        public Object next() {
            if (++index < childCount) {
                try {
                    return new ComponentTermCursor(comp.getChild(index), categories);
                } catch (WindowLockedException ex) {
                    return null;
                }
            }
            return null;
        }
    }

    private class PropertyIterator extends SearchObjectCursor {
        PropertyDescriptor[] properties;
        int pointer = -1;

        public PropertyIterator() throws WindowLockedException {
            BeanInfo bi = BeanInfoFactory.getBeanInfo(comp.component().getClass());
            properties = bi.getPropertyDescriptors();

            // Components that are not translatable get an empty array, so next returns null on its
            // first call.
            if (properties == null || !TranslationUtils.isTranslatable(comp.component())) {
                properties = new PropertyDescriptor[0];
            }
        }

        public Object next() {
            if (++pointer < properties.length) {
                PropertyDescriptor pd = properties[pointer];
                if (isValid(pd)) {
                    return new StandardPropertySearchObject(comp, pd);
                } else {
                    // Skips an invalid descriptor by calling itself, using one stack frame per
                    // consecutive skipped descriptor.
                    return next();
                }
            } else {
                return null;
            }
        }

        /**
         * Unlike the check in ComponentPropertyTermFinder, hidden properties are not excluded
         * here.
         */
        private boolean isValid(PropertyDescriptor pd) {
            Class type = pd.getPropertyType();
            return type != null &&
                    type == String.class &&
                    !Boolean.TRUE.equals(pd.getValue("not-translatable"));
        }

        private boolean isDataset(PropertyDescriptor pd) {
            Class type = pd.getPropertyType();
            boolean validType = type != null && Dataset.class.isAssignableFrom(type);
            return validType;
        }
    }
}
