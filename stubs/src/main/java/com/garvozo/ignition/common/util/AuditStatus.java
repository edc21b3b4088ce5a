// Stand-in for the host platform: the outcome of an audited action.
package com.garvozo.ignition.common.util;

public enum AuditStatus {
    GOOD,
    BAD,
    BAD_SECURITY_CHECKS_FAILED
}
