/*
 * Deprecated holder of the module id, license detail keys and edition names, with the same values
 * as the matching constants in VisionModule.
 */
package com.garvozo.factorypmi.common;

@Deprecated
public class FPMIModule {

    public static final String ID = "com.garvozo.vision";
    public static final String DETAIL_KEY_EDITION = "edition";
    public static final String DETAIL_KEY_CLIENTS = "clients";
    public static final String EDITION_NAME_FULL = "standard";
    public static final String EDITION_NAME_LIMITED = "limited";
    public static final String EDITION_NAME_PANEL = "panel";
}
