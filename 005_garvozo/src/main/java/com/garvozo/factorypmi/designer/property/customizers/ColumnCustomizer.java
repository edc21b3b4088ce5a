/*
 * Lets the designer edit one attributes object per data column of a CustomizableTable in a grid
 * whose rows are the data columns and whose columns are the annotated read/write properties of the
 * attribute class, found by bean introspection. The constructor must introspect first, then copy
 * the attributes, then build the components, because the grid model and its column editors index
 * into attributeProps, attributeMetas and columnNames. Cells are read and written through the
 * property getters and setters by reflection. Alignment codes appear as names, list attributes are
 * edited in a modal dialog of key/value pairs, and ranges are edited as "low, high" text. Every
 * edit lands on serialized copies, and the table sees the copies only when commit is called.
 */
package com.garvozo.factorypmi.designer.property.customizers;

import com.garvozo.factorypmi.application.components.table.AttributeMeta;
import com.garvozo.factorypmi.application.components.table.ColumnAttributes.StringColorPair;
import com.garvozo.factorypmi.application.components.table.ColumnAttributes.StringPair;
import com.garvozo.factorypmi.application.components.table.CustomizableTable;
import com.garvozo.factorypmi.application.components.table.TableColumnAttributes;
import com.garvozo.ignition.client.util.DoubleDimension;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Edits the column attributes of a table: one row per column of the table's data, one column per
 * attribute that the attribute class marks with {@link AttributeMeta}, in the order it gives. The
 * edits go to copies; {@link #commit()} hands them to the table.
 */
public class ColumnCustomizer<A extends TableColumnAttributes> extends JPanel {

    /**
     * Parallel to ALIGN_CODES: the name at index i stands for the code at index i, and alignName
     * and alignCode both depend on the two arrays having the same length and order, so a new
     * alignment must go into both at the same position.
     */
    private static final String[] ALIGN_NAMES = {"Auto", "Left", "Center", "Right", "Top", "Bottom"};
    private static final int[] ALIGN_CODES = {TableColumnAttributes.ALIGN_AUTO, TableColumnAttributes.ALIGN_LEFT,
            TableColumnAttributes.ALIGN_CENTER, TableColumnAttributes.ALIGN_RIGHT, TableColumnAttributes.ALIGN_TOP,
            TableColumnAttributes.ALIGN_BOTTOM};

    /**
     * Parent of the list-editing dialog; when it is null, this panel is used as the parent
     * instead.
     */
    private final JDialog owner;
    private final CustomizableTable<A> table;
    private final Class<A> attributesClass;
    /** Working copies of every column's attributes, by column name. */
    private final Map<String, A> attributes = new LinkedHashMap<>();
    /**
     * Names of the data's columns in dataset order; a grid row index is an index into this list,
     * so it holds only data columns even when the attributes map has more keys.
     */
    private final List<String> columnNames = new ArrayList<>();
    /**
     * Parallel to attributeMetas: entry i is the property shown in grid column i + 1, and
     * attributeMetas.get(i) is the annotation on its getter.
     */
    private final List<PropertyDescriptor> attributeProps = new ArrayList<>();
    private final List<AttributeMeta> attributeMetas = new ArrayList<>();
    private final AttributesTableModel model = new AttributesTableModel();

    /**
     * Each init step needs the one before it: components read the properties, and the model reads
     * the copied attributes and column names.
     */
    public ColumnCustomizer(JDialog owner, CustomizableTable<A> table, Class<A> attributesClass) {
        super(new BorderLayout());
        this.owner = owner;
        this.table = table;
        this.attributesClass = attributesClass;
        initAttributeProps();
        initAttributes();
        initComponents();
    }

    /**
     * The attributes shown: the getters of the attribute class carrying AttributeMeta, by order.
     */
    private void initAttributeProps() {
        BeanInfo info;
        try {
            info = Introspector.getBeanInfo(attributesClass);
        } catch (IntrospectionException ex) {
            // An unreadable class makes the constructor fail with IllegalArgumentException, so no
            // customizer is built for it.
            throw new IllegalArgumentException("Cannot inspect " + attributesClass, ex);
        }
        List<PropertyDescriptor> props = new ArrayList<>();
        for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
            Method getter = pd.getReadMethod();
            // A property is shown only if it has both a getter and a setter and the annotation
            // sits on the getter; an annotation on a setter or field is not seen.
            if (getter != null && pd.getWriteMethod() != null && getter.getAnnotation(AttributeMeta.class) != null) {
                props.add(pd);
            }
        }
        // Ordered by the annotation's order() compared as doubles, so orders 2, 1 and 1.5 give 1,
        // 1.5, 2; List.sort is stable, so equal orders keep the introspector's order.
        props.sort(Comparator.comparingDouble(pd -> pd.getReadMethod().getAnnotation(AttributeMeta.class).order()));
        for (PropertyDescriptor pd : props) {
            attributeProps.add(pd);
            attributeMetas.add(pd.getReadMethod().getAnnotation(AttributeMeta.class));
        }
    }

    /**
     * Copies the table's attributes, and gives each data column without attributes a new set.
     * Attributes of columns not in the data are kept as they are.
     */
    private void initAttributes() {
        // Widths dragged in the designer are stored before the attributes are copied.
        table.updateWidths();
        Map<String, A> current = table.getColumnAttributes();
        if (current != null) {
            for (Map.Entry<String, A> e : current.entrySet()) {
                // Deep copy through Java serialization, so grid edits do not touch the table's own
                // objects before commit; a null value stays null here and is replaced below only
                // if the column is in the data.
                attributes.put(e.getKey(), e.getValue() == null ? null : SerializationUtils.clone(e.getValue()));
            }
        }
        Dataset data = table.getData();
        if (data != null) {
            for (int c = 0; c < data.getColumnCount(); c++) {
                String name = data.getColumnName(c);
                columnNames.add(name);
                // A null result covers both a missing key and a null value; either way a data
                // column ends up with a fresh default object, so getValueAt never invokes a getter
                // on null.
                if (attributes.get(name) == null) {
                    attributes.put(name, newAttributes());
                }
            }
        }
    }

    /**
     * Needs a no-argument constructor on the attribute class; any failure to use it becomes
     * IllegalArgumentException.
     */
    private A newAttributes() {
        try {
            return attributesClass.getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
            throw new IllegalArgumentException("Cannot create " + attributesClass, ex);
        }
    }

    private void initComponents() {
        JTable grid = new JTable(model);
        // With auto-resize off, columns keep the preferred widths set below and the grid scrolls
        // sideways.
        grid.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        grid.setRowHeight(22);
        // These apply to columns whose getColumnClass is Color, which the wrapper-type branch of
        // the model gives for Color properties.
        grid.setDefaultRenderer(Color.class, ColorEditor.createTableCellRenderer());
        grid.setDefaultEditor(Color.class, ColorEditor.createTableCellEditor());

        for (int i = 0; i < attributeProps.size(); i++) {
            // Grid column i + 1 because column 0 holds the data column name.
            TableColumn column = grid.getColumnModel().getColumn(i + 1);
            column.setPreferredWidth(110);
            AttributeMeta meta = attributeMetas.get(i);
            Class<?> type = attributeProps.get(i).getPropertyType();
            // The alignment flags are tested before the type, the same precedence used in
            // getColumnClass, getValueAt and setValueAt, so the four methods must be changed
            // together; the combo holds names that setValueAt maps back with alignCode.
            if (meta.horizAlign() || meta.vertAlign()) {
                column.setCellEditor(new DefaultCellEditor(new JComboBox<>(ALIGN_NAMES)));
            } else if (type == Locale.class) {
                // The combo's "(Default)" entry is a String, which setValueAt stores as a null
                // Locale.
                column.setCellEditor(new DefaultCellEditor(new JComboBox<>(localeChoices())));
            } else if (List.class.isAssignableFrom(type)) {
                // The editor opens a dialog and writes the list itself; the plain renderer shows
                // the "n entries" text that getValueAt returns.
                column.setCellEditor(new MapCellEditor(i));
                column.setCellRenderer(new DefaultTableCellRenderer());
            } else if (type == DoubleDimension.class) {
                // The model gives these cells as "width, height" text, which this editor checks
                // before parseRange reads it back.
                column.setCellEditor(new RangeCellEditor());
            }
        }
        grid.getColumnModel().getColumn(0).setPreferredWidth(130);

        JToolBar tbar = new JToolBar();
        tbar.setFloatable(false);
        tbar.add(new AbstractAction("Reset Column") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The selected row maps straight to columnNames because the grid has no sorter.
                int row = grid.getSelectedRow();
                if (row >= 0) {
                    if (grid.isEditing()) {
                        // Cancelling drops an edit in progress; otherwise stopping it later would
                        // write its value onto the fresh object.
                        grid.getCellEditor().cancelCellEditing();
                    }
                    // Only the working copy is replaced with defaults; the table keeps its own
                    // attributes until commit.
                    attributes.put(columnNames.get(row), newAttributes());
                    model.fireTableRowsUpdated(row, row);
                }
            }
        });

        add(tbar, BorderLayout.NORTH);
        add(new JScrollPane(grid), BorderLayout.CENTER);
        setPreferredSize(new Dimension(650, 300));
    }

    /**
     * "(Default)" stays first after sorting because '(' sorts before every letter and digit, for
     * example "(Default)" before "ar"; the locale with an empty toString is left out.
     */
    private static Object[] localeChoices() {
        List<Object> choices = new ArrayList<>();
        choices.add("(Default)");
        for (Locale l : Locale.getAvailableLocales()) {
            if (!l.toString().isEmpty()) {
                choices.add(l);
            }
        }
        choices.sort(Comparator.comparing(Object::toString));
        return choices.toArray();
    }

    /**
     * The working copy of a column's attributes.
     */
    public A getAttributes(String columnName) {
        // Returns the live working copy, or null for a name that is neither in the data nor in the
        // table's attributes; changes to it go out with commit.
        return attributes.get(columnName);
    }

    /**
     * Hands the edited attributes to the table.
     */
    public void commit() {
        // The map is new and unordered, but its values are the working-copy objects themselves,
        // and it includes columns that are not in the data.
        table.setColumnAttributes(new HashMap<>(attributes));
    }

    /**
     * A code not in ALIGN_CODES comes back as its decimal text, which alignCode would then reject.
     */
    private static String alignName(int code) {
        for (int i = 0; i < ALIGN_CODES.length; i++) {
            if (ALIGN_CODES[i] == code) {
                return ALIGN_NAMES[i];
            }
        }
        return Integer.toString(code);
    }

    /**
     * The match is exact and case-sensitive; any other text throws IllegalArgumentException.
     */
    private static int alignCode(String name) {
        for (int i = 0; i < ALIGN_NAMES.length; i++) {
            if (ALIGN_NAMES[i].equals(name)) {
                return ALIGN_CODES[i];
            }
        }
        throw new IllegalArgumentException("Unknown alignment: " + name);
    }

    /**
     * Column 0 holds the data column's name; column i + 1 the i-th attribute.
     */
    class AttributesTableModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return columnNames.size();
        }

        @Override
        public int getColumnCount() {
            return attributeProps.size() + 1;
        }

        @Override
        public String getColumnName(int column) {
            // Headers after the first use the property's display name from introspection.
            return column == 0 ? "Column" : attributeProps.get(column - 1).getDisplayName();
        }

        @Override
        public Class<?> getColumnClass(int column) {
            if (column == 0) {
                return String.class;
            }
            AttributeMeta meta = attributeMetas.get(column - 1);
            Class<?> type = attributeProps.get(column - 1).getPropertyType();
            // These kinds return Object so that JTable picks no type-specific editor and the
            // editors set per column in initComponents handle them; other types go through
            // TypeUtilities.getWrapperType, so a primitive property type is not handed to JTable
            // as is.
            if (meta.horizAlign() || meta.vertAlign() || List.class.isAssignableFrom(type) || type == Locale.class) {
                return Object.class;
            }
            return TypeUtilities.getWrapperType(type);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // The name column is read-only, which is also why setValueAt ignores column 0.
            return column > 0;
        }

        @Override
        public Object getValueAt(int row, int column) {
            if (column == 0) {
                return columnNames.get(row);
            }
            PropertyDescriptor pd = attributeProps.get(column - 1);
            AttributeMeta meta = attributeMetas.get(column - 1);
            Object value;
            try {
                // Reads through the getter on the row's working copy; a failure becomes
                // IllegalStateException.
                value = pd.getReadMethod().invoke(attributes.get(columnNames.get(row)));
            } catch (Exception ex) {
                throw new IllegalStateException("Cannot read " + pd.getName(), ex);
            }
            if (meta.horizAlign() || meta.vertAlign()) {
                // The getter's int result arrives boxed from invoke, hence the Integer cast.
                return alignName((Integer) value);
            }
            if (value instanceof List) {
                // A list is shown only by its size, for example three pairs give "3 entries".
                return ((List<?>) value).size() + " entries";
            }
            // A null locale shows the same text as the combo's first entry, so the combo can
            // preselect it.
            if (pd.getPropertyType() == Locale.class && value == null) {
                return "(Default)";
            }
            if (value instanceof DoubleDimension) {
                // For example width 0.0 and height 100.0 give "0.0, 100.0", the form parseRange
                // accepts.
                return ((DoubleDimension) value).getWidth() + ", " + ((DoubleDimension) value).getHeight();
            }
            return value;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            if (column == 0) {
                return;
            }
            PropertyDescriptor pd = attributeProps.get(column - 1);
            AttributeMeta meta = attributeMetas.get(column - 1);
            Object newValue = value;
            if (meta.horizAlign() || meta.vertAlign()) {
                newValue = alignCode((String) value);
            } else if (pd.getPropertyType() == Locale.class) {
                // "(Default)", or any other value that is not a Locale, is stored as null.
                newValue = value instanceof Locale ? value : null;
            } else if (List.class.isAssignableFrom(pd.getPropertyType())) {
                // Set by the map editor itself.
                return;
            } else if (pd.getPropertyType() == DoubleDimension.class) {
                // The text comes from RangeCellEditor, which has already refused text that
                // parseRange cannot read.
                newValue = parseRange((String) value);
            } else if (value != null) {
                // Other values are coerced to the wrapper of the property type; a null value is
                // passed to the setter unchanged.
                newValue = TypeUtilities.coerce(value, TypeUtilities.getWrapperType(pd.getPropertyType()));
            }
            try {
                // A setter failure is reported in an error dialog rather than thrown, and the
                // refresh below then shows the value the object actually holds.
                pd.getWriteMethod().invoke(attributes.get(columnNames.get(row)), newValue);
            } catch (Exception ex) {
                ErrorUtil.showError("Cannot set " + pd.getDisplayName() + " to " + value, ex);
            }
            fireTableCellUpdated(row, column);
        }
    }

    /**
     * Edits a key/value list attribute (image, translation, font or color maps) in a dialog.
     */
    class MapCellEditor extends AbstractCellEditor implements TableCellEditor {
        /**
         * Index into attributeProps, not a grid column index; the grid column is one higher.
         */
        private final int attributeIndex;
        private final JButton button = new JButton();

        MapCellEditor(int attributeIndex) {
            this.attributeIndex = attributeIndex;
            button.setHorizontalAlignment(SwingConstants.LEFT);
        }

        @Override
        public Component getTableCellEditorComponent(JTable t, Object value, boolean isSelected, int row, int column) {
            button.setText(String.valueOf(value));
            // The dialog opens once the button is in place, so it edits the row just clicked.
            javax.swing.SwingUtilities.invokeLater(() -> editList(row));
            return button;
        }

        @Override
        public Object getCellEditorValue() {
            // Always null; setValueAt returns early for list columns, so this value is never
            // written.
            return null;
        }

        /**
         * Copies the row's list into a pairs model, shows it in a modal OK/Cancel dialog, and
         * writes a newly built list through the setter only on OK; Cancel leaves the attribute
         * unchanged.
         */
        @SuppressWarnings("unchecked")
        private void editList(int row) {
            PropertyDescriptor pd = attributeProps.get(attributeIndex);
            A attrs = attributes.get(columnNames.get(row));
            // The generic type of the getter decides whether values are colors or strings.
            boolean colors = isColorPairList(pd);
            try {
                List<Object> list = (List<Object>) pd.getReadMethod().invoke(attrs);
                PairsTableModel pairs = new PairsTableModel(list, colors);
                JTable pairsTable = new JTable(pairs);
                pairsTable.setDefaultRenderer(Color.class, ColorEditor.createTableCellRenderer());
                pairsTable.setDefaultEditor(Color.class, ColorEditor.createTableCellEditor());
                JPanel panel = new JPanel(new BorderLayout());
                JToolBar tbar = new JToolBar();
                tbar.setFloatable(false);
                tbar.add(new AbstractAction("Add") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        pairs.addRow();
                    }
                });
                tbar.add(new AbstractAction("Remove") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        int r = pairsTable.getSelectedRow();
                        if (r >= 0) {
                            if (pairsTable.isEditing()) {
                                pairsTable.getCellEditor().cancelCellEditing();
                            }
                            pairs.removeRow(r);
                        }
                    }
                });
                panel.add(tbar, BorderLayout.NORTH);
                panel.add(new JScrollPane(pairsTable), BorderLayout.CENTER);
                panel.setPreferredSize(new Dimension(350, 250));
                int option = JOptionPane.showConfirmDialog(owner != null ? owner : ColumnCustomizer.this, panel,
                        pd.getDisplayName() + ": " + columnNames.get(row), JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.PLAIN_MESSAGE);
                // A value still being typed is saved into the pairs before they are read, so it is
                // not lost on OK.
                if (pairsTable.isEditing()) {
                    pairsTable.getCellEditor().stopCellEditing();
                }
                if (option == JOptionPane.OK_OPTION) {
                    pd.getWriteMethod().invoke(attrs, pairs.toList());
                }
            } catch (Exception ex) {
                // Reflection and cast failures are shown to the user rather than thrown out of the
                // event queue.
                ErrorUtil.showError(ex);
            }
            // Runs after OK, Cancel or an error alike, ending the grid's edit and refreshing the
            // row's "n entries" text.
            stopCellEditing();
            model.fireTableRowsUpdated(row, row);
        }
    }

    /**
     * A range as its low and high, "0.0, 100.0".
     */
    static DoubleDimension parseRange(String text) {
        // Needs exactly two comma-separated numbers, each trimmed and read by BigDecimal: "0,
        // 100.5" gives 0.0 and 100.5, while "1,2,3" throws; "5," also throws, because split drops
        // the trailing empty part and leaves one part.
        String[] parts = text.split(",");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Expected low, high: '" + text + "'");
        }
        return new DoubleDimension(new BigDecimal(parts[0].trim()).doubleValue(),
                new BigDecimal(parts[1].trim()).doubleValue());
    }

    /**
     * Edits a range attribute (the progress range) as its low and high; text that is not two
     * numbers is refused, and the cell stays in editing with a red border.
     */
    static class RangeCellEditor extends DefaultCellEditor {
        RangeCellEditor() {
            super(new JTextField());
        }

        @Override
        public Component getTableCellEditorComponent(JTable t, Object value, boolean isSelected, int row, int column) {
            ((JComponent) getComponent()).setBorder(new LineBorder(Color.black));
            return super.getTableCellEditorComponent(t, value, isSelected, row, column);
        }

        @Override
        public boolean stopCellEditing() {
            try {
                // BigDecimal's NumberFormatException is an IllegalArgumentException, so
                // non-numeric text is caught here as well as a wrong count of parts.
                parseRange((String) getCellEditorValue());
            } catch (IllegalArgumentException ex) {
                ((JComponent) getComponent()).setBorder(new LineBorder(Color.red));
                // Returning false keeps the cell in editing, so the bad text is never passed to
                // setValueAt.
                return false;
            }
            return super.stopCellEditing();
        }
    }

    /**
     * True only when the getter's declared type is parameterized and its first type argument is
     * exactly StringColorPair; a raw List or any other element type selects plain string pairs.
     */
    private static boolean isColorPairList(PropertyDescriptor pd) {
        Type t = pd.getReadMethod().getGenericReturnType();
        return t instanceof ParameterizedType
                && ((ParameterizedType) t).getActualTypeArguments()[0] == StringColorPair.class;
    }

    /**
     * Key and value columns of a StringPair or StringColorPair list.
     */
    static class PairsTableModel extends AbstractTableModel {
        /**
         * Each row is a two-element array, key then value, edited in place by setValueAt.
         */
        private final List<Object[]> rows = new ArrayList<>();
        private final boolean colors;

        PairsTableModel(List<?> list, boolean colors) {
            this.colors = colors;
            if (list != null) {
                for (Object o : list) {
                    // Elements that are neither pair type are left out, so they are not in the
                    // list written back on OK.
                    if (o instanceof StringColorPair) {
                        rows.add(new Object[]{((StringColorPair) o).getKey(), ((StringColorPair) o).getValue()});
                    } else if (o instanceof StringPair) {
                        rows.add(new Object[]{((StringPair) o).getKey(), ((StringPair) o).getValue()});
                    }
                }
            }
        }

        void addRow() {
            // A new pair starts with an empty key and either white or an empty string, matching
            // the value column's class.
            rows.add(new Object[]{"", colors ? Color.WHITE : ""});
            fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
        }

        void removeRow(int row) {
            rows.remove(row);
            fireTableRowsDeleted(row, row);
        }

        List<Object> toList() {
            List<Object> list = new ArrayList<>();
            for (Object[] r : rows) {
                // The casts rely on the value column holding Color in color mode and String
                // otherwise, as getColumnClass sets.
                list.add(colors ? new StringColorPair((String) r[0], (Color) r[1])
                        : new StringPair((String) r[0], (String) r[1]));
            }
            return list;
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            // Column 0 is the key, shown as "Value"; column 1 is either the color or the text it
            // maps to.
            return column == 0 ? "Value" : (colors ? "Color" : "Mapped To");
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return column == 1 && colors ? Color.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return true;
        }

        @Override
        public Object getValueAt(int row, int column) {
            return rows.get(row)[column];
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            rows.get(row)[column] = value;
            fireTableCellUpdated(row, column);
        }
    }
}
