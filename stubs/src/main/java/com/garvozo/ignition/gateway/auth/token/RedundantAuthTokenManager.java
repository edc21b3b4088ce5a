// Stand-in for the host platform: an auth token manager of a gateway that may be part of a
// redundant pair. When the gateway is restored from a backup, the stored tokens are dropped at
// setup (tokens from a backup are not trusted).
package com.garvozo.ignition.gateway.auth.token;

import java.io.IOException;
import java.util.Objects;

public abstract class RedundantAuthTokenManager<R extends AuthTokenRecord, B extends AuthTokenRecord.Builder<R, B>>
    extends AuthTokenManager<R, B, AuthTokenRecord.ChangeEvent.Context.Redundant<R>> {

    private final boolean restore;

    protected RedundantAuthTokenManager(Context context, Config config, AuthTokenRecordStore<R> store, boolean restore) {
        super(context, config, store);
        this.restore = restore;
    }

    public boolean isRestore() {
        return restore;
    }

    @Override
    public void setup() throws IOException {
        if (restore) {
            getStore().deleteAll();
        }
        super.setup();
    }

    @Override
    protected AuthTokenRecord.ChangeEvent.Context.Redundant<R> createChangeContext() {
        return new AuthTokenRecord.ChangeEvent.Context.Redundant<>(false);
    }

    public abstract static class Builder<
        R extends AuthTokenRecord,
        B extends AuthTokenRecord.Builder<R, B>,
        M extends RedundantAuthTokenManager<R, B>,
        S extends Builder<R, B, M, S>> {

        private Context context;
        private Config config;
        private AuthTokenRecordStore<R> authTokenRecordStore;
        private boolean restore;

        protected Builder() {
        }

        protected abstract S doGetThis();

        protected abstract M build(Context context, Config config, AuthTokenRecordStore<R> authTokenRecordStore, boolean restore);

        public S setContext(Context context) {
            this.context = context;
            return doGetThis();
        }

        public S setConfig(Config config) {
            this.config = config;
            return doGetThis();
        }

        public S setAuthTokenRecordStore(AuthTokenRecordStore<R> authTokenRecordStore) {
            this.authTokenRecordStore = authTokenRecordStore;
            return doGetThis();
        }

        public S setRestore(boolean restore) {
            this.restore = restore;
            return doGetThis();
        }

        public M build() {
            return build(Objects.requireNonNull(context, "context"), Objects.requireNonNull(config, "config"),
                Objects.requireNonNull(authTokenRecordStore, "authTokenRecordStore"), restore);
        }
    }
}
