// Stand-in for the host platform: a script module of the gateway web interface: its id and the
// path of its script.
package com.garvozo.ignition.gateway.web.systemjs;

public record SystemJsModule(String id, String path) {
}
