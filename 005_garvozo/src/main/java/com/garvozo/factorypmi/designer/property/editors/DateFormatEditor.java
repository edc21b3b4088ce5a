/*
 * Property editor for date format pattern strings, built around a nested panel that holds a text
 * field and a button driving a DateFormatPopup. The panel fires a "text" property change when
 * Enter is pressed in the field or when setFormatString is called. The editor's listener turns
 * that event into setValue, which writes the text back into the field and stores it through the
 * superclass. getValue always reads the field, so text that has been typed but not yet committed
 * is already what it returns.
 */
package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.factorypmi.designer.property.editors.components.EditorButton;
import com.garvozo.factorypmi.designer.property.editors.components.EditorTextField;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.table.DateFormatPopup;
import com.garvozo.ignition.designer.gui.table.FormatSetter;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DateFormatEditor extends ConfiguratorEditorSupport {

    DateFormatEditingComponent editor;

    /**
     * Overridden to set the value of the component.
     */
    public void setValue(Object value) {
        // A null value shows as an empty field. The field is updated before super.setValue, so any
        // getValue call made during that call already returns the new text.
        if (value != null) {
            editor.setText(value.toString());
        }
        else
        {
            editor.setText("");
        }
        super.setValue(value);
    }

    public Object getValue()
    {
        return editor.getText();
    }


    protected void initComponents() {
        editor = new DateFormatEditingComponent();

        // The listener is attached to the nested panel. setValue only sets the text field and
        // never fires the panel's "text" property, so setting a value does not loop back into this
        // listener.
        editor.addPropertyChangeListener("text", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                setValue(evt.getNewValue());
            }
        });

        addGlue = false;
        panel.add(editor);
    }

    /**
     * Text field plus a format popup button; fires a "text" property change when the format is committed.
     */
    public static class DateFormatEditingComponent extends JPanel implements FormatSetter {

        private JTextField textfield;
        private JButton inspectButton;
        DateFormatPopup formatPopup;

        public DateFormatEditingComponent() {
            textfield = new EditorTextField();
            textfield.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent evt) {
                    if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                        // The old value is null, so the event fires even when the text has not
                        // changed: each Enter press commits again.
                        firePropertyChange("text", null, textfield.getText());
                    }
                }
            });

            inspectButton = new EditorButton(IconUtil.getIcon("calendar_preferences", IconUtil.S_16));
            inspectButton.setMargin(BUTTON_MARGIN);
            formatPopup = new DateFormatPopup(this, inspectButton);

            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            // The panel is transparent so that the editor's background shows behind the field and
            // button.
            setOpaque(false);

            add(textfield);
            add(Box.createHorizontalGlue());
            add(Box.createHorizontalStrut(3));
            add(inspectButton);
        }

        public void setText(String s) {
            textfield.setText(s);
        }

        public String getText() {
            return textfield.getText();
        }
        
        /**
         * A format set here is written to the field and committed at once, whereas typed text
         * needs Enter.
         */
        public void setFormatString(String format) {
            textfield.setText(format);
            firePropertyChange("text", null, format);
        }
    }
}
