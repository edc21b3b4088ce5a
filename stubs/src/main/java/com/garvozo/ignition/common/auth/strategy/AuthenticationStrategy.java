// Stand-in for the host platform: how a project's users log in.
package com.garvozo.ignition.common.auth.strategy;

public enum AuthenticationStrategy {
    CLASSIC,
    IDENTITY_PROVIDER
}
