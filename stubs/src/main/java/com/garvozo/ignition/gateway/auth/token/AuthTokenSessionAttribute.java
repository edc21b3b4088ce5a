// Stand-in for the host platform: a session attribute naming the auth token record a session logged
// in with, and the manager that holds it.
package com.garvozo.ignition.gateway.auth.token;

public abstract class AuthTokenSessionAttribute<
    R extends AuthTokenRecord,
    B extends AuthTokenRecord.Builder<R, B>,
    C extends AuthTokenRecord.ChangeEvent.Context,
    M extends AuthTokenManager<R, B, C>> {

    private final AuthTokenRecord.Id authTokenRecordId;

    protected AuthTokenSessionAttribute(AuthTokenRecord.Id authTokenRecordId) {
        this.authTokenRecordId = authTokenRecordId;
    }

    public AuthTokenRecord.Id getAuthTokenRecordId() {
        return authTokenRecordId;
    }

    public abstract M getAuthTokenManager();
}
