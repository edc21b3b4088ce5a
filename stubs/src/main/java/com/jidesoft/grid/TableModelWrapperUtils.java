// Stand-in for JIDE Grids (commercial, not served): maps rows through a chain of wrapper models.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public final class TableModelWrapperUtils {
    private TableModelWrapperUtils() {
    }

    /** The row of the innermost model shown at the outer model's row, or -1. */
    public static int getActualRowAt(TableModel model, int row) {
        while (model instanceof TableModelWrapper && row >= 0) {
            row = ((TableModelWrapper) model).getActualRowAt(row);
            model = ((TableModelWrapper) model).getActualModel();
        }
        return row;
    }

    /** The row of the outer model showing the innermost model's row, or -1 when hidden. */
    public static int getRowAt(TableModel model, int actualRow) {
        if (model instanceof TableModelWrapper) {
            int inner = getRowAt(((TableModelWrapper) model).getActualModel(), actualRow);
            return inner < 0 ? -1 : ((TableModelWrapper) model).getVisualRowAt(inner);
        }
        return actualRow;
    }

    /** The innermost model. */
    public static TableModel getActualTableModel(TableModel model) {
        while (model instanceof TableModelWrapper) {
            model = ((TableModelWrapper) model).getActualModel();
        }
        return model;
    }

    /** The first model of the chain (outer to inner) that is of the given class, or null. */
    public static TableModel getActualTableModel(TableModel model, Class<?> type) {
        while (model != null) {
            if (type.isInstance(model)) {
                return model;
            }
            model = model instanceof TableModelWrapper ? ((TableModelWrapper) model).getActualModel() : null;
        }
        return null;
    }
}
