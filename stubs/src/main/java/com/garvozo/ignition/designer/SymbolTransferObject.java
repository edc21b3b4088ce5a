// Stand-in for the host platform: a symbol (an SVG image with a name) dragged from the symbol library.
package com.garvozo.ignition.designer;

import java.awt.datatransfer.DataFlavor;

public class SymbolTransferObject {
    public static final DataFlavor DATAFLAVOR =
        new DataFlavor(SymbolTransferObject.class, "Symbol");

    private final String name;
    private final byte[] svgData;

    public SymbolTransferObject(String name, byte[] svgData) {
        this.name = name;
        this.svgData = svgData;
    }

    public String getName() {
        return name;
    }

    public byte[] getSvgData() {
        return svgData;
    }
}
