package com.garvozo.factorypmi.application.binding;

/**
 * Marker interface that allows for a property descriptor to be deferred, so an accessor class can do work to figure out
 * what the property descriptor should be at runtime.
 */
public interface DeferredPropertyDescriptor {
}
