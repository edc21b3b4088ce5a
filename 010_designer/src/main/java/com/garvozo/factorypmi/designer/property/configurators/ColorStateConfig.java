/*
 * Provides a designer editor for a table that maps numeric thresholds to color states, plus a
 * fallback color, shown as a JTable with add and delete buttons. ColorStatesTableModel exposes the
 * sorted TreeMap of a ColorStateTable as rows, and ColorStateDisplay paints each color state.
 * Clicking a color opens one shared ColorStateEditor popup, which writes into the clicked
 * ColorState object itself when it closes. Each change fires a "colorStateTable" property change.
 * The static showPopup builds a new instance inside a floating popup whose OK button hands the
 * result to a ConfigTableSetter.
 */
package com.garvozo.factorypmi.designer.property.configurators;

import com.garvozo.factorypmi.application.components.util.ColorState;
import com.garvozo.factorypmi.application.components.util.ColorStateTable;
import com.garvozo.factorypmi.designer.model.DesignerPrefs;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.DefaultToolBar;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.client.util.gui.popup.PopupHelper;
import com.garvozo.ignition.client.util.gui.popup.PopupLocation;
import com.garvozo.ignition.client.util.gui.table.FormattedCellEditor;
import com.garvozo.ignition.designer.gui.CommonUI;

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
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

public class ColorStateConfig extends JPanel implements ActionListener {

    /**
     * Action command strings set on the add and delete buttons and compared in actionPerformed to
     * choose doAdd or doDelete.
     */
    private static final String DEL_CMD = "deleteTransaction";
    private static final String ADD_CMD = "addTranslation";

    private JTable statesTable;
    private JButton addButton;
    private JButton deleteButton;
    private JButton defaultsButton;
    private ColorStateDisplay fallbackColor;
    private ColorStatesTableModel tableModel;
    private JLabel fbLabel;
    /**
     * One editor instance is reused for every popup, whether the fallback color or a table cell is
     * being edited.
     */
    private ColorStateEditor csEditor;
    /**
     * Controls whether the "Reset to Default" button is visible; it is applied in initComponents
     * and again by setShowDefault.
     */
    private boolean showDefault;
    /**
     * When false, the popup editor disables and clears the blink checkbox, so applyChanges always
     * stores blink as off.
     */
    private boolean allowBlink;

    private DesignerPrefs prefs;

    /**
     * Created lazily on the first color edit and kept afterwards; only its invoker and close
     * listener change between edits.
     */
    private PopupHelper popupHelper;

    /**
     * Shows the reset button and allows blinking.
     */
    public ColorStateConfig(DesignerPrefs prefs) {
        this(true, true, prefs);
    }

    public ColorStateConfig(boolean showDefault, boolean allowBlink, DesignerPrefs prefs) {
        super(new BorderLayout());
        this.showDefault = showDefault;
        this.allowBlink = allowBlink;
        this.prefs = prefs;
        // Components must exist before initEvents attaches listeners to them.
        initComponents();
        initEvents();
    }

