/*
 * A client tag folder whose name is fixed at construction; any later rename attempt throws
 * UnsupportedOperationException.
 */
package com.garvozo.factorypmi.application.sqltags.system;

import com.garvozo.factorypmi.application.sqltags.ClientTagFolder;

public class SystemTagFolder extends ClientTagFolder {
    public SystemTagFolder() {
        super();
    }

    public SystemTagFolder(String name) {
        super(name);
    }

    /**
     * Blocking renames keeps the name stable, because the manager builds each tag's path from its
     * name when registering it.
     */
    public void setName(String name) {
        throw new UnsupportedOperationException("Cannot rename a system tag folder.");
    }
}
