// Stand-in for the host platform: an installed module: its info and its gateway hook.
package com.garvozo.ignition.gateway.model;

public class GatewayModule {
    private final ModuleInfo info;
    private final AbstractGatewayModuleHook hook;

    public GatewayModule(ModuleInfo info, AbstractGatewayModuleHook hook) {
        this.info = info;
        this.hook = hook;
    }

    public ModuleInfo getInfo() {
        return info;
    }

    public AbstractGatewayModuleHook getHook() {
        return hook;
    }
}
