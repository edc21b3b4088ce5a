// Stand-in for the host platform: a config resource read from the gateway's config: its name and
// decoded config.
package com.garvozo.ignition.gateway.config;

public record DecodedResource<T>(String name, T config) {
}
