// Stand-in for the host platform: the gateway's answer to a client's handshake: either the
// gateway's state (time zone, redundancy, addresses, how to log in, whether the client is already
// logged in), or an error.
package com.garvozo.ignition.common.messages;

import com.garvozo.ignition.common.auth.strategy.AuthenticationStrategy;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;

public abstract class HandshakeResponse {
    /** "success" or "error", for the reader of the JSON form. */
    private final String result;

    private HandshakeResponse(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    public static final class Success extends HandshakeResponse {
        private final String timeZoneId;
        private final NodeRole nodeRole;
        private final ActivityLevel activityLevel;
        private final ProjectState projectState;
        private final boolean autoDetectPublicAddress;
        private final HttpURL masterAddress;
        private final HttpURL backupAddress;
        private final boolean authenticationRequired;
        private final AuthenticationStrategy authenticationStrategy;
        private final AuthenticatedUser authenticatedUser;
        private final boolean authorized;

        private Success(Builder b) {
            super("success");
            timeZoneId = b.timeZoneId;
            nodeRole = b.nodeRole;
            activityLevel = b.activityLevel;
            projectState = b.projectState;
            autoDetectPublicAddress = b.autoDetectPublicAddress;
            masterAddress = b.masterAddress;
            backupAddress = b.backupAddress;
            authenticationRequired = b.authenticationRequired;
            authenticationStrategy = b.authenticationStrategy;
            authenticatedUser = b.authenticatedUser;
            authorized = b.authorized;
        }

        public static Builder builder() {
            return new Builder();
        }

        public String getTimeZoneId() {
            return timeZoneId;
        }

        public NodeRole getNodeRole() {
            return nodeRole;
        }

        public ActivityLevel getActivityLevel() {
            return activityLevel;
        }

        public ProjectState getProjectState() {
            return projectState;
        }

        public boolean isAutoDetectPublicAddress() {
            return autoDetectPublicAddress;
        }

        public HttpURL getMasterAddress() {
            return masterAddress;
        }

        public HttpURL getBackupAddress() {
            return backupAddress;
        }

        public boolean isAuthenticationRequired() {
            return authenticationRequired;
        }

        public AuthenticationStrategy getAuthenticationStrategy() {
            return authenticationStrategy;
        }

        public AuthenticatedUser getAuthenticatedUser() {
            return authenticatedUser;
        }

        public boolean isAuthorized() {
            return authorized;
        }

        public static final class Builder {
            private String timeZoneId;
            private NodeRole nodeRole;
            private ActivityLevel activityLevel;
            private ProjectState projectState;
            private boolean autoDetectPublicAddress;
            private HttpURL masterAddress;
            private HttpURL backupAddress;
            private boolean authenticationRequired;
            private AuthenticationStrategy authenticationStrategy;
            private AuthenticatedUser authenticatedUser;
            private boolean authorized;

            public Builder setTimeZoneId(String v) {
                timeZoneId = v;
                return this;
            }

            public Builder setNodeRole(NodeRole v) {
                nodeRole = v;
                return this;
            }

            public Builder setActivityLevel(ActivityLevel v) {
                activityLevel = v;
                return this;
            }

            public Builder setProjectState(ProjectState v) {
                projectState = v;
                return this;
            }

            public Builder setAutoDetectPublicAddress(boolean v) {
                autoDetectPublicAddress = v;
                return this;
            }

            public Builder setMasterAddress(HttpURL v) {
                masterAddress = v;
                return this;
            }

            public Builder setBackupAddress(HttpURL v) {
                backupAddress = v;
                return this;
            }

            public Builder setAuthenticationRequired(boolean v) {
                authenticationRequired = v;
                return this;
            }

            public Builder setAuthenticationStrategy(AuthenticationStrategy v) {
                authenticationStrategy = v;
                return this;
            }

            public Builder setAuthenticatedUser(AuthenticatedUser v) {
                authenticatedUser = v;
                return this;
            }

            public Builder setAuthorized(boolean v) {
                authorized = v;
                return this;
            }

            public Success build() {
                return new Success(this);
            }
        }
    }

    public static final class Error extends HandshakeResponse {
        public enum Code {
            VersionMismatch,
            TrialExpired
        }

        private final Code code;
        private final ActivityLevel activityLevel;

        private Error(Code code, ActivityLevel activityLevel) {
            super("error");
            this.code = code;
            this.activityLevel = activityLevel;
        }

        public static Error of(Code code) {
            return new Error(code, null);
        }

        /** An error, with the activity level of the gateway (so a client can look for the active node). */
        public static Error of(Code code, ActivityLevel activityLevel) {
            return new Error(code, activityLevel);
        }

        public Code getCode() {
            return code;
        }

        public ActivityLevel getActivityLevel() {
            return activityLevel;
        }
    }
}
