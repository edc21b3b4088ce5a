// Stand-in for the host platform: the actions written to the audit log.
package com.garvozo.ignition.gateway.audit;

public enum AuditAction {
    Login,
    Logout
}
