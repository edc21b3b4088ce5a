/*
 * Fires property change events on any AWT Component by calling its protected firePropertyChange
 * through reflection, and keeps the last value sent as the next event's old value.
 */
package com.garvozo.factorypmi.application.components;

import java.awt.Component;
import java.lang.reflect.Method;

/**
 * You can use one of these to fire property changes on an arbitrary component,
 * then retrieve the old value that you last set with.
 */
public class PropChangeHolder<T> {
    
    private Component component;
    private String propertyName;
    
    private T oldValue = null;
    
    private static Method firePropChange;
    
    static {
        try {
            // Looked up once with access checks disabled; a lookup failure becomes a
            // RuntimeException during class initialization.
            firePropChange = Component.class.getDeclaredMethod(
                    "firePropertyChange",
                    String.class,
                    Object.class,
                    Object.class);
            firePropChange.setAccessible(true);
        }
        catch (Exception ex) {throw new RuntimeException(ex);}
    }
    
    public PropChangeHolder(Component component, String propertyName) {
        this(component, propertyName, null);
    }
    
    public PropChangeHolder(Component component, String propertyName, T originalValue) {
        this.component = component;
        this.propertyName = propertyName;
        oldValue = originalValue;
    }
    
    public void valueChanged(T newValue) {
        try {
            // Component.firePropertyChange sends nothing when old and new are equal and non-null.
            firePropChange.invoke(component, propertyName, oldValue, newValue);
        }
        catch (Exception e) {
            throw new RuntimeException("Unable to fire property change.", e);
        }
        
        // Only a successful fire updates oldValue; a failed invoke leaves it unchanged.
        oldValue = newValue;
    }
    
    public T getValue() {
    	return oldValue;
    }
}
