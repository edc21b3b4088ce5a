package com.garvozo.factorypmi.application.components.event;

import com.garvozo.factorypmi.application.components.CellEvent;

import java.util.EventListener;

/**
 * Cell Listener interface.  Used to listen for cell changes in the PMITable.
 */
public interface CellListener extends EventListener {
    /**
     * Called when a cell is edited.
     * @param ce - extensible event object
     */
     public void cellEdited(CellEvent ce);
}
