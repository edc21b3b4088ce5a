/*
 * Shows the first column of a Dataset as a scrolling list and exposes the list's selection to
 * properties and scripts. The inner model reads the outer data field directly, so setData replaces
 * the field and then tells the model to announce a change. A selection listener republishes the
 * JList selection as a selectedIndex property change. Colours, font, tooltip and enabled state set
 * on the scroll pane are forwarded to the inner JList, and a custom renderer applies the
 * configurable selection colours and focus border.
 */
package com.garvozo.factorypmi.application.components;

import com.garvozo.factorypmi.application.components.util.EventDelegateDispatcher;
import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.vision.api.client.components.model.AbstractVisionScrollPane;
import com.garvozo.vision.api.client.components.model.EnabledEx;
import com.garvozo.vision.api.client.components.model.PropRemoved;
import com.garvozo.vision.api.client.components.model.PropRenamed;
import com.garvozo.vision.api.client.components.model.PropertyAmendments;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@PropertyAmendments(
        removals = @PropRemoved("antialias"),
        renames = {
                @PropRenamed(oldName = "enabled", newName = "componentEnabled")
        }
)
public class PMIList extends AbstractVisionScrollPane implements EnabledEx {
    JList list;
    Dataset data;
    DataSetListModel model;
    private int visibleRowCount = 0;
    Color selectedForeground = Color.BLACK;
    Color selectedBackground = UIManager.getColor("List.selectionBackground");
    Border selectedFocusBorder = UIManager.getBorder("List.focusCellHighlightBorder");

    int rowHeight = -1;

