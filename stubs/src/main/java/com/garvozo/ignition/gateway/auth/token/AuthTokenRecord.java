// Stand-in for the host platform: a stored auth token: the id (a hash of the token the client
// keeps), when it was created and last used, and the identity provider login it stands for.
package com.garvozo.ignition.gateway.auth.token;

import com.garvozo.ignition.common.auth.web.WebAuthUserContext;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Objects;

public abstract class AuthTokenRecord {
    private final Id id;
    private final Instant created;
    private final Instant touched;
    private final WebAuthUserContext webAuthUserContext;

    protected AuthTokenRecord(Builder<?, ?> b) {
        this.id = Objects.requireNonNull(b.id, "id");
        this.created = Objects.requireNonNull(b.created, "created");
        this.touched = Objects.requireNonNull(b.touched, "touched");
        this.webAuthUserContext = b.webAuthUserContext;
    }

    public Id getId() {
        return id;
    }

    public Instant getCreated() {
        return created;
    }

    /** When the token was last used. */
    public Instant getTouched() {
        return touched;
    }

    public WebAuthUserContext getWebAuthUserContext() {
        return webAuthUserContext;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + ", created " + created + ", touched " + touched + "]";
    }

    /** The id of a record: the SHA-256 of the token, in hex, so that the stored record does not reveal the token. */
    public record Id(String value) {
        public Id {
            Objects.requireNonNull(value, "value");
        }

        public static Id fromAuthToken(byte[] authToken) {
            try {
                return new Id(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(authToken)));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        public static Id fromAuthToken(String authToken) {
            return fromAuthToken(authToken.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public abstract static class Builder<R extends AuthTokenRecord, B extends Builder<R, B>> {
        private Id id;
        private Instant created;
        private Instant touched;
        private WebAuthUserContext webAuthUserContext;

        protected Builder() {
        }

        /** A builder holding the record's values. */
        protected Builder(AuthTokenRecord record) {
            this.id = record.id;
            this.created = record.created;
            this.touched = record.touched;
            this.webAuthUserContext = record.webAuthUserContext;
        }

        protected abstract B self();

        public B setId(Id id) {
            this.id = id;
            return self();
        }

        public B setCreated(Instant created) {
            this.created = created;
            return self();
        }

        public B setTouched(Instant touched) {
            this.touched = touched;
            return self();
        }

        public B setWebAuthUserContext(WebAuthUserContext webAuthUserContext) {
            this.webAuthUserContext = webAuthUserContext;
            return self();
        }

        public abstract R build();
    }

    /** A change of a manager's records, with what the manager tells of where it came from. */
    public record ChangeEvent<R extends AuthTokenRecord, C extends ChangeEvent.Context>(Type type, R record, C context) {
        public enum Type {
            ADDED,
            UPDATED,
            REMOVED
        }

        public interface Context {
            /** A change of a manager of a redundant pair: made here, or received from the peer. */
            record Redundant<R extends AuthTokenRecord>(boolean fromPeer) implements Context {
            }
        }
    }
}
