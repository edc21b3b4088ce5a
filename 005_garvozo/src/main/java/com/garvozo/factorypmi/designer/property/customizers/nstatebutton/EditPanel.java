/*
 * Edits the list of states of a PMINStateButton: a one-column table of state values with add,
 * remove, move-up and move-down buttons sits beside two columns of editors for a state's selected
 * and unselected text, colors, border and image path. The states are read once from the button's
 * dataset into a StateListModel, and selecting a row makes its StateConfig the target of the
 * editors and loads its values into them. Every edit, whether typed, picked or made through the
 * table, is written into that StateConfig. Afterwards the whole list is rebuilt into a dataset by
 * configToDataSet and passed back through setStates, so the button follows the list's current
 * order and contents.
 */
package com.garvozo.factorypmi.designer.property.customizers.nstatebutton;

import com.garvozo.factorypmi.application.components.PMINStateButton;
import com.garvozo.factorypmi.application.components.PMINStateButton.ButtonConfig;
import com.garvozo.factorypmi.application.components.PMINStateButton.NStateConfig;
import com.garvozo.factorypmi.application.components.PMINStateButton.StateConfig;
import com.garvozo.factorypmi.designer.property.editors.bb.BorderChooser;
import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.client.util.gui.tablelayout.TableLayout;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.designer.gui.IconUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.Document;

/**
 * One object listens to all its controls: actionPerformed for the toolbar, stateChanged for the
 * eight style editors, the DocumentListener methods for the two text fields and valueChanged for
 * the table selection; each handler tells its sources apart by identity.
 */
