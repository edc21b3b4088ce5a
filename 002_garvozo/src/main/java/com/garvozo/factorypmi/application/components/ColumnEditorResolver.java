/*
 * Picks a Swing cell editor for a table column from its Java class and its ColumnAttributes, and
 * supplies two nested editors of its own. getEditorForColumn checks the attributes' translate map
 * first, then boolean handling, then String, number and Date classes, and returns null when none
 * fit. Text, number and date editors are built with the owning table's touchscreen mode and click
 * count, read at the moment each editor is made. The translate-map editor shows a combo box of
 * display strings but hands back the matching key coerced to the column class, and the boolean
 * editor coerces its check box state back to the column class.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.table.ColumnAttributes;
import com.garvozo.factorypmi.application.components.table.ColumnAttributes.StringPair;
import com.garvozo.factorypmi.application.components.table.FormattedCellEditor;
import com.garvozo.factorypmi.application.components.table.TextCellEditor;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.TouchscreenEnabledTable;
import com.garvozo.ignition.common.TypeUtilities;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

import org.apache.commons.lang3.StringUtils;

public class ColumnEditorResolver {

	/**
	 * Read by the text, number and date paths for touchscreen mode and click count, so it must be
	 * non-null before getEditorForColumn reaches them.
	 */
	private TouchscreenEnabledTable table;

	public ColumnEditorResolver(TouchscreenEnabledTable table) {
		this.table = table;
	}

	/**
	 * Returns the editor for the given java.lang.Class &amp; column attributes
	 * @param columnClass the java.lang.Class that the column contains
	 * @param attributes the column attributes
	 * @return The TableCellEditor matching the column attributes, or null if no
	 * suitable editor could be found.
	 */
	public TableCellEditor getEditorForColumn(Class<?> columnClass, ColumnAttributes attributes) {
		//If we have a translate map, we HAVE to handle it with a translate map editor.
		if(attributes.getTranslateMap() != null) {
			// A translate map wins over every type test, so an Integer column that is also treated
			// as boolean still gets the combo editor.
			return handleTranslateMap(attributes, columnClass);
		}
		// The boolean flag is tested before the String and number classes: an Integer column with
		// isTreatAsBoolean set gets a check box rather than a formatted editor.
		if((columnClass == Boolean.TYPE || columnClass == Boolean.class) || attributes.isTreatAsBoolean()) {
			return handleBoolean(attributes, columnClass);
		}else if(columnClass == String.class) {
			return handleString(attributes, columnClass);
		}else if(TypeUtilities.isNumber(columnClass) && !attributes.isTreatAsBoolean()) {
			return handleNumber(attributes, columnClass);
		}else if(Date.class.isAssignableFrom(columnClass)){
			return handleDate(attributes, columnClass);
		}
		// A column whose class falls outside these groups gets no editor, and the caller receives
		// null.
		return null;
	}

	/**
	 * Number and date columns share FormattedCellEditor; only the column class passed in tells
	 * them apart.
	 */
	private TableCellEditor handleNumber(ColumnAttributes attributes, Class<?> columnClass) {
		TableCellEditor editor;
		//Numbers are edited with the formatted editor.
		editor = new FormattedCellEditor(columnClass, attributes, table.getTouchscreenMode(), table.getClickCountToStart());
		return editor;
	}

	private TableCellEditor handleDate(ColumnAttributes attributes, Class<?> columnClass) {
		TableCellEditor editor;
		//Dates are edited with the formatted editor.
		editor = new FormattedCellEditor(columnClass, attributes, table.getTouchscreenMode(), table.getClickCountToStart());
		return editor;
	}

	private TableCellEditor handleBoolean(ColumnAttributes attributes, Class<?> columnClass) {
		TableCellEditor editor;
		editor = new BooleanCellEditor(columnClass, attributes);
		return editor;
	}

	private TableCellEditor handleTranslateMap(ColumnAttributes attributes, Class<?> columnClass) {
		TableCellEditor editor;
		editor = new TranslateMapCellEditor(columnClass, attributes);
		return editor;
	}

	private TableCellEditor handleString(ColumnAttributes attributes, Class<?> columnClass) {
		TableCellEditor editor;
		editor = new TextCellEditor(columnClass, attributes, table.getTouchscreenMode(), table.getClickCountToStart());
		return editor;
	}

	/**
	 * Edits a cell by picking from the translate map's display strings while storing keys; the
	 * model below remembers the chosen pair so getCellEditorValue can return its key.
	 */
	private static class TranslateMapCellEditor extends DefaultCellEditor {
		private final Class<?> valueType;
		private final JComboBox comboBox;

		public TranslateMapCellEditor(Class<?> type, ColumnAttributes attributes) {
			super(new JComboBox());
			// Editing starts only on a double click, whatever click count the table itself uses.
			setClickCountToStart(2);
			this.valueType = type;
			this.comboBox = (JComboBox)this.getComponent();
			this.comboBox.setEditable(false);
			// Any value other than the auto-align marker goes straight to both the renderer label
			// and the editor text field; under auto-align, columns that are neither numbers nor
			// dates keep the look-and-feel default.
			int hAlign = attributes.getHorizontalAlignment();
			//auto-align
			if(hAlign == -9) {
				if(TypeUtilities.isNumber(type)) {
					((JLabel) comboBox.getRenderer()).setHorizontalAlignment(SwingConstants.RIGHT);
					((JTextField)comboBox.getEditor().getEditorComponent()).setHorizontalAlignment(JTextField.RIGHT);
				}else if(Date.class.isAssignableFrom(type)) {
					((JLabel) comboBox.getRenderer()).setHorizontalAlignment(SwingConstants.LEFT);
					((JTextField)comboBox.getEditor().getEditorComponent()).setHorizontalAlignment(JTextField.LEFT);
				}
			}else {
				((JLabel) comboBox.getRenderer()).setHorizontalAlignment(hAlign);
				((JTextField)comboBox.getEditor().getEditorComponent()).setHorizontalAlignment(hAlign);
			}


			List<StringPair> translateMap = attributes.getTranslateMap();

			// The model is built last, after alignment, and replaces the empty default model the
			// combo box started with.
			comboBox.setModel(new TranslateMapComboBoxModel(translateMap));
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) {
			// The selection goes through TranslateMapComboBoxModel.setSelectedItem, which turns a
			// stored key into its display string; for example, a cell holding 2 with the entry
			// ("2", "Stopped") shows Stopped.
			JComboBox cb = (JComboBox)super.getTableCellEditorComponent(table, value, isSelected, row, column);
			cb.setSelectedItem(value);
			return cb;
		}

		@Override
		public Object getCellEditorValue() {
			// When the selection matched a map entry, its key is used rather than the shown text;
			// otherwise the raw selected item is used. With ("1","Running") and ("2","Stopped") on
			// an Integer column, picking Stopped yields the key "2", which is then coerced to the
			// column class.
			StringPair validPair = ((TranslateMapComboBoxModel)comboBox.getModel()).getSelectedPair();
			Object ret;
			if(validPair != null) {
				ret = validPair.getKey();
			}else {
				ret = comboBox.getSelectedItem();
			}
			Object value;
			try {
				value = TypeUtilities.coerce(ret, this.valueType);
			}catch(ClassCastException e) {
				// On a failed coercion the error is shown, and the raw selected item is coerced
				// instead.
				ErrorUtil.showError(e);
				value = TypeUtilities.coerce(comboBox.getSelectedItem(), this.valueType);
			}
			return value;
		}

		/**
		 * Holds the display strings as combo items in map order, while entries keeps the full
		 * pairs at the same indexes, so an index found by findKey or findValue addresses both.
		 */
		private class TranslateMapComboBoxModel extends DefaultComboBoxModel {
			private StringPair selectedPair;
			private final List<StringPair> entries;

			public TranslateMapComboBoxModel(List<StringPair> map) {
				this.entries = map;
				for(StringPair entry : this.entries) {
					addElement(entry.getValue());
				}
			}

			@Override
			public void setSelectedItem(Object anObject) {
				int idx = -1;
				// A key lookup is tried only when the object already has the column's class, so a
				// String picked from the list in an Integer column skips it and is matched by
				// display value; in a String column a key match wins over a value match.
				if(anObject != null && valueType.isAssignableFrom(anObject.getClass())){
					idx = findKey(TypeUtilities.toString(anObject));
				}
				if(idx == -1) {
					idx = findValue(TypeUtilities.toString(anObject));
				}
				// The combo always displays the entry's value, even when the match came through
				// its key.
				if(idx != -1){
					super.setSelectedItem(this.entries.get(idx).getValue());
					this.selectedPair = this.entries.get(idx);
				}else{
					// No match clears the remembered pair, so getCellEditorValue falls back to the
					// raw item; the item is kept only if it coerces to the column class.
					try{
						this.selectedPair = null;
						//Make sure it's even the right kind of object...
						TypeUtilities.coerce(anObject, TranslateMapCellEditor.this.valueType);
						super.setSelectedItem(anObject);
					} catch (final ClassCastException ex) {
						// The error dialog and the cancel are queued on the event thread, so they
						// run after this selection call has returned.
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								ErrorUtil.showError("Input \"" + anObject + "\" is not valid for this column.", ex);
								TranslateMapCellEditor.this.cancelCellEditing();
							}
						});
					}
				}
			}

			/**
			 * Both lookups scan in list order and return the first match or -1; with duplicate
			 * keys or values only the first entry can be chosen, and StringUtils.equals lets a
			 * null string match a null key or value.
			 */
			private int findKey(final String s) {
				for (int i = 0; i < this.entries.size(); i++) {
					if(StringUtils.equals(this.entries.get(i).getKey(), s)) {
						return i;
					}
				}
				return -1;
			}

			private int findValue(final String s) {
				for (int i = 0; i < this.entries.size(); i++) {
					if(StringUtils.equals(this.entries.get(i).getValue(), s)) {
						return i;
					}
				}
				return -1;
			}

			public StringPair getSelectedPair() {
				return selectedPair;
			}

		}
	}

	/**
	 * Edits a cell with a check box whose state is coerced back to the column class, so a number
	 * column treated as boolean receives a number rather than a Boolean.
	 */
	private static class BooleanCellEditor extends DefaultCellEditor {
		private final JCheckBox checkBox;
		private final Class<?> backingType;

		public BooleanCellEditor(Class<?> type, ColumnAttributes attributes) {
			super(new JCheckBox());
			this.backingType = type;
			this.checkBox = (JCheckBox)this.getComponent();
			// Under auto-align the box is centred; any other value is applied as given, and
			// vertical alignment always comes straight from the attributes.
			int hAlign = attributes.getHorizontalAlignment();
			//auto-align
			if(hAlign == -9) {
				checkBox.setHorizontalAlignment(SwingConstants.CENTER);
			}else {
				checkBox.setHorizontalAlignment(attributes.getHorizontalAlignment());
			}
			checkBox.setVerticalAlignment(attributes.getVerticalAlignment());
			// When the check box loses focus, commit the edit; cancel only if it can't be stopped.
			checkBox.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(final FocusEvent e) {
				}

				@Override
				public void focusLost(final FocusEvent e) {
					// Losing focus commits the edit; if stopCellEditing refuses, the edit is
					// cancelled so the cell does not stay in editing mode.
					if (!stopCellEditing()) {
						cancelCellEditing();
					}
				}
			});
		}

		/**
		 * Returning true lets the table select the cell when a click starts editing.
		 */
		@Override
		public boolean shouldSelectCell(EventObject anEvent) {
			return true;
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) {
			JCheckBox cb = (JCheckBox)super.getTableCellEditorComponent(table, value, isSelected, row, column);
			// The cell value is coerced to Boolean first, so a number or string stored in the
			// column can drive the check box.
			cb.setSelected((Boolean)TypeUtilities.coerce(value, Boolean.class));
			return cb;
		}

		@Override
		public Object getCellEditorValue() {
			// Coerced to backingType, the class given at construction, not to Boolean.
			return TypeUtilities.coerce(this.checkBox.isSelected(), backingType);
		}
	}

}
