/*
 * Property editor for a formatted mask pattern string. Its text field commits its text through
 * setValue when Enter fires the action. A button opens RegExDialog with the list of common masks,
 * and the picked entry is committed. setValue mirrors each value into the field, and getValue
 * reads the field back.
 */
package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.factorypmi.designer.property.editors.components.EditorButton;
import com.garvozo.factorypmi.designer.property.editors.components.EditorTextField;
import com.garvozo.ignition.designer.gui.IconUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

public class FormattedMaskPatternEditor extends ConfiguratorEditorSupport {
    private JTextField txtRegEx;
    private JButton btnRegExPopup;

    public FormattedMaskPatternEditor() {
    }

    protected void initComponents() {
        txtRegEx = new EditorTextField();
        txtRegEx.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setValue(txtRegEx.getText());
            }
        });
        
        btnRegExPopup = new EditorButton(IconUtil.getIcon("folder_view", IconUtil.S_16));
        btnRegExPopup.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The dialog receives a new JFrame, the button, two titles, the mask array, and
                // the array's second entry. Only a non-empty result is committed, so an empty
                // string leaves the value unchanged.
                String selectedRegEx = RegExDialog.showDialog(new JFrame(), btnRegExPopup, "Commonly Used Formatted Masks", "Formatted Mask Pattern Chooser", RegExDialog.formattedMaskAry, RegExDialog.formattedMaskAry[1]);
                panel.validate();
                if (selectedRegEx.length() > 0) {
                    setValue(selectedRegEx);
                }
            }
        });
        
        panel.add(txtRegEx);
        panel.add(Box.createHorizontalGlue());
        panel.add(Box.createHorizontalStrut(3));
        panel.add(btnRegExPopup);
    }
    
    /**
     * Overridden to set the value of the component.
     */
    public void setValue(Object o){
        // A null value shows as an empty field. The field is written before super.setValue, so
        // getValue already returns the new text during that call.
        if (o!= null)
            txtRegEx.setText(o.toString());
        else
            txtRegEx.setText("");
      super.setValue(o);
    }

    public Object getValue()
    {
        return txtRegEx.getText();
    }

}
