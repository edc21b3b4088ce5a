// Stand-in for the host platform: a category of a gallery.
package com.garvozo.ignition.designer.thumbnailbrowser;

public interface Category extends Comparable<Category> {

    /** The name shown in the category list. */
    String getDisplay();

    /** The group the category is listed under. */
    String getGroup();
}
