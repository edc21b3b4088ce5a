// Stand-in for the host platform: client opc utilities (client.script).
package com.garvozo.ignition.client.script;

public class ClientOpcUtilities {
}
