// Stand-in for JIDE Code Editor (commercial, not served): the markers (errors, warnings) of a
// code editor, shown in its marker stripe.
package com.jidesoft.editor.marker;

public class MarkerArea {
    private final MarkerStripe markerStripe = new MarkerStripe();

    public MarkerStripe getMarkerStripe() {
        return markerStripe;
    }
}
