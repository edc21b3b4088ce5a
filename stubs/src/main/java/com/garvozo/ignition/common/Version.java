// Stand-in for the host platform: a version of the platform: major.minor.revision and a build number.
package com.garvozo.ignition.common;

public record Version(int major, int minor, int revision, int buildNumber) {
    /** The version of this platform stand-in. */
    public static final Version PLATFORM = new Version(8, 3, 0, 2025);

    public int getBuildNumber() {
        return buildNumber;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + revision + " (b" + buildNumber + ")";
    }
}
