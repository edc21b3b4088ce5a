/*
 * Edits a map from series name to a sorted map of value to color. The left list shows the series
 * names, and selecting one loads a PropertiesTableModel over that series' inner map into the
 * table, whose edits write straight into that map. The add, remove and Apply To All buttons also
 * change the inner maps in place and rebuild the table model, so the map passed to the constructor
 * is the one that ends up modified. getProperties flattens the current map into a Dataset of
 * series, value and color rows.
 */
package com.garvozo.factorypmi.designer.property.customizers.statuschart;

import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.client.util.gui.tablelayout.TableLayout;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.designer.gui.IconUtil;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

public class PropertiesPanel extends JPanel implements ListSelectionListener, ActionListener{

	/**
	 * Loaded from the images folder beside this class on the classpath.
	 */
	private static final ImageIcon applyToAllIcon = new ImageIcon(PropertiesPanel.class.getResource("images/check_16.png"));
	
	private JPanel listPanel;
	private JPanel tablePanel;
	
	private JList seriesList;
	private JTable valueColorTable;
	
	private JScrollPane listPane;
	private JScrollPane tablePane;
	
	private JButton applyToAllButton;
	private JButton addButton;
	private JButton removeButton;
	private DefaultToolBar toolbar;

	/**
	 * Shared with the caller; every edit here changes its inner maps directly.
	 */
	private TreeMap<String,TreeMap<Double,Color>> seriesToValueColorMap;
	
	public PropertiesPanel(TreeMap<String,TreeMap<Double,Color>> map){
		seriesToValueColorMap = map;
		initComponents();
		addComponents();
	}

	private void initComponents() {
		
		Set<String> seriesKeys = seriesToValueColorMap.keySet();
		
		listPanel = new JPanel();
		listPanel.setBorder(BorderFactory.createTitledBorder("Series"));
		
		tablePanel = new JPanel();
		tablePanel.setBorder(BorderFactory.createTitledBorder("Properties"));
		
		// The list is filled once, in sorted key order, from the series names present at
		// construction.
		seriesList = new JList(seriesKeys.toArray());
		seriesList.addListSelectionListener(this);
		seriesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listPane = new JScrollPane(seriesList);
		
		valueColorTable = new JTable();
		valueColorTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		valueColorTable.setRowHeight(22);
		tablePane = new JScrollPane(valueColorTable);
		
		// Selecting the first series fires valueChanged, which uses the table built above, so this
		// line must stay after the table's creation.
		seriesList.setSelectedIndex(0);

		applyToAllButton = new JButton("Apply To All", applyToAllIcon);
		applyToAllButton.addActionListener(this);
		
		addButton = new JButton(IconUtil.getIcon("add2", IconUtil.S_16));
		addButton.addActionListener(this);
		addButton.setToolTipText("Add Property");
		ToolTipManager.sharedInstance().registerComponent(addButton);
		removeButton = new JButton(IconUtil.getIcon("delete2", IconUtil.S_16));
		removeButton.addActionListener(this);
		removeButton.setToolTipText("Remove Property");
		ToolTipManager.sharedInstance().registerComponent(removeButton);
		
		toolbar = new DefaultToolBar(SwingConstants.VERTICAL);
		toolbar.add(addButton);
		toolbar.add(removeButton);
		
	}

	private void addComponents() {
		//Add list panel
		double[][] listPanelSize = {{10, TableLayout.FILL, 10}, {10, TableLayout.FILL, 10}};
		// Ten-pixel margins around a single cell that takes the rest of the space.
		listPanel.setLayout(new TableLayout(listPanelSize));
		listPanel.add(listPane, "1, 1");
		
		//Add table panel
		double[][] tablePanelSize = {{10, TableLayout.FILL, 1, TableLayout.PREFERRED, 10},
									{10, TableLayout.FILL, 10, 25, 10}};
		// Table and toolbar sit side by side with a one-pixel gap, and the Apply To All button is
		// centered in a 25-pixel row below the table.
		tablePanel.setLayout(new TableLayout(tablePanelSize));
		tablePanel.add(tablePane, "1, 1");
		tablePanel.add(toolbar, "3, 1");
		tablePanel.add(applyToAllButton, "1, 3, c, c");
		
		//Add both panels
		double[][] size = {{10, 150, 10, TableLayout.FILL, 10},
					 {10, TableLayout.FILL, 10} };
		// The series list is fixed at 150 pixels wide; the properties panel takes the remaining
		// width.
		setLayout(new TableLayout(size));
		add(listPanel, "1, 1");
		add(tablePanel, "3, 1");
	}

	public TreeMap<String, TreeMap<Double, Color>> getSeriesToValueColorMap() {
		return seriesToValueColorMap;
	}