    public PMIList() {
        // Starts with an empty dataset of no columns and no rows, so the model reports size 0
        // until data is set.
        data = new BasicDataset(new ArrayList(0), new ArrayList(0), new Object[0][]);
        model = new DataSetListModel();
        list = new JList(model);
        list.getSelectionModel().addListSelectionListener(new HMIListSelectionListener());
        setViewportView(list);
        // Pressing Escape while the list has focus clears the selection.
        list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "doClearSelection");
        list.getActionMap().put("doClearSelection", new AbstractAction("doClearSelection") {
            public void actionPerformed(ActionEvent e) {
                list.clearSelection();
            }
        });
        list.setCellRenderer(new ListRenderer());
        EventDelegateDispatcher.initializeDispatchers(list, this);
    }

    // DefaultListCellRenderer sets the text and default colours first, and this then overrides
    // them for selected cells only. Unselected cells keep the list's own colours, and a selected
    // cell without focus keeps the default border.
    class ListRenderer extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (isSelected) {
                setForeground(selectedForeground);
                setBackground(selectedBackground);
                if (cellHasFocus) {
                    setBorder(selectedFocusBorder);
                }
            }

            return this;
        }
    }

    class DataSetListModel extends AbstractListModel {
        /**
         * Reads the outer data field on every call, so once update has fired the list reflects the
         * current dataset.
         */
        public int getSize() {
            return (data == null ? 0 : data.getRowCount());
        }

        public Object getElementAt(int index) {
            // Only column 0 is shown; other columns in the dataset are ignored.
            return (data == null ? null : data.getValueAt(index, 0));
        }

        /**
         * Must be called after data is replaced; it tells the JList the contents changed, so the
         * list queries size and values again.
         */
        public void update() {
            fireContentsChanged(this, -1, -1);
        }
    }

    class HMIListSelectionListener implements ListSelectionListener {
        /**
         * Remembered so each event carries the previous index as its old value. A property change
         * with equal old and new values is not delivered, so repeated events for the same index
         * stay silent.
         */
        Integer lastSelectedIndex = -1;

        public void valueChanged(ListSelectionEvent e) {
            Integer newSelectedIndex = getSelectedIndex();
            firePropertyChange("selectedIndex", lastSelectedIndex, newSelectedIndex);
            lastSelectedIndex = newSelectedIndex;
        }
    }

    public void setBackground(Color bg) {
        super.setBackground(bg);
        // list is still null while the superclass constructor runs, so forwarding waits until it
        // exists.
        if (list != null)
            list.setBackground(bg);
    }

    public void setFont(Font font) {
        super.setFont(font);
        if (list != null)
            list.setFont(font);
    }

    public void setForeground(Color fg) {
        super.setForeground(fg);
        if (list != null)
            list.setForeground(fg);
    }

    private boolean componentEnabled = true;

    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        evaluateEnabled();
    }

    public void evaluateEnabled() {
        // The inner list is enabled only when componentEnabled is true and the
        // vision-disabled-permissions client property is not TRUE; a missing property counts as
        // allowed.
        list.setEnabled(isComponentEnabled() && !Boolean.TRUE.equals(getClientProperty("vision-disabled-permissions")));
    }

    public void setToolTipText(String text) {
        super.setToolTipText(text);
        if (list != null) list.setToolTipText(text);
    }

    public Dataset getData() {
        return data;
    }

    // Keeps selected rows across a data change. It saves the indices, clears the selection,
    // announces the new data, and reselects each old index still below the new row count. For
    // example, with rows 1 and 4 selected and a new 3-row dataset, only row 1 stays selected. Each
    // clear and add also reaches the selection listener, so selectedIndex changes may fire along
    // the way.
    public void setData(Dataset set) {
        Dataset oldDS = data;
        int[] selected = getSelectedIndices();
        list.clearSelection();
        data = set;
        model.update();
        ListSelectionModel selModel = list.getSelectionModel();
        for (int i = 0; i < selected.length; i++) {
            int sel = selected[i];
            if (sel < model.getSize()) {
                selModel.addSelectionInterval(sel, sel);
            }
        }

        firePropertyChange("data", oldDS, data);
    }

    public int getSelectedIndex() {
        return list.getSelectedIndex();
    }

    @ScriptFunction
    public int[] getSelectedIndices() {
        return list.getSelectedIndices();
    }

    @ScriptFunction
    public Object getSelectedValue() {
        return list.getSelectedValue();
    }

    @ScriptFunction
    public Object[] getSelectedValues() {
        return list.getSelectedValues();
    }

    @ScriptFunction
    public void clearSelection() {
        list.clearSelection();
    }

    @ScriptFunction
    public boolean isSelectedIndex(@ScriptArg("index") int index) {
        return list.isSelectedIndex(index);
    }

    @ScriptFunction
    public boolean isSelectionEmpty() {
        return list.isSelectionEmpty();
    }

    public void setSelectedIndex(int index) {
        // -1 clears the selection instead of selecting a row.
        if (index == -1) {
            list.clearSelection();
        } else {
            list.setSelectedIndex(index);
        }
    }

    @ScriptFunction
    public void addSelectionInterval(@ScriptArg("start") int anchor, @ScriptArg("end") int lead) {
        list.addSelectionInterval(anchor, lead);
    }

    @ScriptFunction
    public void setSelectedValue(@ScriptArg("value") Object value) {
        // Passing true makes the list scroll so the matched value is visible.
        list.setSelectedValue(value, true);
    }

    public int getSelectionMode() {
        return list.getSelectionMode();
    }

    public void setSelectionMode(int selectionMode) {
        list.setSelectionMode(selectionMode);
    }

    public Color getSelectedForeground() {
        return selectedForeground;
    }

    public void setSelectedForeground(Color selectedForeground) {
        this.selectedForeground = selectedForeground;
        repaint();
    }

    public Color getSelectedBackground() {
        return selectedBackground;
    }

    public void setSelectedBackground(Color selectedBackground) {
        this.selectedBackground = selectedBackground;
        repaint();
    }

    public Border getSelectedFocusBorder() {
        return selectedFocusBorder;
    }

    public void setSelectedFocusBorder(Border selectedFocusBorder) {
        this.selectedFocusBorder = selectedFocusBorder;
        repaint();
    }

    public int getVisibleRowCount() {
        return visibleRowCount;
    }

    public void setVisibleRowCount(int visibleRowCount) {
        this.visibleRowCount = Math.max(0, visibleRowCount);
        list.setVisibleRowCount(visibleRowCount);
    }

    public int getRowHeight() {
        return rowHeight;
    }

    public void setRowHeight(int rowHeight) {
        // -1 lets the JList size rows from the renderer, and anything lower is raised to -1.
        // Revalidating makes the scroll pane lay out again for the new height.
        this.rowHeight = Math.max(-1, rowHeight);
        list.setFixedCellHeight(this.rowHeight);
        list.revalidate();
    }

    public int getLayoutOrientation() {
        return list.getLayoutOrientation();
    }

    public void setLayoutOrientation(int layoutOrientation) {
        list.setLayoutOrientation(layoutOrientation);
    }
}
