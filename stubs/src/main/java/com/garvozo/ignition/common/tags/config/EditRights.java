// Stand-in for the host platform: what may be edited in a tag provider (tags, folders, UDTs).
package com.garvozo.ignition.common.tags.config;

import java.io.Serializable;

public class EditRights implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean tags;
    private final boolean folders;
    private final boolean udts;

    public EditRights(boolean tags, boolean folders, boolean udts) {
        this.tags = tags;
        this.folders = folders;
        this.udts = udts;
    }

    public static EditRights allRights() {
        return new EditRights(true, true, true);
    }

    public boolean canEditTags() {
        return tags;
    }

    public boolean canEditFolders() {
        return folders;
    }

    public boolean canEditUdts() {
        return udts;
    }
}
