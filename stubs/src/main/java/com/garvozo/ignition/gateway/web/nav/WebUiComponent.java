// Stand-in for the host platform: a component of the gateway web interface.
package com.garvozo.ignition.gateway.web.nav;

public interface WebUiComponent {
    String getName();
}
