/*
 * Integer property editor that switches to a SwingEnumEditor when the property descriptor carries
 * "enumerationValues". init chooses the mode. After that, getCustomEditor, setValue and getValue
 * go to either the enum editor or the number-editor base, while listeners and the bindable-enabled
 * flag are applied to both. In plain mode it uses the integer NumberFormat and stores parsed
 * numbers as Integer.
 */
package com.garvozo.factorypmi.designer.property.editors;

import com.garvozo.factorypmi.designer.property.editors.bb.SwingEnumEditor;

import java.awt.Component;
import java.beans.FeatureDescriptor;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;

public class IntegerEditor extends AbstractNumberEditor {
    private SwingEnumEditor enumEditor = new SwingEnumEditor();
    private boolean isEnumeration = false;

    /**
     * The mode is recomputed on every init, so a reused editor follows the latest descriptor. The
     * attribute, when present, must be an Object[] for the cast, but only its null-ness is checked
     * here. The enum editor is initialised only in enumeration mode.
     */
    protected void init(FeatureDescriptor descriptor) {
        super.init(descriptor);

        Object[] enumValues = (Object[])descriptor.getValue("enumerationValues");

        if (enumValues != null) {
            isEnumeration = true;
            enumEditor.init(
                    getFPMIContext(),
                    descriptor,
                    getBean(),
                    tableModel,
                    modelRow,
                    modelColumn);
        }
        else {
            isEnumeration = false;
        }
    }

    public void setBindableEnabled(boolean b) {
        super.setBindableEnabled(b);
        enumEditor.setBindableEnabled(b);
    }

    public Component getCustomEditor() {
        if (isEnumeration)
            return enumEditor.getCustomEditor();
        else
            return super.getCustomEditor();
    }

    /**
     * Registering with both editors means a listener still hears changes whichever mode init later
     * selects.
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        enumEditor.addPropertyChangeListener(l);
        super.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        enumEditor.removePropertyChangeListener(l);
        super.removePropertyChangeListener(l);
    }

    public void setValue(Object value) {
        if (isEnumeration)
            enumEditor.setValue(value);
        else
            super.setValue(value);
    }

    public Object getValue() {
        if (isEnumeration)
            return enumEditor.getValue();
        else
            return super.getValue();
    }

    protected NumberFormat newNumberFormat() {
        return NumberFormat.getIntegerInstance();
    }

    /**
     * intValue truncates rather than rejecting the number; for example, a parsed 3.7 is stored as
     * 3.
     */
    protected Object extractSubtype(Number number) {
        return Integer.valueOf(number.intValue());
    }

}