	public void setSeriesToValueColorMap(
			TreeMap<String, TreeMap<Double, Color>> seriesToValueColorMap) {
		// Only replaces the field; the series list keeps the names it was built with.
		this.seriesToValueColorMap = seriesToValueColorMap;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Null when the selection is cleared, in which case the table is left as it is.
		String selectedSeries = (String)seriesList.getSelectedValue();
		if (selectedSeries != null){
			//Selection valid, update table
			
			TreeMap<Double, Color> valueColorMap = seriesToValueColorMap.get(selectedSeries);
			valueColorTable.setModel(new PropertiesTableModel(valueColorMap));
			
	    	// Values in column 0 are right-aligned.
	    	DefaultTableCellRenderer r = new DefaultTableCellRenderer();
	        r.setHorizontalAlignment( SwingConstants.RIGHT );
	        valueColorTable.getColumnModel().getColumn(0).setCellRenderer( r );
	    	
			// Assigned after setModel, because a new model makes the table rebuild its columns and
			// drop the earlier editors and renderers.
			valueColorTable.getColumnModel().getColumn(1).setCellEditor(ColorEditor.createTableCellEditor());
			valueColorTable.getColumnModel().getColumn(1).setCellRenderer(ColorEditor.createTableCellRenderer());
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
		String selectedSeries = (String)seriesList.getSelectedValue();
		// Every button acts on the selected series, so with none selected a click does nothing.
		if (selectedSeries == null){
			return;
		}
		
		if (e.getSource() == applyToAllButton){
			// putAll copies each value and color of the selected series into every series, itself
			// included: matching values take the selected colors and other values stay. For
			// example, selected {1: red} applied to {1: blue, 2: green} gives {1: red, 2: green}.
			TreeMap<Double, Color> valueColorMap = seriesToValueColorMap.get(selectedSeries);
			Set<String> seriesKeySet = seriesToValueColorMap.keySet();

			for (String series:seriesKeySet){
				TreeMap<Double, Color> vcm = seriesToValueColorMap.get(series);
				vcm.putAll(valueColorMap);
			}
		}
		if (e.getSource() == addButton){
			TreeMap<Double, Color> valueColorMap = seriesToValueColorMap.get(selectedSeries);
			
			//Find next unique value
			double possibleValue = 0d;
			// Looks for the smallest whole number from 0 up that is not yet used as a value; for
			// values {0, 1, 3} it stops at 2. A value counts as used when it maps to a non-null
			// color.
			while (valueColorMap.get(possibleValue) != null){
				possibleValue += 1d;
			}
			
			// New entries start black.
			valueColorMap.put(new Double(possibleValue), Color.black);
			
			DefaultTableCellRenderer r = new DefaultTableCellRenderer();
	        r.setHorizontalAlignment( SwingConstants.RIGHT );
	        valueColorTable.getColumnModel().getColumn(0).setCellRenderer( r );
			
			// A fresh model is how the table shows the new row, since the model copies the map's
			// entries when it is built.
			valueColorTable.setModel(new PropertiesTableModel(valueColorMap));
			
			valueColorTable.getColumnModel().getColumn(1).setCellEditor(ColorEditor.createTableCellEditor());
			valueColorTable.getColumnModel().getColumn(1).setCellRenderer(ColorEditor.createTableCellRenderer());
		}
		if (e.getSource() == removeButton){
			TreeMap<Double, Color> valueColorMap = seriesToValueColorMap.get(selectedSeries);
			int selectedRow = valueColorTable.getSelectedRow();
			
			if (selectedRow >= 0){
				// The cell value is coerced to a Double before being used as the map key.
				double value = (Double) TypeUtilities.coerce(valueColorTable.getValueAt(selectedRow, 0), Double.class);
				valueColorMap.remove(value);
				
				DefaultTableCellRenderer r = new DefaultTableCellRenderer();
		        r.setHorizontalAlignment( SwingConstants.RIGHT );
		        valueColorTable.getColumnModel().getColumn(0).setCellRenderer( r );
				
				valueColorTable.setModel(new PropertiesTableModel(valueColorMap));
				
				valueColorTable.getColumnModel().getColumn(1).setCellEditor(ColorEditor.createTableCellEditor());
				valueColorTable.getColumnModel().getColumn(1).setCellRenderer(ColorEditor.createTableCellRenderer());
			}
			
			//Change selection if need be
			if (valueColorTable.getRowCount() > 0 && selectedRow >= 0){
				if (valueColorTable.getRowCount() == selectedRow){
					valueColorTable.setRowSelectionInterval(selectedRow - 1, selectedRow - 1);
				} else {
					valueColorTable.setRowSelectionInterval(selectedRow, selectedRow);
				}
			}
			
		}
	}
	
	public Dataset getProperties(){
		// Rows come out ordered by series name and then by value, since both maps are sorted;
		// series A {0: red, 1: green} and B {0: blue} yield three rows.
		List<String> columnNames = new ArrayList<String>();
		columnNames.add("SeriesName");
		columnNames.add("Value");
		columnNames.add("Color");
		
		List<Class<?>> columnTypes = new ArrayList<Class<?>>();
		columnTypes.add(String.class);
		columnTypes.add(Double.class);
		columnTypes.add(Color.class);
		
		List<List<Object>> rowData = new ArrayList<List<Object>>();
		
		Set<String> seriesKeySet = seriesToValueColorMap.keySet();
		for (String series:seriesKeySet){
			TreeMap<Double, Color> valueColorMap = seriesToValueColorMap.get(series);
			Set<Double> valueKeySet = valueColorMap.keySet();
			
			for (Double value:valueKeySet){
				List<Object> row = new ArrayList<Object>();
				row.add(series);
				row.add(value);
				row.add(valueColorMap.get(value));
				
				rowData.add(row);
			}
		}
		
	    // Filled column by column as data[col][row], with one inner array per column.
	    Object[][] data = new Object[columnNames.size()][rowData.size()];
	    
	    for (int col=0;col<columnNames.size();col++){
	    	for (int row=0;row<rowData.size();row++){
	    		data[col][row] = rowData.get(row).get(col);
	    	}
	    }

		Dataset dataset = new BasicDataset(columnNames,columnTypes,data );

		return dataset;
		
	}
	
}
