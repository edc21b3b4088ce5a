package com.garvozo.factorypmi.application.script;

import com.garvozo.ignition.common.TypeUtilities;

public class KeystrokeKey implements Comparable<KeystrokeKey> {
    /**
     * The displayed version of the keys, for example "Ctrl + E"
     */
    String display;

    /**
     * The keystroke definition that is passed in when creating your key actions. For example: ctrl E
     */
    String stroke;

    public KeystrokeKey() {
    }


    public String getDisplay() {
        return display;
    }

    public String getStroke() {
        return stroke;
    }

    public void setDisplay(String string) {
        display = string;
    }

    public void setStroke(String string) {
        stroke = string;
    }

    public String toString() {
        return display;
    }

    /**
     * Ordering is by display text, ignoring case and tolerating nulls, while equality and hashing
     * use the stroke. Two keys can therefore compare as 0 yet be unequal, so sorted and hashed
     * collections may treat them differently.
     */
    public int compareTo(KeystrokeKey o) {
        return TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER.compare(display, o.display);
    }

    public boolean equals(Object obj) {
        if (obj instanceof KeystrokeKey) {
            // Both equals and hashCode assume the stroke is set; a key with a null stroke throws
            // NullPointerException here.
            return stroke.equals(((KeystrokeKey)obj).getStroke());
        } else {
            return false;
        }
    }

    public int hashCode() {
        return stroke.hashCode();
    }
}
