package com.garvozo.factorypmi.designer.property.customizers.nstatebutton;

import com.garvozo.factorypmi.designer.property.editors.bb.SwingBorderEditor;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Picks the border of one button state: the property table's border editor (a list of common
 * borders plus the border chooser dialog) without its binding button. Every border chosen or set
 * is reported to the change listeners.
 */
public class BorderPicker extends JPanel {

    private final SwingBorderEditor editor;

    public BorderPicker() {
        super(new BorderLayout());
        editor = new SwingBorderEditor();
        // The border chosen here belongs to one button state, so the binding button is switched
        // off.
        editor.setBindableEnabled(false);
        // Every property change of the editor, from the list or from the chooser dialog, goes out
        // as one change event whose source is this picker.
        editor.addPropertyChangeListener(evt -> fireStateChanged());
        add(editor.getCustomEditor(), BorderLayout.CENTER);
    }

    public Border getSelectedBorder() {
        return (Border) editor.getValue();
    }

    public void setSelectedBorder(Border border) {
        editor.setValue(border);
    }

    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    protected void fireStateChanged() {
        ChangeEvent event = new ChangeEvent(this);
        // Listeners are called in the order they were added, all with the same event.
        for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
            l.stateChanged(event);
        }
    }
}
