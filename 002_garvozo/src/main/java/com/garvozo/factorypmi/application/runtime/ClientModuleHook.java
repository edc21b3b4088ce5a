/*
 * Deprecated interface kept under this package, extending the vision client module hook.
 */
package com.garvozo.factorypmi.application.runtime;

@Deprecated
public interface ClientModuleHook extends com.garvozo.vision.api.client.ClientModuleHook {}
