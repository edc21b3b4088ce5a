// Stand-in for JIDE's Synthetica look (commercial, not served): the UI of a sortable table header,
// drawn as a basic table header.
package com.jidesoft.plaf.synthetica;

import javax.swing.plaf.basic.BasicTableHeaderUI;

public class SyntheticaSortableTableHeaderUI extends BasicTableHeaderUI {
}
