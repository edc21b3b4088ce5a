/*
 * Provides a Swing panel for editing a table that maps numeric thresholds to color states, plus a
 * low fallback color, and a static popup that wraps it with OK and Cancel buttons. The JTable
 * reads and writes the map inside the current ColorStateTable through a private table model, while
 * the fallback is held by a separate swatch component and only written back into the table when
 * the table is requested. Color states are edited in place by one shared popup editor, whose
 * changes are applied to the state only when the popup closes. Every change fires a
 * "colorStateTable" property change so that listeners can re-read the table.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.application.components.util.ColorState;
import com.garvozo.factorypmi.application.components.util.ColorStateTable;
import com.garvozo.factorypmi.designer.model.DesignerPrefs;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.client.util.gui.popup.PopupHelper;
import com.garvozo.ignition.client.util.gui.popup.PopupLocation;
import com.garvozo.ignition.client.util.gui.table.FormattedCellEditor;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.IconUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

/** A visual component for configuring a ColorStateTable. */
public class ColorStateConfig extends JPanel implements ActionListener {
    /**
     * Action commands that actionPerformed compares against to route button clicks to doAdd or
     * doDelete.
     */
    private static final String DEL_CMD = "deleteTransaction", ADD_CMD = "addTranslation";
    
    private JTable statesTable;
    private JButton addButton, deleteButton, defaultsButton;
    /**
     * Holds the fallback ColorState separately from the table model; getColorStateTable copies it
     * back into the table before returning it.
     */
    private ColorStateDisplay fallbackColor;
    private ColorStatesTableModel tableModel;
    private JLabel fbLabel;
    /**
     * The single editor panel reused for every color state, whether it belongs to a table row or
     * to the fallback swatch.
     */
    private ColorStateEditor csEditor;
    /**
     * showDefault controls the visibility of the reset button; allowBlink is passed to the editor
     * to decide whether the blink controls can be used.
     */
    private boolean showDefault, allowBlink;
    private DesignerPrefs prefs;
    
    /**
     * Created lazily by editColorState from the first clicked component, then re-pointed at each
     * new invoker on later edits.
     */
    private PopupHelper popupHelper;

    public ColorStateConfig(DesignerPrefs prefs) {
        // Shows the reset button and allows blinking.
        this(true, true, prefs);
    }
    
