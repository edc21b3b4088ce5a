/*
 * Edits a string property with an inline text field and a button that opens a
 * TranslateableStringEditor popup. setValue fills both the popup and the field, and shortens long
 * strings to a read-only summary. While the field holds that summary, getValue returns the full
 * original string. Closing the popup sends its text back through setValue, so the field, the
 * overflow flag and originalString are recomputed together.
 */
package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.factorypmi.designer.property.editors.components.EditorButton;
import com.garvozo.factorypmi.designer.property.editors.components.EditorTextField;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.popup.PopupHelper;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.FeatureDescriptor;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class StringPropertyEditor extends ConfiguratorEditorSupport {

    private JTextField textfield;
    private boolean overflow = false;
    /**
     * Holds the full text from the last setValue call, where null has already become "".
     */
    private String originalString;
    private TranslateableStringEditor editor;

    @Override
    public void setValue(Object value) {
        String text = "";
        if (value != null) {
            text = value.toString();
        }

        editor.setText(text);
        originalString = text;

        // Strings over 200 characters are summarized. A 250-character value shows as "(250 chars)
        // ", then its first 25 characters and "...". The field is locked so the summary cannot be
        // edited and saved as the value.
        overflow = text.length() > 200;
        if (overflow) {
            text = "(" + text.length() + " chars) " +
                    text.substring(0, 25) + "...";
        }

        textfield.setText(text);
        textfield.setEditable(!overflow);
        super.setValue(value);
    }

    @Override
    public Object getValue() {
        // While the value overflows, the field holds only the summary, so the full stored string
        // is returned instead.
        return overflow ? originalString : textfield.getText();
    }

    Frame getFrame() {
        return (Frame) SwingUtilities.getAncestorOfClass(Frame.class, panel);
    }

    @Override
    protected void init(FeatureDescriptor descriptor) {
        super.init(descriptor);
        // Translation stays enabled unless the descriptor's "not-translatable" attribute is
        // exactly Boolean.TRUE.
        editor.setTranlationEnabled(!Boolean.TRUE.equals(descriptor.getValue("not-translatable")));
    }

    @Override
    protected void initComponents() {
        try {
            textfield = new EditorTextField();
            editor = new TranslateableStringEditor();

            JButton inspectButton = new EditorButton(VectorIcons.get("edit"));
            inspectButton.setMargin(new Insets(0, 0, 0, 0));
            inspectButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onEditorOpened();
                }
            });

            // Binds the popup to the edit button, and the close listener copies the popup's text
            // back as the new value.
            PopupHelper helper = new PopupHelper(inspectButton, editor, true, new Insets(0, 0, 0, 0));
            helper.setCloseListener(new Runnable() {
                @Override
                public void run() {
                    onEditorClosed();
                }
            });
            helper.setAcceptInputFocus(true);
            helper.bind();

            addGlue = false;
            panel.add(textfield);
            panel.add(Box.createHorizontalGlue());
            panel.add(Box.createHorizontalStrut(3));
            panel.add(inspectButton);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onEditorOpened() {
        // The popup reloads from originalString, so it starts from the full text even when the
        // field shows only a summary.
        editor.setText(originalString);
        if (!textfield.isFocusOwner()) {
            SwingUtilities.invokeLater(() -> textfield.requestFocus());
        }
    }

    protected void onEditorClosed() {
        setValue(editor.getText());
    }

    protected static class QuickTabbedPane extends JideTabbedPane {

        protected QuickTabbedPane() {
            setOpaque(false);
            setBoldActiveTab(true);
            setTabInsets(new Insets(1, 4, 1, 8));
        }
    }

    @Override
    public void applyAutomationName(String prop) {
        super.applyAutomationName(prop);
        editor.setName(prop + "-editor");
        // Component names come from the property name: for example, "text" gives "text-editor" and
        // "text-textfield".
        textfield.setName(prop + "-textfield");
    }
}
