// Stand-in for the host platform: a version of the platform: major.minor.revision and a build number.
package com.garvozo.ignition.common;

public record Version(int major, int minor, int revision, int buildNumber) {
    /** The version of this platform stand-in. */
    public static final Version PLATFORM = new Version(8, 3, 0, 2025);

    public int getBuildNumber() {
        return buildNumber;
    }

    /** "major.minor.revision.build", which parse reads back. */
    public String toParseableString() {
        return major + "." + minor + "." + revision + "." + buildNumber;
    }

    /** Reads toParseableString's form (missing parts are 0). */
    public static Version parse(String s) {
        String[] p = s.trim().split("\\.");
        int[] v = new int[4];
        for (int i = 0; i < Math.min(4, p.length); i++) {
            v[i] = Integer.parseInt(p[i].trim());
        }
        return new Version(v[0], v[1], v[2], v[3]);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + revision + " (b" + buildNumber + ")";
    }
}