    /**
     * Constructor
     * @param showDefault Whether or not to show the "Reset to Default" button
     */
    public ColorStateConfig(boolean showDefault, boolean allowBlink, DesignerPrefs prefs) {
        super(new BorderLayout());
        this.showDefault = showDefault;
        this.allowBlink = allowBlink;
        this.prefs = prefs;
        // Components must exist before initEvents attaches listeners to them.
        initComponents();
        initEvents();
    }
    
    
    /** add listeners to components */
    private void initEvents() {
        //Edit the fallback color state
        fallbackColor.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                // A disabled panel leaves the fallback swatch disabled as well, so clicks are
                // ignored while the panel is disabled.
                if(fallbackColor.isEnabled()) {
                    editColorState(fallbackColor.getColorState(), me, new Runnable() {
                        public void run() {
                            fallbackColor.repaint();
                            // The old value is null, so the change is fired on every call even
                            // though the new value never differs.
                            firePropertyChange("colorStateTable", null, "table updated");
                        }
                    });
                }
            }
        });

        // edit the cell if it's the colorstate column
        statesTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                // Only double-clicks open the editor, and the current selection is used instead of
                // the click point. Because column 1 is not editable in the model, this popup is
                // the only way to change a row's color.
                if (me.getClickCount() == 2) {
                    int selRow = statesTable.getSelectedRow();
                    int selCol = statesTable.getSelectedColumn();
                    if (selRow < 0 || selCol != 1) {
                        // not a valid spot for editing.
                        return;
                    }
                    ColorState cs = (ColorState) tableModel.getValueAt(selRow, selCol);
                    // edit it.
                    editColorState(cs, me, new Runnable() {
                        public void run() {
                            statesTable.repaint();
                            firePropertyChange("colorStateTable", null, "table updated");
                        }
                    });
                }
            }
        });

        // Without prefs there is no default table to read, so the reset button gets no listener
        // and clicking it does nothing.
        if (prefs != null) {

            defaultsButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Builds a new ColorStateTable from the stored default and loads it through
                    // setColorStateTable, which also resets the fallback swatch and notifies
                    // listeners.
                    setColorStateTable(new ColorStateTable((ColorStateTable) ColorStateConfig.this.prefs.getObject("color.mapping.default")));
                }
            });
        }


    }

    /**
     * Set the ColorStateTable that this editor will display and edit.
     * @param table The ColorStateTable to display.
     */
    public void setColorStateTable(ColorStateTable table) {
        // Any pending edit to a key cell is ended first so that it is not written into the new
        // table afterwards.
        stopEditing();
        tableModel.setTable(table);
        // The swatch takes the new table's fallback ColorState object, so edits made through the
        // popup change that object directly.
        fallbackColor.setColorState(table.getFallback());
        firePropertyChange("colorStateTable", null, "table updated");
    }
    
    /**
     * Return the ColorStateTable being displayed and edited.
     * @return The ColorStateTable configured by this object.
     */
    public ColorStateTable getColorStateTable() {
        stopEditing();
        // Writes the swatch's state back into the table, so the returned table carries the current
        // fallback.
        tableModel.getTable().setFallback(fallbackColor.getColorState());
        return tableModel.getTable();
    }

    /** Initialize sub components */
    private void initComponents() {
        tableModel = new ColorStatesTableModel();
        statesTable = new JTable(tableModel);
        // The tooltip describes the lookup rule: the first row whose Value is less than or equal
        // to the input wins, and inputs below every row use the fallback.
        statesTable.setToolTipText("<HTML><BODY><P><B><U>Number-To-Color Translation Instructions:</U></B><P>The actual color will be the <I>first</I> one found where the<P>selected value (above) is <I>greater than or equal</i> to the number in the <P>'Value' column. I the value (above) is <I>less</I> than all of <P>the values in the table, then the color will be the 'fallback' collor.</BODY></HTML>");
        // One shared ColorStateDisplay renders every color cell; getTableCellRendererComponent
        // swaps its state and border for each cell.
        statesTable.setDefaultRenderer(ColorState.class, new ColorStateDisplay(false));
        JFormattedTextField editor = new JFormattedTextField(new Integer(0));
        editor.setHorizontalAlignment(SwingConstants.RIGHT);
        // Key cells (Number column) are edited with a right-aligned formatted integer field.
        statesTable.setDefaultEditor(Number.class, new FormattedCellEditor(editor));
        statesTable.setPreferredScrollableViewportSize(new Dimension(200, 100));
        statesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        DefaultToolBar tBar = new DefaultToolBar(SwingConstants.VERTICAL);
        tBar.setRollover(true);
        tBar.setFloatable(false);
        
        addButton = new JButton(IconUtil.getIcon("row_add_after", IconUtil.S_16));
        deleteButton = new JButton(IconUtil.getIcon("row_delete", IconUtil.S_16));
        addButton.setActionCommand(ADD_CMD);
        deleteButton.setActionCommand(DEL_CMD);
        addButton.addActionListener(this);
        deleteButton.addActionListener(this);
        addButton.setToolTipText("Add new translation");
        deleteButton.setToolTipText("Delete selected translation");
        tBar.add(addButton);
        tBar.add(deleteButton);
        
        JPanel tablePanel = new JPanel(new BorderLayout());
        tablePanel.add(new JScrollPane(statesTable), BorderLayout.CENTER);
        tablePanel.add(tBar, BorderLayout.EAST);
        
        // Unlike the table renderer, the fallback swatch shows a raised border while the mouse is
        // over it, to suggest that it can be clicked.
        fallbackColor = new ColorStateDisplay(true);
        fallbackColor.setToolTipText("Click to edit color");
        fbLabel = new JLabel("Low Fallback Color: ");
        fbLabel.setLabelFor(fallbackColor);
        
        defaultsButton = new JButton("Reset to Default");
        // Only the initial visibility is set here; setShowDefault changes it later.
        defaultsButton.setVisible(showDefault); 
        Box fallbackPanel = Box.createHorizontalBox();
        fallbackPanel.add(Box.createHorizontalGlue());
        fallbackPanel.add(defaultsButton);
        fallbackPanel.add(Box.createHorizontalStrut(15));
        fallbackPanel.add(fbLabel);
        fallbackPanel.add(Box.createHorizontalStrut(3));
        fallbackPanel.add(fallbackColor);
        fallbackPanel.add(Box.createHorizontalGlue());
        add(tablePanel, BorderLayout.CENTER);
        add(fallbackPanel, BorderLayout.SOUTH);
        
        // shared editor used in the popup for all color states
        csEditor = new ColorStateEditor();
    }

    

    /** Delete selected row from table */
    private void doDelete() {
        stopEditing();
        int selRow = statesTable.getSelectedRow();
        // getSelectedRow returns -1 when nothing is selected, and then nothing is removed.
        if (selRow != -1) {
            // Rows are removed by their key, since row indexes are only positions in the map's key
            // order.
            Object key = tableModel.getValueAt(selRow, 0);
            tableModel.getMap().remove(key);
            tableModel.fireTableDataChanged();
            firePropertyChange("colorStateTable", null, "table updated");
            // Reselects the same index so that the following row becomes selected. For example,
            // deleting row 1 of 3 leaves 2 rows and row 1 is selected again. Deleting the last row
            // leaves no selection.
            if (tableModel.getRowCount() > selRow) //still rows left
                statesTable.getSelectionModel().setSelectionInterval(selRow, selRow);
        }
    }

    /** Stop editing the table */
    private void stopEditing() { // stop any editing
        // Tries to commit the cell editor's value first; if the value cannot be committed, the
        // edit is cancelled so the table leaves edit mode before the map changes underneath it.
        if (statesTable.isEditing() && !statesTable.getCellEditor().stopCellEditing()) {
            statesTable.getCellEditor().cancelCellEditing();
        }
    }

    /** Add a new row to table */
    private void doAdd() {
        stopEditing();
        int max = tableModel.getRowCount();
        // Reads the last row, which holds the greatest key in map order. On an empty table, row -1
        // yields null from getValueAt, so the key falls back to 0.
        Number key = (Number) tableModel.getValueAt(max - 1, 0);
        if (key == null)
            key = new Integer(0);
        ColorState lastCS = (ColorState) tableModel.getValueAt(max - 1, 1);
        if (lastCS != null)
            lastCS = new ColorState(lastCS);
        else
            lastCS = new ColorState();
        // The new key is the last key plus one. For example, with rows 0 and 10 the new row gets
        // 11, and an empty table gets 1.
        tableModel.getMap().put(new Long(key.intValue() + 1), lastCS);
        tableModel.fireTableDataChanged();
        firePropertyChange("colorStateTable", null, "table updated");
    }
    
    /**
     * Set the enabled state of this panel and of its subcomponents. Overrides
     * JPanel's setEnabled method.
     * 
     * @param enabled
     *            Should this panel be enabled?
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        statesTable.setEnabled(enabled);
        fbLabel.setEnabled(enabled);
        fallbackColor.setEnabled(enabled);
        addButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
        defaultsButton.setEnabled(enabled);
    }

    /** Do an action.  Either add or delete a row */
    public void actionPerformed(ActionEvent e) {
        // Commands other than ADD_CMD and DEL_CMD are ignored.
        if ( e.getActionCommand().equals(ADD_CMD) )
            doAdd();
        else if ( e.getActionCommand().equals(DEL_CMD) )
            doDelete();
    }
    
    
    /** Edit the passed color state inside a popup based on the mouse event's source component. 
     * When the pop is closed, the callback will be called to update any stuff the editor may
     * of affected.
     */
    private void editColorState(ColorState cs, MouseEvent me, final Runnable callback) {
        // The clicked component (either the fallback swatch or the table) becomes the popup's
        // invoker, so the popup appears over whichever one was clicked.
        JComponent parent = (JComponent)me.getSource();
        if (popupHelper == null) {
            popupHelper = new PopupHelper(parent, csEditor, true, new Insets(0, 0, 0, 0));
            popupHelper.setLocation(PopupLocation.AtMouseLocation);
        }
        // An open popup is toggled before the close listener and the editor's state are replaced,
        // so that any close handling still refers to the state being edited before.
        if (popupHelper.isShowing()) {
            popupHelper.doTogglePopup(me);
        }
        popupHelper.setInvoker(parent);
        popupHelper.setCloseListener(new Runnable() {
            public void run() {
                // apply the editor's changes to the color state
                csEditor.applyChanges();
                // The caller's callback repaints and notifies only after applyChanges has written
                // the editor's values into the ColorState.
                callback.run();
            }
            
        });
        // The state is loaded after the listener is set and before the popup opens, so the popup
        // always shows the values of the state being edited.
        csEditor.setColorState(cs, allowBlink);
        popupHelper.doTogglePopup(me);
    }

    /** JPanel to edit a ColorState. */
    private class ColorStateEditor extends JPanel {
        /**
         * Points to the ColorState object being edited; applyChanges modifies this object directly
         * rather than creating a new one.
         */
        ColorState cs;
        ColorEditor mainColor, blinkColor;
        JCheckBox blinkCheck;
        JSpinner blinkRate;
        
        public ColorStateEditor() {
            // Four columns: a fixed 2px indent, the main color column, a fixed 4px gap, then the
            // blink column.
            super(new MigLayout("", "[2px!][][4px!][]"));
            initComponents();
            setColorState(new ColorState(), true);
            initEvents();
        }
        
        private void initComponents() {
            mainColor = new ColorEditor();
            blinkColor = new ColorEditor();
            blinkCheck = new JCheckBox("Blink", false);
            blinkCheck.setFont(HeaderLabel.FONT); 
            // The blink rate is shown in seconds, from 0.1 to 500 in steps of 0.5, starting at
            // 1.5.
            blinkRate = new JSpinner(new SpinnerNumberModel(1.5, .1, 500.0, .5));
            
            add(new HeaderLabel("Color"), "spanx 2");
            add(blinkCheck, "spanx 2, wrap 0");
            add(mainColor, "skip");
            add(blinkColor, "skip, wrap r");
            add(blinkRate, "skip 3, split");
            add(new JLabel("sec"), "wrap");
            
            Action okAction = new BaseAction("Actions.OK") {
                public void actionPerformed(ActionEvent e) {
                    // Hiding the popup is the path through which the close listener applies the
                    // changes.
                    popupHelper.hidePopup();
                }
            };
            add(new JButton(okAction), "spanx 4, ax 50%");
        }
        
        public void setColorState(ColorState cs, boolean allowBlink) {
            this.cs = cs;
            
            mainColor.setSelectedColor(cs.getMainColor());
            blinkColor.setSelectedColor(cs.getBlinkColor());
            if (allowBlink) {
            	blinkCheck.setEnabled(true);
                // When blinking is not allowed, the checkbox is cleared and disabled, so
                // applyChanges stores blink as false.
                blinkCheck.setSelected(cs.isBlink());
            } else {
            	blinkCheck.setEnabled(false);
            	blinkCheck.setSelected(false);
            }
            // ColorState keeps the rate in milliseconds and the spinner shows seconds; for
            // example, 1500 becomes 1.5.
            blinkRate.setValue(new Double((double) cs.getBlinkRate() / 1000));
            // The enabled state is set explicitly because setSelected fires the item listener only
            // when the selection actually changes.
            blinkRate.setEnabled(allowBlink && cs.isBlink());
            blinkColor.setEnabled(allowBlink && cs.isBlink());
        }
        
        public void applyChanges() {
            cs.setMainColor(mainColor.getSelectedColor());
            cs.setBlink(blinkCheck.isSelected());
            cs.setBlinkColor(blinkColor.getSelectedColor());
            // Converts seconds back to whole milliseconds, truncating any fraction; for example,
            // 2.0 becomes 2000 and 0.1 becomes 100.
            cs.setBlinkRate((int) (((Number) blinkRate.getValue()).doubleValue() * 1000));
        }
        
        private void initEvents() {
            blinkCheck.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    // Checking Blink enables the blink color and the rate, and unchecking disables
                    // them.
                    final boolean b = (e.getStateChange() == ItemEvent.SELECTED);
                    blinkColor.setEnabled(b);
                    blinkRate.setEnabled(b);
                }
            });
        }
    }

    /** TableModel for ColorStateTable */
    private class ColorStatesTableModel extends AbstractTableModel {
        /**
         * The table being edited; setTable replaces it and the model reads its states map
         * directly, without a copy.
         */
        ColorStateTable table;

        public ColorStatesTableModel() {
            super();
            table = new ColorStateTable();
        }

        public Map<Number, ColorState> getMap() {
            return table.getStates();
        }

        public int getColumnCount() {
            return 2;
        }

        public int getRowCount() {
            return table.getStates().size();
        }

        /**
         * Row order follows the TreeMap's iteration order. The iterator is advanced rowIndex + 1
         * times, so each lookup costs time proportional to the row index. A negative row returns
         * null.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            TreeMap map = table.getStates();
            Iterator iter;
            if (columnIndex == 0)
                iter = map.keySet().iterator();
            else
                iter = map.values().iterator();
            Object value = null;
            for (int count = 0; count <= rowIndex; count++)
                value = iter.next();
            return value;
        }

        public Class<?> getColumnClass(int columnIndex) {
            if (columnIndex == 0)
                return Number.class;
            return ColorState.class;
        }

        public String getColumnName(int column) {
            if (column == 0)
                return "Value >=";
            return "Color";
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only keys are edited in place; colors go through the popup editor.
            return (columnIndex == 0);
        }

        public void setValueAt(Object newKey, int rowIndex, int columnIndex) {
            TreeMap<Number, ColorState> map = table.getStates();
            // A key already in the map is rejected without any change, so two rows can never share
            // the same key.
            if (map.containsKey(newKey))
                return;
            if (newKey instanceof Number && columnIndex == 0) {
                Iterator iter = map.keySet().iterator();
                Object key = null;
                // Finds the row's current key by position, then moves its ColorState to the new
                // key, which may change the row's place in the sorted order.
                for (int count = 0; count <= rowIndex; count++) 
                    key = iter.next();
                ColorState value = map.remove(key);
                map.put((Number) newKey, value);
                fireTableDataChanged();
            }else {
                // Reached only for non-Number values or for columns other than 0, which the table
                // does not let the user edit.
                throw new IllegalArgumentException("Cannot set column " + columnIndex + " to a " + newKey.getClass());
            }
        }
        
        public ColorStateTable getTable() {
            return table;
        }

        public void setTable(ColorStateTable table) {
            this.table = table;
            fireTableDataChanged();
        }
    }

    /** A visual cue for a color state */
    private class ColorStateDisplay extends JComponent implements TableCellRenderer {
        private static final int OFFSET = 4;
        private ColorState colorState;
        /**
         * Etched border for the normal state; the raised bevel is used only during rollover.
         */
        private final Border normalBorder = BorderFactory.createEtchedBorder();
        private final Border rolloverBorder = BorderFactory.createBevelBorder(BevelBorder.RAISED);

        public ColorStateDisplay(boolean rollover) {
            this(new ColorState(), rollover);
        }

        public ColorStateDisplay(ColorState cs, boolean rollover) {
            super();
            colorState = cs;
            setPreferredSize(new Dimension(50, 20));
            this.setBorder(normalBorder);
            if (rollover)
                addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseEntered(MouseEvent e) {
                        if (isEnabled())
                            setBorder(rolloverBorder);
                    }

                    @Override
                    public void mouseExited(MouseEvent e) {
                        setBorder(normalBorder);
                    }
                });
        }

        protected void paintComponent(Graphics g) {
            // Paints inside the border insets so the color never covers the border.
            Rectangle dim = SwingUtilities.calculateInnerArea(this, null);
            Graphics2D g2 = (Graphics2D) g;
            if (colorState.isBlink()) {
                // A blinking state is drawn as two halves split by a slanted line from halfX + 4
                // at the top to halfX - 4 at the bottom. For example, x 2 and width 50 give halfX
                // 27, so the line runs from 31 to 23.
                int halfX = dim.x + (dim.width / 2);
                g2.setColor(colorState.getMainColor());
                g2.fillPolygon(new int[]{dim.x, halfX + OFFSET, halfX - OFFSET, dim.x}, new int[]{dim.y, dim.y, dim.y + dim.height, dim.y + dim.height}, 4);
                g2.setColor(colorState.getBlinkColor());
                g2.fillPolygon(new int[]{dim.x + dim.width, halfX + OFFSET, halfX - OFFSET, dim.x + dim.width}, new int[]{dim.y, dim.y, dim.y + dim.height, dim.y + dim.height}, 4);
            } else {
                g.setColor(colorState.getMainColor());
                g.fillRect(dim.x, dim.y, dim.width, dim.height);
            }
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Selected cells get a line border in the table's selection color; other cells get no
            // border.
            if (isSelected)
                this.setBorder(BorderFactory.createLineBorder(table.getSelectionBackground()));
            else
                this.setBorder(BorderFactory.createEmptyBorder());
            colorState = (ColorState) value;
            return this;
        }

        public ColorState getColorState() {
            return colorState;
        }
        
        public void setColorState(ColorState state) {
            colorState = state;
        }

    }
    static public interface ConfigTableSetter {
        /**
         * Callback that the popup's OK action calls with the edited table.
         */
        void setConfigTable(ColorStateTable table);
    }
    
    /**
     * Holds the one popup opened by showPopup; each new call, and each OK or Cancel, hides it
     * first.
     */
    static private Popup _popup;
    
    /** Hide the shared popup */
    static private void hideSharedPopup() {
        if (_popup != null) {
            _popup.hide();
            // Clearing the reference makes repeated hide calls do nothing.
            _popup = null;
        }
    }
    
    /** Show a popup with buttons and a ColorStateConfig to configure a ColorStateTable.
     * 
     * @param location The point to display the popup
     */
    static public void showPopup(Component owner, Point location, ConfigTableSetter setter, DesignerPrefs prefs) {
        hideSharedPopup();
        JPanel contents = new ColorStateConfigPopup(setter, prefs);
        Point scrn = new Point(location);
        SwingUtilities.convertPointToScreen(scrn, owner);
        // adjust the screen location so the popup fits on the screen
        Point adjusted = CommonUI.adjustPopupLocationToFitScreen(scrn.x, scrn.y, contents, owner);
        Popup popup = PopupFactory.getSharedInstance().getPopup(owner, contents, adjusted.x, adjusted.y);
        _popup = popup;
        popup.show();
    }
    
    /** A Panel with a ColorStateConfig and OK/Cancel Buttons */
    static private class ColorStateConfigPopup extends JPanel {
        ColorStateConfig config;
        ConfigTableSetter setter;
        
        ColorStateConfigPopup(ConfigTableSetter set, DesignerPrefs prefs) {
            super(new BorderLayout());
            setter = set;
            // The embedded editor hides the reset button and allows blinking.
            config = new ColorStateConfig(false, true, prefs);
            // Always starts from the default table in prefs, so prefs must be non-null here; the
            // caller's current table is not loaded.
            config.setColorStateTable(new ColorStateTable((ColorStateTable) prefs.getObject("color.mapping.default")));
            
            setBorder(UIManager.getBorder("PopupMenu.border"));
            
            Action okAction = new BaseAction("Actions.OK") {
                public void actionPerformed(ActionEvent e) {
                    // getColorStateTable ends any pending cell edit and folds in the fallback
                    // before the table reaches the setter.
                    setter.setConfigTable(config.getColorStateTable());
                    hideSharedPopup();
                }
            };
            Action cancelAction = new BaseAction("Actions.Cancel") {
                public void actionPerformed(ActionEvent e) {
                    hideSharedPopup();
                }
            };
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
            JButton ok = new JButton(okAction), cancel = new JButton(cancelAction);
            buttons.add(ok);
            buttons.add(cancel);
            add(config, BorderLayout.CENTER);
            add(buttons, BorderLayout.SOUTH);
        }
    }

    /**
     * @return Returns the showDefault.
     */
    public boolean isShowDefault() {
        return showDefault;
    }
    /**
     * @param showDefault The showDefault to set.
     */
    public void setShowDefault(boolean showDefault) {
        this.showDefault = showDefault;
        // Updates the button at once, since the field alone is only read when the components are
        // built.
        defaultsButton.setVisible(showDefault);
    }

}
