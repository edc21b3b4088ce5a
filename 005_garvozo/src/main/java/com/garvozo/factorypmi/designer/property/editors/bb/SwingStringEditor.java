/*
 * Edits string properties with a single-line text field and a button that opens a multi-line
 * dialog. Strings over 200 characters are kept whole in overflowString, while the field shows a
 * read-only summary and getValue returns the kept string. Enter in the field and the dialog's
 * callback both commit through setValue.
 */
package com.garvozo.factorypmi.designer.property.editors.bb;

import com.garvozo.factorypmi.designer.property.editors.ConfiguratorEditorSupport;
import com.garvozo.factorypmi.designer.property.editors.components.EditorButton;
import com.garvozo.factorypmi.designer.property.editors.components.EditorTextField;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.tools.TextAreaEditorDialog;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A simple string editor for java.lang.String values.
 */
public class SwingStringEditor extends ConfiguratorEditorSupport {

    private JTextField textfield;
    private JButton inspectButton;
    private TextAreaEditorDialog textViewer;

    private boolean overflow = false;
    private String overflowString;

    public void setValue(Object value) {
        String str = "";
        if (value != null) str = value.toString();

        // For example, a 300-character string shows "(300 chars) " plus its first 25 characters
        // and "...". The field is made read-only so the summary cannot be committed as the value.
        if (str.length() > 200) {
            overflow = true;
            overflowString = str;
            str = "(" + str.length() + " chars) " + str.substring(0, 25) + "...";
        } else {
            overflow = false;
            overflowString = null;
        }

        textfield.setText(str);
        textfield.setEditable(!overflow);
        super.setValue(value);
    }

    public Object getValue() {
        return overflow ? overflowString : textfield.getText();
    }

    Frame getFrame() {
        // This returns null if the panel has no Frame ancestor yet, which the dialog is given when
        // initComponents runs.
        return (Frame) SwingUtilities.getAncestorOfClass(Frame.class, panel);
    }

    protected void initComponents() {
        textViewer = new TextAreaEditorDialog(getFrame(),new TextAreaEditorDialog.TextEditCallback(){
            public void setText(String text) {
                SwingStringEditor.this.setValue(text);
            }
        });
        textfield = new EditorTextField();

        textfield.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Only Enter commits typed text; leaving the field does not.
                    setValue(textfield.getText());
                }
            }
        });

        inspectButton = new EditorButton(IconUtil.getIcon("text", IconUtil.S_16));
        inspectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // getValue returns the full overflow string, so the dialog shows the whole text
                // rather than the summary.
                textViewer.show(getValue().toString());
            }
        });

        addGlue = false;
        // The glue ahead of the strut pushes the inspect button to the right end of the row.
        panel.add(textfield);
        panel.add(Box.createHorizontalGlue());
        panel.add(Box.createHorizontalStrut(3));
        panel.add(inspectButton);
    }
}
