/*
 * Gives every ClientModuleHook method an empty body, so an extension module for Vision can
 * subclass it and override only the callbacks it needs. Each method here does nothing and keeps no
 * state. Subclasses that need startup work, deserializer setup, script or expression registration,
 * or permission keys must override the matching method.
 */
package com.garvozo.vision.api.client;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.expressions.ExpressionFunctionManager;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;

import java.util.Map;

/**
 * <p>
 *     Abstract implementation of the ClientModuleHook for extension modules to the Vision
 * module.</p>
 */
public abstract class AbstractClientModuleHook implements ClientModuleHook {

    /**
     * Empty here, so the inherited version never throws even though the signature allows it.
     */
    @Override
    public void startup(ClientContext context, LicenseState activationState) throws Exception {
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void configureDeserializer(XMLDeserializer deserializer) {
    }

    @Override
    public void notifyActivationStateChanged(LicenseState activationState) {
    }

    @Override
    public void initializeScriptManager(ScriptManager manager) {
    }

    @Override
    public void configureFunctionFactory(ExpressionFunctionManager factory) {
    }

    @Override
    public Map<String, String> createPermissionKeys() {
        // Returns null, not an empty map, when a subclass defines no permission keys.
        return null;
    }
}
