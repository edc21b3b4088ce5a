/*
 * Builds a style editor from the first selected StyleProvider: its non-hidden properties of
 * styleable types become both the driving-property choices and the styled-property check boxes.
 * Each change to those choices rebuilds the grid's column list through updateColumns. load turns
 * an existing styles dataset into row maps keyed by property name, and buildStyles turns the rows
 * back into a dataset, which tryCommit sets on every selected provider. Because rows are maps, the
 * value of a column hidden by unchecking its box stays in the row and shows again when the box is
 * checked.
 */
package com.garvozo.factorypmi.designer.property.customizers;

import com.garvozo.factorypmi.application.binding.StyleListener;
import com.garvozo.factorypmi.application.binding.util.BindUtilities;
import com.garvozo.factorypmi.designer.property.MultiBeanInfo;
import com.garvozo.factorypmi.designer.property.editors.ConfiguratorEditorSupport;
import com.garvozo.factorypmi.designer.property.editors.bb.BorderChooser;
import com.garvozo.factorypmi.designer.property.editors.bb.SwingBorderEditor;
import com.garvozo.factorypmi.designer.property.editors.bb.SwingEditorSupport;
import com.garvozo.factorypmi.designer.property.editors.bb.SwingFontEditor;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.DatasetBuilder;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.table.ArbitraryEditorTableCellRenderer;
import com.garvozo.vision.api.client.binding.StyleProvider;
import com.garvozo.vision.api.designer.beans.AbstractPanelCustomizer;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;
import com.garvozo.vision.api.designer.beans.VisionCustomizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.beans.FeatureDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

/**
 * Edits the styles of components: which property drives them, which properties the styles set,
 * and one row per driving value giving those properties' values. With animation on, several rows
 * may share a driving value; they are shown in turn, each for its duration. On commit the styles
 * dataset is written to every selected component: the driving property's column first, then one
 * column per styled property, then the animationIndex and animationDuration columns when animated.
 */
public class StyleCustomizer extends AbstractPanelCustomizer implements VisionCustomizer {

    public static final CustomizerDescriptor VALUE_DESCRIPTOR = new CustomizerDescriptor(
            StyleCustomizer.class,
            "Style Customizer",
            "style-customizer-command",
            null,
            "Configures the styles of the selected components.",
            null);

    /**
     * Duration in milliseconds, as the column title says, used for the first new row, for loaded
     * rows without a duration column and for rows whose duration is empty.
     */
    private static final int DEFAULT_DURATION = 1000;

    /** The types a style can set. */
    private static final List<Class<?>> STYLEABLE_TYPES = Arrays.asList(Color.class, Font.class, Border.class,
            String.class, Boolean.class, Integer.class, Double.class, Float.class);

    /**
     * Rebuilt on each setObjects call; every provider in it receives the same dataset on commit.
     */
    List<StyleProvider> providers = new ArrayList<>();
    /** Every property of the first component that can drive or be styled, by name. */
    final Map<String, FeatureDescriptor> properties = new LinkedHashMap<>();

    /**
     * Items are the property descriptors themselves; DescriptorRenderer shows their display names.
     */
    JComboBox<FeatureDescriptor> drivingCombo;
    /**
     * Keyed by property name, in the same order as properties, which is also the order styled
     * columns take in the grid.
     */
    final Map<String, JCheckBox> styledChecks = new LinkedHashMap<>();
    JCheckBox animatedCheck;
    JTable table;
    StylesTableModel model;
    /** Border columns that the loaded styles hold as text; they are written back as text. */
    final List<String> textBorders = new ArrayList<>();

    @Override
    protected String getTitleKey() {
        return "fpmi.Customizers.Style.Title";
    }

    @Override
    public void setObjects(List beans) {
        // Beans that are not StyleProviders are ignored; when none remain, only a message label is
        // shown.
        providers = new ArrayList<>();
        for (Object bean : beans) {
            if (bean instanceof StyleProvider) {
                providers.add((StyleProvider) bean);
            }
        }
        removeAll();
        if (providers.isEmpty()) {
            add(CommonUI.createLabel("The selected components do not support styles."));
            return;
        }
        // Only the first provider's properties and styles fill the editor; the others simply
        // receive what is committed.
        initComponents(providers.get(0));
        load(providers.get(0).getStyles());
    }

