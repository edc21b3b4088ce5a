// Stand-in for JIDE Grids (commercial, not served): a table model that shows the rows of another model in another
// order or subset.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public interface TableModelWrapper extends TableModel {
    TableModel getActualModel();

    /** The row of the inner model shown at this model's row, or -1. */
    int getActualRowAt(int row);

    /** This model's row showing the inner model's row, or -1 when hidden. */
    int getVisualRowAt(int actualRow);
}
