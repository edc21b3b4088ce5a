// Stand-in for the host platform: the changes that bring a project from one state to another.
package com.garvozo.ignition.common.project;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProjectDiff implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String projectName;
    private final List<ChangeOperation> changeOperations;

    public ProjectDiff(String projectName, List<? extends ChangeOperation> changeOperations) {
        this.projectName = projectName;
        this.changeOperations = Collections.unmodifiableList(new ArrayList<>(changeOperations));
    }

    public String getProjectName() {
        return projectName;
    }

    public List<ChangeOperation> getChangeOperations() {
        return changeOperations;
    }

    /** A diff from a known snapshot to the current state of the project. */
    public static class AbsoluteDiff extends ProjectDiff {
        private static final long serialVersionUID = 1L;

        public AbsoluteDiff(String projectName, List<? extends ChangeOperation> changeOperations) {
            super(projectName, changeOperations);
        }
    }
}
