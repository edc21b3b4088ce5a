package com.garvozo.factorypmi.application.runtime;

/**
 * @deprecated Use {@link com.garvozo.vision.api.client.AbstractClientModuleHook} instead.
 */
@Deprecated
public abstract class AbstractClientModuleHook extends com.garvozo.vision.api.client.AbstractClientModuleHook {}
