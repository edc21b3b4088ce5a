/*
 * Holds a template category's numeric id, display text and group name for the thumbnail browser.
 * Hashing uses the id, while toString and ordering use the display text, and a category is private
 * only when its group equals PRIVATE_GROUP.
 */
package com.garvozo.factorypmi.designer.tools.templatebrowser;

import com.garvozo.ignition.designer.thumbnailbrowser.Category;

public class TemplateCategory implements Category {
    public static final String PUBLIC_GROUP = "Public";
    public static final String PRIVATE_GROUP = "Private";

    Long id;
    String display;
    String group;

    public TemplateCategory(long id, String display, String group) {
        this.id = id;
        this.display = display;
        this.group = group;
    }

    public Long getId() {
        return id;
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return display;
    }

    public String getDisplay() {
        return display;
    }

    public String getGroup() {
        return group;
    }

    public boolean isPrivate() {
        return PRIVATE_GROUP.equals(group);
    }

    /**
     * Compares the display texts ignoring case, so "Pumps" and "pumps" compare as 0 even when
     * their ids differ.
     */
    public int compareTo(Category o) {
        return this.toString().compareToIgnoreCase(o.toString());
    }

}
