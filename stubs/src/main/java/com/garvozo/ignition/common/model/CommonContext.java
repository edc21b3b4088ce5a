// Stand-in for the host platform: what gateway, client and designer contexts share.
package com.garvozo.ignition.common.model;

import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;

public interface CommonContext {
    /** A deserializer set up with the handlers of this context's modules. */
    XMLDeserializer createDeserializer();

    /** The scripting of this context (expression functions run scripts through it); null where there is none. */
    default ScriptManager getScriptManager() {
        return null;
    }
}
