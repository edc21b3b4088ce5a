/*
 * Deprecated callback contract notified with a ChangeEvent when a table's selection changes.
 */
package com.garvozo.factorypmi.application.components.table;

import java.util.EventListener;

import javax.swing.event.ChangeEvent;

@Deprecated
public interface TableSelectionListener extends EventListener {
    void selectionChanged(ChangeEvent evt);

}
