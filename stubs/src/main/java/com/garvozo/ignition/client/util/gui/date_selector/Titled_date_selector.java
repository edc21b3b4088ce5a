// Stand-in for the host platform: wraps a date selector and adds a title above it naming the
// month shown ("MMMM yyyy" in the selector's locale).
package com.garvozo.ignition.client.util.gui.date_selector;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class Titled_date_selector extends JPanel implements Date_selector {
    private final Date_selector wrapped;
    private final JLabel title = new JLabel("", SwingConstants.CENTER);
    private ActionListener listeners;

    public Titled_date_selector(Date_selector wrapped) {
        super(new BorderLayout(0, 2));
        this.wrapped = wrapped;
        title.setName("title");
        add(title, BorderLayout.NORTH);
        add(wrapped.getComponent(), BorderLayout.CENTER);
        wrapped.addActionListener(e -> {
            updateTitle();
            if (listeners != null) {
                listeners.actionPerformed(new ActionEvent(this, e.getID(), e.getActionCommand()));
            }
        });
        updateTitle();
    }

    private void updateTitle() {
        title.setText(new SimpleDateFormat("MMMM yyyy", wrapped.get_locale()).format(wrapped.get_current_date()));
    }

    public Color getTitleBackground() {
        return title.getBackground();
    }

    public void setTitleBackground(Color c) {
        title.setOpaque(c != null);
        title.setBackground(c);
    }

    public void addActionListener(ActionListener l) {
        listeners = AWTEventMulticaster.add(listeners, l);
    }

    public void removeActionListener(ActionListener l) {
        listeners = AWTEventMulticaster.remove(listeners, l);
    }

    public Date get_selected_date() {
        return wrapped.get_selected_date();
    }

    public void set_selected_date(Date date) {
        wrapped.set_selected_date(date);
        updateTitle();
    }

    public Date get_current_date() {
        return wrapped.get_current_date();
    }

    public void roll(int field, boolean up) {
        wrapped.roll(field, up);
    }

    public Locale get_locale() {
        return wrapped.get_locale();
    }

    public JComponent getComponent() {
        return this;
    }
}
