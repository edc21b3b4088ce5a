// Stand-in for the host platform: application scope (common.model).
package com.garvozo.ignition.common.model;

public class ApplicationScope {
    public static final int NONE = 0;
    public static final int GATEWAY = 1;
    public static final int DESIGNER = 2;
    public static final int CLIENT = 4;
    public static final int ALL = GATEWAY | DESIGNER | CLIENT;

    private static volatile int globalScope = NONE;

    /** Sets the scope this program runs as. */
    public static void init(int scope) {
        globalScope = scope;
    }

    public static int getGlobalScope() {
        return globalScope;
    }

    public static boolean isDesigner(int scope) {
        return (scope & DESIGNER) != 0;
    }

    /** The launch code of a scope: "G", "D" or "C" (letters joined for several). */
    public static String toCode(int scope) {
        StringBuilder sb = new StringBuilder();
        if ((scope & GATEWAY) != 0) {
            sb.append('G');
        }
        if ((scope & DESIGNER) != 0) {
            sb.append('D');
        }
        if ((scope & CLIENT) != 0) {
            sb.append('C');
        }
        return sb.toString();
    }
}
