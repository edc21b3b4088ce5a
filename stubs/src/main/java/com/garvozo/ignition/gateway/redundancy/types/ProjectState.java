// Stand-in for the host platform: whether a backup gateway's projects match its master's.
package com.garvozo.ignition.gateway.redundancy.types;

public enum ProjectState {
    Good,
    OutOfDate,
    Unknown
}
