/*
 * Callbacks fired when a watched template changes or is removed.
 */
package com.garvozo.factorypmi.application.model;

public interface TemplateListener {
    void templateUpdated(TemplateEvent evt);

    void templateRemoved(TemplateEvent evt);
}
