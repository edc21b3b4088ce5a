/*
 * Builds a tabbed designer customizer for one PMITable, with a column configuration tab and a
 * background color mapping tab. setObjects must get exactly one bean, and it must be a PMITable;
 * only then does init build both tabs, otherwise a label explaining the problem is added instead.
 * tryCommit writes each built tab's edits into the table and returns true, while cancel is empty.
 */
package com.garvozo.factorypmi.designer.property.customizers;

import com.garvozo.factorypmi.application.components.PMITable;
import com.garvozo.factorypmi.application.components.table.ColumnAttributes;
import com.garvozo.factorypmi.application.components.table.CustomizableTable;
import com.garvozo.factorypmi.application.components.util.ColorStateTable;
import com.garvozo.factorypmi.designer.property.configurators.ColorStateConfig;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.vision.api.designer.beans.AbstractTabbedCustomizer;
import com.garvozo.vision.api.designer.beans.CustomizerDescriptor;
import com.garvozo.vision.api.designer.beans.VisionCustomizer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TableCustomizer extends AbstractTabbedCustomizer implements VisionCustomizer 
{
    public static final String VALUE_NAME = "Table Customizer";
    public static final String VALUE_COMMAND = "customizer-table-command";
    public static final Integer VALUE_MNEMONIC = null;
    public static final String VALUE_SHORT_DESCRIPTION = "Shows the table customizer for selected components";
    public static final String VALUE_ACCEL_KEYSTROKE = null;
    
    /**
     * Bundles the constants above; the mnemonic and accelerator keystroke are passed as null.
     */
    public static final CustomizerDescriptor VALUE_DESCRIPTOR =
        new CustomizerDescriptor(TableCustomizer.class, VALUE_NAME, VALUE_COMMAND, VALUE_MNEMONIC, VALUE_SHORT_DESCRIPTION, VALUE_ACCEL_KEYSTROKE);

    PMITable table;
    BGMapCustomizer mappingCustomizer;
    ColumnCustomizer columnCustomizer;
    
    /**
     * The table field must be set before BGMapCustomizer is built, because its constructor reads
     * the table's data and mapping settings. The cast throws ClassCastException if this PMITable
     * is not also a CustomizableTable.
     */
    protected void init(PMITable table)
    {
        this.table = table;
        addTab("Column Configuration", columnCustomizer = new ColumnCustomizer(owner, (CustomizableTable)table, ColumnAttributes.class));
        addTab("Background Color Mapping", mappingCustomizer = new BGMapCustomizer());
    }
    
    protected String getTitleKey()
    {
        return "fpmi.Customizers.Table.Title";
    }

    @Override
    public boolean externalScroll() {
        return false;
    }

    
    public void setObjects(List beans)
    {
        // An empty list also takes this branch, so it gets the same "more than one table" message.
        if (beans.size() != 1) 
        {
            add(CommonUI.createLabel("Cannot edit table properties for more than one table at a time.")); 
        }
        else
        {
            if (beans.get(0) instanceof PMITable)
            {
                init((PMITable) beans.get(0));
            }
            else
            {
                add(CommonUI.createLabel("Error - this object is not a table."));
            }
        }
    }

    @Override
    public boolean tryCommit() {
        // Both tabs stay null when setObjects rejected its input, so commit then changes nothing
        // and still reports success.
        if (mappingCustomizer != null) {
            mappingCustomizer.commit();
        }
        if (columnCustomizer != null) {
            columnCustomizer.commit();
        }
        return true;
    }

    @Override
    public void cancel() { }
    
    
    private static final String INSTRUCTIONS = BundleUtil.get().getString("table.customizer.mappinginstructions");
    
    class BGMapCustomizer extends JPanel
    {
        ColorStateConfig colorConfig = new ColorStateConfig(false, false, null);
        JComboBox columnBox;
        
        public BGMapCustomizer()
        {
            // Starts the editor from the table's current mapping entries.
            colorConfig.setColorStateTable(new ColorStateTable(table.getMappingTable()));
            JPanel spinPanel = new JPanel();
            spinPanel.add(new JLabel("Mapping Column:"));
            // The array is sized to the column count so toArray can fill it directly.
            String[] columnNames = (String[]) table.getData().getColumnNames().toArray(new String[table.getData().getColumnCount()]);
            columnBox = new JComboBox(columnNames);
            // Editable, so a column id that is not among the current data columns can be typed in.
            columnBox.setEditable(true);
            if (table.getMappingColumnId() != null) {
                columnBox.setSelectedItem(table.getMappingColumnId());
            } else {
                // Leaves nothing selected, so committing without a choice stores a null mapping
                // column.
                columnBox.setSelectedIndex(-1);
            }
            spinPanel.add(columnBox);
            
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            JPanel top = new JPanel(new BorderLayout());
            JLabel instr = new JLabel(INSTRUCTIONS);
            instr.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
            instr.setIcon(IconUtil.getIcon("lightbulb_on", IconUtil.S_24));
            top.add(instr, BorderLayout.NORTH); 
            top.add(spinPanel, BorderLayout.CENTER);
            add(top);
            add(CommonUI.wrapInTitledPanel(colorConfig, "fpmi.ColorStateConfig.Header"));
            setPreferredSize(new Dimension(550,250));
        }
        
        public void commit()
        {
            Object colId = columnBox.getSelectedItem();
            // toString turns typed text or a listed name into the stored id; a null selection
            // clears it.
            table.setMappingColumnId(colId == null ? null : colId.toString());
            table.setMappingTable(colorConfig.getColorStateTable());
        }
    }

}
