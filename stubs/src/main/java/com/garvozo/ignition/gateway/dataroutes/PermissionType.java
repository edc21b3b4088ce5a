// Stand-in for the host platform: the permissions a gateway web user may hold.
package com.garvozo.ignition.gateway.dataroutes;

public enum PermissionType {
    ACCESS,
    READ,
    WRITE
}
