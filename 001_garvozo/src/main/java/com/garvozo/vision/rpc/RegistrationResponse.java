/*
 * The three results a registration call can report.
 */
package com.garvozo.vision.rpc;

public enum RegistrationResponse {
    OK,
    RESTRICTED_TOO_MANY,
    RESTRICTED_NOT_LOCAL
}
