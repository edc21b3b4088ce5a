/*
 * Holds the settings for a tag binding whose path is built from references. The references map
 * keys to strings, and the config also has the same direction, fallback, overlay and color
 * settings as the direct tag binding. equals and hashCode cover all six fields.
 */
package com.garvozo.factorypmi.application.binding.interchange;

import com.garvozo.factorypmi.application.components.util.ColorStateTable;

import java.util.Map;

public class IndirectTagBindingConfig implements BindingConfiguration {

    /**
     * Type string returned by every instance of this class.
     */
    public static final String TYPE = "indirect-tag";


    @Searchable
    public String path;
    /**
     * Keys are Integers, so lookups must use Integer keys; a Long with the same number is a
     * different key.
     */
    @Searchable
    public Map<Integer, String> references;
    public boolean bidirectional;
    public int fallbackDelay;
    public boolean overlayOptOut;
    public ColorStateTable colorStateTable;


    /**
     * The references map is stored as given, not copied, so later changes to the caller's map
     * change this config and its hash.
     */
    public IndirectTagBindingConfig(String path,
                                    Map<Integer, String> references,
                                    boolean bidirectional,
                                    int fallbackDelay,
                                    boolean overlayOptOut,
                                    ColorStateTable colorStateTable) {
        this.path = path;
        this.references = references;
        this.bidirectional = bidirectional;
        this.fallbackDelay = fallbackDelay;
        this.overlayOptOut = overlayOptOut;
        this.colorStateTable = colorStateTable;
    }

    public String getBindingType() {
        return TYPE;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Booleans hash to 1231 or 1237, as Boolean.hashCode does. The null fields contribute 0.
        result = prime * result + (bidirectional ? 1231 : 1237);
        result = prime * result + ((colorStateTable == null) ? 0 : colorStateTable.hashCode());
        result = prime * result + fallbackDelay;
        result = prime * result + (overlayOptOut ? 1231 : 1237);
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        result = prime * result + ((references == null) ? 0 : references.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        IndirectTagBindingConfig other = (IndirectTagBindingConfig) obj;
        if (bidirectional != other.bidirectional)
            return false;
        if (colorStateTable == null) {
            if (other.colorStateTable != null)
                return false;
        } else if (!colorStateTable.equals(other.colorStateTable))
            return false;
        if (fallbackDelay != other.fallbackDelay)
            return false;
        if (overlayOptOut != other.overlayOptOut)
            return false;
        if (path == null) {
            if (other.path != null)
                return false;
        } else if (!path.equals(other.path))
            return false;
        // Map equality compares entries, so maps built in different orders still match when they
        // hold the same pairs.
        if (references == null) {
            if (other.references != null)
                return false;
        } else if (!references.equals(other.references))
            return false;
        return true;
    }

}