    private void initComponents(Object bean) {
        properties.clear();
        for (FeatureDescriptor fd : new MultiBeanInfo(bean).getFeatureDescriptors()) {
            // The wrapper type lets a primitive property such as int match Integer in
            // STYLEABLE_TYPES.
            Class<?> type = TypeUtilities.getWrapperType(BindUtilities.getPropertyType(fd));
            if (!fd.isHidden() && type != null && STYLEABLE_TYPES.contains(type)) {
                properties.put(fd.getName(), fd);
            }
        }

        model = new StylesTableModel();
        table = new JTable(model);
        table.setRowHeight(22);
        table.setDefaultRenderer(Color.class, ColorEditor.createTableCellRenderer());
        table.setDefaultEditor(Color.class, ColorEditor.createTableCellEditor());
        // The renderer and the editor each get their own editor instance.
        table.setDefaultRenderer(Border.class, new ArbitraryEditorTableCellRenderer(new BorderValueEditor(new SwingBorderEditor())));
        table.setDefaultEditor(Border.class, new BorderValueEditor(new SwingBorderEditor()));
        table.setDefaultRenderer(Font.class, new ArbitraryEditorTableCellRenderer(new ValueEditor(new SwingFontEditor())));
        table.setDefaultEditor(Font.class, new ValueEditor(new SwingFontEditor()));

        // load's setSelectedItem fires this listener too; load calls updateColumns again itself,
        // so either order leaves the same columns.
        drivingCombo = new JComboBox<>(new Vector<>(properties.values()));
        drivingCombo.setRenderer(new DescriptorRenderer());
        drivingCombo.addActionListener(e -> updateColumns());

        JPanel styledPanel = new JPanel(new GridLayout(0, 3));
        for (FeatureDescriptor fd : properties.values()) {
            JCheckBox check = new JCheckBox(fd.getDisplayName());
            check.addActionListener(e -> updateColumns());
            styledChecks.put(fd.getName(), check);
            styledPanel.add(check);
        }
        animatedCheck = new JCheckBox("Animated");
        animatedCheck.addActionListener(e -> updateColumns());

        JPanel drivingPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        drivingPanel.add(new JLabel("Driving Property:"));
        drivingPanel.add(drivingCombo);
        drivingPanel.add(animatedCheck);

        JPanel top = new JPanel(new BorderLayout());
        top.add(drivingPanel, BorderLayout.NORTH);
        JScrollPane styledScroll = new JScrollPane(styledPanel);
        styledScroll.setBorder(BorderFactory.createTitledBorder("Styled Properties"));
        styledScroll.setPreferredSize(new Dimension(500, 120));
        top.add(styledScroll, BorderLayout.CENTER);

        JToolBar tbar = new JToolBar(JToolBar.VERTICAL);
        tbar.setFloatable(false);
        tbar.add(new AbstractAction("", IconUtil.getIcon("add2")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A pending edit is written to its row before the rows change.
                stopEditing();
                model.addRow();
            }
        });
        tbar.add(new AbstractAction("", IconUtil.getIcon("delete2")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                stopEditing();
                // The selected row maps straight to model.rows because the grid has no sorter.
                int row = table.getSelectedRow();
                if (row >= 0) {
                    model.removeRow(row);
                }
            }
        });

        JPanel center = new JPanel(new BorderLayout());
        center.setBorder(BorderFactory.createTitledBorder("Styles"));
        center.add(new JScrollPane(table), BorderLayout.CENTER);
        center.add(tbar, BorderLayout.EAST);

        setLayout(new BorderLayout());
        add(top, BorderLayout.NORTH);
        add(center, BorderLayout.CENTER);
        setPreferredSize(new Dimension(600, 450));
    }

    /**
     * Fills the editor from a styles dataset. Columns naming no known property are dropped.
     */
    void load(Dataset styles) {
        FeatureDescriptor driving = null;
        List<String> styled = new ArrayList<>();
        boolean animated = false;
        textBorders.clear();
        // Column 0 is read as the driving property and every later column as either a styled
        // property or an animation column.
        if (styles != null && styles.getColumnCount() > 0) {
            // An unknown driving name leaves driving null, so the combo falls back to its first
            // item and no rows are loaded.
            driving = properties.get(styles.getColumnName(0));
            for (int c = 1; c < styles.getColumnCount(); c++) {
                String name = styles.getColumnName(c);
                // Either animation column turns animation on; neither is treated as a styled
                // property.
                if (StyleListener.ANIMATION_INDEX.equals(name) || StyleListener.ANIMATION_DURATION.equals(name)) {
                    animated = true;
                } else if (properties.containsKey(name)) {
                    styled.add(name);
                    // Depends on model already existing, which initComponents ensures; a Border
                    // column stored as text is remembered so buildStyles writes it back as text.
                    if (model.getTypeOf(name) == Border.class && styles.getColumnType(c) == String.class) {
                        textBorders.add(name);
                    }
                }
            }
        }

        // Boxes not named in the dataset are cleared, so nothing from an earlier load stays
        // checked.
        for (Map.Entry<String, JCheckBox> e : styledChecks.entrySet()) {
            e.getValue().setSelected(styled.contains(e.getKey()));
        }
        animatedCheck.setSelected(animated);
        if (driving != null) {
            drivingCombo.setSelectedItem(driving);
        } else if (drivingCombo.getItemCount() > 0) {
            drivingCombo.setSelectedIndex(0);
        }
        // The columns are set before the rows are filled, so the rebuilt grid reads the new rows.
        updateColumns();

        model.rows.clear();
        if (driving != null) {
            int durationCol = styles.getColumnNames().contains(StyleListener.ANIMATION_DURATION)
                    ? styles.getColumnIndex(StyleListener.ANIMATION_DURATION) : -1;
            for (int r = 0; r < styles.getRowCount(); r++) {
                Map<String, Object> row = new LinkedHashMap<>();
                // The driving value is copied without coercion.
                row.put(driving.getName(), styles.getValueAt(r, 0));
                for (String name : styled) {
                    // Styled values are coerced to the property's wrapper type, for example a text
                    // border column to Border.
                    row.put(name, TypeUtilities.coerce(styles.getValueAt(r, styles.getColumnIndex(name)), model.getTypeOf(name)));
                }
                // Every row gets a duration even when not animated, so turning animation on shows
                // values at once; without a duration column each row gets 1000.
                row.put(StyleListener.ANIMATION_DURATION,
                        durationCol >= 0 ? styles.getValueAt(r, durationCol) : DEFAULT_DURATION);
                model.rows.add(row);
            }
        }
        model.fireTableDataChanged();
    }

    /**
     * The columns are the driving property, then the checked styled properties in check-box order,
     * then the duration when animated; the animation index is never a column because buildStyles
     * computes it.
     */
    private void updateColumns() {
        List<String> cols = new ArrayList<>();
        FeatureDescriptor driving = (FeatureDescriptor) drivingCombo.getSelectedItem();
        if (driving != null) {
            cols.add(driving.getName());
            JCheckBox drivingCheck = styledChecks.get(driving.getName());
            for (Map.Entry<String, JCheckBox> e : styledChecks.entrySet()) {
                // The driving property cannot also be one that the styles set.
                e.getValue().setEnabled(e.getValue() != drivingCheck);
                if (e.getValue() != drivingCheck && e.getValue().isSelected()) {
                    cols.add(e.getKey());
                }
            }
        }
        if (animatedCheck.isSelected()) {
            cols.add(StyleListener.ANIMATION_DURATION);
        }
        // The pending edit is written to its old column before the structure changes.
        stopEditing();
        model.setColumns(cols);
    }

    private void stopEditing() {
        // If the editor refuses its current value, the edit is cancelled and that value discarded.
        if (table != null && table.isEditing() && !table.getCellEditor().stopCellEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
    }

    /**
     * The styles dataset the editor describes, or null when no styled property is chosen. Rows
     * without a driving value are left out; with animation, each row's animation index is its
     * position among the rows of its driving value.
     */
    Dataset buildStyles() {
        List<String> cols = model.columns;
        boolean animated = animatedCheck.isSelected();
        // Columns other than the driving one and the duration: for example the driving column, one
        // styled column and the duration with animation on give 3 - 1 - 1 = 1, while the driving
        // column alone gives 0 and so null.
        int styledCount = cols.size() - 1 - (animated ? 1 : 0);
        if (cols.isEmpty() || styledCount < 1) {
            return null;
        }
        List<String> names = new ArrayList<>();
        List<Class<?>> types = new ArrayList<>();
        // Duration is skipped here and added again below so the animation columns come last, index
        // before duration; text borders are typed as String.
        for (String col : cols) {
            if (!StyleListener.ANIMATION_DURATION.equals(col)) {
                names.add(col);
                types.add(textBorders.contains(col) ? String.class : model.getTypeOf(col));
            }
        }
        if (animated) {
            names.add(StyleListener.ANIMATION_INDEX);
            types.add(Integer.class);
            names.add(StyleListener.ANIMATION_DURATION);
            types.add(Integer.class);
        }

        DatasetBuilder builder = DatasetBuilder.newBuilder().colNames(names).colTypes(types);
        // Counts rows seen per driving value; for example rows with driving values 0, 0, 1, 0 get
        // animation indices 0, 1, 0, 2.
        Map<Object, Integer> stopCounts = new LinkedHashMap<>();
        for (Map<String, Object> row : model.rows) {
            Object key = row.get(names.get(0));
            // A row with no driving value is skipped and does not advance any counter.
            if (key == null) {
                continue;
            }
            List<Object> values = new ArrayList<>();
            for (String name : names) {
                if (StyleListener.ANIMATION_INDEX.equals(name)) {
                    int index = stopCounts.getOrDefault(key, 0);
                    stopCounts.put(key, index + 1);
                    values.add(index);
                } else if (StyleListener.ANIMATION_DURATION.equals(name)) {
                    Object d = row.get(name);
                    // An empty duration falls back to the default; any other value is converted
                    // with TypeUtilities.toInteger.
                    values.add(d == null ? DEFAULT_DURATION : TypeUtilities.toInteger(d));
                } else if (textBorders.contains(name)) {
                    // Border values in text columns are written with
                    // BorderChooser.getBorderString, matching the column's String type.
                    values.add(BorderChooser.getBorderString((Border) row.get(name)));
                } else {
                    values.add(row.get(name));
                }
            }
            builder.addRow(values.toArray());
        }
        return builder.build();
    }

    @Override
    public boolean tryCommit() {
        // The active cell's value has to reach its row before the dataset is built.
        stopEditing();
        Dataset styles;
        try {
            styles = buildStyles();
        } catch (RuntimeException ex) {
            ErrorUtil.showError("Unable to build the styles.", ex);
            return false;
        }
        // Null, when no styled property is chosen, is passed to each provider as well.
        for (StyleProvider provider : providers) {
            provider.setStyles(styles);
        }
        return true;
    }

    /**
     * Nothing here changes a provider before tryCommit, so there is nothing to undo.
     */
    @Override
    public void cancel() {
    }

    /**
     * Rows of the styles table, each a map from column (property) name to value.
     */
    class StylesTableModel extends AbstractTableModel {
        /**
         * A row may hold values for properties not in the current columns; only the current
         * columns are shown or built.
         */
        final List<Map<String, Object>> rows = new ArrayList<>();
        List<String> columns = new ArrayList<>();

        void setColumns(List<String> cols) {
            this.columns = cols;
            // The structure event makes JTable rebuild its columns and pick renderers and editors
            // from the new getColumnClass results.
            fireTableStructureChanged();
        }

        /**
         * The duration is Integer, a name not in properties gives Object, and any other name gives
         * its property's wrapper type.
         */
        Class<?> getTypeOf(String col) {
            if (StyleListener.ANIMATION_DURATION.equals(col)) {
                return Integer.class;
            }
            FeatureDescriptor fd = properties.get(col);
            return fd == null ? Object.class : TypeUtilities.getWrapperType(BindUtilities.getPropertyType(fd));
        }

        /**
         * A new row copies the values of the last row, so a row only needs what differs.
         */
        void addRow() {
            Map<String, Object> row = rows.isEmpty() ? new LinkedHashMap<>() : new LinkedHashMap<>(rows.get(rows.size() - 1));
            // Only the first row gets the default duration and initial values; a copy holds only
            // the keys of the row before it, so a column added later stays null in copies until
            // set.
            if (rows.isEmpty()) {
                row.put(StyleListener.ANIMATION_DURATION, DEFAULT_DURATION);
                for (String col : columns) {
                    if (!row.containsKey(col)) {
                        row.put(col, TypeUtilities.getInitValueForClass(getTypeOf(col)));
                    }
                }
            }
            rows.add(row);
            fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
        }

        void removeRow(int row) {
            rows.remove(row);
            fireTableRowsDeleted(row, row);
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return columns.size();
        }

        @Override
        public String getColumnName(int column) {
            String col = columns.get(column);
            if (StyleListener.ANIMATION_DURATION.equals(col)) {
                return "Duration (ms)";
            }
            FeatureDescriptor fd = properties.get(col);
            // Column 0 is the driving property, since updateColumns puts it first, unless it is
            // the duration.
            return column == 0 ? "Value (" + fd.getDisplayName() + ")" : fd.getDisplayName();
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return getTypeOf(columns.get(column));
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return true;
        }

        @Override
        public Object getValueAt(int row, int column) {
            return rows.get(row).get(columns.get(column));
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            String col = columns.get(column);
            // Values are coerced to the column's type before storing; null is stored as null.
            rows.get(row).put(col, value == null ? null : TypeUtilities.coerce(value, getTypeOf(col)));
            fireTableCellUpdated(row, column);
        }
    }

    private static class DescriptorRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                      boolean cellHasFocus) {
            // Shows a descriptor's display name instead of its toString.
            Object text = value instanceof FeatureDescriptor ? ((FeatureDescriptor) value).getDisplayName() : value;
            return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
        }
    }

    /**
     * Table cell editor using a property table editor. Its binding button is removed; a value set
     * in the editor ends the edit.
     */
    public static class ValueEditor extends AbstractCellEditor implements TableCellEditor {
        /**
         * One editor serves every cell of its column type; its component is handed to JTable on
         * each edit.
         */
        protected final SwingEditorSupport editor;

        public ValueEditor(SwingEditorSupport editor) {
            this.editor = editor;
            if (editor instanceof ConfiguratorEditorSupport) {
                ((ConfiguratorEditorSupport) editor).setBindableEnabled(false);
            }
            // Any property change ends the edit, except the one fired by setValue while the editor
            // is being set up.
            editor.addPropertyChangeListener(evt -> {
                if (!settingUp) {
                    stopCellEditing();
                }
            });
        }

        /**
         * True only while getTableCellEditorComponent loads the cell's value, so loading it does
         * not end the edit at once.
         */
        private boolean settingUp;

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
                                                     int column) {
            settingUp = true;
            try {
                editor.setValue(value);
            } finally {
                // Cleared in finally, so a failing setValue cannot leave the guard set and block
                // later edits from ending.
                settingUp = false;
            }
            return editor.getCustomEditor();
        }

        @Override
        public Object getCellEditorValue() {
            // JTable stores this through StylesTableModel.setValueAt, which coerces it to the
            // column's type.
            return editor.getValue();
        }
    }

    /**
     * Cell editor for Border values, with the property table's border editor.
     */
    public static class BorderValueEditor extends ValueEditor {
        public BorderValueEditor(SwingBorderEditor editor) {
            super(editor);
        }
    }
}
