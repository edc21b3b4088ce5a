// Stand-in for the host platform: an alarm path that is shelved, by whom and until when.
package com.garvozo.ignition.common.alarming.evaluation;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;

import java.io.Serializable;
import java.util.Date;

public class ShelvedPath implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Path path;
    private final QualifiedPath user;
    private final Date expiration;

    public ShelvedPath(Path path, QualifiedPath user, Date expiration) {
        this.path = path;
        this.user = user;
        this.expiration = expiration;
    }

    public Path getPath() {
        return path;
    }

    /** The path of the user who shelved it. */
    public QualifiedPath getUser() {
        return user;
    }

    public Date getExpiration() {
        return expiration;
    }
}
