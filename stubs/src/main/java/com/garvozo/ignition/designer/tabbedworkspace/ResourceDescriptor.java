// Stand-in for the host platform: describes a kind of resource edited in a tabbed workspace.
package com.garvozo.ignition.designer.tabbedworkspace;

public interface ResourceDescriptor {
    /** The text of the project browser folder holding resources of this kind. */
    String getRootFolderText();

    /** The application scope new resources of this kind get. */
    int getScope();
}
