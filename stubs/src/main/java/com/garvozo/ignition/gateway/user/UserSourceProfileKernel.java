// Stand-in for the host platform: what a user source profile is made with: its name, profile config
// and the gateway.
package com.garvozo.ignition.gateway.user;

import com.garvozo.ignition.gateway.model.GatewayContext;

public class UserSourceProfileKernel {
    private final String name;
    private final UserSourceProfileConfig config;
    private final GatewayContext context;

    public UserSourceProfileKernel(String name, UserSourceProfileConfig config, GatewayContext context) {
        this.name = name;
        this.config = config;
        this.context = context;
    }

    public String getName() {
        return name;
    }

    public UserSourceProfileConfig getConfig() {
        return config;
    }

    public GatewayContext getContext() {
        return context;
    }
}
