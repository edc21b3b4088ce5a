/*
 * Routes property change and veto events between components that are identified by dotted path
 * strings rather than by object references, so listeners can be registered for a path on its own.
 * getPathForComponent builds a path by walking up the AWT parent chain. getComponentForPath
 * resolves a path back down from the parent window's root container. Listeners live in per-path
 * PropertyChangeSupport and VetoableChangeSupport maps. Firing a "name" change also notifies the
 * path listeners, this proxy among them, and the proxy then re-keys the renamed path and its
 * descendants. A proxy built with a null window works in deferred mode, and flushDeferred moves
 * the static deferred proxy's listeners into a live instance and empties it.
 */
package com.garvozo.factorypmi.application.model;

import com.garvozo.factorypmi.application.FPMIApp;
import com.garvozo.factorypmi.application.FPMIWindow;
import com.garvozo.factorypmi.application.components.BasicContainer;
import com.garvozo.vision.api.client.components.model.VisionContainer;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeListenerProxy;
import java.beans.VetoableChangeSupport;
import java.util.EventListener;
import java.util.EventListenerProxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JLayeredPane;

/**
 * Manages property change and veto listeners for components, keyed by the
 * component's dotted path, and keeps those keys up to date when names change.
 */
public class ChangeSupportProxy implements PropertyChangeListener {

	/**
	 * When true, fire and add calls print a trace line to standard output, prefixed with
	 * "(deferred)" while no parent window is set.
	 */
	private static boolean DEBUG = true;

	/**
	 * Splits path segments; getComponentForPath tokenizes on it, and movePaths appends it so that
	 * a renamed prefix matches only whole segments.
	 */
	private static final String SEPARATOR = ".";
	/**
	 * These are the first path segments that getComponentForPath recognises: the application, a
	 * component with no parent, and the parent window.
	 */
	public static final String ROOT_NODE_NAME = "_root";
	public static final String FLOATING_COMPONENT_PREFIX = "_floating";
	public static final String PARENT_WINDOW_NAME = "_parent";

	/**
	 * A static proxy with no window; flushDeferred copies its listeners into a live instance and
	 * then empties it.
	 */
	private static final ChangeSupportProxy dummyProxy =
		new ChangeSupportProxy(null, null);

	FPMIWindow parentWindow;
	/**
	 * Supports keyed by dotted path, each using the path string as its event source; a key is
	 * dropped once its last listener is removed.
	 */
	private HashMap<String,PropertyChangeSupport> propertyChangeListeners;
	private HashMap<String, VetoableChangeSupport> propertyVetoListeners;
	/**
	 * Listeners told of path renames under the property "name"; initialize registers this proxy
	 * itself, so its own maps follow every rename.
	 */
	private PropertyChangeSupport pathChangeListeners;


	/**
	 * Call this with parentWindow set to null to create a deferred
	 * ChangeSupportProxy.
	 */
	public ChangeSupportProxy(FPMIWindow parentWindow, Object breakme) {
		this.parentWindow = parentWindow;
		initialize();
	}

	/**
	 * Replaces both maps and the path support with empty ones, so a second call, as flushDeferred
	 * makes on dummyProxy, discards every listener held before.
	 */
	private void initialize() {
		propertyChangeListeners = new HashMap<String,PropertyChangeSupport>();
		propertyVetoListeners = new HashMap<String,VetoableChangeSupport>();
		pathChangeListeners = new PropertyChangeSupport(this);
		addPathChangeListener(this);
	}

	/**
	 * The copy must run before dummyProxy is reinitialized, or its listeners would be gone before
	 * reaching this instance.
	 */
	public void flushDeferred() {
		dummyProxy.copyInto(this);
		dummyProxy.initialize();
	}

