// Stand-in for the host platform: the licence modes a module can be in.
package com.garvozo.ignition.common.licensing;

public enum LicenseMode {
    Trial,
    Activated,
    Emergency
}
