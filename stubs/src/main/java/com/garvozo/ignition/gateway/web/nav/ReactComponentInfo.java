// Stand-in for the host platform: a React component of the gateway web interface, by name, in a
// script module (null: the gateway's own).
package com.garvozo.ignition.gateway.web.nav;

import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;

public record ReactComponentInfo(String name, SystemJsModule module) implements WebUiComponent {
    @Override
    public String getName() {
        return name;
    }
}
