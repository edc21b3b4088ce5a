// Stand-in for the host platform: a gateway's role, activity and project state in a redundant pair.
package com.garvozo.ignition.gateway.redundancy.types;

public class RedundancyState {
    private final NodeRole role;
    private final ActivityLevel activityLevel;
    private final ProjectState projState;

    public RedundancyState(NodeRole role, ActivityLevel activityLevel, ProjectState projState) {
        this.role = role;
        this.activityLevel = activityLevel;
        this.projState = projState;
    }

    /** The state of a gateway that has no redundant peer: independent and active. */
    public static RedundancyState independent() {
        return new RedundancyState(NodeRole.Independent, ActivityLevel.Active, ProjectState.Good);
    }

    public NodeRole getRole() {
        return role;
    }

    public ActivityLevel getActivityLevel() {
        return activityLevel;
    }

    public ProjectState getProjState() {
        return projState;
    }

    @Override
    public String toString() {
        return role + "/" + activityLevel + "/" + projState;
    }
}
