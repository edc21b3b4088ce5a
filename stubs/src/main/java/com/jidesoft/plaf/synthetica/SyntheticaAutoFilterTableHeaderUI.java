// Stand-in for JIDE's Synthetica look (commercial, not served): the UI of an auto-filter table
// header, drawn as a basic table header.
package com.jidesoft.plaf.synthetica;

public class SyntheticaAutoFilterTableHeaderUI extends SyntheticaSortableTableHeaderUI {
}