	/**
	 * Re-registers every listener of this proxy on target under the same path and property name.
	 * This class only ever adds listeners with a property name, so each stored listener comes back
	 * wrapped in a listener proxy; an unwrapped one raises IllegalArgumentException.
	 */
	private void copyInto(ChangeSupportProxy target) {
		Iterator iter;
		String path;

		// 1st loop copies the property change listeners
		iter = propertyChangeListeners.keySet().iterator();
		PropertyChangeListener propChangeListener;
		PropertyChangeSupport sup;
		while (iter.hasNext()) {
			path = (String) iter.next();
			sup = (PropertyChangeSupport) propertyChangeListeners.get(path);
			// loop through the listeners
			for (int i=0; i< sup.getPropertyChangeListeners().length; i++) {
				PropertyChangeListener l = sup.getPropertyChangeListeners()[i];
				if (l instanceof PropertyChangeListenerProxy) {
					EventListener listener = (EventListener) ((EventListenerProxy)l).getListener();
					String propertyName = ((PropertyChangeListenerProxy)l).getPropertyName();
					if (listener instanceof PropertyChangeListener) {
						propChangeListener = (PropertyChangeListener) listener;
						target.addPropertyChangeListener(path, propertyName, propChangeListener);
					}
				} else {
					throw new IllegalArgumentException("Bad PropertyChangeListener");
				}
			}
		}
		// 2nd loop copies the vetoable listeners
		iter = propertyVetoListeners.keySet().iterator();
		VetoableChangeListener vetoListener;
		VetoableChangeSupport vetoSup;
		while (iter.hasNext()) {
			path = (String) iter.next();
			vetoSup = (VetoableChangeSupport) propertyVetoListeners.get(path);
			// loop through the listeners
			for (int i=0; i< vetoSup.getVetoableChangeListeners().length; i++) {
				VetoableChangeListener l = vetoSup.getVetoableChangeListeners()[i];
				if (l instanceof VetoableChangeListenerProxy) {
					EventListener listener = (EventListener) ((EventListenerProxy)l).getListener();
					String propertyName = ((VetoableChangeListenerProxy)l).getPropertyName();
					if (listener instanceof VetoableChangeListener) {
						vetoListener = (VetoableChangeListener) listener;
						target.addPropertyVetoListener(path, propertyName, vetoListener);
					}
				} else {
					throw new IllegalArgumentException("Bad VetoableChangeListener");
				}
			}
		}
		// 3rd loop copies the name change listeners
		for (int i=0; i<pathChangeListeners.getPropertyChangeListeners().length; i++) {
			// Every path listener was added under "name" by addPathChangeListener, so each entry
			// is a PropertyChangeListenerProxy.
			PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy)
				pathChangeListeners.getPropertyChangeListeners()[i];
			EventListener listener = (EventListener) proxy.getListener();
			if (listener instanceof PropertyChangeListener) {
				target.addPathChangeListener((PropertyChangeListener) listener);
			}
		}
	}

	/**
	 * Builds the path from the parent chain. A component "Button" inside a BasicContainer "Main"
	 * whose parent is a JLayeredPane gives "_parent.Main.Button". A parentless component "Pop"
	 * gives "_floating.Pop". Deeper nesting recurses until one of these cases, the app or the
	 * window is reached.
	 */
	public static String getPathForComponent(Component c) {
		if (c instanceof FPMIApp) {
			return ROOT_NODE_NAME;
		} else if (c instanceof FPMIWindow) {
			return PARENT_WINDOW_NAME;
		}
		// deal specifically with resources and visible components
		if (c instanceof BasicContainer && c.getParent() != null &&
			c.getParent() instanceof JLayeredPane) {
			// A BasicContainer sitting directly in a layered pane counts as a top-level container
			// of the window, so its path starts at _parent.
			return PARENT_WINDOW_NAME + SEPARATOR + ((BasicContainer)c).getName();
		} else if (c.getParent() == null) {
			return FLOATING_COMPONENT_PREFIX + SEPARATOR + c.getName();
		} else {
			return getPathForComponent(c.getParent()) + SEPARATOR + c.getName();
		}
	}

	/**
	 * Reverses getPathForComponent for _root and _parent paths; _floating and unknown first
	 * segments give null.
	 */
	public Component getComponentForPath(String path) {
		StringTokenizer strTok = new StringTokenizer(path, SEPARATOR);
		if (strTok.hasMoreTokens()) {
			String tok = strTok.nextToken();
			if (tok.equals(ROOT_NODE_NAME)) {
				return FPMIApp.getInstance();
			} else if(tok.equals(FLOATING_COMPONENT_PREFIX)) {
				return null;
			} else if (tok.equals(PARENT_WINDOW_NAME)) {
				if (strTok.hasMoreTokens()) {
					// The second segment names the window's root container, so it is skipped
					// unchecked and the lookup starts at getRootContainer.
					strTok.nextToken();  // remove the second token

					if (strTok.hasMoreTokens()) {
						// Needs parentWindow to be set; a deferred proxy cannot resolve _parent
						// paths before setParentWindow is called.
						VisionContainer currentContainer = parentWindow.getRootContainer();
						Component currentComponent = null;

						// walk down the path starting at the window's root container
						while (strTok.hasMoreTokens()) {
							String nextTok = strTok.nextToken();
							// Each segment is looked up by name in the current container. For
							// example, "_parent.Main.Panel.Label" finds Panel in the root
							// container and then Label inside Panel. A missing name, or a
							// non-container reached while segments remain, yields null.
							currentComponent = currentContainer.getComponent(nextTok);
							// this is an error condition.
							if (currentComponent == null) {
								return null;
							} else {
								// loop to the next container
								if (currentComponent instanceof VisionContainer &&
									strTok.hasMoreTokens()) {
									currentContainer =
										(VisionContainer) currentComponent;
								} else if (!(currentComponent instanceof
									VisionContainer) && strTok.hasMoreTokens()) {
									// this is also an error condition.
									return null;
								}
							}
						}
						return currentComponent;
					} else {
						return parentWindow.getRootContainer();
					}
				} else {
					return parentWindow;
				}
			}
		}
		return null;
	}

	public void firePropertyChange(Component source, String propertyName,
		Object oldValue, Object newValue) {
		firePropertyChange(getPathForComponent(source), propertyName,
			oldValue, newValue);
	}

	/**
	 * Events carry the path string as their source, not the component. Listeners on the old path
	 * are notified before the rename notice below moves their keys.
	 */
	public void firePropertyChange(String sourceName, String propertyName,
		Object oldValue, Object newValue) {
		PropertyChangeSupport changeSupport = (PropertyChangeSupport)
			propertyChangeListeners.get(sourceName);
		if (changeSupport != null) {
			if (DEBUG) {
				if (parentWindow == null) System.out.print("(deferred)");
				System.out.println("Firing Prop Change: " + sourceName + ", " +
					propertyName + ", " + newValue);
			}
			changeSupport.firePropertyChange(new PropertyChangeEvent(sourceName,
				propertyName, oldValue, newValue));
		}
		// notify the path change listeners if a name change occurs
		if (propertyName.equals("name")) {
			int lastDot = sourceName.lastIndexOf('.');
			String newQualName;
			if (lastDot != -1) {
				// do add one to include the last '.' in the first group
				newQualName = sourceName.substring(0, lastDot+1) + newValue;
			} else {
				// Without a dot the path is a single segment, so the new name is the whole new
				// path.
				newQualName = (String) newValue;
			}
			pathChangeListeners.firePropertyChange("name", sourceName, newQualName);
		}
	}

	public void fireVetoableChange(Component source, String propertyName,
		Object oldValue, Object newValue) throws PropertyVetoException {
		fireVetoableChange(source, getPathForComponent(source), propertyName,
			oldValue, newValue);
	}

	/**
	 * Resolves the component so a name change can still reach its parent; an unresolvable path
	 * gives null, and then only registered veto listeners are asked.
	 */
	public void fireVetoableChange(String sourceName, String propertyName,
		Object oldValue, Object newValue) throws PropertyVetoException {
		fireVetoableChange(getComponentForPath(sourceName), sourceName,
			propertyName, oldValue, newValue);
	}

	/**
	 * For a name change, a parent that is a VetoableChangeListener is asked first; if it throws
	 * PropertyVetoException, the listeners registered for the path are not consulted.
	 */
	private void fireVetoableChange(Component source, String sourceName,
		String propertyName, Object oldValue, Object newValue)
		throws PropertyVetoException {

		PropertyChangeEvent evt = new PropertyChangeEvent(sourceName, propertyName,
			oldValue, newValue);
		if (source != null && propertyName.equals("name") &&
			source.getParent() != null && source.getParent() instanceof
			VetoableChangeListener) {
			((VetoableChangeListener)source.getParent()).vetoableChange(evt);
		}
		VetoableChangeSupport changeSupport = (VetoableChangeSupport)
			propertyVetoListeners.get(sourceName);
		if (changeSupport != null) {
			changeSupport.fireVetoableChange(evt);
		}
	}

	/**
	 * Registers under "name", the only property firePropertyChange uses for rename notices.
	 */
	public void addPathChangeListener(PropertyChangeListener listener) {
		if (!isListenerInList(listener, pathChangeListeners)) {
			pathChangeListeners.addPropertyChangeListener("name", listener);
		}
	}

	/**
	 * Creates the support for a path on first use, so listeners can be attached to a path string
	 * whose component does not exist yet.
	 */
	public void addPropertyChangeListener(String targetName, String propertyName,
		PropertyChangeListener listener) {
		PropertyChangeSupport changeSupport = (PropertyChangeSupport)
			propertyChangeListeners.get(targetName);
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(targetName);
			propertyChangeListeners.put(targetName, changeSupport);
		}


		if (DEBUG) {
			if (parentWindow == null) System.out.print("(deferred)");
			System.out.println("Adding Property Change Listener " +
				"(Listener, Target, Property) (" + listener + "," +
				targetName + "," + propertyName + ")");
		}
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	/**
	 * Removing the last listener also drops the path key, so empty supports do not linger for
	 * copyInto, movePaths or generateReport.
	 */
	public void removePropertyChangeListener(String path, String propertyName,
		PropertyChangeListener listener) {

		PropertyChangeSupport changeSupport = (PropertyChangeSupport)
			propertyChangeListeners.get(path);
		if (changeSupport != null) {
			changeSupport.removePropertyChangeListener(propertyName, listener);
			if (changeSupport.getPropertyChangeListeners().length == 0) {
				propertyChangeListeners.remove(path);
			}
		}
	}

    /**
     * Uses the same lazy per-path creation as addPropertyChangeListener, without debug output.
     */
    public void addPropertyVetoListener(String targetName, String propertyName,
		VetoableChangeListener listener) {
		VetoableChangeSupport changeSupport = (VetoableChangeSupport)
			propertyVetoListeners.get(targetName);
		if (changeSupport == null) {
			changeSupport = new VetoableChangeSupport(targetName);
			propertyVetoListeners.put(targetName, changeSupport);
		}
		changeSupport.addVetoableChangeListener(propertyName, listener);
    }

    public void removePropertyVetoListener(String path, String propertyName,
    	VetoableChangeListener listener) {
		VetoableChangeSupport changeSupport = (VetoableChangeSupport)
			propertyVetoListeners.get(path);
		if (changeSupport != null) {
			changeSupport.removeVetoableChangeListener(propertyName, listener);
			if (changeSupport.getVetoableChangeListeners().length == 0) {
				propertyVetoListeners.remove(path);
			}
		}
    }

	// Note: this is a special method that makes sure all the path data gets updated
	// whenever a name changes.
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Moves listener supports from the old path key to the new one; keys for the renamed
		// path's children are moved to the new prefix as well.
		String oldValue = (String) evt.getOldValue();
		String newValue = (String) evt.getNewValue();

		// Both keyed maps are re-keyed; pathChangeListeners is a single support with no path keys,
		// so it needs no move.
		movePaths(propertyChangeListeners, oldValue, newValue);
		movePaths(propertyVetoListeners, oldValue, newValue);
	}

	/**
	 * Collects renamed entries in a separate map and adds them after the loop, removing old keys
	 * through the iterator so the key set is not changed mid-loop. For example, renaming
	 * "_parent.Main" to "_parent.Panel" moves "_parent.Main.Button" to "_parent.Panel.Button" but
	 * leaves "_parent.MainX" alone. A moved key replaces any entry already under the new path.
	 */
	private static <T> void movePaths(HashMap<String,T> map, String oldPath,
		String newPath) {
		HashMap<String,T> moved = new HashMap<String,T>();
		Iterator<String> iter = map.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			if (key.equals(oldPath) || key.startsWith(oldPath + SEPARATOR)) {
				// pull from hash table and reinsert with new value
				moved.put(newPath + key.substring(oldPath.length()), map.get(key));
				iter.remove();
			}
		}
		map.putAll(moved);
	}

	/**
	 * Compares by reference against the entries the support returns.
	 */
	private boolean isListenerInList(PropertyChangeListener l,
		PropertyChangeSupport sup) {
		PropertyChangeListener[] arrL = sup.getPropertyChangeListeners();
		for (int i=0; i<arrL.length; i++) {
			if (arrL[i] == l) return true;
		}
		return false;
	}

	// report on the interaction between listeners and listened to objects
	public void generateReport() {
		// Prints the path listeners, then each watched path with its change and veto listeners,
		// unwrapping listener proxies so the underlying listener's toString shows.
		System.out.println("----- ChangeSupportProxy interaction report: -----------");

		Iterator iter;
		System.out.println("PathChangeListeners:");
		for (int i=0; i < pathChangeListeners.getPropertyChangeListeners().length; i++) {
			Object o = pathChangeListeners.getPropertyChangeListeners()[i];
			if (o instanceof PropertyChangeListenerProxy) {
				o = ((PropertyChangeListenerProxy)o).getListener();
			}
			System.out.println("   " + o);
		}
		System.out.println("PropertyChangeListeners:");
		iter = propertyChangeListeners.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			System.out.println("   Listening to '" + key + "' are:");
			PropertyChangeSupport cs = (PropertyChangeSupport)
				propertyChangeListeners.get(key);
			for (int i=0; i<cs.getPropertyChangeListeners().length; i++) {
				Object o = cs.getPropertyChangeListeners()[i];
				if (o instanceof PropertyChangeListenerProxy) {
					o = ((PropertyChangeListenerProxy)o).getListener();
				}
				System.out.println("      " + o);
			}
		}

		System.out.println("PropertyVetoListeners:");
		iter = propertyVetoListeners.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			System.out.println("   Listening to '" + key + "':");
			VetoableChangeSupport cs = (VetoableChangeSupport)
				propertyVetoListeners.get(key);
			for (int i=0; i<cs.getVetoableChangeListeners().length; i++) {
				Object o = cs.getVetoableChangeListeners()[i];
				if (o instanceof VetoableChangeListenerProxy) {
					o = ((VetoableChangeListenerProxy)o).getListener();
				}
				System.out.println("      " + o);
			}
		}
	}

	/**
	 * Used for debugging.
	 */
	@Override
	public String toString() {
		return "ChangeSupportProxy <singleton>";
	}

	/**
	 * Sets the window used to resolve _parent paths; until then, DEBUG output marks this proxy as
	 * deferred.
	 */
	public void setParentWindow(FPMIWindow window) {
		parentWindow = window;
	}
}
