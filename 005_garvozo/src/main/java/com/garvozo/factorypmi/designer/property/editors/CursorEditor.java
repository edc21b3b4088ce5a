/*
 * Edits a Cursor property through a combo box whose items are Integer cursor type codes rather
 * than Cursor objects. The vector fixes the order of the fifteen choices, the map turns each code
 * into the label the renderer shows, and the sentinel for Automatic maps to a null value. Picking
 * an item calls setValue with the matching predefined cursor, and setValue moves the selection to
 * match a value set from outside.
 */
package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.factorypmi.designer.property.editors.bb.SwingEditorSupport;
import com.garvozo.factorypmi.designer.property.editors.components.EditorComboBox;
import com.garvozo.plaf.ComboListCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;

public class CursorEditor extends SwingEditorSupport implements ActionListener {

    JComboBox comboBox;
    DefaultComboBoxModel comboModel;
    /**
     * Label for each type code, looked up by the renderer; every code in cursorsInOrder needs an
     * entry here to get a label.
     */
    Map<Integer,String> cursors = new HashMap<Integer,String>(15);
    Vector<Integer> cursorsInOrder;
    
    
    public CursorEditor() {
        // Integer.MIN_VALUE stands for "Automatic", i.e. a null cursor
        cursors.put(Integer.MIN_VALUE, "Automatic");
        cursors.put(Cursor.DEFAULT_CURSOR, "Default");
        cursors.put(Cursor.HAND_CURSOR, "Hand");
        cursors.put(Cursor.WAIT_CURSOR, "Wait");
        cursors.put(Cursor.CROSSHAIR_CURSOR, "Crosshair");
        cursors.put(Cursor.MOVE_CURSOR, "Move");
        cursors.put(Cursor.TEXT_CURSOR, "Text");
        cursors.put(Cursor.SW_RESIZE_CURSOR, "SW Resize");
        cursors.put(Cursor.SE_RESIZE_CURSOR, "SE Resize");
        cursors.put(Cursor.NW_RESIZE_CURSOR, "NW Resize");
        cursors.put(Cursor.NE_RESIZE_CURSOR, "NE Resize");
        cursors.put(Cursor.N_RESIZE_CURSOR, "N Resize");
        cursors.put(Cursor.S_RESIZE_CURSOR, "S Resize");
        cursors.put(Cursor.W_RESIZE_CURSOR, "W Resize");
        cursors.put(Cursor.E_RESIZE_CURSOR, "E Resize");
        
        cursorsInOrder = new Vector<Integer>(15);
        cursorsInOrder.add(Integer.MIN_VALUE);
        cursorsInOrder.add(Cursor.DEFAULT_CURSOR);
        cursorsInOrder.add(Cursor.HAND_CURSOR);
        cursorsInOrder.add(Cursor.WAIT_CURSOR);
        cursorsInOrder.add(Cursor.CROSSHAIR_CURSOR);
        cursorsInOrder.add(Cursor.MOVE_CURSOR);
        cursorsInOrder.add(Cursor.TEXT_CURSOR);
        cursorsInOrder.add(Cursor.SW_RESIZE_CURSOR);
        cursorsInOrder.add(Cursor.SE_RESIZE_CURSOR);
        cursorsInOrder.add(Cursor.NW_RESIZE_CURSOR);
        cursorsInOrder.add(Cursor.NE_RESIZE_CURSOR);
        cursorsInOrder.add(Cursor.N_RESIZE_CURSOR);
        cursorsInOrder.add(Cursor.S_RESIZE_CURSOR);
        cursorsInOrder.add(Cursor.W_RESIZE_CURSOR);
        cursorsInOrder.add(Cursor.E_RESIZE_CURSOR);
        
        panel = new JPanel();
        panel.setBackground(Color.WHITE);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS) );
        
        // Model built from the ordered codes; starting on the Automatic entry matches a null
        // value.
        comboModel = new DefaultComboBoxModel(cursorsInOrder);
        comboModel.setSelectedItem(Integer.MIN_VALUE);
        
        comboBox = new EditorComboBox(comboModel);
        comboBox.setRenderer(new CursorCellRenderer());
        comboBox.addActionListener(this);
        panel.add(comboBox);
    }

    @Override
    public void setValue(Object value) {
        super.setValue(value);
        
        // A Cursor selects its type code, for example a hand cursor selects Cursor.HAND_CURSOR; a
        // non-null value of another class leaves the selection where it was.
        if(value != null && value instanceof Cursor ) {
            int type = ((Cursor)value).getType();
            comboModel.setSelectedItem(type);
        }
        else if( value == null ){
            comboModel.setSelectedItem(Integer.MIN_VALUE);
        }
    }
    
    private class CursorCellRenderer extends ComboListCellRenderer {


        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            
            // Integer items are shown by their label; anything else keeps the text set by the base
            // renderer.
            if(value instanceof Integer) {
                setText(cursors.get(value));
            }

            return this;
        }


    }

    public void actionPerformed(ActionEvent e) {
        Object selKey = comboModel.getSelectedItem();
        // The sentinel becomes a null value; any other code is turned into the predefined cursor
        // of that type.
        if(selKey != null && selKey instanceof Integer) {
            int key = (Integer)selKey;
            if( key == Integer.MIN_VALUE) {
                setValue(null);
            }
            else {
                setValue(Cursor.getPredefinedCursor((Integer) selKey));
            }
        }
    }
}
