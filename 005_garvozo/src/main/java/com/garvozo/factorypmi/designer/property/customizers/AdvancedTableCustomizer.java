/*
 * Provides a designer panel that edits the column attributes of exactly one VisionAdvancedTable.
 * setObjects checks the selection and either calls init, which fills the panel with a
 * ColumnCustomizer, or shows an explanatory label. tryCommit pushes the edits back through that
 * ColumnCustomizer.
 */
package com.garvozo.factorypmi.designer.property.customizers;

import com.garvozo.factorypmi.application.components.VisionAdvancedTable;
import com.garvozo.factorypmi.application.components.table.AdvancedTableColumnAttributes;
import com.garvozo.factorypmi.application.components.table.CustomizableTable;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.vision.api.designer.beans.AbstractPanelCustomizer;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;
import com.garvozo.vision.api.designer.beans.VisionCustomizer;

import java.awt.BorderLayout;
import java.util.List;

public class AdvancedTableCustomizer extends AbstractPanelCustomizer implements VisionCustomizer {
	public static final CustomizerDescriptor VALUE_DESCRIPTOR = new CustomizerDescriptor(
	    AdvancedTableCustomizer.class,
	    "Table Customizer",
	    "advanced-table-customizer",
	    null,
	    "Configure the column attributes for this table's data.",
	    null
	);
	
	VisionAdvancedTable table;
	ColumnCustomizer columnCustomizer;
	
	/**
	 * The suppression covers the cast of the table to the raw CustomizableTable type passed to
	 * ColumnCustomizer.
	 */
	@SuppressWarnings({"unchecked","rawtypes"})
	protected void init(VisionAdvancedTable table) {
		this.table = table;
		columnCustomizer = new ColumnCustomizer(owner,(CustomizableTable)table,AdvancedTableColumnAttributes.class);
		setLayout(new BorderLayout());
		add(columnCustomizer,BorderLayout.CENTER);
	}
	
	@Override
	protected String getTitleKey() {
		return "fpmi.Customizers.Table.Title";
	}
	
	@Override
	public boolean externalScroll() {
		return false;
	}

	public void setObjects(List beans) {
		// An empty selection also ends up here and shows the same "more than one table" message.
		if(beans.size() != 1) add(CommonUI.createLabel("Cannot edit table properties for more than one table at a time."));
		else if(beans.get(0) instanceof VisionAdvancedTable) {
			this.init((VisionAdvancedTable)beans.get(0));
		} else add(CommonUI.createLabel("Error - this object is not a table."));
	}
	
	public boolean tryCommit() {
		// columnCustomizer stays null when setObjects never reached init, so commit is skipped,
		// but the call still reports success.
		if(columnCustomizer != null) columnCustomizer.commit();
		return true;
	}
	
	public void cancel() {
		
	}
}
