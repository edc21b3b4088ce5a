/*
 * Holds designer preferences as a map from string keys to boxed values and announces changes
 * through PropertyChangeSupport. The constructor fills in defaults, apply copies a WindowEditProps
 * snapshot in through the typed setters, and listeners registered for one key or for all keys hear
 * each setter call. Getters cast the stored value to their own type, so a key must be read with
 * the same type it was written with, otherwise a ClassCastException follows.
 */
package com.garvozo.factorypmi.designer.model;

import com.garvozo.factorypmi.application.components.util.ColorStateTable;
import com.garvozo.factorypmi.designer.workspace.WindowWorkspace;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;

public class DesignerPrefs {
    /**
     * Keys shared with other code; the remaining keys are written as literal strings below and
     * must be spelled identically wherever they are read.
     */
    public final static String ALT_NUDGE_DIST = "nudge.alt.dist";
    public final static String NUDGE_DIST = "nudge.dist";
    public final static String GUIDE_VISIBLE = "guide.visible";
    public final static String GUIDE_SNAP = "guide.snap";
    public final static String GRID_VISIBLE = "grid.visible";
    public final static String GRID_SNAP = "grid.snap";
    public final static String GRID_MAJOR_SIZE = "grid.major.size";
    public final static String GRID_MINOR_SIZE = "grid.minor.size";
    public final static String GRID_MINOR_COLOR = "grid.color.minor";
    public final static String GRID_MAJOR_COLOR = "grid.color.major";
    public final static String SELECT_INVISIBLE = "selection.selectinvisible";

    private HashMap<String, Object> prefs = new HashMap<String, Object>();

    /**
     * Created in the constructor before initializeDefaults runs; every setter and listener method
     * depends on it being non-null.
     */
    PropertyChangeSupport changeSupport;

    public DesignerPrefs() {
        changeSupport = new PropertyChangeSupport(this);
        initializeDefaults();
    }

    /**
     * Writes the map directly rather than through the setters, so no change events fire; calling
     * it later resets these keys silently, while keys not in this list, such as
     * "template-autocommit", keep their values.
     */
    public void initializeDefaults() {
        prefs.put("handle.opacity", new Integer(100));
        prefs.put("selection.highlight", Color.yellow);
        prefs.put(NUDGE_DIST, new Integer(1));
        prefs.put(ALT_NUDGE_DIST, new Integer(10));
        prefs.put("color.mapping.default", new ColorStateTable());
        prefs.put("FPMILayout.flags", 16);
        prefs.put("FPMILayout.disableFontScale", Boolean.FALSE);
        prefs.put(GRID_MINOR_COLOR, new Color(184,184,184,150));
        prefs.put(GRID_MAJOR_COLOR, new Color(213,213,123,90));
        prefs.put(GRID_MINOR_SIZE, 10);
        prefs.put(GRID_MAJOR_SIZE, 5);
        prefs.put(GRID_SNAP, Boolean.FALSE);
        prefs.put(GRID_VISIBLE, Boolean.FALSE);
        prefs.put(GUIDE_SNAP, Boolean.TRUE);
        prefs.put(GUIDE_VISIBLE, Boolean.TRUE);
        prefs.put("container.boundary.enforced", Boolean.TRUE);
        prefs.put(SELECT_INVISIBLE, Boolean.FALSE);
        prefs.put("autocommit", Boolean.FALSE);
        prefs.put("dependency.view", WindowWorkspace.DependencyViewMode.NONE);
    }

    /**
     * Listeners hear only the keys whose value actually changes, because PropertyChangeSupport
     * skips events whose old and new values are equal and non-null.
     */
    public void apply(WindowEditProps props){
        setInt(NUDGE_DIST, props.getNudgeDistance());
        setInt(ALT_NUDGE_DIST, props.getAltNudgeDistance());
        setInt("handle.opacity", props.getHandleOpacity());
        setBoolean("container.boundary.enforced", props.isConstrainBounds());
        setBoolean("autocommit", props.isAutoCommit());
        setBoolean("template-autocommit", props.isAutoCommitTemplates());
        setObject("color.mapping.default", props.getDefaultColorMapping());
        setInt("FPMILayout.flags", props.getDefaultLayoutFlags());
        // Inverted because the stored key means disabling: isDefaultScaleFonts returning true
        // stores false.
        setBoolean("FPMILayout.disableFontScale", !props.isDefaultScaleFonts());
        setColor("selection.highlight", props.getSelectionHighlight());
    }

    public int getInt(String name) {
        // Missing keys read as 0; a key holding a non-Integer, such as a Float from setFloat,
        // throws ClassCastException.
        Integer i = (Integer) prefs.get(name);
        return i == null ? 0 : i;
    }

    public void setInt(String name, int i) {
        // The previous value is captured before the put so the event can carry both old and new
        // values.
        Object old = prefs.get(name);
        prefs.put(name, new Integer(i));
        changeSupport.firePropertyChange(name, old, i);
    }

    public float getFloat(String name) {
        Float f = (Float) prefs.get(name);
        return f == null ? 0 : f;
    }

    public void setFloat(String name, float f) {
        Object old = prefs.get(name);
        prefs.put(name, new Float(f));
        changeSupport.firePropertyChange(name, old, f);
    }

    public Color getColor(String name) {
        // Unlike the other typed getters there is no fallback: an absent key returns null.
        Color c = (Color) prefs.get(name);
        return c;
    }

    public void setColor(String name, Color c) {
        Object old = prefs.get(name);
        prefs.put(name, c);
        changeSupport.firePropertyChange(name, old, c);
    }

    public boolean getBoolean(String name) {
        Boolean b = (Boolean) prefs.get(name);
        return b == null ? false : b;
    }

    public void setBoolean(String name, boolean b) {
        Object old = prefs.get(name);
        prefs.put(name, b);
        changeSupport.firePropertyChange(name, old, b);
    }

    public Object getObject(String name) {
        return prefs.get(name);
    }

    public void setObject(String name, Object obj) {
        Object old = prefs.get(name);
        prefs.put(name, obj);
        changeSupport.firePropertyChange(name, old, obj);
    }

    public long getLong(String name) {
        Long i = (Long) prefs.get(name);
        return i == null ? 0 : i;
    }

    public void setLong(String name, long i) {
        Object old = prefs.get(name);
        prefs.put(name, new Long(i));
        changeSupport.firePropertyChange(name, old, i);
    }

    public String getString(String name) {
        String i = (String) prefs.get(name);
        // Absent keys read as the empty string rather than null.
        return i == null ? "" : i;
    }

    public void setString(String name, String i) {
        Object old = prefs.get(name);
        // A null argument makes new String throw NullPointerException before the map changes.
        prefs.put(name, new String(i));
        changeSupport.firePropertyChange(name, old, i);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }
}
