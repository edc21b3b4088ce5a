package com.garvozo.factorypmi.common;

import java.io.Serializable;

/**
 * This is what comes back to client side after a client registers. It is essentially just the enum.
 */
public class RegistrationResponse implements Serializable {
    public static final RegistrationResponse OK = new RegistrationResponse(ResponseCode.OK);
    public static final RegistrationResponse RESTRICTED_TOO_MANY = new RegistrationResponse(ResponseCode.RESTRICTED_TOO_MANY);
    public static final RegistrationResponse RESTRICTED_NOT_LOCAL = new RegistrationResponse(ResponseCode.RESTRICTED_NOT_LOCAL);

    /**
     * Package-private so that only classes in this package can set it directly; the class has no
     * other state to serialize.
     */
    ResponseCode responseCode;

    public RegistrationResponse(ResponseCode responseCode) {
        this.responseCode = responseCode;
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }

    /**
     * OK means registration succeeded; the two RESTRICTED codes name the reason it was refused.
     */
    public enum ResponseCode {
        OK,
        RESTRICTED_TOO_MANY,
        RESTRICTED_NOT_LOCAL
    }
}
