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

/**
 * RegExPatternEditor uses a JTextField for the pattern.  
 * It has a button to show a popup GUI component that handles the details
 * of selecting regular expression patterns.  After 
 * satisfactory interaction with the popup GUI component the 
 * RegExPatternEditor class is able to pick up the newly selected
 * regular expression pattern and use it to setValue().
 */
public class RegExPatternEditor extends ConfiguratorEditorSupport{
    
    private JTextField txtRegEx;
    private JButton btnRegExPopup;
    
    
	protected void initComponents() {
        txtRegEx = new EditorTextField();
        txtRegEx.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e){
        		// Enter in the text field commits the typed text as the value.
        		setValue(txtRegEx.getText());
        	}
        });

        btnRegExPopup = new EditorButton(IconUtil.getIcon("folder_view", IconUtil.S_16));
        btnRegExPopup.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
	        	// A new frame is passed each time so the dialog has an owner, and it is placed
	        	// relative to the button.
	        	String selectedRegEx = RegExDialog.showDialog(new JFrame(), btnRegExPopup, "Commonly Used Regular Expressions",  "Regular Expression Chooser", RegExDialog.regExAry, RegExDialog.regExAry[1]);

	        	// Revalidates the layout after the modal dialog closes.
	        	panel.validate();  // layout the buttons and text field
	        	// An empty string is a cancel or no choice, and the current value is left as it
	        	// is.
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
     * Initializes the RegExPatternEditor text field with the regular
     * expression string.
     *
     * @param o the current value of the property
     */
    public void setValue(Object o) {

        // Null is shown as an empty field but still passed on to the superclass as null.
        if (null!=o)
		{
            txtRegEx.setText(o.toString());
        }
		else
		{
        	txtRegEx.setText("");
        }
        super.setValue(o);
    }

    /**
     * Check the text field for the value of the regular expression.
     *
     * @return the regular expression string
     */

    public Object getValue() {
    	// Always the field text, so a null value set earlier comes back as "".
    	return(txtRegEx.getText());
    }
    
}