    private void initEvents() {
        fallbackColor.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                // The check keeps a disabled panel from opening the editor, because mouse
                // listeners still fire on disabled components.
                if (fallbackColor.isEnabled()) {
                    editColorState(fallbackColor.getColorState(), me, () -> {
                        fallbackColor.repaint();
                        // The old value is null, so java.beans delivers the event to listeners
                        // every time, even though the new value is always the same string.
                        firePropertyChange("colorStateTable", null, "table updated");
                    });
                }
            }
        });
        statesTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                // Only column 1 (Color) opens the popup on a double click. That column is not
                // cell-editable, and column 0 uses the ordinary in-table number editor.
                if (me.getClickCount() == 2) {
                    int selRow = statesTable.getSelectedRow();
                    int selCol = statesTable.getSelectedColumn();
                    if ((selRow >= 0) && (selCol == 1)) {
                        ColorState cs = (ColorState) tableModel.getValueAt(selRow, selCol);
                        editColorState(cs, me, () -> {
                            statesTable.repaint();
                            firePropertyChange("colorStateTable", null, "table updated");
                        });
                    }
                }
            }
        });

        // Without prefs there is no stored default to load, so the reset button gets no listener
        // and clicking it does nothing.
        if (prefs != null) {
            defaultsButton.addActionListener(e -> {
                // Builds a new ColorStateTable from the one stored under "color.mapping.default"
                // instead of handing the stored object to the model, because edits write into the
                // model's table.
                setColorStateTable(new ColorStateTable((ColorStateTable) prefs.getObject("color.mapping.default")));
            });
        }
    }

    public void setColorStateTable(ColorStateTable table) {
        // Any edit in progress is finished before the model's table is replaced, so a pending key
        // edit is not applied to the new table.
        stopEditing();
        tableModel.setTable(table);
        // The display keeps the table's own fallback object, so popup edits change it in place
        // until getColorStateTable writes it back.
        fallbackColor.setColorState(table.getFallback());
        firePropertyChange("colorStateTable", null, "table updated");
    }

    public ColorStateTable getColorStateTable() {
        stopEditing();
        // The fallback shown in the display is written into the table before it is returned. The
        // returned object is the model's live table, so later edits in this panel also change it.
        tableModel.getTable().setFallback(fallbackColor.getColorState());
        return tableModel.getTable();
    }

    private void initComponents() {
        tableModel = new ColorStatesTableModel();
        statesTable = new JTable(tableModel);
        statesTable.setToolTipText("<HTML><BODY><P><B><U>Number-To-Color Translation Instructions:</U></B><P>" +
                "The actual color will be the <I>first</I> one found where the<P>selected value (above) is <I>greater than or equal</i> to the number in the <P>" +
                "'Value' column. If the value (above) is <I>less</I> than all of <P>the values in the table, then the color will be the 'fallback' color.</BODY></HTML>");
        // A single non-rollover ColorStateDisplay renders every Color cell;
        // getTableCellRendererComponent swaps in each cell's ColorState before painting.
        statesTable.setDefaultRenderer(ColorState.class, new ColorStateDisplay(false));
        // The initial value 0 makes the field format numbers; committed values reach
        // ColorStatesTableModel.setValueAt as the new row key.
        JFormattedTextField editor = new JFormattedTextField(0);
        editor.setHorizontalAlignment(JTextField.RIGHT);
        statesTable.setDefaultEditor(Number.class, new FormattedCellEditor(editor));
        statesTable.setPreferredScrollableViewportSize(new Dimension(200, 100));
        statesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        DefaultToolBar tBar = new DefaultToolBar(DefaultToolBar.VERTICAL);
        tBar.setRollover(true);
        tBar.setFloatable(false);

        addButton = new JButton(VectorIcons.get("add"));
        deleteButton = new JButton(VectorIcons.get("delete"));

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

        // The rollover flag gives this display a raised border on hover to show it is clickable;
        // table cells are created without it.
        fallbackColor = new ColorStateDisplay(true);
        fallbackColor.setToolTipText("Click to edit color");
        fbLabel = new JLabel("Low Fallback Color: ");
        fbLabel.setLabelFor(fallbackColor);
        defaultsButton = new JButton("Reset to Default");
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

        csEditor = new ColorStateEditor();
    }

    /**
     * Removes the selected row's key from the map. The same row index is then selected again if it
     * still exists: with three rows, deleting row 1 selects the former row 2, while deleting row 2
     * leaves nothing selected.
     */
    private void doDelete() {
        // A pending key edit is committed or cancelled first, so the row index still refers to the
        // same key.
        stopEditing();
        int selRow = statesTable.getSelectedRow();
        if (selRow != -1) {
            Object key = tableModel.getValueAt(selRow, 0);
            tableModel.getMap().remove(key);

            tableModel.fireTableDataChanged();
            firePropertyChange("colorStateTable", null, "table updated");
            if (tableModel.getRowCount() > selRow) {
                statesTable.getSelectionModel().setSelectionInterval(selRow, selRow);
            }
        }
    }

    /**
     * Commits an in-progress cell edit. If the value cannot be committed, for example invalid
     * number text, the edit is cancelled instead so the table leaves edit mode.
     */
    private void stopEditing() {
        if (statesTable.isEditing()) {
            if (!statesTable.getCellEditor().stopCellEditing()) {
                statesTable.getCellEditor().cancelCellEditing();
            }
        }
    }

    /**
     * Appends a row one above the current largest key and copies that row's ColorState. With keys
     * 10 and 20, this adds 21 with a copy of 20's color. With an empty table, getValueAt(-1, …)
     * returns null, so the new row is key 1 with a default ColorState.
     */
    private void doAdd() {
        stopEditing();
        int max = tableModel.getRowCount();
        Number key = (Number) tableModel.getValueAt(max - 1, 0);
        if (key == null) {
            key = 0;
        }
        ColorState lastCS = (ColorState) tableModel.getValueAt(max - 1, 1);
        if (lastCS != null) {
            lastCS = new ColorState(lastCS);
        } else {
            lastCS = new ColorState();
        }

        // intValue truncates a fractional key before adding one, so 20.7 becomes 21. The key is
        // stored as a Long.
        tableModel.getMap().put((long) (key.intValue() + 1), lastCS);
        tableModel.fireTableDataChanged();
        firePropertyChange("colorStateTable", null, "table updated");
    }

    /**
     * Propagates the enabled state to every child control, because disabling a JPanel alone leaves
     * its children enabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        statesTable.setEnabled(enabled);
        fbLabel.setEnabled(enabled);
        fallbackColor.setEnabled(enabled);
        addButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
        defaultsButton.setEnabled(enabled);
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals(ADD_CMD)) {
            doAdd();
        } else if (e.getActionCommand().equals(DEL_CMD)) {
            doDelete();
        }
    }

    /**
     * Opens the shared popup editor on the ColorState at the mouse position. The component that
     * received the click becomes the popup's invoker. When the popup closes, the editor's values
     * are written into cs itself and the callback repaints and fires the change.
     */
    private void editColorState(ColorState cs, MouseEvent me, Runnable callback) {
        JComponent parent = (JComponent) me.getSource();

        if (popupHelper == null) {
            popupHelper = new PopupHelper(parent, csEditor, true, new Insets(0, 0, 0, 0));
            popupHelper.setLocation(PopupLocation.AtMouseLocation);
        }
        // If the popup is already open from an earlier click, it is toggled closed first, so the
        // following toggle opens it fresh for the new state.
        if (popupHelper.isShowing()) {
            popupHelper.doTogglePopup(me);
        }

        popupHelper.setInvoker(parent);
        // The listener is replaced on every call, so closing the popup applies changes only to the
        // ColorState chosen most recently.
        popupHelper.setCloseListener(() -> {
            csEditor.applyChanges();
            callback.run();
        });

        // Loading happens before the popup is shown, so it opens with the chosen state's colors
        // and blink settings.
        csEditor.setColorState(cs, allowBlink);
        popupHelper.doTogglePopup(me);
    }

    /**
     * Popup form for one ColorState: a main color, and an optional blink color and blink rate. The
     * rate is shown in seconds and stored in milliseconds.
     */
    private class ColorStateEditor extends JPanel {
        ColorState cs;
        ColorEditor mainColor;
        ColorEditor blinkColor;
        JCheckBox blinkCheck;
        JSpinner blinkRate;

        public ColorStateEditor() {
            // Four columns: a fixed 2px column, a content column, a fixed 4px column and another
            // content column. The "skip" constraints below place the color editors and the rate
            // spinner in the content columns.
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
            // Rate in seconds, from 0.1 to 500, stepping by 0.5 and starting at 1.5.
            blinkRate = new JSpinner(new SpinnerNumberModel(1.5, .1, 500.0, .5));

            add(new HeaderLabel("Color"), "spanx 2");
            add(blinkCheck, "spanx 2, wrap 0");
            add(mainColor, "skip");
            add(blinkColor, "skip, wrap r");
            add(blinkRate, "skip 3, split");
            add(new JLabel("sec"), "wrap");

            Action okAction = new BaseAction("Actions.OK") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Closing the popup runs the close listener set in editColorState, which
                    // applies the changes.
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
                blinkCheck.setSelected(cs.isBlink());
            } else {
                blinkCheck.setEnabled(false);
                blinkCheck.setSelected(false);
            }
            // Stored milliseconds become seconds in the spinner: 1500 shows as 1.5.
            blinkRate.setValue(cs.getBlinkRate() / 1000.0);
            // Enabling is set here explicitly rather than left to the checkbox listener, because
            // setSelected fires no item event when the selection does not change.
            blinkRate.setEnabled(allowBlink && cs.isBlink());
            blinkColor.setEnabled(allowBlink && cs.isBlink());
        }

        /**
         * Writes the form back into the ColorState object held since setColorState, not into a
         * copy. Seconds become whole milliseconds by truncation: 2.25 is stored as 2250, and
         * 0.0015 would become 1.
         */
        public void applyChanges() {
            cs.setMainColor(mainColor.getSelectedColor());
            cs.setBlink(blinkCheck.isSelected());
            cs.setBlinkColor(blinkColor.getSelectedColor());
            cs.setBlinkRate((int) (((Number) blinkRate.getValue()).doubleValue() * 1000));
        }


        private void initEvents() {
            // Blink color and rate can only be edited while Blink is checked.
            blinkCheck.addItemListener(e -> {
                boolean b = (e.getStateChange() == ItemEvent.SELECTED);
                blinkColor.setEnabled(b);
                blinkRate.setEnabled(b);
            });
        }

    }

    /**
     * Presents the ColorStateTable's TreeMap as rows in key order. Column 0 holds the threshold
     * key and column 1 holds its ColorState.
     */
    private class ColorStatesTableModel extends AbstractTableModel {
        ColorStateTable table;

        public ColorStatesTableModel() {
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
         * Walks the key or value iterator rowIndex + 1 times, so each cell lookup costs time
         * linear in the row. A negative row runs no iterations and returns null, which doAdd
         * relies on when the table is empty.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            TreeMap map = table.getStates();
            Iterator iter;
            if (columnIndex == 0) {
                iter = map.keySet().iterator();
            } else {
                iter = map.values().iterator();
            }
            Object value = null;
            for (int count = 0; count <= rowIndex; count++) {
                value = iter.next();
            }
            return value;
        }

        public Class<?> getColumnClass(int columnIndex) {
            if (columnIndex == 0) {
                return Number.class;
            } else {
                return ColorState.class;
            }
        }

        public String getColumnName(int column) {
            if (column == 0) {
                return "Value >=";
            } else {
                return "Color";
            }
        }

        /**
         * Only the threshold key is edited in the table; colors are edited through the popup.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return (columnIndex == 0);
        }

        @SuppressWarnings("unchecked")
        public void setValueAt(Object newKey, int rowIndex, int columnIndex) {
            TreeMap<Number, ColorState> map = table.getStates();
            // A key that already exists is ignored without any error, including re-entering a
            // row's own value, so two rows can never share a threshold.
            if (map.containsKey(newKey)) {
                return;
            }
            if (!(newKey instanceof Number) || (columnIndex != 0)) {
                throw new IllegalArgumentException("Cannot set column " + columnIndex + " to a " + newKey.getClass());
            }
            Iterator iter = map.keySet().iterator();
            Object key = null;
            for (int count = 0; count <= rowIndex; count++) {
                key = iter.next();
            }
            // The row's ColorState is moved to the new key, and the TreeMap re-sorts it. With keys
            // 0, 10 and 20, changing row 0 to 15 gives 10, 15 and 20, and the edited row becomes
            // row 1.
            ColorState value = map.remove(key);
            map.put((Number) newKey, value);
            fireTableDataChanged();
        }

        public ColorStateTable getTable() {
            return table;
        }

        /**
         * Replaces the shown table and refreshes every row; the passed object is edited directly
         * from then on.
         */
        public void setTable(ColorStateTable table) {
            this.table = table;
            fireTableDataChanged();
        }
    }

    /**
     * Paints a ColorState as a color swatch. It serves both as the clickable fallback control and
     * as the shared cell renderer for the Color column.
     */
    private class ColorStateDisplay extends JComponent implements TableCellRenderer {
        private static final int OFFSET = 4;
        private ColorState colorState;
        private final Border normalBorder = BorderFactory.createEtchedBorder();
        private final Border rolloverBorder = BorderFactory.createBevelBorder(BevelBorder.RAISED);

        public ColorStateDisplay(boolean rollover) {
            this(new ColorState(), rollover);
        }

        public ColorStateDisplay(ColorState cs, boolean rollover) {
            this.colorState = cs;
            setPreferredSize(new Dimension(50, 20));
            setBorder(normalBorder);
            if (rollover) {
                addMouseListener(new MouseAdapter() {
                    public void mouseEntered(MouseEvent e) {
                        if (isEnabled()) {
                            setBorder(rolloverBorder);
                        }
                    }

                    public void mouseExited(MouseEvent e) {
                        setBorder(normalBorder);
                    }
                });
            }
        }

        /**
         * Paints inside the border only. A blinking state is split by a slanted line into a left
         * part in the main color and a right part in the blink color. With an inner area 50 wide
         * starting at x = 2, halfX is 27, so the dividing line runs from x = 31 at the top to x =
         * 23 at the bottom.
         */
        protected void paintComponent(Graphics g) {
            Rectangle dim = SwingUtilities.calculateInnerArea(this, null);
            Graphics2D g2 = (Graphics2D) g;
            if (colorState.isBlink()) {
                int halfX = dim.x + (dim.width / 2);
                g2.setColor(colorState.getMainColor());
                g2.fillPolygon(
                        new int[]{dim.x, halfX + OFFSET, halfX - OFFSET, dim.x},
                        new int[]{dim.y, dim.y, dim.y + dim.height, dim.y + dim.height},
                        4
                );
                g2.setColor(colorState.getBlinkColor());
                g2.fillPolygon(
                        new int[]{dim.x + dim.width, halfX + OFFSET, halfX - OFFSET, dim.x + dim.width},
                        new int[]{dim.y, dim.y, dim.y + dim.height, dim.y + dim.height},
                        4
                );
            } else {
                g.setColor(colorState.getMainColor());
                g.fillRect(dim.x, dim.y, dim.width, dim.height);
            }
        }

        /**
         * The renderer instance is reused for every cell, so the border and colorState are reset
         * on each call. Selected cells get a line border in the table's selection color.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (isSelected) {
                setBorder(BorderFactory.createLineBorder(table.getSelectionBackground()));
            } else {
                setBorder(BorderFactory.createEmptyBorder());
            }

            colorState = (ColorState) value;

            return this;
        }

        public ColorState getColorState() {
            return colorState;
        }

        public void setColorState(ColorState state) {
            this.colorState = state;
        }

    }

    /**
     * Receives the table built in the static popup when the user presses OK.
     */
    public interface ConfigTableSetter {
        void setConfigTable(ColorStateTable table);
    }

    /**
     * Static, so only one configuration popup is open at a time across all instances.
     */
    private static Popup _popup;

    private static void hideSharedPopup() {
        if (_popup != null) {
            _popup.hide();
            _popup = null;
        }
    }

    /**
     * Closes any open popup, then shows a new one. The location is given in owner coordinates,
     * converted to screen coordinates, and moved so the contents fit on the screen.
     */
    public static void showPopup(Component owner, Point location, ConfigTableSetter setter, DesignerPrefs prefs) {
        hideSharedPopup();
        ColorStateConfigPopup contents = new ColorStateConfigPopup(setter, prefs);

        Point scrn = new Point(location);
        SwingUtilities.convertPointToScreen(scrn, owner);
        Point adjusted = CommonUI.adjustPopupLocationToFitScreen(scrn.x, scrn.y, contents, owner);
        Popup popup = PopupFactory.getSharedInstance().getPopup(owner, contents, adjusted.x, adjusted.y);
        _popup = popup;
        popup.show();
    }

    /**
     * Popup content that wraps a new ColorStateConfig with the reset button hidden and blinking
     * allowed. It starts from the stored default mapping, so prefs must not be null here.
     */
    private static class ColorStateConfigPopup extends JPanel {
        ColorStateConfig config;
        ConfigTableSetter setter;

        ColorStateConfigPopup(ConfigTableSetter set, DesignerPrefs prefs) {
            super(new BorderLayout());
            setter = set;
            config = new ColorStateConfig(false, true, prefs);
            config.setColorStateTable(new ColorStateTable((ColorStateTable) prefs.getObject("color.mapping.default")));

            setBorder(UIManager.getBorder("PopupMenu.border"));
            Action okAction = new BaseAction("Actions.OK") {
                public void actionPerformed(ActionEvent e) {
                    // Hands over the edited table, including its fallback, before closing; Cancel
                    // closes without calling the setter.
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
            JButton ok = new JButton(okAction);
            JButton cancel = new JButton(cancelAction);

            buttons.add(ok);
            buttons.add(cancel);

            add(config, BorderLayout.CENTER);
            add(buttons, BorderLayout.SOUTH);
        }

    }

    public boolean isShowDefault() {
        return showDefault;
    }

    /**
     * The button's visibility is updated right away, not only at construction.
     */
    public void setShowDefault(boolean showDefault) {
        this.showDefault = showDefault;
        defaultsButton.setVisible(showDefault);
    }
}
