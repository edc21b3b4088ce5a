/*
 * Holds the settings for a binding to a single tag path. These are a direction flag, a fallback
 * delay, an overlay opt-out flag and an optional color state table. equals and hashCode cover all
 * five fields.
 */
package com.garvozo.factorypmi.application.binding.interchange;

import com.garvozo.factorypmi.application.components.util.ColorStateTable;

public class DirectTagBindingConfig implements BindingConfiguration {

    /**
     * Type string returned by every instance of this class.
     */
    public static final String TYPE = "tag";


    @Searchable
    public String tagPath;
    public boolean bidirectional;
    public int fallbackDelay;
    public boolean overlayOptOut;
    public ColorStateTable colorStateTable;


    /**
     * This is the only constructor, so all five values must be supplied when the config is
     * created.
     */
    public DirectTagBindingConfig(String tagPath,
                                  boolean bidirectional,
                                  int fallbackDelay,
                                  boolean overlayOptOut,
                                  ColorStateTable colorStateTable) {
        this.tagPath = tagPath;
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
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false, so flipping
        // either flag changes the hash.
        result = prime * result + (bidirectional ? 1231 : 1237);
        result = prime * result + ((colorStateTable == null) ? 0 : colorStateTable.hashCode());
        // The delay is added as it is. For example, with result 31 before this step and a delay of
        // 500, the result becomes 31*31+500 = 1461.
        result = prime * result + fallbackDelay;
        result = prime * result + (overlayOptOut ? 1231 : 1237);
        result = prime * result + ((tagPath == null) ? 0 : tagPath.hashCode());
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
        DirectTagBindingConfig other = (DirectTagBindingConfig) obj;
        // Compares the same five fields that hashCode uses, so configs that are equal always hash
        // alike.
        if (bidirectional != other.bidirectional)
            return false;
        // A null table equals only another null table. Otherwise the table's own equals decides.
        if (colorStateTable == null) {
            if (other.colorStateTable != null)
                return false;
        } else if (!colorStateTable.equals(other.colorStateTable))
            return false;
        if (fallbackDelay != other.fallbackDelay)
            return false;
        if (overlayOptOut != other.overlayOptOut)
            return false;
        if (tagPath == null) {
            if (other.tagPath != null)
                return false;
        } else if (!tagPath.equals(other.tagPath))
            return false;
        return true;
    }

}
