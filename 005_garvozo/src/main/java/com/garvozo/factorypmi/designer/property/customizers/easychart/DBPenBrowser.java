/*
 * Lets the user pick numeric value columns from a database browse tree and one date column, then
 * turns each picked column into a DBPen sharing the chosen data source, table and time column. The
 * tree reports changes through a "tree.changed" property event, and propertyChange then fetches
 * the table's column list from the gateway and refills the time combo, preferring t_stamp. When OK
 * is pressed, getSelection validates the choices and builds the pens. The two renderers grey out
 * non-numeric columns and italicize the placeholder combo entries.
 */
package com.garvozo.factorypmi.designer.property.customizers.easychart;

import com.garvozo.factorypmi.application.components.chart.easychart.DBPen;
import com.garvozo.factorypmi.application.components.chart.easychart.Pen;
import com.garvozo.factorypmi.application.components.chart.easychart.PenAttribute;
import com.garvozo.factorypmi.designer.property.configurators.DBBrowseTree;
import com.garvozo.factorypmi.designer.property.customizers.EasyChartCustomizer;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.LocalizedMessageException;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.plaf.ComboListCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingConstants;

public class DBPenBrowser extends AbstractTagBrowser implements PropertyChangeListener	{
	/**
	 * These constants double as placeholder items in the time combo and are compared by identity,
	 * which holds because the combo models are filled with these same instances.
	 */
	static final String NO_TABLE = "Choose a column";
	static final String NO_DATES = "No time columns available";

	JComboBox timeCol;
	DBBrowseTree browsePanel;
	
	/**
	 * The last data source and table seen in a tree event, null until one arrives; every pen built
	 * takes both.
	 */
	String dsn = null;
	String table = null; 

	/**
	 * Blocks while the modal dialog is shown, then returns the built pens, or null if the dialog
	 * was cancelled.
	 */
	public static List<Pen> browseForPens(EasyChartCustomizer customizer) {
		DBPenBrowser browser = new DBPenBrowser(customizer);
		browser.setVisible(true);
		return browser.getPens();
	}
	
	private DBPenBrowser(EasyChartCustomizer customizer)	{
		super(customizer);
		// browsePanel is already set here because the base constructor called createMainPanel, and
		// having no initializer, it keeps that value.
		browsePanel.addPropertyChangeListener("tree.changed", this);
	}

	protected JComponent createMainPanel() {
		// The main panel holds two tips, one for choosing the value column, and one for choosing the time col
		// Then it holds the DB browse tree and the dropdown for the time col.
		browsePanel = new DBBrowseTree(customizer.getOwner(), customizer.getContext(), true, null);
		browsePanel.setUseKeyAndOrder(false);
		browsePanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		browsePanel.setPreferredSize(new Dimension(300,250));
		browsePanel.setRenderer(new TypeFilterRenderer());
		JPanel north = createTipPanel("<HTML><B>Step 1: Choose value columns</B><BR>" +
				"<font size=-2>Choose the columns that hold the values for your pens.<BR>" +
				"Columns with invalid types are shown in grey.</font>");
		north.add(browsePanel,BorderLayout.CENTER);
		JPanel south = createTipPanel("<HTML><B>Step 2: Choose time column</B><BR>" +
				"<font size=-2>Choose the correct time column for your table.<BR>" +
				"Typically you can leave this at the default.</font>");
		JPanel comboHolder = new JPanel(new FlowLayout(FlowLayout.CENTER));
		// Shows the NO_TABLE placeholder until a table is chosen.
		timeCol = new JComboBox(new String[]{NO_TABLE});
		timeCol.setRenderer(new DropdownRenderer());
		comboHolder.add(timeCol);
		south.add(comboHolder,BorderLayout.CENTER);
		JPanel main = new JPanel(new BorderLayout());
		main.add(north,BorderLayout.CENTER);
		main.add(south,BorderLayout.SOUTH);
		return main;
	}

