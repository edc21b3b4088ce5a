// Stand-in for the host platform: what the gateway knows of where a request comes from, which
// decides the security zones it falls into.
package com.garvozo.ignition.gateway.authentication.securityzones;

public class IdentityTraits {
    private final int scope;
    private final String ipAddress;
    private final String hostName;
    private final boolean secure;
    private final boolean direct;

    private IdentityTraits(Builder b) {
        this.scope = b.scope;
        this.ipAddress = b.ipAddress;
        this.hostName = b.hostName;
        this.secure = b.secure;
        this.direct = b.direct;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** The application scope (4 client, 2 designer, 1 gateway), 0 when unknown. */
    public int getScope() {
        return scope;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getHostName() {
        return hostName;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isDirect() {
        return direct;
    }

    public static class Builder {
        private int scope;
        private String ipAddress;
        private String hostName;
        private boolean secure;
        private boolean direct;

        public Builder clientScope() {
            scope = 4;
            return this;
        }

        public Builder ipAddress(String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        public Builder hostName(String hostName) {
            this.hostName = hostName;
            return this;
        }

        public Builder isSecure(boolean secure) {
            this.secure = secure;
            return this;
        }

        public Builder isDirect(boolean direct) {
            this.direct = direct;
            return this;
        }

        public IdentityTraits build() {
            return new IdentityTraits(this);
        }
    }
}
