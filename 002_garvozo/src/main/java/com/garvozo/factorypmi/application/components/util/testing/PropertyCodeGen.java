/*
 * Provides a Swing editor for a table of bean property definitions and turns them into Java source
 * text. Each table row is a Prop held in the shared PropTableModel, and the table edits it in
 * place. Save and Load round-trip the rows through a CSV file with ten fields. Generate prints
 * field declarations, then getters and setters, then addProp lines to standard output, all built
 * from the same rows. The column order (type, name, default, display, description, category, then
 * the four flags) must match across the model, the CSV writer and the CSV reader.
 */
package com.garvozo.factorypmi.application.components.util.testing;

import com.garvozo.ignition.client.script.ClientFileUtilities;
import com.garvozo.ignition.common.util.csv.CSVReader;
import com.garvozo.ignition.common.util.csv.CSVWriter;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class PropertyCodeGen extends JPanel {

	/**
	 * Single source of rows for the table, saving, loading and every generator, so edits in the
	 * table are what gets written and generated.
	 */
	PropTableModel model = new PropTableModel();
	JTable table = new JTable(model);

	/**
	 * One property definition; its fields follow table columns 0 to 9 in declaration order.
	 */
	private static class Prop {
		String type;
		String name;
		String defaultValue;
		String display;
		String description;
		String category;
		boolean preferred;
		boolean bindable;
		boolean expert;
		boolean hidden;
	}

	public PropertyCodeGen() {

		super(new MigLayout("fill"));
		// These are only suggestions: the combo is editable, so any typed text is accepted and
		// genBeanInfo quotes it if it lacks the CAT_ prefix.
		Object[] categories = {
				"CAT_COMMON",
				"CAT_APPEARANCE",
				"CAT_POSITION",
				"CAT_BEHAVIOR",
				"CAT_DATA",
				"CAT_LAYOUT"
		};
		JComboBox catBox = new JComboBox(categories);
		catBox.setEditable(true);
		// Column 5 is the category column, so only that column gets the combo editor.
		table.getColumnModel().getColumn(5).setCellEditor(new DefaultCellEditor(catBox));

		Action add = new AbstractAction("Add Prop") {
			public void actionPerformed(ActionEvent e) {
				// getSelectedRow returns -1 with no selection, which makes addRow append;
				// otherwise the new row goes just below the selected one.
				model.addRow(table.getSelectedRow());
			}
		};
		Action del = new AbstractAction("Delete") {
			public void actionPerformed(ActionEvent e) {
				int[] rows = table.getSelectedRows();
				// Deletes from the highest index down so earlier indices stay valid, e.g. with
				// rows 1 and 3 selected, removing 1 first would shift the old row 3 to index 2.
				for (int i = rows.length - 1; i >= 0; i--) {
					model.deleteRow(rows[i]);

				}
			}
		};
		Action save = new AbstractAction("Save") {
			public void actionPerformed(ActionEvent e) {
				save();
			}
		};
		Action load = new AbstractAction("Load") {
			public void actionPerformed(ActionEvent e) {
				load();
			}
		};
		Action gen = new AbstractAction("Generate") {
			public void actionPerformed(ActionEvent e) {
				generateCode();
			}
		};

		// The table takes all spare space and ends the layout row; the split cell puts all five
		// buttons side by side below it.
		add(new JScrollPane(table), "push,grow,wrap");
		add(new JButton(add), "split");
		add(new JButton(del));

		add(new JButton(save));
		add(new JButton(load));
		add(new JButton(gen));
	}

	private void save() {

		JFileChooser chooser = ClientFileUtilities.getChooser(JFileChooser.SAVE_DIALOG, "CSV", new String[] {"csv"});
		int ret = chooser.showSaveDialog(this);
		if (ret == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			Writer fileWriter = null;
			try {
				// Fields are written in the order load reads them back by index.
				fileWriter = new FileWriter(f);
				CSVWriter writer = new CSVWriter(fileWriter);
				for (Prop prop : model.rows) {
					String[] line = new String[] {
							prop.type,
							prop.name,
							prop.defaultValue,
							prop.display,
							prop.description,
							prop.category,
							Boolean.toString(prop.preferred),
							Boolean.toString(prop.bindable),
							Boolean.toString(prop.expert),
							Boolean.toString(prop.hidden)
					};
					writer.writeNext(line);
				}

				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closes the file even when writing fails partway.
				IOUtils.closeQuietly(fileWriter);
			}
		}
	}

	/**
	 * Reads each CSV line by position 0 to 9 into a new Prop; Boolean.valueOf yields true only for
	 * "true" in any case.
	 */
	private void load() {
		JFileChooser chooser = ClientFileUtilities.getChooser(JFileChooser.OPEN_DIALOG, "CSV", new String[] {"csv"});
		int ret = chooser.showOpenDialog(this);
		if (ret == JFileChooser.APPROVE_OPTION) {
			File f = chooser.getSelectedFile();
			FileReader fileReader = null;
			try {
				fileReader = new FileReader(f);
				CSVReader reader = new CSVReader(fileReader);
				String[] line = null;
				List<Prop> props = new ArrayList<Prop>();
				while ((line = reader.readNext()) != null) {
					Prop prop = new Prop();
					prop.type = line[0];
					prop.name = line[1];
					prop.defaultValue = line[2];
					prop.display = line[3];
					prop.description = line[4];
					prop.category = line[5];
					prop.preferred = Boolean.valueOf(line[6]);
					prop.bindable = Boolean.valueOf(line[7]);
					prop.expert = Boolean.valueOf(line[8]);
					prop.hidden = Boolean.valueOf(line[9]);
					props.add(prop);
				}
				// The model's list is replaced only after the whole file is read, so a read error
				// leaves the table as it was.
				model.setRows(props);
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				IOUtils.closeQuietly(fileReader);
			}
		}
	}

	/**
	 * Sections go into one buffer in a fixed order (fields, accessors, bean info) and are printed
	 * together.
	 */
	private void generateCode() {

		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		genDecls(out);
		genGettersSetters(out);
		genBeanInfo(out);
		System.out.println(sw.toString());
	}

	/**
	 * A non-blank description becomes a Javadoc line; e.g. type int, name count, default 5 gives
	 * "private int count = 5;", and a blank default drops the initializer.
	 */
	private void genDecls(PrintWriter out) {
		for (Prop prop : model.rows) {
			if (StringUtils.isNotBlank(prop.description)) {
				out.printf("/** %s */\n", prop.description);
			}
			if (StringUtils.isNotBlank(prop.defaultValue)) {
				out.printf("private %s %s = %s;\n", prop.type, prop.name, prop.defaultValue);
			} else {
				out.printf("private %s %s;\n", prop.type, prop.name);
			}

		}
		out.print("\n\n");
	}

	private void genGettersSetters(PrintWriter out) {

		for (Prop prop : model.rows) {
			// Rows with a blank type or name produce no accessors.
			if (!StringUtils.isBlank(prop.type) && !StringUtils.isBlank(prop.name)) {

				String upper = StringUtils.capitalize(prop.name);
				String get = "get";
				// The type is lowercased first, so both boolean and Boolean get an "is" getter,
				// e.g. name visible gives isVisible() and setVisible.
				if ("boolean".equals(StringUtils.lowerCase(prop.type))) get = "is";
				out.printf("public %s %s%s() {\n", prop.type, get, upper);
				out.printf("\treturn %s;\n", prop.name);
				out.printf("}\n\n");

				out.printf("public void set%s(%s %s){\n", upper, prop.type, prop.name);

				if (prop.bindable) {
					// The old value must be captured before assignment so the change event carries
					// both old and new values.
					out.printf("\t%s old = this.%s;\n", prop.type, prop.name);
				}
				out.printf("\tthis.%s = %s;\n", prop.name, prop.name);
				if (prop.bindable) {
					out.printf("\tfirePropertyChange(\"%s\", old , %s);\n", prop.name, prop.name);
				}

				out.printf("}\n\n");

			}
		}
	}

	/**
	 * Emits one addProp call per row; set flags are joined as a fifth argument, e.g. preferred and
	 * bindable give "PREFERRED_MASK | BOUND_MASK", and with no flags that argument is left out.
	 */
	private void genBeanInfo(PrintWriter out) {
		for (Prop prop : model.rows) {
			String cat = prop.category;
			// A category that starts with "CAT_" is emitted as a constant name; anything else
			// becomes a string literal. A row never given a category is emitted as null.
			if (cat != null && !cat.startsWith("CAT_")) {
				cat = String.format("\"%s\"", cat);
			}

			List<String> f = new ArrayList<String>();

			if (prop.preferred) {
				f.add("PREFERRED_MASK");
			}
			if (prop.bindable) {
				f.add("BOUND_MASK");
			}
			if (prop.expert) {
				f.add("EXPERT_MASK");
			}
			if (prop.hidden) {
				f.add("HIDDEN_MASK");
			}

			if (f.size() > 0) {
				String flags = StringUtils.join(f, " | ");
				out.printf("addProp(\"%s\", \"%s\", \"%s\", %s, %s);\n", prop.name,
				           prop.display, prop.description, cat, flags);
			} else {
				out.printf("addProp(\"%s\", \"%s\", \"%s\", %s);\n", prop.name,
				           prop.display, prop.description, cat);
			}
		}
	}


	/**
	 * Backs the JTable with the rows list; each edit writes straight into the Prop at that row.
	 */
	private class PropTableModel extends AbstractTableModel {

		List<Prop> rows = new ArrayList<Prop>();

		public void addRow(int index) {
			if (index == -1) {
				rows.add(new Prop());
			} else {
				rows.add(index + 1, new Prop());
			}
			// Signals a full data change so the table redraws every row after the insert.
			fireTableDataChanged();
		}

		public void deleteRow(int row) {
			rows.remove(row);
			fireTableDataChanged();
		}

		public void setRows(List<Prop> rows) {
			// Adopts the given list itself as the new rows.
			this.rows = rows;
			fireTableDataChanged();
		}

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return 10;
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Every column is editable, including the flag checkboxes.
			return true;
		}

		public Object getValueAt(int row, int col) {
			Prop prop = rows.get(row);
			switch (col) {
				case 0:
					return prop.type;
				case 1:
					return prop.name;
				case 2:
					return prop.defaultValue;
				case 3:
					return prop.display;
				case 4:
					return prop.description;
				case 5:
					return prop.category;
				case 6:
					return prop.preferred;
				case 7:
					return prop.bindable;
				case 8:
					return prop.expert;
				case 9:
					return prop.hidden;

				default:
					return null;
			}
		}

		/**
		 * The casts depend on getColumnClass: columns 0 to 5 arrive as String and 6 to 9 as
		 * Boolean. Text columns 0 to 4 are trimmed; the category is stored as typed.
		 */
		public void setValueAt(Object value, int row, int col) {

			Prop prop = rows.get(row);

			switch (col) {
				case 0:
					prop.type = ((String) value).trim();
					break;
				case 1:
					prop.name = ((String) value).trim();
					break;
				case 2:
					prop.defaultValue = ((String) value).trim();
					break;
				case 3:
					prop.display = ((String) value).trim();
					break;
				case 4:
					prop.description = ((String) value).trim();
					break;
				case 5:
					prop.category = (String) value;
					break;
				case 6:
					prop.preferred = (Boolean) value;
					break;
				case 7:
					prop.bindable = (Boolean) value;
					break;
				case 8:
					prop.expert = (Boolean) value;
					break;
				case 9:
					prop.hidden = (Boolean) value;
					break;

			}
		}

		public String getColumnName(int col) {
			switch (col) {
				case 0:
					return "Type";
				case 1:
					return "Name";
				case 2:
					return "Default";
				case 3:
					return "Display";
				case 4:
					return "Desc";
				case 5:
					return "Category";
				case 6:
					return "Preferred?";
				case 7:
					return "Bindable?";
				case 8:
					return "Expert?";
				case 9:
					return "Hidden?";
				default:
					return null;
			}
		}

		public Class<?> getColumnClass(int col) {

			// Boolean.class columns get JTable's checkbox renderer and editor; columns 0 to 5 are
			// plain text.
			return col <= 5 ?
					String.class :
					Boolean.class;
		}
	}

	public static void main(String[] args) {
		// Lets the editor run on its own in a window; closing the window exits the JVM.
		JFrame f = new JFrame("Property Code Generator");
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setContentPane(new PropertyCodeGen());
		f.setSize(800, 600);
		f.setVisible(true);
	}

}
