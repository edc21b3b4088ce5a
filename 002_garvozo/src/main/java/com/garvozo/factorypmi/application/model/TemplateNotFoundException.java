package com.garvozo.factorypmi.application.model;

/**
 * Thrown when a template path names no template resource of the project (or a resource that is
 * not a template).
 */
public class TemplateNotFoundException extends Exception {

    /**
     * The message is the only detail carried; no cause is chained.
     */
    public TemplateNotFoundException(String message) {
        super(message);
    }
}
