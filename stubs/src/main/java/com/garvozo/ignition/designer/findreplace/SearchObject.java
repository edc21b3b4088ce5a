// Stand-in for the host platform: one searchable (and replaceable) piece of text of the project:
// a property value, a script...
package com.garvozo.ignition.designer.findreplace;

import javax.swing.Icon;

public interface SearchObject {
    Icon getIcon();

    /** What the text belongs to (a window and component, a script resource...). */
    String getOwnerName();

    /** What the text is (a property name...). */
    String getName();

    String getText();

    /** Replaces the text; IllegalArgumentException when the value is not allowed. */
    void setText(String value) throws IllegalArgumentException;

    /** Shows the text's owner in the designer. */
    void locate();

    /** A cursor over the search objects of the whole owner this object is part of; none by default. */
    default SearchObjectCursor getCursor() {
        return null;
    }
}
