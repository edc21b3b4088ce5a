/*
 * Property editor for number format pattern strings. Pressing Enter in the text field commits its
 * text through setValue. A button drives a NumberFormatPopup, which is given this editor as its
 * FormatSetter; setFormatString commits a format the same way. getValue reads the field, so text
 * that has been typed but not committed is already what it returns.
 */
package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.factorypmi.designer.property.editors.components.EditorButton;
import com.garvozo.factorypmi.designer.property.editors.components.EditorTextField;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.table.FormatSetter;
import com.garvozo.ignition.designer.gui.table.NumberFormatPopup;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JTextField;

public class NumberFormatEditor extends ConfiguratorEditorSupport implements FormatSetter {

    private JTextField textfield;
    private JButton inspectButton;
    
    NumberFormatPopup formatPopup; 

    /**
     * Overridden to set the value of the component.
     */
    public void setValue(Object value) {
        // A null value shows as an empty field. The text is set before super.setValue, so the
        // stored value and the displayed value agree during that call.
        if (value != null) {
            textfield.setText(value.toString());
        }
        else
        {
            textfield.setText("");
        }
        super.setValue(value);
    }

    public Object getValue()
    {
        return textfield.getText();
    }


    protected void initComponents() {
        textfield = new EditorTextField();
        textfield.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                // The key is checked on keyPressed, so pressing Enter commits even when the text
                // is unchanged.
                if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                    setValue(textfield.getText());
                }
            }
        });

        inspectButton = new EditorButton(IconUtil.getIcon("percent", IconUtil.S_16));
        formatPopup = new NumberFormatPopup(this, inspectButton);

        addGlue = false;
        panel.add(textfield);
        panel.add(Box.createHorizontalGlue());
        panel.add(Box.createHorizontalStrut(3));
        panel.add(inspectButton);
    }

    public void setFormatString(String format) {
        setValue(format);
    }
}
