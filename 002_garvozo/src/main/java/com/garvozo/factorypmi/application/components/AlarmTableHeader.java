/*
 * Sortable table header that always installs the Synthetica header UI and hands every header cell
 * one shared CellStyle, so one alignment setting applies to all columns.
 */
package com.garvozo.factorypmi.application.components;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableHeader;
import com.jidesoft.plaf.synthetica.SyntheticaSortableTableHeaderUI;

class AlarmTableHeader extends SortableTableHeader {

	CellStyle style;
       
    public AlarmTableHeader(SortableTable sortableTable) {
        super(sortableTable); 
        style = new CellStyle();
    }

    @Override
    public void updateUI() {
        setUI(new SyntheticaSortableTableHeaderUI());
    }
    
    /**
     * Ignores row and column and returns the same style object for every cell.
     */
    public CellStyle getCellStyleAt(int row, int column) {
        return style;
    }

    public void setAlignment(int align) {
    	style.setHorizontalAlignment(align);
    }
}
