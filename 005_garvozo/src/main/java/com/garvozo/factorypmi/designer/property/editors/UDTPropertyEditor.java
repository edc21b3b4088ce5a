/*
 * Edits a UDTProperty value: a label shows its type in friendly form, and an inspect button opens
 * a popup tree table listing the property's sub-properties with their values. Before inspecting,
 * and before a binding is made through the dynamic options button, updateUDTDef refreshes the
 * property's definition from the designer's tag manager. The viewer builds rows from the
 * sub-property paths, nesting each path under its parent path and sorting every level.
 */
package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.factorypmi.application.binding.UDTProperty;
import com.garvozo.factorypmi.designer.property.editors.bb.DynamicOptionsButton;
import com.garvozo.factorypmi.designer.property.editors.components.EditorButton;
import com.garvozo.ignition.common.tags.browsing.UdtDefinitionInfo;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.tags.util.TagUtilities;
import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableModel;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.JideScrollPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.ScrollPaneConstants;

public class UDTPropertyEditor extends ConfiguratorEditorSupport {

	JidePopup popup;
	UDTViewer inspector;
	JButton inspectButton;
	JLabel display;
	
	@Override
	protected void initComponents() {
		inspector = new UDTViewer();
		popup = new JidePopup();
		JideScrollPane scroller = new JideScrollPane(inspector);
		scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		popup.add(scroller, BorderLayout.CENTER);
		display = new JLabel("");
		inspectButton = new EditorButton(IconUtil.getIcon("view"));
		inspectButton.setMargin(BUTTON_MARGIN);
		inspectButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// The definition is refreshed first so the popup shows current members; with no
				// value the popup is not shown.
				updateUDTDef();
				if (getValue() == null)
					return;
				inspector.setProperty((UDTProperty) getValue());
				popup.showPopup(inspectButton);
			}
		});
		
		addGlue = false;
		display.setMinimumSize(new Dimension(0,0));
		panel.add(display);
		panel.add(Box.createHorizontalGlue());
		panel.add(Box.createHorizontalStrut(3));
		panel.add(inspectButton);
	}

	protected void updateUDTDef() {
		UDTProperty udt = (UDTProperty) getValue();
		// Refreshes only when the property has no driving tag path, looking the definition up by
		// its qualified type.
		if (udt != null && udt.getDrivingTagPath() == null) {
			TagPath typePath = udt.getQualifiedType();
			UdtDefinitionInfo def = fpmi.getDesignerContext().getTagManager().getTypeDefinition(typePath);
			udt.updateDefinition(def, true);
		}
	}
	
	@Override
	protected JButton createDynamicOptsButton() {
		return new DynamicOptionsButton(this) {
			@Override
			protected void onBeforeBinding() {
				updateUDTDef();
			}
		};
	}

	@Override
	public void setValue(Object o) {
		super.setValue(o);
		if (o != null) {
			UDTProperty prop = (UDTProperty) o;
			display.setText(TagUtilities.getTypeDefinitionFriendlyDisplay(prop.getQualifiedType()));
		} else {
			// A null value is shown as the literal text "null".
			display.setText("null");
		}
	}
	
	private static class UDTViewer extends TreeTable {
		
		UDTProperty property;
		
		UDTViewer() {
			setPreferredScrollableViewportSize(new Dimension(220, 175));
		}

		void setProperty(UDTProperty property)
		{
			// The field must be set before rows are built, since each ElementRow constructor reads
			// it to find its children.
			this.property = property;
			List<ElementRow> rows = new ArrayList<ElementRow>();
			for(TagPath path: property.getSubProperties())
			{
				// Only single-segment paths become top-level rows; deeper paths are attached by
				// their parent rows.
				if (path.getPathLength() == 1)
					rows.add(new ElementRow(path.getItemName(), path));
			}
			Collections.sort(rows);
			setModel(new UDTTreeTableModel(rows));
		}
		
		private class UDTTreeTableModel extends TreeTableModel<ElementRow> {
			public UDTTreeTableModel(List<ElementRow> list) {
				super(list);
			}

			@Override
			public int getColumnCount() {
				return 2;
			}

			public String getColumnName(int column) {
				return column == 0 ? "Element" : "Value";
			}
		}
		
		private class ElementRow extends DefaultExpandableRow implements Comparable<ElementRow> {
			String displayName;
			TagPath path;
			public ElementRow(String displayName, TagPath path) {
				this.displayName = displayName;
				this.path = path;
				
				// Children are every sub-property whose parent path equals this row's path, built
				// recursively, so each row scans the whole sub-property list.
				List<ElementRow> rows = new ArrayList<ElementRow>();
				for(TagPath subPath: property.getSubProperties())
				{
					if (subPath.getParentPath().equals(path)) {
						rows.add(new ElementRow(subPath.getItemName(), subPath));
					}
				}
				// Children are sorted before being added, so they appear in compareTo order.
				Collections.sort(rows);
				for(ElementRow row : rows)
					addChild(row);
			}
			
			public Object getValueAt(int col) {
				// Rows with children show an empty value; leaves show property.getValue for their
				// path.
				if (col == 0)
					return displayName;
				else
					return isFolder() ? "" : property.getValue(path);
			}

			private boolean isFolder() {
				return getChildrenCount() > 0;
			}

			public int compareTo(ElementRow that) {
				// Folders sort before leaves; within the same kind a row named "meta" in any case
				// comes first and the rest sort by name ignoring case, so folders Alarms, meta,
				// Config order as meta, Alarms, Config.
				if (isFolder() == that.isFolder())
				{
					if (that.path.getItemName().equalsIgnoreCase("meta"))
						return 1;
					else if (path.getItemName().equalsIgnoreCase("meta"))
						return -1;
					else
						return path.getItemName().compareToIgnoreCase(that.path.getItemName());
				}
				else if (isFolder())
				{
					return -1; 
				}
				else
				{
					return 1;
				}
			}
		}
	}
	
	@Override
	public void applyAutomationName(String prop) {
		super.applyAutomationName(prop);
		popup.setName(prop + "-popup");
		inspector.setName(prop + "-inspector");
		inspectButton.setName(prop + "-inspectbutton");
		display.setName(prop + "-display");
	}
}
