// Stand-in for the host platform: an item shown as a thumbnail in a gallery.
package com.garvozo.ignition.designer.thumbnailbrowser;

import javax.swing.ImageIcon;


public interface Browsable extends Comparable<Browsable> {

    /** The name shown under the thumbnail. */
    String getName();

    /** The name of the item's category. */
    String getCategory();

    /** The thumbnail image; null for none. */
    ImageIcon getThumbnail();
}
