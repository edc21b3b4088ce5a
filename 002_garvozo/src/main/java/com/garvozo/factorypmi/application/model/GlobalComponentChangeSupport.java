/*
 * Singleton that fires a property change on any AWT Component from outside it, by calling
 * Component's protected firePropertyChange(String, Object, Object) through reflection.
 */
package com.garvozo.factorypmi.application.model;

import java.awt.Component;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class GlobalComponentChangeSupport {

	static Logger log = Logger.getLogger(GlobalComponentChangeSupport.class);
	private static GlobalComponentChangeSupport staticRef = null;
	private Method fireMethod;

	private GlobalComponentChangeSupport() {
		try {
			Class compClass = java.awt.Component.class;
			fireMethod = compClass.getDeclaredMethod("firePropertyChange",
				new Class[] { String.class, Object.class, Object.class} );
			// Needed because the method is protected; if lookup fails, the error is logged and
			// fireMethod stays null.
			fireMethod.setAccessible(true);
		} catch (Exception ex) {
			log.error("Error initializing component property change support", ex);
		}
	}

	public synchronized static GlobalComponentChangeSupport getInstance() {
		if (staticRef == null) {
			staticRef = new GlobalComponentChangeSupport();
		}
		return staticRef;
	}

	@Deprecated
	public void fireNameChange(Component source, String oldName, String newName) {
	}

    public void firePropertyChange(Component source, String propertyName,
    	Object oldVal, Object newVal) {
    	// With a null source or a failed lookup nothing fires, and errors from the invoked method
    	// are only logged.
    	if (source != null && fireMethod != null) {
    		try {
				fireMethod.invoke(source,
				 	new Object[] { propertyName, oldVal, newVal });
			} catch (Exception ex) {
				log.error(ex);
			}
    	}
    }
}
