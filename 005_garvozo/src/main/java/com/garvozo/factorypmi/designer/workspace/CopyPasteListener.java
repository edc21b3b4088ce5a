package com.garvozo.factorypmi.designer.workspace;

/**
 * Told by the workspace's copy/paste handler after components were copied or cut; data is the
 * serialized components as put on the clipboard, or null when nothing could be serialized.
 */
public interface CopyPasteListener {

    /**
     * data may be null when nothing could be serialized, so check it before parsing.
     */
    void copyPerformed(String data);

    /**
     * Gets the same data as copyPerformed; a null means nothing could be serialized.
     */
    void cutPerformed(String data);
}