public class EditPanel extends JPanel implements ActionListener, ChangeListener,
		DocumentListener, ListSelectionListener {

	private JTable stateList;
	
	private JButton addStateButton;
	private JButton removeStateButton;
	private JButton moveStateUpButton;
	private JButton moveStateDownButton;
	
	private DefaultToolBar toolbar;
	
	//selected
	private JTextField selectedTextField;
	
	private ColorEditor selectedBackgroundColorEditor;
	private ColorEditor selectedForegroundColorEditor;
	private BorderPicker selectedBorderPicker;
	private ImagePathChoosingBox selectedImagePathChooser;

	//unselected
	private JTextField unselectedTextField;
	
	private ColorEditor unselectedBackgroundColorEditor;
	private ColorEditor unselectedForegroundColorEditor;
	private BorderPicker unselectedBorderPicker;
	private ImagePathChoosingBox unselectedImagePathChooser;
	
	private JPanel stateListPanel;
	private JPanel selectedStylePanel;
	private JPanel unselectedStylePanel;
	
	/**
	 * Button whose states are read at construction and replaced with a rebuilt dataset after each
	 * edit.
	 */
	private PMINStateButton fauxButton;
	/**
	 * StateConfig currently loaded into the editors and written by the edit handlers; it is null
	 * until the first row selection and is left unchanged when the selection becomes empty.
	 */
	private StateConfig selectedConfig;
	private StateListModel stateListModel;
	
	
	/**
	 * fauxButton must be assigned before initComponents, which reads its states, and
	 * initComponents must run before addComponents, which lays out the controls it creates.
	 */
	public EditPanel(PMINStateButton fauxButton) {
		TitledBorder b = BorderFactory.createTitledBorder("Edit");
		b.setTitleFont(new Font("Dialog", Font.BOLD, 11));
		setBorder(b);
		this.fauxButton = fauxButton;
		initComponents();
		addComponents();
	}
	
	private void initComponents() {
		stateListPanel = new JPanel();
		TitledBorder slpb = BorderFactory.createTitledBorder("States");
		slpb.setTitleFont(new Font("Dialog", Font.BOLD, 11));
		stateListPanel.setBorder(slpb);
		
		selectedStylePanel = new JPanel();
		TitledBorder sspb = BorderFactory.createTitledBorder("Selected Style");
		sspb.setTitleFont(new Font("Dialog", Font.BOLD, 11));
		selectedStylePanel.setBorder(sspb);
		
		unselectedStylePanel = new JPanel();
		TitledBorder uspb = BorderFactory.createTitledBorder("Unselected Style");
		uspb.setTitleFont(new Font("Dialog", Font.BOLD, 11));
		unselectedStylePanel.setBorder(uspb);

		// The model holds its own NStateConfig built from the button's dataset; changes are pushed
		// to the button by the setStates calls in the edit handlers.
		stateListModel = new StateListModel(fauxButton.getStates());

		stateList = new JTable(stateListModel);
		stateList.setTableHeader(null);
		// With the header removed the table shows bare values; this panel reloads the editors
		// whenever its selection changes.
		stateList.getSelectionModel().addListSelectionListener(this);
		
		addStateButton = new JButton(IconUtil.getIcon("add2", IconUtil.S_16));
		addStateButton.setPreferredSize(new Dimension(24, 24));
		addStateButton.addActionListener(this);
		removeStateButton = new JButton(IconUtil.getIcon("delete2",
				IconUtil.S_16));
		removeStateButton.setPreferredSize(new Dimension(24, 24));
		removeStateButton.addActionListener(this);
		moveStateUpButton = new JButton(IconUtil.getIcon("arrow_up_green",
				IconUtil.S_16));
		moveStateUpButton.setPreferredSize(new Dimension(24, 24));
		moveStateUpButton.addActionListener(this);
		moveStateDownButton = new JButton(IconUtil.getIcon("arrow_down_green",
				IconUtil.S_16));
		moveStateDownButton.setPreferredSize(new Dimension(24, 24));
		moveStateDownButton.addActionListener(this);

		toolbar = new DefaultToolBar(SwingConstants.VERTICAL);
		toolbar.add(addStateButton);
		toolbar.add(removeStateButton);
		toolbar.add(moveStateUpButton);
		toolbar.add(moveStateDownButton);

		selectedTextField = new JTextField();
		selectedTextField.getDocument().addDocumentListener(this);
		
		selectedBackgroundColorEditor = new ColorEditor();
		selectedBackgroundColorEditor.addChangeListener(this);
		selectedForegroundColorEditor = new ColorEditor();
		selectedForegroundColorEditor.addChangeListener(this);
		selectedBorderPicker = new BorderPicker();
		selectedBorderPicker.addChangeListener(this);
		// The panel has not been added to a container yet, so getParent() returns null here and
		// each chooser is given a null Frame.
		selectedImagePathChooser = new ImagePathChoosingBox((Frame) getParent());
		selectedImagePathChooser.addChangeListener(this);

		unselectedTextField = new JTextField();
		unselectedTextField.getDocument().addDocumentListener(this);
		
		unselectedBackgroundColorEditor = new ColorEditor();
		unselectedBackgroundColorEditor.addChangeListener(this);
		unselectedForegroundColorEditor = new ColorEditor();
		unselectedForegroundColorEditor.addChangeListener(this);
		unselectedBorderPicker = new BorderPicker();
		unselectedBorderPicker.addChangeListener(this);
		unselectedImagePathChooser = new ImagePathChoosingBox(
				(Frame) getParent());
		unselectedImagePathChooser.addChangeListener(this);

		// Selecting the first row runs valueChanged, which sets selectedConfig and fills every
		// editor; it comes last because populateFields needs all the editors to exist.
		stateList.getSelectionModel().setSelectionInterval(0, 0);
	}
	
	private void addComponents() {
		// Three equal FILL columns hold the state list, selected style and unselected style
		// panels, with fixed 10-wide gutters between and around them, in a single row filling the
		// height.
		double[][] size = { { 10, TableLayout.FILL, 10, TableLayout.FILL, 10, TableLayout.FILL, 10 }, { TableLayout.FILL }};

		setLayout(new TableLayout(size));
		
		add(stateListPanel, "1,0"); // add the list of states.
		add(selectedStylePanel, "3,0");
		add(unselectedStylePanel, "5,0");

		stateListPanel.setLayout(new BorderLayout());
		stateListPanel.add(new JScrollPane(stateList), BorderLayout.CENTER);
		stateListPanel.add(toolbar, BorderLayout.EAST);

		// Ten rows, one per label or editor, filled in order 0 to 9; both style panels share this
		// same array.
		double sspSize[][] = { { TableLayout.FILL },
				{ -2, -2, -2, -2, -2, -2, -2,-2,-2,-2 } };
		
		selectedStylePanel.setLayout(new TableLayout(sspSize));
		selectedStylePanel.add(new JLabel("Text"), "0,0");
		selectedStylePanel.add(selectedTextField, "0,1");
		selectedStylePanel.add(new JLabel("Background Color"), "0,2");
		selectedStylePanel.add(selectedBackgroundColorEditor, "0,3");
		selectedStylePanel.add(new JLabel("Foreground Color"), "0,4");
		selectedStylePanel.add(selectedForegroundColorEditor, "0,5");
		selectedStylePanel.add(new JLabel("Border"), "0,6");
		selectedStylePanel.add(selectedBorderPicker, "0,7");
		selectedStylePanel.add(new JLabel("Image Path"), "0,8");
		selectedStylePanel.add(selectedImagePathChooser, "0,9");
		
		unselectedStylePanel.setLayout(new TableLayout(sspSize));
		unselectedStylePanel.add(new JLabel("Text"), "0,0");
		unselectedStylePanel.add(unselectedTextField, "0,1");
		unselectedStylePanel.add(new JLabel("Background Color"), "0,2");
		unselectedStylePanel.add(unselectedBackgroundColorEditor, "0,3");
		unselectedStylePanel.add(new JLabel("Foreground Color"), "0,4");
		unselectedStylePanel.add(unselectedForegroundColorEditor, "0,5");
		unselectedStylePanel.add(new JLabel("Border"), "0,6");
		unselectedStylePanel.add(unselectedBorderPicker, "0,7");
		unselectedStylePanel.add(new JLabel("Image Path"), "0,8");
		unselectedStylePanel.add(unselectedImagePathChooser, "0,9");

	}
	
	/**
	 * Linear scan used to refuse a move when the first or last row is among the selected rows.
	 */
	private boolean contains(int arr[], int x) {
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == x)
				return true;
		}
		return false;
	}
	
	/**
	 * Setting the text fields fires document events that write the text back into selectedConfig,
	 * so selectedConfig must already point at config when this runs, as valueChanged ensures;
	 * otherwise the previous state's text would be overwritten with this one's.
	 */
	private void populateFields(StateConfig config) {
		
		ButtonConfig selected = config.getSelectedConfig();
		ButtonConfig unselected = config.getUnselectedConfig();
		
		// Populate the selected state style panel
		selectedTextField.setText(selected.getText());
		selectedBackgroundColorEditor.setSelectedColor(selected.getBackground());
		selectedForegroundColorEditor.setSelectedColor(selected.getForeground());
		selectedBorderPicker.setSelectedBorder(selected.getBorder());
		selectedImagePathChooser.setPath(selected.getImagePath());
		
		// Populate the unselected state style panel
		unselectedTextField.setText(unselected.getText());
		unselectedBackgroundColorEditor.setSelectedColor(unselected.getBackground());
		unselectedForegroundColorEditor.setSelectedColor(unselected.getForeground());
		unselectedBorderPicker.setSelectedBorder(unselected.getBorder());
		unselectedImagePathChooser.setPath(unselected.getImagePath());
	}

	/**
	 * Copies every editor value into both ButtonConfigs of selectedConfig, then pushes the whole
	 * list to the button. The table actions call it after changing the list so the button receives
	 * the new order, new state or removal, even though the editors already hold selectedConfig's
	 * values.
	 */
	private void updateSelectedConfig() {
		ButtonConfig selected = selectedConfig.getSelectedConfig();
		ButtonConfig unselected = selectedConfig.getUnselectedConfig();
		
		selected.setText(selectedTextField.getText());
		selected.setBackground(selectedBackgroundColorEditor.getSelectedColor());
		selected.setForeground(selectedForegroundColorEditor.getSelectedColor());
		selected.setBorder(selectedBorderPicker.getSelectedBorder());
		selected.setImagePath(selectedImagePathChooser.getPath());
		
		unselected.setText(unselectedTextField.getText());
		unselected.setBackground(unselectedBackgroundColorEditor.getSelectedColor());
		unselected.setForeground(unselectedForegroundColorEditor.getSelectedColor());
		unselected.setBorder(unselectedBorderPicker.getSelectedBorder());
		unselected.setImagePath(unselectedImagePathChooser.getPath());
		
		fauxButton.setStates(configToDataSet(stateListModel.getConfigList()));
	}
	
	
	/**
	 * Flattens the list into an 11-column dataset: the state value, then selected and unselected
	 * pairs of text, background, foreground, border and image path, one row per state in list
	 * order. Borders are stored as strings from BorderChooser.getBorderString; colNames, colTypes
	 * and the addRow arguments must stay in the same order.
	 */
	public Dataset configToDataSet(NStateConfig config){
		DatasetBuilder builder =  DatasetBuilder.newBuilder().colNames("value",
                                        "selectedText",
                                        "unselectedText",
                                        "selectedBackground",
                                        "unselectedBackground",
                                        "selectedForeground",
                                        "unselectedForeground",
                                        "selectedBorder",
                                        "unselectedBorder",
                                        "selectedImage",
                                        "unselectedImage")
                              .colTypes(Integer.class,
                                      String.class,
                                      String.class,
                                      Color.class,
                                      Color.class,
                                      Color.class,
                                      Color.class,
                                      String.class,
                                      String.class,
                                      String.class,
                                      String.class);
                              
                              for (int i = 0; i < config.size(); i ++){
                                    StateConfig cfg = config.get(i);
                                    builder.addRow(cfg.getValue(),
                                                   cfg.getSelectedConfig().getText(),
                                                   cfg.getUnselectedConfig().getText(),
                                                   cfg.getSelectedConfig().getBackground(),
                                                   cfg.getUnselectedConfig().getBackground(),
                                                   cfg.getSelectedConfig().getForeground(),
                                                   cfg.getUnselectedConfig().getForeground(),
                                                   BorderChooser.getBorderString(cfg.getSelectedConfig().getBorder()),
                                                   BorderChooser.getBorderString(cfg.getUnselectedConfig().getBorder()),
                                                   cfg.getSelectedConfig().getImagePath(),
                                                   cfg.getUnselectedConfig().getImagePath());
                              }               
                              
         return builder.build();                      
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {

		// The cast holds because this listener is registered only on the four toolbar buttons.
		JButton source = (JButton) e.getSource();
		if (source == addStateButton) {
			// addNew fires a full table-data change, which clears the JTable's selection; the new
			// last row is selected afterwards in a task queued on the event thread, and its
			// valueChanged loads the new state into the editors.
			stateListModel.addNew();
			EventQueue.invokeLater(new Runnable() {			
				@Override
				public void run() {
					stateList.setRowSelectionInterval(stateListModel.getRowCount()-1, stateListModel.getRowCount()-1);
				}
			});
		}

		if (source == removeStateButton) {
			int[] rows = stateList.getSelectedRows();
			if (rows == null || rows.length == 0) {
				return;
			}
			// At least two states must remain: with 3 states and 2 selected, 3 - 2 = 1 is refused,
			// while with 4 states and 2 selected, 2 remain and the removal goes ahead.
			if (stateListModel.getRowCount() - rows.length < 2) {
				ErrorUtil.showError("Cannot have a multi-state button with fewer than 2 states.");
			} else {
				stateListModel.remove(rows);
			}
		}

		if (source == moveStateUpButton) {
			int[] rows = stateList.getSelectedRows();
			if (rows == null || rows.length == 0) {
				return;
			}
			// A selection that includes row 0 is refused as a whole, even if other selected rows
			// could move.
			if (contains(rows, 0)) {
				return;
			} // first row selected, can't go up
			// Swapping in ascending order moves a block as a unit: rows {2,3} first swap 1 and 2,
			// then 2 and 3, so the states from 2 and 3 end at 1 and 2 and the former row 1 ends at
			// 3.
			Arrays.sort(rows); // sort ascending
			for (int i = 0; i < rows.length; i++) {
				int idx = rows[i];
				// Checked only when assertions are enabled; the contains test above already rules
				// out row 0.
				assert idx > 0;
				StateConfig a = stateListModel.get(idx - 1);
				StateConfig b = stateListModel.get(idx);
				stateListModel.set(idx - 1, b);
				stateListModel.set(idx, a);
			}
			// Shift the saved indices so the selection follows the moved states.
			for (int i = 0; i < rows.length; i++) {
				rows[i]--;
			}

			// The first call replaces the old selection and the rest extend it; each call fires
			// valueChanged, so the highest selected state ends up in the editors.
			for (int i = 0; i < rows.length; i++) {
				if (i == 0) {
					stateList.getSelectionModel().setSelectionInterval(rows[i],
							rows[i]);
				} else {
					stateList.getSelectionModel().addSelectionInterval(rows[i],
							rows[i]);
				}
			}
			// Pushes the reordered list to the button; after the reselection selectedConfig
			// already matches the editors, so the copy writes back the same values.
			updateSelectedConfig();
		}

		if (source == moveStateDownButton) {
			int[] rows = stateList.getSelectedRows();
			if (rows == null || rows.length == 0) {
				return;
			}
			if (contains(rows, stateListModel.getRowCount() - 1)) {
				return;
			} // last row selected, can't go down
			Arrays.sort(rows); // sort ascending
			// Descending order mirrors the move-up loop: rows {1,2} swap 2 and 3 first, then 1 and
			// 2, so the block lands at 2 and 3 and the former row 3 at 1.
			for (int i = rows.length - 1; i >= 0; i--) {
				int idx = rows[i];
				assert idx < stateListModel.getRowCount() - 1;
				StateConfig a = stateListModel.get(idx + 1);
				StateConfig b = stateListModel.get(idx);
				stateListModel.set(idx + 1, b);
				stateListModel.set(idx, a);
			}

			for (int i = 0; i < rows.length; i++) {
				rows[i]++;
			}
			for (int i = 0; i < rows.length; i++) {
				if (i == 0) {
					stateList.getSelectionModel().setSelectionInterval(rows[i],
							rows[i]);
				} else {
					stateList.getSelectionModel().addSelectionInterval(rows[i],
							rows[i]);
				}
			}
			updateSelectedConfig();
		}
	}

	/**
	 * Ends an in-progress cell edit of a state value: it commits when the editor accepts its
	 * value, which reaches setValueAt, and otherwise discards the edit so the table leaves edit
	 * mode.
	 */
	public void finishEditing() {
		if (stateList.isEditing()) {
			if (!stateList.getCellEditor().stopCellEditing()) {
				stateList.getCellEditor().cancelCellEditing();
			}
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		ListSelectionModel lsm = (ListSelectionModel) e.getSource();

		// Adjusting events and empty selections are ignored, leaving selectedConfig as it was.
		// With several rows selected the highest index is loaded, so rows 0 and 2 load state 2.
		if (!lsm.isSelectionEmpty() && !lsm.getValueIsAdjusting()) {
			int maxIndex = lsm.getMaxSelectionIndex();

			StateConfig config = stateListModel.get(maxIndex);
			if ( config != null ){
				// Assigned before populateFields so the document events raised while filling the
				// text fields write into this state.
				selectedConfig = config;
				populateFields(config);
			}			
		}
	}

	/**
	 * Table model over the working NStateConfig, showing each state's value in one editable
	 * Integer column and offering the list operations used by the toolbar. setValueAt, addNew and
	 * remove also call updateSelectedConfig to push the list to the button; set leaves that to its
	 * caller.
	 */
	private class StateListModel extends AbstractTableModel {

		private NStateConfig configList;

        StateListModel(Dataset configList){
			this.configList = new NStateConfig(configList);
		}
		
		@Override
		public Object getValueAt(int row, int col) {
			return configList.get(row).getValue();
		}
		
		public StateConfig get(int index) {
			return configList.get(index);
		}
		
		public void set(int index, StateConfig newConfig) {
			configList.set(index, newConfig);
			this.fireTableRowsUpdated(index, index);
		}

		@Override
		public int getRowCount() {
			return configList.size();
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return true;
		}
		
		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			
			// The edited cell is converted with TypeUtilities.toInteger before becoming the
			// state's value, then the rebuilt list is pushed to the button.
			Integer intValue = TypeUtilities.toInteger(value);
			configList.get(rowIndex).setValue(intValue);
			this.fireTableRowsUpdated(rowIndex, rowIndex);
			updateSelectedConfig();
		}

		@Override
		public String getColumnName(int column) {
			return "Value";
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return Integer.class;
		}

		public void addNew() {
			// The new value is one more than the largest existing value with 0 as the floor:
			// values {0, 1, 4} give 5, and an empty list or all-negative values give 1.
			int max = 0;
			for (StateConfig cfg : configList) {
				max = Math.max(max, cfg.getValue());
			}
			configList.add(new StateConfig(max+1));
			fireTableDataChanged();
			updateSelectedConfig();
		}
		
		public void remove(int[] rows) {			
			// Sorts the caller's array in place and removes from the highest index down, so each
			// removal leaves the lower indices still to remove unchanged; rows {1, 3} remove 3,
			// then 1.
			Arrays.sort(rows);
			
			for (int i = rows.length -1; i >= 0; i-- ){
				configList.remove(rows[i]);
			}
			
			fireTableDataChanged();
			updateSelectedConfig();
		}

		public NStateConfig getConfigList() {
			return configList;
		}
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		Document d = e.getDocument();
		// Nothing is written before the first row selection has set selectedConfig.
		if ( selectedConfig == null ) { return; }
		if ( d == selectedTextField.getDocument() ){
			ButtonConfig selected = selectedConfig.getSelectedConfig();
			selected.setText(selectedTextField.getText());
		}
		if ( d == unselectedTextField.getDocument() ) {
			ButtonConfig unselected = selectedConfig.getUnselectedConfig();
			unselected.setText(unselectedTextField.getText());
		}
		// Only the changed field is copied, but the full dataset is rebuilt and pushed on every
		// keystroke.
		fauxButton.setStates(configToDataSet(stateListModel.getConfigList()));
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		// Mirrors insertUpdate for deletions, including the null guard and the full push to the
		// button.
		Document d = e.getDocument();
		if ( selectedConfig == null ) { return; }
		if ( d == selectedTextField.getDocument() ){
			ButtonConfig selected = selectedConfig.getSelectedConfig();
			selected.setText(selectedTextField.getText());
		}
		if ( d == unselectedTextField.getDocument() ) {
			ButtonConfig unselected = selectedConfig.getUnselectedConfig();
			unselected.setText(unselectedTextField.getText());
		}
		fauxButton.setStates(configToDataSet(stateListModel.getConfigList()));
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		// attribute set change.. left blank
		
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		// Sources are compared by identity with the eight style editors; each branch copies one
		// property into the selected or unselected ButtonConfig of selectedConfig.
		Object source = e.getSource();
		if ( source == selectedBackgroundColorEditor ) {
			ButtonConfig selected = selectedConfig.getSelectedConfig(); 
			selected.setBackground(selectedBackgroundColorEditor.getSelectedColor());
		}
		
		if ( source == selectedForegroundColorEditor ) {
			ButtonConfig selected = selectedConfig.getSelectedConfig();
			selected.setForeground(selectedForegroundColorEditor.getSelectedColor());
		}
		
		if ( source == selectedImagePathChooser ) {
			ButtonConfig selected = selectedConfig.getSelectedConfig();
			selected.setImagePath(selectedImagePathChooser.getPath());
		}
		
		if ( source == selectedBorderPicker ) {
			ButtonConfig selected = selectedConfig.getSelectedConfig();
			selected.setBorder(selectedBorderPicker.getSelectedBorder());
		}
		
		if ( source == unselectedBackgroundColorEditor ) {
			ButtonConfig unselected = selectedConfig.getUnselectedConfig();
			unselected.setBackground(unselectedBackgroundColorEditor.getSelectedColor());
		}
		
		if ( source == unselectedForegroundColorEditor ) {
			ButtonConfig unselected = selectedConfig.getUnselectedConfig();
			unselected.setForeground(unselectedForegroundColorEditor.getSelectedColor());
		}
		
		if ( source == unselectedImagePathChooser ) {
			ButtonConfig unselected = selectedConfig.getUnselectedConfig();
			unselected.setImagePath(unselectedImagePathChooser.getPath());
		}
		
		if ( source == unselectedBorderPicker ) {
			ButtonConfig unselected = selectedConfig.getUnselectedConfig();
			unselected.setBorder(unselectedBorderPicker.getSelectedBorder());
		}
		
		// Runs for any source, so every change event rebuilds the whole dataset and replaces the
		// button's states.
		fauxButton.setStates(configToDataSet(stateListModel.getConfigList()));
	}

}
