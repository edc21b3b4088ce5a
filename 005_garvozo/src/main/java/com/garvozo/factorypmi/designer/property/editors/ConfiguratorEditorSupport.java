/*
 * Base for editors laid out in a horizontal white panel: a subclass fills it in initComponents,
 * then the constructor appends optional glue, a 3-pixel strut and a dynamic options button.
 * setBindableEnabled shows or hides that strut and button as a pair, and init drives it from the
 * descriptor's "not-bindable" attribute.
 */
package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.factorypmi.designer.property.editors.bb.DynamicOptionsButton;
import com.garvozo.factorypmi.designer.property.editors.bb.SwingEditorSupport;

import java.awt.Color;
import java.awt.Component;
import java.beans.FeatureDescriptor;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * GUI-based PropertyEditorSupport that provide configuration values
 */
public abstract class ConfiguratorEditorSupport extends SwingEditorSupport implements BindablePropertyEditor {

    /**
     * Should glue be applied so the dynamic option button is on the right side of the panel?
     * This is recommended, but not necessary.
     */
    protected boolean addGlue = true;

    private JButton dynamicOptions;
    private Component dynamicStrut;

    public ConfiguratorEditorSupport() {
        panel = new JPanel();

        panel.setBackground(Color.WHITE);

        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        // Runs inside this constructor, before any subclass field initializers, so a subclass
        // field with an explicit initializer would overwrite what initComponents set; addGlue only
        // counts if changed inside initComponents.
        initComponents();
        dynamicOptions = createDynamicOptsButton();

        if(addGlue)
            panel.add(Box.createHorizontalGlue());
        panel.add(dynamicStrut = Box.createHorizontalStrut(3));
        panel.add(dynamicOptions);
    }


    boolean bindableEnabled = true;

    public void setBindableEnabled(boolean b) {
        bindableEnabled = b;
        // The parent check keeps repeated calls from removing or adding twice; re-enabling appends
        // the strut and button at the end of the panel.
        if(!b && dynamicOptions.getParent() == panel) {
            panel.remove(dynamicOptions);
            panel.remove(dynamicStrut);
        }
        else if(b && dynamicOptions.getParent() != panel) {
            panel.add(dynamicStrut);
            panel.add(dynamicOptions);
        }

        panel.invalidate();
    }



    public boolean isBindableEnabled() {
        return bindableEnabled;
    }

    protected JButton createDynamicOptsButton() {
        return new DynamicOptionsButton(this);
    }



    @Override
    protected void init( FeatureDescriptor descriptor ) {
        // Only Boolean.TRUE disables binding; a missing attribute, false, or any other object
        // leaves it enabled.
        Object notBindable = descriptor.getValue("not-bindable");
        setBindableEnabled(!Boolean.TRUE.equals(notBindable));
    }

    abstract protected void initComponents();
}