	private JPanel createTipPanel(String tip) {
		JPanel panel = new JPanel(new BorderLayout());

		JLabel tipLabel = new JLabel(tip, IconUtil.getIcon("lightbulb_on"), JLabel.LEFT);
		tipLabel.setVerticalTextPosition(SwingConstants.TOP);
		tipLabel.setOpaque(true);
		tipLabel.setBackground(Color.white);
		tipLabel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY),
				BorderFactory.createEmptyBorder(3, 3, 3, 3)));
		
		panel.add(tipLabel, BorderLayout.NORTH);
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(5, 5, 5, 5),
				BorderFactory.createLineBorder(Color.GRAY)));
		return panel;
	}

	/*********** This renderer greys out columns with invalid types *************/
	static class TypeFilterRenderer extends DBBrowseTree.TreeRenderer	{
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			// Only non-numeric column nodes are restyled; other nodes and numeric columns keep the
			// base rendering.
			if( value instanceof DBBrowseTree.ColumnNode)	{
				DBBrowseTree.ColumnNode node = (DBBrowseTree.ColumnNode)value;
				// Grey column nodes with non-numeric types
				if( !PenEditPanel.NUMERIC_SQL_TYPES.contains(node.getDbTypeCode())){
					boolean pk = node.isPrimaryKey();
					// A non-numeric primary-key column appears as a grey, bold name followed by
					// its type in italics.
					this.setText("<HTML><font color=gray>"+(pk?"<B>":"")+node.getColumnName()+(pk?"</b>":"")+"<i>&nbsp;("+node.getDbType()+")</font></i>");
				}
			}
			return this;
		}	
	}

	/*********** This renderer italicizes the placeholder entries *************/
	static class DropdownRenderer extends ComboListCellRenderer	{
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// A real column whose name has the same text is not italicized, because only the
			// constant instances pass this identity check.
			if( value == NO_TABLE || value == NO_DATES)	{
				this.setText("<HTML><I>"+value);
			}
			return this;
		}	
	}

	protected List<Pen> getSelection() throws Exception {
		DBBrowseTree.ColumnNode cols[] = browsePanel.getSelectedColumnNodes();
		// Fails when no data source or table has been seen yet, or when no column is selected.
		if( table == null || dsn == null || cols == null || cols.length == 0)
			throw new LocalizedMessageException("fpmi.Customizers.EasyChart.DBBrowser.NoColumns");
		// Every selected column must have a numeric type
		boolean allOK = true;
		for (int i = 0; i < cols.length; i++) {
			if( !PenEditPanel.NUMERIC_SQL_TYPES.contains(cols[i].getDbTypeCode())){
				allOK = false;
				break;
			}
		}
		if( !allOK) throw new LocalizedMessageException("fpmi.Customizers.EasyChart.DBBrowser.NotNumbers");
		String timeColName = (String)timeCol.getSelectedItem();
		// Reject the placeholder entries of the time column combo
		if( timeColName == NO_DATES) throw new LocalizedMessageException("fpmi.Customizers.EasyChart.DBBrowser.NoTimeCol");
		if( timeColName == NO_TABLE) throw new LocalizedMessageException("fpmi.Customizers.EasyChart.DBBrowser.NoTable");
		List<Pen> pens = new ArrayList<Pen>(cols.length);
		// Each column yields one DBPen named after the column and reading it, and all the pens
		// share one time column, table and data source; for columns a and b, two pens come back
		// with NAME and COL_NAME set to a and b.
		for (DBBrowseTree.ColumnNode col : cols) {
			Pen pen = new DBPen();
			pen.set(PenAttribute.NAME, col.getColumnName());
			pen.set(PenAttribute.COL_NAME, col.getColumnName());
			pen.set(PenAttribute.XVAL_COL_NAME, timeColName);
			pen.set(PenAttribute.TABLE_NAME, table);
			pen.set(PenAttribute.DATASOURCE, dsn);
			pens.add(pen);        
		}
		return pens;
	}

	// When the table changes, we must re-list the timecols, and update the combo
	public void propertyChange(PropertyChangeEvent evt) {
		// Ignores events from other sources and events where neither the data source nor the table
		// changed, so selecting other columns in the same table keeps the user's time column
		// choice.
		if( evt.getSource() == browsePanel)	{
			String newDbName = browsePanel.getSelectedDSN();
			String newTable = browsePanel.getSelectedTableName();
			if( neq(dsn,newDbName) || neq(table,newTable))	{
				dsn = newDbName;
				table = newTable;
				if( dsn != null && table != null)	{
					try {
						// Returns one row per column, read here for data_type and column_name;
						// only columns whose type is in DATE_SQL_TYPES are offered.
						Dataset ds = DTGatewayInterface.getInstance().getColumnList(this, dsn, table);
						List<String> cols = new ArrayList<String>();
						for (int r = 0; r < ds.getRowCount(); r++) {
							int type = (Integer)ds.getValueAt(r, "data_type");
							if( PenEditPanel.DATE_SQL_TYPES.contains(type)){
								cols.add((String)ds.getValueAt(r, "column_name"));
							}
						}
						if( cols.size() == 0)	{
							timeCol.setModel(new DefaultComboBoxModel(new String[]{NO_DATES}));
							timeCol.setSelectedIndex(0);
						}
						else	{
							// Sorting comes before the lookup, so the index refers to sorted
							// order: columns t_stamp and created sort to created, t_stamp, and
							// index 1 is selected. Without t_stamp the first sorted name is
							// selected.
							Collections.sort(cols);
							int tStampIdx = cols.indexOf("t_stamp");
							String arr[] = cols.toArray(new String[cols.size()]);        
							timeCol.setModel(new DefaultComboBoxModel(arr));
							timeCol.setSelectedIndex(tStampIdx==-1?0:tStampIdx);
						}
					} catch (GatewayException ex) {
						ErrorUtil.showError("Error listing columns for \""+dsn+"."+table+"\".",ex);
						// After a failed lookup the combo shows NO_DATES, so getSelection rejects
						// OK; dsn and table are already updated, so the same table is not fetched
						// again until the selection moves away and back.
						timeCol.setModel(new DefaultComboBoxModel(new String[]{NO_DATES}));
						timeCol.setSelectedIndex(0);
					}
				}
				else	{
					// Clearing the data source or table resets the combo to NO_TABLE.
					timeCol.setModel(new DefaultComboBoxModel(new String[]{NO_TABLE}));
					timeCol.setSelectedIndex(0);
				}
			}
		}
	}

	/**
	 * Null-safe inequality: two nulls count as equal, null against a value differs, and otherwise
	 * String.equals decides; neq(null, "a") is true and neq("a", "a") is false.
	 */
	private boolean neq(String a, String b) {
		if( a == null && b == null) return false;
		if( a != null && b == null) return true;
		if( a == null && b != null) return true;
		return !a.equals(b);
	}

}
