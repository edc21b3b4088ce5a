// Stand-in for the host platform: the part of a config resource that every profile of an extension
// point has: the profile's type.
package com.garvozo.ignition.gateway.config;

public interface ExtensionPointProfileConfig {
    /** The extension point type of the profile. */
    String getType();
}
