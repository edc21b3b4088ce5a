/*
 * Declares the callbacks a client module hook receives. These are startup with the client context
 * and license state, shutdown, and license-state change notices. There are also setup hooks for
 * the XML deserializer, script manager and expression functions, and a factory for permission
 * keys.
 */
package com.garvozo.vision.api.client;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.expressions.ExpressionFunctionManager;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;

import java.util.Map;

public interface ClientModuleHook {
    /**
     * Declared to throw any exception.
     */
    void startup(ClientContext context, LicenseState activationState) throws Exception;

    void shutdown();

    void configureDeserializer(XMLDeserializer deserializer);

    void notifyActivationStateChanged(LicenseState licenseState);

    void initializeScriptManager(ScriptManager manager);

    void configureFunctionFactory(ExpressionFunctionManager factory);

    Map<String, String> createPermissionKeys();
}
