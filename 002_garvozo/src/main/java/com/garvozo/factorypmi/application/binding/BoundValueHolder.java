/*
 * Holds one value drawn from, in priority order, a property descriptor, a tag listener, or a
 * plainly stored object. getValue computes it lazily on first read. childInteractionUpdated
 * recomputes it and forwards a "value" PropertyChangeEvent to the single registered listener only
 * when the result differs. startup and shutdown bracket use, so that any tag listener is
 * subscribed with this holder as its callback.
 */
package com.garvozo.factorypmi.application.binding;

import com.google.common.base.Objects;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.TagListener;
import com.garvozo.ignition.common.model.CommonContext;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.UUID;

/**
 * Holds a value that's the result of an unresolved binding query/specification.
 */
public class BoundValueHolder implements InteractionListener {

    /**
     * Sentinel meaning no value has been computed yet; getValue compares against it to decide
     * whether to call generateValue.
     */
    private static final UUID NO_VALUE = UUID.fromString("6cb87b0b-15a1-45e3-a0cc-50b66f0c5467");

    Object value = NO_VALUE;
    private PropertyChangeListener listener;
    PropertyListenerDescriptor property;
    private TagListener tagListener;

    /**
     * A bound source is rendered as its path in braces, such as {some/path}; only a holder with
     * neither source shows its stored value as text.
     */
    String getBindingRepresentation() {
        if (property != null) {
            return "{" + property.getPath() + "}";
        } else if (tagListener != null) {
            return "{" + tagListener.getTagPath() + "}";
        } else {
            return String.valueOf(value);
        }
    }

    /**
     * Uses the same priority as getBindingRepresentation: a set property wins over the tag
     * listener, and the stored value is returned only when both are null.
     */
    private Object generateValue() {
        if (property != null) {
            return property.getQValue().getValue();
        } else if (tagListener != null) {
            return tagListener.getTagQualifiedValue().getValue();
        } else {
            return value;
        }
    }

    void dispatchPropertyChangeEvent(PropertyChangeEvent evt) {
        if (property != null) {
            property.propertyChange(evt);
        }
    }

    public void startup(CommonContext context) {
        if (tagListener != null) {
            tagListener.startup(context, this);
        }
    }

    public void shutdown() {
        if (tagListener != null) {
            tagListener.shutdown();
        }
    }

    @Override
    public synchronized void childInteractionUpdated() {
        Object oldValue = value;
        value = generateValue();
        if (!Objects.equal(oldValue, value) && listener != null) {
            listener.propertyChange(new PropertyChangeEvent(BoundValueHolder.this, "value", oldValue, value));
        }
    }

    public synchronized Object getValue() {
        if (NO_VALUE.equals(value)) {
            value = generateValue();
        }
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }


    public void setListener(PropertyChangeListener listener) {
        this.listener = listener;
    }

    public PropertyChangeListener getListener() {
        return listener;
    }

    public void setProperty(PropertyListenerDescriptor property) {
        this.property = property;
    }

    public PropertyListenerDescriptor getProperty() {
        return property;
    }

    public void setTagListener(TagListener tagListener) {
        this.tagListener = tagListener;
    }

    public TagListener getTagListener() {
        return tagListener;
    }
}
