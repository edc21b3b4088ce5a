// Stand-in for the host platform: a config resource of an extension point: the profile part, and
// the settings of the profile's type (an object of the settings type, or its JSON form).
package com.garvozo.ignition.gateway.config;

public record ExtensionPointConfig<P extends ExtensionPointProfileConfig, S>(P profile, S settings) {
}
