// Stand-in for the host platform: the role of a gateway in a redundant pair.
package com.garvozo.ignition.gateway.redundancy.types;

public enum NodeRole {
    Independent,
    Master,
    Backup
}
