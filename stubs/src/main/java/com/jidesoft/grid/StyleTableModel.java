// Stand-in for JIDE Grids (commercial, not served): a table model whose cells have styles.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public interface StyleTableModel extends StyleModel, TableModel {
}
