// Stand-in for the host platform: walks the search objects of a search lazily. next() gives a
// search object, another cursor (whose objects come next), or null at the end.
package com.garvozo.ignition.designer.findreplace;

public abstract class SearchObjectCursor {

    /** The next search object or cursor, or null when there is no more. */
    public abstract Object next();
}
