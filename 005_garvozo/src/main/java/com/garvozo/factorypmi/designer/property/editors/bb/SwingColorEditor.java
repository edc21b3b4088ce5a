/*
 * Edits java.awt.Color values with a text field showing "r,g,b" or "r,g,b,a" next to a color
 * chooser widget. Pressing Enter in the field parses the text through TypeUtilities, and picking
 * in the chooser passes the chosen color on; both end in setValue. setValue first pushes the value
 * into both widgets through editorChangeValue, then either writes it straight into the table model
 * while the chooser is mid-change or hands it to the superclass. The text field is what getValue
 * and getAsText read back, so the two widgets must be kept in step by routing every change through
 * editorChangeValue. initComponents builds the widgets before wiring the listeners, because the
 * listeners read both fields.
 */
package com.garvozo.factorypmi.designer.property.editors.bb;

import com.garvozo.factorypmi.designer.property.editors.ConfiguratorEditorSupport;
import com.garvozo.factorypmi.designer.property.editors.components.EditorButton;
import com.garvozo.factorypmi.designer.property.editors.components.EditorTextField;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.common.TypeUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SwingColorEditor extends ConfiguratorEditorSupport {

    //~ Instance fields ----------------------------------------------------------------------------------------------

    private JTextField rgbValue;
    private ColorEditor colorEditor;

    //~ Methods ------------------------------------------------------------------------------------------------------

    private void addComponentListeners() {
        rgbValue.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A malformed entry raises an error dialog; the current value stays as it was and
                // the text is reset to it.
                try {
                    setAsText(rgbValue.getText());
                } catch (IllegalArgumentException err) {
                    ErrorUtil.showError("Error parsing color string: '" + rgbValue.getText() + "'", err);
                    editorChangeValue(colorEditor.getSelectedColor());
                }
            }
        });

        colorEditor.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Set the text field
                Color newColor = colorEditor.getSelectedColor();
                setValue(newColor);
            }
        });
    }

    private void createComponents() {
        rgbValue = new EditorTextField();

        // A fixed 105x22 preferred and maximum size keeps the BoxLayout from stretching the field
        // across the row.
        Dimension dim = new Dimension(105, 22);
        rgbValue.setPreferredSize(dim);
        rgbValue.setMaximumSize(dim);

        // Anonymous subclass swaps the chooser's button for an EditorButton showing a color wheel,
        // with pressed and rollover icons loaded relative to the ColorEditor class.
        colorEditor = new ColorEditor() {
            protected JButton createChooserButton() {
                // allows the color wheel to be set
                JButton colorChooserButton = new EditorButton(new ImageIcon(ColorEditor.class.getResource("colorwheel.png")));

                return colorChooserButton;
            }

            protected void configureChooserButton(JButton colorChooserButton) {
                colorChooserButton.setPressedIcon(new ImageIcon(ColorEditor.class.getResource("colorwheel_dark.png")));
                colorChooserButton.setRolloverIcon(new ImageIcon(ColorEditor.class.getResource("colorwheel_light.png")));
            }
        };
        colorEditor.setOpaque(false);

        JPanel panel = new JPanel();
        panel.setBackground(Color.WHITE);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setMinimumSize(TINY_DIMENSION);

        panel.add(rgbValue);
        panel.add(Box.createRigidArea(new Dimension(5, 0)));
        panel.add(colorEditor);
        
        // The local panel shadows the inherited field; this line adds the row to the inherited
        // container.
        this.panel.add(panel); 
    }

    @Override
    public String getJavaInitializationString() {
        // Builds source text from whatever the field holds, e.g. "255,0,0" gives "new
        // java.awt.Color(255,0,0)", and a four-part entry maps to the constructor that takes
        // alpha.
        return "new java.awt.Color(" + getAsText() + ")";
    }

    public String getAsText() {
        return rgbValue.getText();
    }

    /**
     * A parse failure propagates as IllegalArgumentException and nothing is set; the Enter
     * listener catches it and restores the text.
     */
    public void setAsText(String s) throws IllegalArgumentException {
        setValue(parseText(s));
    }

    private static Color parseText(String s) throws IllegalArgumentException {
        try {
            // A ClassCastException from the conversion is rethrown as IllegalArgumentException, so
            // callers catch only one type.
            return TypeUtilities.getColorFromString(s);
        } catch (ClassCastException ex) {
            throw new IllegalArgumentException(ex.toString());
        }
    }

    /**
     * A null value is ignored entirely, so the text and the chooser keep their previous color.
     */
    public void setValue(Object value) {
        if(value != null) {
            editorChangeValue(value);
            
            // While the chooser reports it is changing, the value goes directly into the table
            // cell at modelRow/modelColumn instead of through super.setValue.
            if(colorEditor.isChanging()) { 
                tableModel.setValueAt(value, modelRow, modelColumn); 
            } else { 
                super.setValue(value);
            }
        }
    }

    public Object getValue() {
        // Re-parses the field on every call, so text that does not parse makes this throw
        // IllegalArgumentException.
        return parseText(rgbValue.getText());
    }

    public void editorChangeValue(Object value) {
        Color c = (Color)value;

        if (c == null) {
            rgbValue.setText("");
        } else {
            // The chooser is updated before the text. For example, Color(255,0,0,128) becomes
            // "255,0,0,128", while an opaque Color(10,20,30) becomes "10,20,30".
            colorEditor.setSelectedColor(c);

            // if alpha is not 255 (opaque), add it to the string
            if (c.getAlpha() < 255)
                rgbValue.setText(String.format("%d,%d,%d,%d", c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha()));
            else
                rgbValue.setText(String.format("%d,%d,%d", c.getRed(), c.getGreen(), c.getBlue()));
        }
    }

    protected void initComponents() {
        createComponents();
        addComponentListeners();
    }
}
