/*
 * Provides a designer panel for editing an alarm table's ordered row styles, each pairing an
 * expression with a cell style that may blink. setTable copies the component's styles into the
 * private Model, shows them in a one-column CellStyleTable with up, down, add and remove buttons,
 * and connects table selection to the RowStyleEditor below it. Every control change in the editor
 * rebuilds the selected row through Model.setStyleAt, which refreshes the TableFlashable so
 * blinking rows animate in the preview. The component is only written in tryCommit, as an
 * eight-column dataset. Both tryCommit and cancel stop the preview flashing first.
 */
package com.garvozo.factorypmi.designer.property.customizers;

import com.garvozo.factorypmi.application.components.alarm.AbstractAlarmTable;
import com.garvozo.factorypmi.application.components.alarm.AlarmRowStyle;
import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.scripteditor.component.CodeEditorFactory;
import com.garvozo.ignition.designer.sqltags.editor.borders.EditorBorder;
import com.garvozo.vision.api.designer.beans.AbstractPanelCustomizer;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;
import com.jidesoft.combobox.FontExComboBox;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.CellStyleTable;
import com.jidesoft.grid.FlashCellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.jidesoft.grid.TableFlashable;
import com.jidesoft.grid.TableStyleProvider;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.PartialEtchedBorder;
import com.jidesoft.swing.TitledSeparator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class AlarmStatusTableCustomizer extends AbstractPanelCustomizer {
	public static final CustomizerDescriptor DESCRIPTOR = new CustomizerDescriptor(
			AlarmStatusTableCustomizer.class,
			BundleUtil.i18n("fpmi.Customizers.AlarmStatusTable.Title"),
			"customizer-alarm-row-styles",
			null,
			BundleUtil.i18n("fpmi.Customizers.AlarmStatusTable.Desc"),
			null
	);
	
	AbstractAlarmTable component;
	RowStyleEditor editor;
	/**
	 * Created on the first updateFlashing call; shutdown stops it, uninstalls it and sets it back
	 * to null.
	 */
	TableFlashable flasher;
	CellStyleTable table;
	/**
	 * Working copy of the styles: edits change only this model until tryCommit writes it to the
	 * component.
	 */
	Model model;
	
	public AlarmStatusTableCustomizer() {
		this.setPreferredSize(new Dimension(650,400));
	}
	
	/**
	 * Must run before any action or listener fires, because they all use table, model and
	 * component; setObjects is the caller.
	 */
	public void setTable(AbstractAlarmTable component) {
		this.component = component;
		setLayout(new MigLayout("fill"));
		
		model = new Model();
		// A null style list simply leaves the model empty.
		if(component.getRowStylesActual() != null) for(AlarmRowStyle style : component.getRowStylesActual()) {
			model.styles.add(new Style(style.getExpressionSource(),style.getStyle()));
		}
		
		table = new CellStyleTable(model);
		table.setRowHeight(component.getRowHeight());
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Selection is shown as an overlay border rather than selection colours;
		// Model.getCellStyleAt keeps each row's own colours when it is selected.
		table.setTableStyleProvider(new SelectionRectangleProvider());
		table.setFocusCellStyle(new CellStyle());
		editor = new RowStyleEditor();
		
		JScrollPane scroll = new JScrollPane(table);
		// The scroll pane spans the four button rows, so the later buttons use "skip" to move past
		// its column; the last button takes the spare height and aligns to the top, and the editor
		// spans both columns below.
		add(scroll,"pushx,grow,spany 4");
		add(tbar(up),"wrap");
		add(tbar(down),"skip,wrap");
		add(tbar(add),"skip,wrap");
		add(tbar(remove),"skip,pushy,ay 0%,wrap");
		add(editor,"spanx 2,push,grow");

		// Starts flashing for any blinking styles that were loaded from the component.
		updateFlashing();
		
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			// previous stops editRow from reloading the editor when selection events repeat for a
			// row that is already loaded.
			int previous = -1;
			public void valueChanged(ListSelectionEvent e) {
				if(!e.getValueIsAdjusting()) {
					int row = table.getSelectedRow();
					if(row != previous) {
						editor.editRow(row);
						previous = row;
					}
					// Up is allowed only below the first row and down only above the last; with no
					// selection (-1) both stay disabled.
					up.setEnabled(row > 0);
					down.setEnabled(row != -1 && row < model.getRowCount()-1);
					remove.setEnabled(row != -1);
				}
			}
		});
	}
	
	/**
	 * Shows only the action's icon; the button is not focusable, so clicking it does not take
	 * focus from the table.
	 */
	private JideButton tbar(Action action) {
		JideButton btn = new JideButton(action);
		btn.setText("");
		btn.setFocusable(false);
		return btn;
	}
	
	/**
	 * Queued with EventQueue.invokeLater so the row is selected after the model's change events
	 * have been handled.
	 */
	private class SelectLater implements Runnable {
		int row;
		SelectLater(int row) {
			this.row = row;
		}
		public void run() {
			table.getSelectionModel().setSelectionInterval(row,row);
		}
	}
	
	private Action up = new AbstractAction("up",IconUtil.getIcon("arrow_up_green")) {
		{
			// Enabled by the selection listener only for rows after the first, so moveUp always
			// has a row above to swap with.
			setEnabled(false);
		}
		public void actionPerformed(ActionEvent ev) {
			int row = table.getSelectedRow();
			model.moveUp(row);
			// Example: with row 2 selected, the style moves to index 1 and row 1 is selected
			// again.
			EventQueue.invokeLater(new SelectLater(row-1));
		}
	};
	private Action down = new AbstractAction("down",IconUtil.getIcon("arrow_down_green")) {
		{
			// Enabled only when the selected row is not the last one, so row+1 stays within the
			// list.
			setEnabled(false);
		}
		public void actionPerformed(ActionEvent ev) {
			int row = table.getSelectedRow();
			model.moveDown(row);
			EventQueue.invokeLater(new SelectLater(row+1));
		}
	};
	private Action add = new AbstractAction("add",IconUtil.getIcon("add2")) {
		public void actionPerformed(ActionEvent ev) {
			// A new row starts as a copy of the component's standard style.
			CellStyle style = new CellStyle(AbstractAlarmTable.STANDARD_STYLE);
			// The row is appended, so with three existing rows it gets index 3, which is then
			// selected.
			int row = model.add(new Style("true // Write an expression",style));
			EventQueue.invokeLater(new SelectLater(row));
		}
	};
	private Action remove = new AbstractAction("remove",IconUtil.getIcon("delete2")) {
		{
			setEnabled(false);
		}
		public void actionPerformed(ActionEvent ev) {
			int row = table.getSelectedRow();
			model.remove(row);
			// This lets the listener see -1: the editor drops its style and up, down and remove
			// are disabled.
			table.clearSelection();
		}
	};
	
	/**
	 * Collects the FlashCellStyle of each blinking row. The first call builds the flasher on the
	 * preview table using the component's flash interval; later calls replace its styles. Flashing
	 * is stopped first and restarted only when at least one blinking style remains, so switching
	 * off blink on the only blinking row leaves it stopped.
	 */
	private void updateFlashing() {
		if(flasher != null) flasher.stopFlashing();
		
		List<FlashCellStyle> flashingStyles = new ArrayList<FlashCellStyle>();
		for(Style style : model.styles) if(style.style instanceof FlashCellStyle) flashingStyles.add((FlashCellStyle)style.style);
		
		FlashCellStyle[] styles = flashingStyles.toArray(new FlashCellStyle[flashingStyles.size()]);
		if(flasher == null) {
			flasher = new TableFlashable(table,styles);
			flasher.setInterval(component.getFlashInterval());
		} else flasher.setFlashCellStyles(styles);
		if(styles.length > 0) flasher.startFlashing();
	}
	
	/**
	 * One row of the list: the expression text and its cell style. setStyleAt replaces the whole
	 * object when a row is edited.
	 */
	private class Style {
		String expression;
		CellStyle style;
		
		public Style(String expression, CellStyle style) {
			this.expression = expression;
			this.style = style;
		}
	}
	
	/**
	 * The list order is both the displayed row order and the order written to the dataset in
	 * tryCommit.
	 */
	private class Model extends AbstractTableModel implements StyleTableModel {
	    List<Style> styles = new ArrayList<Style>();
	    
	    public void setStyleAt(int row, Style style) {
	    	styles.set(row, style);
	    	fireTableRowsUpdated(row,row);
	    	// An edit can add or remove blinking, so the flasher's style set is rebuilt.
	    	updateFlashing();
	    }

	    /**
	     * Expects row >= 1: the style is removed and reinserted one place earlier.
	     */
	    public void moveUp(int row) {
	    	Style style = styles.remove(row);
	    	styles.add(row-1,style);
	    	fireTableDataChanged();
	    }
	    
	    /**
	     * After the removal, inserting at row+1 puts the style after its old successor, e.g.
	     * [A,B,C] with row 0 becomes [B,A,C].
	     */
	    public void moveDown(int row) {
	    	Style style = styles.remove(row);
	    	styles.add(row+1,style);
	    	fireTableDataChanged();
	    }
	    
	    public int add(Style style) {
	    	int row = styles.size();
	    	styles.add(style);
	    	fireTableRowsInserted(row, row);
	    	return row;
	    }
	    
	    public void remove(int row) {
	    	styles.remove(row);
	    	fireTableDataChanged();
	    }
	    
	    public int getRowCount() {
	        return styles.size();
	    }
	
	    public int getColumnCount() {
	        return 1;
	    }
	
	    public Object getValueAt(int row, int col) {
	    	// Only the cell text is shortened to at most 200 characters, with an ellipsis; the
	    	// full expression is kept in the model.
	    	return StringUtils.abbreviate(styles.get(row).expression,200);
	    }
	    
	    public Class<?> getColumnClass(int columnIndex) {
	    	return String.class;
	    }
	    
	    /**
	     * Sets the selection colours equal to the normal colours, and does the same for the flash
	     * frame, so a selected row still shows its real style; SelectionRectangleProvider marks
	     * the selection instead.
	     */
	    public CellStyle getCellStyleAt(int row, int col) {
	    	CellStyle style = styles.get(row).style;
	    	style.setSelectionForeground(style.getForeground());
	    	style.setSelectionBackground(style.getBackground());
	    	if(style instanceof FlashCellStyle) {
	    		CellStyle flash = ((FlashCellStyle)style).getFlashCellStyle();
	    		flash.setSelectionForeground(flash.getForeground());
	    		flash.setSelectionBackground(flash.getBackground());
	    	}
	    	return style;
	    }
	    
	    public String getColumnName(int column) {
	        return "Row Styles";
	    }
	    
		public boolean isCellStyleOn() {
			// Tells CellStyleTable to ask getCellStyleAt for every cell.
			return true;
		}
	}
	
	/**
	 * Colour and thickness come from the component, so the preview selection looks like the real
	 * table's; unselected rows get null and keep their model style.
	 */
	private class SelectionRectangleProvider implements TableStyleProvider {
		CellStyle style;
		Color color;
		int size;
		SelectionRectangleProvider() {
			color = component.getSelectionColor();
			size = component.getSelectionThickness();
			style = new CellStyle();
			style.setOverlayBorder(new LineBorder(color,size));
		}
		public CellStyle getCellStyleAt(JTable table, int row, int col) {
			if(table.isRowSelected(row)) return style; 
			else return null;
		}
	}
	
	/**
	 * Edits the selected row: editRow loads the row into the controls, and any change to a control
	 * calls updateModel to write the row back.
	 */
	private class RowStyleEditor extends JPanel {
		CodeEditor expression;
		JCheckBox blink;
		ColorEditor stdFore;
		ColorEditor stdBack;
		ColorEditor blinkFore;
		ColorEditor blinkBack;
		FontExComboBox stdFont;
		FontExComboBox blinkFont;
		// -1 while no row is being edited
		int row = -1;
		/**
		 * The Style loaded by editRow; null when no row is selected, which makes updateEnabled
		 * disable the style controls.
		 */
		Style style;
		
		public RowStyleEditor() {
			super(new MigLayout("fill,ins 0"));
			expression = CodeEditorFactory.newExpressionLanguageEditor(context.getExpressionFunctionFactory());
			blink = new JCheckBox(BundleUtil.i18n("fpmi.Customizers.AlarmStatusTable.Blink"));
			stdFore = new ColorEditor();
			stdBack = new ColorEditor();
			blinkFore = new ColorEditor();
			blinkBack = new ColorEditor();
			stdFont = new FontExComboBox();
			blinkFont = new FontExComboBox();
			
			JPanel expressionPanel = new JPanel(new MigLayout("ins 0,fill"));
			expressionPanel.add(createSeparator(new AntialiasLabel(BundleUtil.i18n("fpmi.Customizers.AlarmStatusTable.Expression"))),"growx,wrap");
			expressionPanel.add(expression,"push,grow");
			
			JPanel standardPanel = new JPanel(new MigLayout("ins 0,fill"));
			standardPanel.add(createSeparator(new AntialiasLabel(BundleUtil.i18n("fpmi.Customizers.AlarmStatusTable.Standard"))),"growx,wrap 9px");
			standardPanel.add(new HeaderLabel("Foreground"),"wrap 0");
			standardPanel.add(stdFore,"gapleft 1mm,pushx,growx,wrap");
			standardPanel.add(new HeaderLabel("Background"),"wrap 0");
			standardPanel.add(stdBack,"gapleft 1mm,pushx,growx,wrap");
			standardPanel.add(new HeaderLabel("Font"),"wrap 0");
			standardPanel.add(stdFont,"gapleft 1mm,pushx,growx");
			
			JPanel blinkPanel = new JPanel(new MigLayout("ins 0,fill"));
			blinkPanel.add(createSeparator(blink),"pad 0 -5 0 0,growx,wrap");
			blinkPanel.add(new HeaderLabel("Foreground"),"wrap 0");
			blinkPanel.add(blinkFore,"gapleft 1mm,pushx,growx,wrap");
			blinkPanel.add(new HeaderLabel("Background"),"wrap 0");
			blinkPanel.add(blinkBack,"gapleft 1mm,pushx,growx,wrap");
			blinkPanel.add(new HeaderLabel("Font"),"wrap 0");
			blinkPanel.add(blinkFont,"gapleft 1mm,pushx,growx");
			
			add(expressionPanel,"push,grow,ay 0%");
			add(standardPanel,"wmin 4cm,ay 0%");
			add(blinkPanel,"wmin 4cm,ay 0%");
			
			// style is still null here, so all style controls start disabled until a row is
			// selected.
			updateEnabled();
			
			expression.getDocument().addDocumentListener(new CatchAllListener() {
				protected void onChange() {
					updateModel();
				}
			});
			
			// Toggling blink enables or disables the blink controls and rebuilds the row as a
			// flashing or plain style.
			blink.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					updateEnabled();
					updateModel();
				}
			});
			
			final ChangeListener colorListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					updateModel();
				}
			};
			final ActionListener fontListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateModel();
				}
			};
			
			stdFore.addChangeListener(colorListener);
			stdBack.addChangeListener(colorListener);
			blinkFore.addChangeListener(colorListener);
			blinkBack.addChangeListener(colorListener);
			stdFont.addActionListener(fontListener);
			blinkFont.addActionListener(fontListener);
		}
		
		/**
		 * The blink controls need both a loaded row and the blink box ticked.
		 */
		void updateEnabled() {
			boolean en = style != null;
			stdFore.setEnabled(en);
			stdBack.setEnabled(en);
			stdFont.setEnabled(en);
			blink.setEnabled(en);
			blinkFore.setEnabled(en && blink.isSelected());
			blinkBack.setEnabled(en && blink.isSelected());
			blinkFont.setEnabled(en && blink.isSelected());			
		}
		
		/**
		 * Gives the label the same font and colour as editor field borders and places it at the
		 * leading end of an etched bar.
		 */
		private TitledSeparator createSeparator(JComponent comp) {
	        comp.setForeground(EditorBorder.FIELD_BORDER_FONT_COLOR);
	        comp.setFont(EditorBorder.FIELD_BORDER_FONT);
	
	        TitledSeparator title = new TitledSeparator();
	        title.setLabelComponent(comp);
	        title.setTextAlignment(SwingConstants.LEADING);
	        title.setBarAlignment(0);
	        title.setSeparatorBorder(new PartialEtchedBorder(2));
	        return title;
	    }
		
		/**
		 * Builds a new style every time instead of changing the old one. The standard style is
		 * merged in, then the colours and font from the controls are applied. The row >= 0 guard
		 * ignores the listener calls that editRow triggers while it is filling in the controls.
		 */
		private void updateModel() {
			if(row >= 0) {
				CellStyle style = blink.isSelected() ? new FlashCellStyle() : new CellStyle();
				CellStyle.mergeCellStyle(style,AbstractAlarmTable.STANDARD_STYLE);
				style.setForeground(stdFore.getSelectedColor());
				style.setBackground(stdBack.getSelectedColor());
				style.setFont(stdFont.getSelectedFont());
				if(blink.isSelected()) {
					// The blink frame starts as a copy of the style just built, so every property
					// the controls do not set matches the standard frame.
					CellStyle flash = new CellStyle(style);
					flash.setForeground(blinkFore.getSelectedColor());
					flash.setBackground(blinkBack.getSelectedColor());
					flash.setFont(blinkFont.getSelectedFont());
					((FlashCellStyle)style).setFlashCellStyle(flash);
				}
				
				model.setStyleAt(row,new Style(expression.getText(),style));
			}
		}
		
		/**
		 * row is -1 while the controls are being filled in, so the updateModel calls they trigger
		 * write nothing; it is set at the end. For example, selecting row 2 loads its values, then
		 * later edits go to index 2.
		 */
		public void editRow(int row) {
			this.row = -1;
			if(row != -1) {
				style = model.styles.get(row);
				expression.setText(style.expression);
				stdFore.setSelectedColor(style.style.getForeground());
				stdBack.setSelectedColor(style.style.getBackground());
				stdFont.setSelectedFont(style.style.getFont());
				
				// For a style that does not blink, the blink controls keep their earlier values
				// but are disabled by updateEnabled.
				blink.setSelected(style.style instanceof FlashCellStyle);
				if(blink.isSelected()) {
					FlashCellStyle flash = (FlashCellStyle)style.style;
					blinkFore.setSelectedColor(flash.getFlashCellStyle().getForeground());
					blinkBack.setSelectedColor(flash.getFlashCellStyle().getBackground());
					blinkFont.setSelectedFont(flash.getFlashCellStyle().getFont());
				}
				
			} else {
				style = null;
			}
			this.row = row;
			updateEnabled();
		}
	}

	public void setObjects(List beans) {
		// A null or multiple selection, or one that is not an alarm table, leaves the panel empty
		// and component null.
		if(beans == null || beans.size() != 1 || !(beans.get(0) instanceof AbstractAlarmTable)) return;
		setTable((AbstractAlarmTable)beans.get(0));
	}

	public boolean tryCommit() {
		shutdown();
		// Nothing was shown for editing, so there is nothing to write back.
		if(component == null) return true;
		// The column names and types are in the same order as the addRow arguments below.
		DatasetBuilder builder = DatasetBuilder.newBuilder()
			.colNames("condition","foreground","background","font","blink","blinkForeground","blinkBackground","blinkFont")
			.colTypes(String.class,Color.class,Color.class,Font.class,Boolean.class,Color.class,Color.class,Font.class);
		
		for(Style style : model.styles) {
			CellStyle normal = style.style;
			// Rows that do not blink get false and null blink colours and font.
			CellStyle blink = (normal instanceof FlashCellStyle ? ((FlashCellStyle)normal).getFlashCellStyle() : null);
			boolean isBlink = blink != null;
			Color blinkForeground = isBlink ? blink.getForeground() : null;
			Color blinkBackground = isBlink ? blink.getBackground() : null;
			Font blinkFont = isBlink ? blink.getFont() : null;
			builder.addRow(style.expression,normal.getForeground(),normal.getBackground(),normal.getFont(),isBlink,blinkForeground,blinkBackground,blinkFont);
		}
		
		// Replaces the component's row styles with one dataset row per style, in the current list
		// order.
		component.setRowStyles(builder.build());
		return true;
	}

	public void cancel() {
		// Only the preview is stopped; the component was never changed, so there is nothing to
		// undo.
		shutdown();
	}
	
	private void shutdown() {
		if(flasher != null) {
			flasher.stopFlashing();
			// Detaches the flasher from the preview table once its animation has been stopped.
			flasher.uninstall();
			flasher = null;
		}
	}

	@Override
	protected String getTitleKey() {
		return "fpmi.Customizers.AlarmStatusTable.Title";
	}
}
