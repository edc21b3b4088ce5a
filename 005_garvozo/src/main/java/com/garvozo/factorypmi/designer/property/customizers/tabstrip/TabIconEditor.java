package com.garvozo.factorypmi.designer.property.customizers.tabstrip;

import java.awt.Component;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Edits one tab icon (image path and alignment) through a {@link TabIconChooserPopup}. The chosen
 * config is held by a {@link TabIconSelectionModel}; its change events, whose source is the model,
 * tell listeners that a new config was set.
 */
public class TabIconEditor {

    private final TabIconSelectionModel model;
    private final TabIconChooserPopup popup;

    /**
     * @param config   the first config, or null
     * @param ancestor the panel the editor works for; the popup applies edits only while it is a
     *                 TabAttributesPanel with a selected tab
     */
    public TabIconEditor(TabIconConfig config, Component ancestor) {
        // The model is made first because the popup is built on it.
        model = new TabIconSelectionModel(ancestor, config);
        popup = new TabIconChooserPopup(model, config, ancestor);
        // The popup reloads its controls from the preview config whenever the model changes.
        model.addChangeListener(popup);
    }

    public TabIconChooserPopup getPopup() {
        return popup;
    }

    /**
     * Events from this model carry the model, not this editor, as their source.
     */
    public TabIconSelectionModel getModel() {
        return model;
    }

    /**
     * Shows the config in the popup and makes it the selected one, which notifies the listeners.
     */
    public void setTabIconConfig(TabIconConfig config) {
        // The popup gets the config before the model notifies, so its reload on the change event
        // reads the new config rather than the old one.
        popup.setTabIconConfig(config);
        model.setTabIconConfig(config);
    }

    public TabIconConfig getTabIconConfig() {
        return model.getSelectedTabIconConfig();
    }

    /**
     * Listeners are registered on the model, so an event's source is the model.
     */
    public void addChangeListener(ChangeListener l) {
        model.addChangeListener(l);
    }

    public void removeChangeListener(ChangeListener l) {
        model.removeChangeListener(l);
    }

    /**
     * Holds the selected tab icon config and the component the editor belongs to.
     */
    public static class TabIconSelectionModel {
        /**
         * Only change listeners are kept here, separate from any other list.
         */
        private final EventListenerList listeners = new EventListenerList();
        private final Component ancestorComponent;
        private TabIconConfig selected;

        /**
         * Package-private, so it is made inside this package; the first config may be null.
         */
        TabIconSelectionModel(Component ancestorComponent, TabIconConfig selected) {
            this.ancestorComponent = ancestorComponent;
            this.selected = selected;
        }

        public Component getAncestorComponent() {
            return ancestorComponent;
        }

        public TabIconConfig getSelectedTabIconConfig() {
            return selected;
        }

        /**
         * Sets the config and notifies every listener, even when it equals the current one, so an
         * OK in the popup always applies.
         */
        public void setTabIconConfig(TabIconConfig config) {
            selected = config;
            // One event object is shared by all listeners of this call.
            ChangeEvent event = new ChangeEvent(this);
            for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
                l.stateChanged(event);
            }
        }

        public void addChangeListener(ChangeListener l) {
            listeners.add(ChangeListener.class, l);
        }

        public void removeChangeListener(ChangeListener l) {
            listeners.remove(ChangeListener.class, l);
        }
    }
}
