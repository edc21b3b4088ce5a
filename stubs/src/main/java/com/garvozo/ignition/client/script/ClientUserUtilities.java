// Stand-in for the host platform: client user utilities (client.script).
package com.garvozo.ignition.client.script;

public class ClientUserUtilities {
}
